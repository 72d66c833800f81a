/*
 * Adds a named link with a description and URL to the current build life. All three strings go
 * through ParameterResolver only at execution time, so they may hold parameter references. The
 * build life is locked and reloaded before addLink, and the change is committed before success is
 * reported. Persistence failures surface as StepExecutionException.
 */
package com.torrotix.ubuild.step.link;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import org.apache.log4j.Logger;

public class AddBuildLifeLinkStep extends Step {
    /*
     * Class Data
     */
    private static final Logger log = Logger.getLogger(AddBuildLifeLinkStep.class);

    private static final long serialVersionUID = 1L;

    /*
     * Instance Data
     */
    private String linkName;
    
    private String linkDesc;

    private String linkUrl;

    
    /**
     * Nothing is checked here; the strings are stored as given and resolved in execute.
     */
    public AddBuildLifeLinkStep(String linkName, String linkDesc, String linkUrl) {
        this.linkName = linkName;
        this.linkDesc = linkDesc;
        this.linkUrl = linkUrl;
    }

    public void execute(StepExecutionCallback callback)
            throws StepExecutionException {
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife == null) {
            throw new StepExecutionException("No build could be found " +
                    "to apply the link to.");
        }

        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            // The reassigned reference is the locked, freshly loaded copy, and that copy is the
            // one addLink changes and commit saves.
            buildLife = uow.lockAndReload(buildLife);
        } catch (PersistenceException e) {
            throw new StepExecutionException(e);
        }
        
        String finalUrl = ParameterResolver.resolve(this.linkUrl);
        String finalName = ParameterResolver.resolve(this.linkName);
        String finalDesc = ParameterResolver.resolve(this.linkDesc);
        // Only the resolved name and URL are logged; the description is not.
        log.info("Adding link " + finalName + " to " + finalUrl);
        buildLife.addLink(finalName, finalUrl, finalDesc);
        
        try {
            uow.commit();
        } catch (PersistenceException e) {
            throw new StepExecutionException("Error adding link to the build", e);
        }

        callback.executionComplete(JobStatusEnum.SUCCESS);
    }

    /**
     * Empty, so an abort request does nothing to this step's own work.
     */
    public void abort0() {
    }
}
