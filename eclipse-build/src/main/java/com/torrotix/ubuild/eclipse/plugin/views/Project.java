/*
 * Tree node for a project whose children are the workflows the plugin returns for this project's
 * id and name. Each workflow is re-parented here, so Workflow can later cast its parent back to
 * Project.
 */
package com.torrotix.ubuild.eclipse.plugin.views;

import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import java.util.ArrayList;
import java.util.List;

public class Project extends TreeParent {
    public Project(String name, String id) {
        super(name, id);
        setChildrenCount(1);
    }

    @Override
    public List<TreeObject> getChildren() {
        List<TreeObject> workflows = new ArrayList<TreeObject>();
        
        workflows.addAll(
            UBuildPlugin.getInstance()
                .getWorkflows(getId(), getName()));
        
        for (TreeObject workflow : workflows) {
            workflow.setParent(this);
        }
        
        // An empty list is replaced by one placeholder, so the recorded count is always at least
        // 1.
        if (workflows.isEmpty()) {
            workflows.add(new EmptyLeaf("build processes"));
        }
    
        setChildrenCount(workflows.size());
        return workflows;
    }

    public Object getAdapter(Class key) {
        return null;
    }
}
