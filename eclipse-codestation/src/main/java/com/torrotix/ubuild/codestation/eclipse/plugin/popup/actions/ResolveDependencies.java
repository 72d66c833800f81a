/*
 * Popup action that resolves Codestation dependencies for whatever the user has selected in the
 * workbench. run ignores the selectionChanged callback and instead reads the current selection
 * from the active window's selection service, using only its first element. It branches on that
 * element's type: a Java project has each Codestation container on its raw classpath resolved, a
 * plain project is handed to the plugin's resolveArtifacts, and a classpath container node is
 * resolved directly if it is a Codestation container. Failures go through displayError, which
 * writes to the plugin log and then shows a dialog.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.popup.actions;

import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationPlugin;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.CodestationClasspathContainer;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.CodestationClasspathUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.packageview.ClassPathContainer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ResolveDependencies implements IObjectActionDelegate {

    /**
     * Constructor.
     */
    public ResolveDependencies() {
        super();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @SuppressWarnings("restriction")
    @Override
    public void run(IAction action) {
        // Fetched up front but only used by the plain-project branch.
        CodestationPlugin plugin = CodestationPlugin.getInstance();
        
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        ISelectionService selectionService = window.getSelectionService();
        ISelection selection = selectionService.getSelection();
        
        // Non-structured selections fall through with no action; an empty structured selection
        // gives a null first element, which matches no branch.
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object element = structuredSelection.getFirstElement();
            
            if (element instanceof IJavaProject) {
                try {
                    IJavaProject project = (IJavaProject) element;
                    // The raw classpath lists container entries as declared, without expanding
                    // them, so the container paths themselves can be tested.
                    IClasspathEntry[] classpath = project.getRawClasspath();
                    
                    // Containers are resolved in classpath order; an exception from one skips all
                    // later entries.
                    for (int i = 0; i < classpath.length; i++) {
                        IPath path = classpath[i].getPath();
                        if (CodestationClasspathContainer.isContainerPath(path)) {
                            CodestationClasspathUtil.resolveContainer(project, path);
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception is caught so the failure is logged and shown rather than
                    // propagated to the workbench.
                    displayError("Dependency resolution failed", e);
                }
            }
            else if (element instanceof IProject) {
                IProject project = (IProject) element;
                try {
                    plugin.resolveArtifacts(project);
                }
                catch (Exception e) {
                    displayError("Dependency resolution failed", e);
                }
            }
            else if (element instanceof ClassPathContainer) {
                ClassPathContainer container = (ClassPathContainer) element;
                IPath path = container.getClasspathEntry().getPath();
                IJavaProject project = container.getJavaProject();
                try {
                    // If the lookup returns null or a container from another plugin, the
                    // instanceof test fails and nothing happens.
                    IClasspathContainer classpathContainer = JavaCore.getClasspathContainer(path, project);
                    if (classpathContainer instanceof CodestationClasspathContainer) {
                        ((CodestationClasspathContainer) classpathContainer).resolve();
                    }
                }
                catch (JavaModelException e) {
                    // Only JavaModelException from the container lookup is reported here.
                    displayError("Dependency resolution failed", e);
                }
            }
        }
    }

    /* (nonJavaDoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }
    
    /**
     * Logs an error status tagged with the plugin's bundle symbolic name, code 1, the message and
     * the cause, then shows a dialog pointing the user to the Eclipse error log.
     */
    private void displayError(final String error, Throwable e) {
        CodestationPlugin codestation = CodestationPlugin.getInstance();
        
        String symbolicName = codestation.getBundle().getSymbolicName();
        Status status = new Status(IStatus.ERROR, symbolicName, 1, error, e);
        codestation.getLog().log(status);

        // The shell is captured before scheduling, so the dialog is parented to the window active
        // when the error occurred.
        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        
        // asyncExec queues the dialog on the UI thread and returns immediately, so the caller is
        // not blocked while the dialog is open.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                MessageDialog.openError(shell, "CodeStation Plugin Error", error + " (see Eclipse error log)");
            }
        });
    }
}
