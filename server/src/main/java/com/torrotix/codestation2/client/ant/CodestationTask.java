package com.torrotix.codestation2.client.ant;

import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Base of the artifact client's Ant tasks. Attributes: server (the server URL), authToken,
 * cacheDir (default: .codestation/cache in the user's home) and verbose.
 */
public abstract class CodestationTask extends Task {

    private String server;
    private String authToken;
    private File cacheDir = new File(new File(System.getProperty("user.home"), ".codestation"), "cache");
    private boolean verbose;

    public void setServer(String server) {
        this.server = server;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * @return a builder for a facade with this task's settings, logging to the task's log.
     */
    protected CodestationFacade.Builder configureBaseClient() {
        return new CodestationFacade.Builder()
            .server(server == null ? null : URI.create(server))
            .authToken(authToken)
            .cacheDir(cacheDir)
            .logger(new Logger() {
                public void debug(String message) {
                    log(message, verbose ? Project.MSG_INFO : Project.MSG_DEBUG);
                }

                public void info(String message) {
                    log(message, Project.MSG_INFO);
                }

                public void warn(String message) {
                    log(message, Project.MSG_WARN);
                }

                public void error(String message) {
                    log(message, Project.MSG_ERR);
                }
            });
    }

    /**
     * Logs the stack trace of e when verbose is set.
     */
    protected void printIfVerbose(Exception e) {
        if (verbose) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            log(trace.toString(), Project.MSG_ERR);
        }
    }
}
