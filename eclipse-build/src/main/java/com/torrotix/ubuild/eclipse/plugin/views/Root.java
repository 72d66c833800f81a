/*
 * Top tree node whose children are the plugin's projects, each re-parented to this node; when
 * there are none, a single placeholder leaf stands in.
 */
package com.torrotix.ubuild.eclipse.plugin.views;

import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import java.util.ArrayList;
import java.util.List;

public class Root extends TreeParent {
    public Root() {
        super("IBM TorroTix Projects", null);
        // Starts at 1 so the root shows as expandable before getChildren has ever been called.
        setChildrenCount(1);
    }

    @Override
    public List<TreeObject> getChildren() {
        List<TreeObject> projects = new ArrayList<TreeObject>();
        
        projects.addAll(
            UBuildPlugin.getInstance()
                .getProjects());
        
        for (TreeObject treeObject : projects) {
            treeObject.setParent(this);
        }
        
        if (projects.isEmpty()) {
            projects.add(new EmptyLeaf("projects"));
        }
        
        setChildrenCount(projects.size());
        return projects;
    }

    public Object getAdapter(Class key) {
        return null;
    }
}
