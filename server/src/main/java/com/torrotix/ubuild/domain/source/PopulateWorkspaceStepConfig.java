package com.torrotix.ubuild.domain.source;

/**
 * Interface for configurations that represent populating workspaces
 */
public interface PopulateWorkspaceStepConfig {
    
    /**
     * Sets the workspace date script.
     *
     * @param workspaceDateScript The workspaceDateScript to set
     */
    void setWorkspaceDateScript(String workspaceDateScript);
    
    /**
     * Gets the workspace date script.
     *
     * @return Returns the workspaceDateScript
     */
    String getWorkspaceDateScript();

    /**
     * @return The releasingPriorLocks.
     */
    public boolean isReleasingPriorLocks();

    /**
     * @param releasingPriorLocks The releasingPriorLocks to set.
     */
    public void setReleasingPriorLocks(boolean releasingPriorLocks);
    
}
