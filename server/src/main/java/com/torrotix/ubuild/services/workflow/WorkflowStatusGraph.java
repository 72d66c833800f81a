package com.torrotix.ubuild.services.workflow;

import com.torrotix.commons.graph.Graph;

/**
 * Graph object for Workflow status dependencies
 */
public class WorkflowStatusGraph extends Graph {
}
