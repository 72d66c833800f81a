/*
 * Abstract parent of the workflow step snippets; it declares no members of its own.
 */
package com.torrotix.ubuild.web.admin.project.workflow;

import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

public abstract class WorkflowSnippetBase 
extends StepConfigSnippetBase {
}
