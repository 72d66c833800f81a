package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Binds a project's container entry to a container holding the artifacts last resolved for the
 * project. JDT calls it when it first meets the container id on a classpath.
 */
public class CodestationClasspathContainerInitializer extends ClasspathContainerInitializer {

    @Override
    public void initialize(IPath containerPath, IJavaProject project) throws CoreException {
        if (CodestationClasspathContainer.isContainerPath(containerPath)) {
            CodestationClasspathContainer container =
                new CodestationClasspathContainer(project, containerPath);
            JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project },
                new IClasspathContainer[] { container }, null);
        }
    }
}
