package com.torrotix.ubuild.eclipse.plugin.views;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Shows each node by its toString, with the workbench's folder image for nodes that have
 * children and its element image for leaves.
 */
public class ViewLabelProvider extends LabelProvider {

    @Override
    public String getText(Object obj) {
        return obj.toString();
    }

    @Override
    public Image getImage(Object obj) {
        String imageKey = (obj instanceof TreeParent)
            ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_ELEMENT;
        return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
    }
}
