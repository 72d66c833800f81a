/*
 * Workflow tree node whose children are the latest build executions for this workflow within its
 * parent project. They are fetched from the plugin on every getChildren call.
 */
package com.torrotix.ubuild.eclipse.plugin.views;

import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import java.util.ArrayList;
import java.util.List;

public class Workflow extends TreeParent {
    public Workflow(String name, String id) {
        super(name, id);
        setChildrenCount(1);
    }

    @Override
    public List<TreeObject> getChildren() {
        List<TreeObject> activities = new ArrayList<TreeObject>();
        
        // This relies on Project.getChildren having set this node's parent. A non-Project parent
        // makes the cast throw ClassCastException, and a null parent makes getId throw
        // NullPointerException.
        Project project = (Project) getParent();
        
        activities.addAll(
                UBuildPlugin.getInstance().getActivities(
                        project.getId(), getId(), 1 /*latest*/));
        
        for (TreeObject activity : activities) {
            activity.setParent(this);
        }
        
        if (activities.isEmpty()) {
            activities.add(new EmptyLeaf("build executions"));
        }
        
        setChildrenCount(activities.size());
        return activities;
    }
    
    public Object getAdapter(Class key) {
        return null;
    }
}
