package com.torrotix.ubuild.codestation.client.ant;

import com.torrotix.ubuild.codestation.client.CodestationClient;

import org.apache.tools.ant.BuildException;

/**
 * Uploads into a build life the files its process's artifact patterns select under the base
 * directory: those of one artifact set, or of every set when none is named.
 */
public class UploadTask extends CodestationTask {
    private String buildLife;
    private String set;

    public void setBuildLife(String buildLife) {
        this.buildLife = buildLife;
    }

    public void setSet(String set) {
        this.set = set;
    }

    @Override
    public void execute() throws BuildException {
        printVersionInfo();
        if (buildLife == null) {
            throw new BuildException("The buildLife attribute is required.");
        }
        CodestationClient client = configureBaseClient();
        try {
            client.uploadArtifactSet(findBuildLife(client, buildLife), set, getBasedir());
        }
        catch (BuildException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BuildException(e.getMessage(), e);
        }
    }
}
