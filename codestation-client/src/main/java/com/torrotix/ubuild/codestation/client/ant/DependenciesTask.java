/*
 * Ant calls the setters for the task's attributes, then execute. It prints the client version and
 * builds the client through configureBaseClient, which also fixes the base directory. It then
 * chooses the source of the dependencies and downloads them into that directory. Each failure
 * reaches Ant as a BuildException.
 */
package com.torrotix.ubuild.codestation.client.ant;

import com.torrotix.ubuild.codestation.client.BuildProcess;
import com.torrotix.ubuild.codestation.client.CodestationClient;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Downloads into the base directory the dependencies of a build life, or of the latest build of
 * a project's process, optionally as a local dependencies XML file gives them.
 */
public class DependenciesTask extends CodestationTask {
    private String buildLife;
    private String project;
    private String process;
    private File dependenciesFile;

    public void setBuildLife(String buildLife) {
        this.buildLife = buildLife;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setDependenciesFile(File dependenciesFile) {
        this.dependenciesFile = dependenciesFile;
    }

    @Override
    public void execute() throws BuildException {
        printVersionInfo();
        CodestationClient client = configureBaseClient();
        try {
            List<File> files;
            // A buildLife id wins even when project and process are also given; only without it
            // are both project and process required.
            if (buildLife != null) {
                // With no dependenciesFile the client works from the build life alone; otherwise
                // the file is passed too.
                files = dependenciesFile == null
                        ? client.downloadDependencies(findBuildLife(client, buildLife), getBasedir())
                        : client.downloadDependencies(findBuildLife(client, buildLife), dependenciesFile, getBasedir());
            }
            else if (project != null && process != null) {
                BuildProcess buildProcess = client.getBuildProcessLookup().findBuildProcess(project, process);
                files = dependenciesFile == null
                        ? client.downloadDependencies(buildProcess, getBasedir())
                        : client.downloadDependencies(buildProcess, dependenciesFile, getBasedir());
            }
            else {
                throw new BuildException("Either buildLife or project and process must be set.");
            }
            // getBasedir is safe here because configureBaseClient has already filled in basedir or
            // thrown.
            log("Downloaded " + files.size() + " files into " + getBasedir());
        }
        catch (BuildException e) {
            // BuildException is a RuntimeException, so without this catch the not-found and
            // missing-attribute errors would be caught below and wrapped a second time.
            throw e;
        }
        catch (Exception e) {
            // Any other exception from the lookup or the download is wrapped with its own message,
            // so Ant shows that message.
            throw new BuildException(e.getMessage(), e);
        }
    }
}
