/*
 * A workflow node collects the Dependency objects under it: addDependency appends them in call
 * order, and getDependencies returns them as an array. The workflow is required at construction
 * and fixed afterwards, and a null workflow or dependency makes Validate.notNull throw with a
 * translated message.
 */
package com.torrotix.ubuild.web.admin.project.workflow.massdependencytree;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class WorkflowTreeNode {

    private final Workflow workflow;
    private final List<Dependency> dependencyList;

    public WorkflowTreeNode(Workflow workflow) {
        Validate.notNull(workflow, TranslateMessage.translate("WorkflowTreeNodeNullError"));
        dependencyList = new ArrayList<>();
        this.workflow = workflow;
    }

    public Workflow getWorkflow()
    {
        return this.workflow;
    }

    public void addDependency(Dependency dependency) {
        Validate.notNull(dependency, TranslateMessage.translate("WorkflowTreeNodeChildNullError"));
        // Duplicates are kept; null is the only value rejected.
        dependencyList.add(dependency);
    }

    public Dependency[] getDependencies()
    {
        // A new array on each call, so edits to it leave the node unchanged.
        return dependencyList.toArray(new Dependency[0]);
    }
}
