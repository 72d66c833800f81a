/*
 * A String-keyed HashMap of ComputedWorkflowPropertyState values that adds no behavior of its own.
 */
package com.torrotix.ubuild.domain.workflow;

import java.util.HashMap;

public class ComputedWorkflowPropertyStateMap extends HashMap<String, ComputedWorkflowPropertyState> {

    private static final long serialVersionUID = 1L;

}
