/*
 * Placeholder leaf shown when a parent has no real children; its label names the missing kind,
 * such as "No projects found!".
 */
package com.torrotix.ubuild.eclipse.plugin.views;

public class EmptyLeaf extends TreeObject {
    private String parentName = null;
    
    public EmptyLeaf(String parentName) {
        super(null, null);
        this.parentName = parentName;
    }

    @Override
    public String toString() {
        return "No " + parentName + " found!";
    }
    
    public Object getAdapter(Class key) {
        return null;
    }
}
