package com.torrotix.ubuild.eclipse.plugin.views;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Feeds the view's tree from the nodes themselves: the view's site, set as the viewer's input,
 * gives the one root node, and each TreeParent fetches its children from the server when asked.
 */
public class ViewContentProvider implements ITreeContentProvider {
    private final UBuildView view;
    private Root root;

    public ViewContentProvider(UBuildView view) {
        this.view = view;
    }

    public Object[] getElements(Object input) {
        if (input == view.getViewSite()) {
            if (root == null) {
                root = new Root();
            }
            return new Object[] { root };
        }
        return getChildren(input);
    }

    public Object[] getChildren(Object parent) {
        if (parent instanceof TreeParent) {
            return ((TreeParent) parent).getChildren().toArray();
        }
        return new Object[0];
    }

    public Object getParent(Object child) {
        if (child instanceof TreeObject) {
            return ((TreeObject) child).getParent();
        }
        return null;
    }

    public boolean hasChildren(Object parent) {
        return parent instanceof TreeParent && ((TreeParent) parent).hasChildren();
    }
}
