/*
 * Provides a JDT classpath container whose library entries come from artifact files the plugin has
 * persisted for a project. The constructor and refresh() read that persisted list and pass it to
 * updateClasspathEntries. updateClasspathEntries filters and de-duplicates the files, builds
 * library entries with source attachments, stores them on the display thread, then queues
 * re-registration of this container with JavaCore. resolve() instead schedules a
 * CodestationResolveJob that is handed this container, and the static resolve walks a project's
 * raw classpath to call resolve() on every matching container instance.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer;

import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationPlugin;
import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationResolveJob;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.fragmentinfo.IPackageFragmentExtraInfo;
import com.torrotix.ubuild.codestation.eclipse.plugin.ui.console.CodestationConsole;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CodestationClasspathContainer implements IClasspathContainer {

    /**
     * Built from the bundle's symbolic name plus a fixed suffix; isContainerPath matches against
     * this value, so changing it means existing container paths on projects no longer match.
     */
    public static final String CODESTATION_CLASSPATH_CONTAINER_ID = 
        CodestationPlugin.getInstance().getBundle().getSymbolicName() + ".CODESTATION_CONTAINER";
    
    /**
     * Replaced as a whole by setClasspathEntries; the constructor's fallback keeps it non-null
     * even when the first refresh fails.
     */
    private IClasspathEntry[] classpathEntryArray;
    
    private IJavaProject javaProject;
    
    private IPath path;
    
    public static boolean isContainerPath(IPath path) {
        // Only the first segment is compared, so any further segments after the ID still match; a
        // null or empty path returns false.
        return path != null
            && path.segmentCount() > 0
            && CODESTATION_CLASSPATH_CONTAINER_ID.equals(path.segment(0));
    }
    
    public static void resolve(IJavaProject javaProject) {
        // A JavaModelException from reading the classpath is logged to the console and ends the
        // scan, so no container is resolved.
        try {
            IClasspathEntry[] entries = javaProject.getRawClasspath();
            for (IClasspathEntry entry : entries) {
                if (entry != null && entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
                    IPath path = entry.getPath();
                    if (isContainerPath(path)) {
                        // The returned container may be null or of another type, so the instanceof
                        // check below skips such entries.
                        IClasspathContainer cp = JavaCore.getClasspathContainer(path, javaProject);
                        if (cp instanceof CodestationClasspathContainer) {
                            ((CodestationClasspathContainer) cp).resolve();
                        }
                    }
                }
            }
        }
        catch (JavaModelException e) {
            CodestationPlugin.getInstance().getConsole().log(e);
        }
    }
    
    public CodestationClasspathContainer(IJavaProject javaProject, IPath path) {
        super();
        this.javaProject = javaProject;
        this.path = path;
        // If refresh fails before updateClasspathEntries runs, the array is still null, which the
        // next check replaces with an empty one.
        refresh();
        if (classpathEntryArray == null) {
            classpathEntryArray = new IClasspathEntry[0];
        }
    }
    
    public String getDescription() {
        return "CodeStation Artifacts"; 
    }
    
    public int getKind() {
        return IClasspathContainer.K_APPLICATION;
    }
    
    public IPath getPath() {
        return path;
    }
    
    public IClasspathEntry[] getClasspathEntries() {
        return classpathEntryArray;
    }
    
    /**
     * Creates but does not schedule the job; returns null, after logging the message, if creating
     * it throws.
     */
    private CodestationResolveJob computeClasspathEntries() { 
        CodestationPlugin plugin = CodestationPlugin.getInstance();
        CodestationConsole console = plugin.getConsole();
        CodestationResolveJob result = null;

        try {
            IProject project = javaProject.getProject(); 
            result = new CodestationResolveJob(project, this);
            // Marks the job as user-initiated in the Eclipse Jobs API.
            result.setUser(true);
        }
        catch (Exception e) {
            console.log(e.getMessage());
        }
        
        return result;
    }
    
    public void resolve() {
        computeClasspathEntries().schedule();
    }
    
    public void refresh() {
        CodestationPlugin plugin = CodestationPlugin.getInstance();

        try {
            IProject project = javaProject.getProject();
            // Reads the list the plugin already persisted for this project rather than resolving
            // anew.
            File[] artifacts = plugin.getPersistedArtifactArray(project);
            updateClasspathEntries(artifacts);
        } 
        catch (Exception e) {
            String bundleName = plugin.getBundle().getSymbolicName();
            String error = "Unable to refresh CodeStation Artifact List"; 
            IStatus status = new Status(IStatus.ERROR, bundleName, 1, error, e);
            plugin.getLog().log(status);
            
            // syncExec makes this thread wait until the error dialog has been shown and closed.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    String message = "Unable to refresh CodeStation Artifact List (see Eclipse error log)";
                    MessageDialog.openError(null, "CodeStation Plugin Error", message);
                }
            });
        }
    }
    
    /**
     * Updates the classpath entries of this container using the given set of jar files.
     */
    public void updateClasspathEntries(File[] jarFiles) {
        CodestationPlugin plugin = CodestationPlugin.getInstance();
        CodestationConsole console = plugin.getConsole();
        
        console.log("Updating classpath with the following files:");

        // Duplicates are detected by simple file name, not full path: with two files named a.jar
        // in different directories, only the first in array order is added.
        Set<String> fileNameSet = new HashSet<String>();
        List<IClasspathEntry> entryList = new ArrayList<IClasspathEntry>();

        for (File file : jarFiles) {
            if (file != null) {
                String name = file.getName();
                // The suffix test is case-sensitive, so lib.JAR is skipped unless it is a
                // directory.
                if (!fileNameSet.contains(name) && (name.endsWith(".jar") || name.endsWith(".zip") || file.isDirectory())) {
                    Path path = new Path(file.getAbsolutePath());
                    
                    console.log(path.toOSString());
                    
                    IPackageFragmentExtraInfo extraInfo = plugin.getPackageFragmentExtraInfo();
                    
                    IPath attachment = extraInfo.getSourceAttachment(path);
                    IPath attachmentRoot = extraInfo.getSourceAttachmentRoot(path);

                    entryList.add(JavaCore.newLibraryEntry(path, attachment, attachmentRoot));
                    fileNameSet.add(name);
                }
            }
        }

        // Entry order follows the order of the input array, minus skipped files.
        IClasspathEntry[] entries = new IClasspathEntry[entryList.size()];
        entryList.toArray(entries);

        // Storing the entries before notifying means the container already returns the new array
        // when JavaCore re-reads it.
        setClasspathEntries(entries);
        
        notifyUpdateClasspathEntries();
    }
    
    /**
     * Sets the entries on this container.
     */
    private void setClasspathEntries(final IClasspathEntry[] entries) {
        // Runs the assignment on the display thread and blocks the caller until it has completed.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                classpathEntryArray = entries;
            }
        });
    }
    
    /**
     * Updates the Java model for the Codestation container.
     */
    private void notifyUpdateClasspathEntries() {
        // asyncExec returns at once; by the time this runs, setClasspathEntries has already
        // finished because it used syncExec.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                try {
                    // Save the new paths for this container to the Java Model
                    JavaModelManager manager = JavaModelManager.getJavaModelManager();
                    // The cached container for this project and path is cleared first, then this
                    // same instance is registered again through setClasspathContainer.
                    manager.containerPut(javaProject, path, null);
                    JavaCore.setClasspathContainer(
                            path, 
                            new IJavaProject[] { javaProject }, 
                            new IClasspathContainer[] { CodestationClasspathContainer.this }, 
                            null);
                }
                catch (JavaModelException e) {
                    CodestationPlugin.getInstance().getConsole()
                        .log(e);
                }
            }
        });
    }
}
