/*
 * Eclipse view that shows a tree of projects, their workflows and those workflows' latest build
 * executions. Content and labels come from separate provider classes. A selection listener enables
 * Refresh for any expandable node and Run Process only for a workflow. Both actions appear in a
 * context menu that is rebuilt each time it opens.
 */
package com.torrotix.ubuild.eclipse.plugin.views;

import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class UBuildView extends ViewPart {
	private TreeViewer viewer;
	private Action refresh;
	private Action build;
	private Action doubleClickAction;

	class NameSorter extends ViewerSorter {
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
	    // SWT.MULTI allows several selected rows, but every action acts only on the first selected
	    // element.
	    viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider(this));
		viewer.setLabelProvider(new ViewLabelProvider());
		// NameSorter adds nothing to ViewerSorter, so siblings are ordered by the default
		// comparison of their label text.
		viewer.setSorter(new NameSorter());
		viewer.setInput(getViewSite());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = viewer.getSelection();
                Object obj = ((IStructuredSelection)selection).getFirstElement();
                // Root, Project and Workflow all extend TreeParent, so any of them can be
                // refreshed; placeholder and execution leaves cannot.
                if (obj instanceof TreeParent) {
                    refresh.setEnabled(true);
                }
                else {
                    refresh.setEnabled(false);
                }
                // Only a workflow can be run, since building needs both its id and its parent
                // project's id.
                if (obj instanceof Workflow) {
                    build.setEnabled(true);
                }
                else {
                    build.setEnabled(false);
                }
            }
		    
		});

		// The listener and the menu read the refresh and build fields, so the actions are created
		// here, before the user can select a row or open the menu.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is cleared before each showing and refilled by fillContextMenu, so it lists
		// both actions with their current enabled state.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the site lets other plug-ins add items to this menu at the additions
		// separator.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(refresh);
		manager.add(build);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
	}
	
	private void makeActions() {
		refresh = new Action() {
			public void run() {
			    ISelection selection = viewer.getSelection();
			    Object obj = ((IStructuredSelection)selection).getFirstElement();
			    // Refreshes the viewer from the first selected element down, so its subtree is
			    // rebuilt.
			    viewer.refresh(obj);
			}
		};
		refresh.setText("Refresh");
		refresh.setToolTipText("Refresh the tree");
		refresh.setImageDescriptor(
		        PlatformUI.getWorkbench()
		            .getSharedImages()
		            .getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
		
		build = new Action() {
		    public void run() {
		        ISelection selection = viewer.getSelection();
		        Object obj = ((IStructuredSelection)selection).getFirstElement();
                if (obj instanceof Workflow) {
                    Workflow workflow = (Workflow) obj;
                    // The cast relies on Project.getChildren having set the workflow's parent to
                    // the project.
                    Project project = (Project) workflow.getParent();
                    
                    UBuildPlugin.getInstance().buildWorkflow(
                            project.getId(), workflow.getId(), workflow.getName(), true);
                }
		    }
		};
		build.setText("Run Process");
		build.setToolTipText("Run this process");
		build.setImageDescriptor(
		        PlatformUI.getWorkbench()
		            .getSharedImages()
		            .getImageDescriptor(ISharedImages.IMG_OBJS_TASK_TSK));
		
		doubleClickAction = new Action() {
			public void run() {
				// Double-click reuses the refresh action on the current selection.
				refresh.run();
			}
		};
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
