/*
 * A project node owns its workflow children: addChildWorkflow appends WorkflowTreeNodes in call
 * order, and getChildWorkflows hands them back as an array. The project and each child must be
 * non-null, or Validate.notNull throws a NullPointerException carrying a translated message.
 */
package com.torrotix.ubuild.web.admin.project.workflow.massdependencytree;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class ProjectTreeNode {

    private final Project project;
    private final List<WorkflowTreeNode> childWorkflowList;

    public ProjectTreeNode(Project project) {
        Validate.notNull(project, TranslateMessage.translate("ProjectTreeNodeNullError"));
        childWorkflowList = new ArrayList<>();
        this.project = project;
    }

    public Project getProject()
    {
        return project;
    }

    public void addChildWorkflow(WorkflowTreeNode workflowNode) {
        Validate.notNull(workflowNode, TranslateMessage.translate("ProjectTreeNodeChildNullError"));
        childWorkflowList.add(workflowNode);
    }

    public WorkflowTreeNode[] getChildWorkflows()
    {
        // Builds a new array on each call, so changing it leaves the node's list untouched; the
        // array is empty when no child was added.
        return childWorkflowList.toArray(new WorkflowTreeNode[0]);
    }
}
