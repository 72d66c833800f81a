/*
 * Ant calls the setters for the task's attributes, then execute. execute checks the required
 * buildLife attribute before building the client. It then looks up the build life, failing if the
 * server has none, and downloads the named set. A null set is passed straight to the client.
 */
package com.torrotix.ubuild.codestation.client.ant;

import com.torrotix.ubuild.codestation.client.CodestationClient;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Downloads one artifact set of a build life, or all of them when no set is named, into the
 * base directory.
 */
public class DownloadTask extends CodestationTask {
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
        // Checked before configureBaseClient, so a missing attribute fails without building a
        // client or reading WEB_URL.
        if (buildLife == null) {
            throw new BuildException("The buildLife attribute is required.");
        }
        CodestationClient client = configureBaseClient();
        try {
            List<File> files = client.downloadArtifacts(findBuildLife(client, buildLife), set, getBasedir());
            log("Downloaded " + files.size() + " files into " + getBasedir());
        }
        catch (BuildException e) {
            // Passed on unchanged so the catch below does not wrap it again.
            throw e;
        }
        catch (Exception e) {
            throw new BuildException(e.getMessage(), e);
        }
    }
}
