/*
 * Static helpers that locate the Codestation container at a given path on a project's raw
 * classpath, then either refresh it from persisted artifacts or schedule a resolve. Any
 * JavaModelException during the lookup is logged to the plugin console.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer;

import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class CodestationClasspathUtil {

    public static void refreshContainer(IJavaProject project, IPath containerPath) {
        try {
            CodestationClasspathContainer container = getContainer(project, containerPath);
            if (container != null) {
                container.refresh();
            }
        }
        catch (JavaModelException e) {
            CodestationPlugin.getInstance().getConsole()
                .log(e);
        }
    }
    
    public static void resolveContainer(IJavaProject project, IPath containerPath) {
        try {
            CodestationClasspathContainer container = getContainer(project, containerPath);
            if (container != null) {
                container.resolve();
            }
        }
        catch (JavaModelException e) {
            CodestationPlugin.getInstance().getConsole()
                .log(e);
        }
    }
    
    /**
     * @return The codestation classpath container at the given path, or null.
     */
    public static CodestationClasspathContainer getContainer(IJavaProject project, IPath path) 
    throws JavaModelException { 
        // Stays null when no raw classpath entry has exactly this path.
        CodestationClasspathContainer result = null;
        IClasspathEntry[] entries = project.getRawClasspath();
        for(int i=0; i<entries.length; i++) {
            IClasspathEntry entry = entries[i];
            // Compares the whole path, unlike isContainerPath, and does not check the entry kind;
            // if several entries match, the last one wins.
            if (entry.getPath().equals(path)) {
                IClasspathContainer container = JavaCore.getClasspathContainer(entry.getPath(), project);
                if (container instanceof CodestationClasspathContainer) {
                    result = (CodestationClasspathContainer) container;
                }
                else {
                    // When JavaCore returns null or another type, a new container is created; its
                    // constructor refreshes from the persisted artifacts and, unless that fails,
                    // queues its own registration with JavaCore.
                    result = new CodestationClasspathContainer(project, entry.getPath());
                }
            }
        }
        return result;
    }
    
}
