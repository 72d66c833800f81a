/*
 * Background Eclipse job that shows the console, resolves a project's CodeStation dependencies
 * through the plugin singleton and passes the files to the classpath container when one is given.
 * Any exception becomes an ERROR status rather than being thrown. The progress monitor is always
 * closed.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin;

import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.CodestationClasspathContainer;
import com.torrotix.ubuild.codestation.eclipse.plugin.ui.console.CodestationConsoleFactory;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CodestationResolveJob extends Job {

    private IProject project = null;
    /**
     * May be null; then the job only downloads and persists the files without updating a
     * classpath.
     */
    private CodestationClasspathContainer container = null;

    public CodestationResolveJob(IProject project, CodestationClasspathContainer container) {
        super("resolve dependencies");
        this.project = project;
        this.container = container;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    public IStatus run(IProgressMonitor monitor) {
        CodestationConsoleFactory.showConsole();
        IStatus result = Status.OK_STATUS;
        File[] artifacts = null;
        // The total amount of work is unknown, so the progress shows as indeterminate.
        monitor.beginTask("resolving dependencies", IProgressMonitor.UNKNOWN);

        CodestationPlugin codestation = CodestationPlugin.getInstance();
        try {
            artifacts = codestation.resolveArtifacts(project);
            // Runs only after a successful resolve, so the classpath never gets a partial result
            // from a failed download.
            if (container != null) {
                container.updateClasspathEntries(artifacts);
            }
        }
        catch (Exception e) {
            String symbolicName = codestation.getBundle().getSymbolicName();
            // The early return still runs the finally block, so the monitor is closed on failure
            // too.
            result = new Status(Status.ERROR, symbolicName, 1, 
                "CodeStation Artifact Retrieve Failed!", e);
            return result;
        }
        finally {
            monitor.done();
        }
        return result;
    }

}
