package com.torrotix.ubuild.domain.workdir;

/**
 * Implemented by configurations that refer to a single working-directory script.
 */
public interface WithWorkDirScript {
    /**
     * Set the working directory path scripts.
     *
     * @param workDirScript
     *            The Working Dir Path Scripts
     */
    void setWorkDirScript(WorkDirScript workDirScript);

    /**
     * Retrieve the working directory paths scripts.
     *
     * @return The Working Dir Path Scripts
     */
    WorkDirScript getWorkDirScript();
}
