/*
 * An Ant task that empties the local Codestation repository, either all of it or only the part for
 * one project and workflow, then logs how long the run took. Ant calls setProject and setWorkflow
 * before execute, and the two must be given together or both left out. Credential, proxy, version
 * and server failures from the client are rethrown as BuildException, while a missing project is
 * ignored.
 */
package com.torrotix.codestation2.client.ant;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.cache.ProjectInfoNotCachedException;
import com.torrotix.codestation2.client.exception.CodestationVersionException;
import com.torrotix.codestation2.client.exception.ForbiddenByProxyException;
import com.torrotix.codestation2.client.exception.InternalServerErrorException;
import com.torrotix.codestation2.client.exception.InvalidCredentialsException;
import com.torrotix.codestation2.client.exception.NoCredentialsException;
import com.torrotix.codestation2.client.exception.ProjectInfoNotFoundException;

import org.apache.tools.ant.BuildException;

public class CleanTask extends CodestationTask {
    /*
     * Properties
     */
    
    private String projectName;
    private String workflowName;

    /**
     * Executes the task
     * 
     * @throws BuildException
     */
    public void execute() throws BuildException {
        long start = System.currentTimeMillis();

        // XOR is true when exactly one of the two is set. For example, a project with a null
        // workflow fails here, before any client is built.
        if (projectName == null ^ workflowName == null) {
            throw new IllegalArgumentException("Either both a project and workflow must be specified or neither");
        }
        
        try {
            CodestationFacade client = configureBaseClient().build();

            // The XOR check above means a null project also implies a null workflow, so this
            // branch cleans the whole local repository.
            if (projectName == null) {
                client.cleanLocalRepo();
            }
            else {
                client.cleanLocalRepo(projectName, workflowName);
            }
        }
        catch (NoCredentialsException e) {
            throw new BuildException("No Codestation credentials have been supplied", e);
        }
        /*
         * There are reasons why Codestation may not contain a project, but those reasons aren't
         * errors and aren't relevant to the clean task
         */
        catch (ProjectInfoNotCachedException | ProjectInfoNotFoundException e) {
        }
        catch (InvalidCredentialsException e) {
            throw new BuildException("Invalid Codestation credentials", e);
        }
        catch (ForbiddenByProxyException e) {
            throw new BuildException("Forbidden by proxy", e);
        }
        catch (CodestationVersionException e) {
            throw new BuildException(e.getMessage(), e);
        }
        catch (InternalServerErrorException e) {
            // Only the server-error and unexpected-exception paths print details in verbose mode
            // before wrapping.
            printIfVerbose(e);
            throw new BuildException(e.getMessage(), e);
        }
        catch (Exception e) {
            printIfVerbose(e);
            throw new BuildException("An unexpected Error Occurred: " + e.getMessage(), e);
        }

        // This line is reached only on success or after an ignored missing-project exception,
        // because every other path has already thrown.
        long duration = System.currentTimeMillis() - start;
        log("Task finished in " + CodestationFacade.formatDuration(duration));
    }

    /**
     * Called by Ant with the "project" property value
     * @param projectName
     */
    public void setProject(String projectName) {
        this.projectName = projectName;
    }
    
    /**
     * Called by Ant with the "workflow" property value
     * @param workflowName
     */
    public void setWorkflow(String workflowName) {
        this.workflowName = workflowName;
    }
}
