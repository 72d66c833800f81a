package com.torrotix.shell.impersonation.unix;

import com.torrotix.integration.origami.commons.util.processes.Processes;
import com.torrotix.integration.origami.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Runs the configured actions before and after an impersonated process. An action is a sh command
 * line; it gets the script path as $1, the user as $2 and the work directory as $3.
 */
final class NativeProcessActions {
    private static final Logger log = Logger.getLogger(NativeProcessActions.class);

    private NativeProcessActions() {
    }

    /**
     * Runs the action in the script directory before the process starts.
     *
     * @throws IOException if the action cannot start or exits with an error
     */
    static void runPreExecuteAction(File script, String action, String user, File scriptLocation, String workDir)
            throws IOException {
        run(script, action, user, scriptLocation, workDir);
    }

    /**
     * Runs the action, when one is set, in the work directory once the process is over, then
     * deletes the script. Failures are logged only, so they never hide the process's own result.
     */
    static void runPostExecuteAction(File script, String action, String user, String workDir) {
        if (action != null && action.trim().length() > 0) {
            try {
                run(script, action, user, new File(workDir), workDir);
            }
            catch (IOException e) {
                log.error("Post-execute action failed: " + e.getMessage(), e);
            }
        }
        if (!script.delete() && script.exists()) {
            log.warn("Could not delete script " + script);
        }
    }

    private static void run(File script, String action, String user, File directory, String workDir)
            throws IOException {
        ProcessBuilder builder = new ProcessBuilder(
            new Unix().shPath(), "-c", action, "sh", script.getAbsolutePath(), user, workDir);
        builder.directory(directory);
        new Processes().executeAndDiscardOutput(builder);
    }
}
