/*
 * Base class for expandable nodes. Subclasses record how many children their last getChildren call
 * produced, and hasChildren answers from that stored count without fetching again.
 */
package com.torrotix.ubuild.eclipse.plugin.views;

import java.util.List;

public abstract class TreeParent extends TreeObject {
    private int childrenCount = 0;

    public TreeParent(String name, String id) {
        super(name, id);
    }
    
    protected void setChildrenCount(int count) {
        childrenCount = count;
    }

    public boolean hasChildren() {
        return childrenCount > 0;
    }

    public abstract List<TreeObject> getChildren();
}
