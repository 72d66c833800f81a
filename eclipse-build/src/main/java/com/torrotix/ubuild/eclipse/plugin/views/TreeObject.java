package com.torrotix.ubuild.eclipse.plugin.views;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A node of the view's tree: a name to show, the server id it stands for and the parent it was
 * fetched under. Each kind of node answers getAdapter itself.
 */
public abstract class TreeObject implements IAdaptable {
    private final String name;
    private final String id;
    private TreeParent parent;

    public TreeObject(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public TreeParent getParent() {
        return parent;
    }

    public void setParent(TreeParent parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return getName();
    }
}
