package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.profile.BuildProfile;

/**
 * An event generated when a workflow has ended
 */

public class WorkflowEndEvent extends WorkflowEvent {
    /** A unique serial version ID */
    private static final long serialVersionUID = 3411837738344361575L;

    
    /**
     * Constructor
     */
    public WorkflowEndEvent(WorkflowCase source) {
        super(source);
    }
    
    /**
     * Get the profile of the build life run by this workflow, if any
     * @return the build profile or null
     */
    public BuildProfile getBuildProfile() {
        // Looked up from the case on every call. The result is null when the workflow ran without
        // a build life.
        BuildLife buildLife = getSource().getBuildLife();
        if (buildLife != null) {
            return buildLife.getProfile();
        }
        
        return null;
    }
}
