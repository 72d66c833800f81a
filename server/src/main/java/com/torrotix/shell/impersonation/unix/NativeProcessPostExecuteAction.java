package com.torrotix.shell.impersonation.unix;

import com.torrotix.process.NativeProcess;

import java.io.File;

/**
 * An impersonated process that runs the post-execute action once it is over: the first time
 * {@link #waitFor()} returns or {@link #exitValue()} gives the exit code.
 */
class NativeProcessPostExecuteAction extends NativeProcess {

    private final File script;
    private final String action;
    private final String user;
    private final String workDir;
    private boolean actionRun;

    NativeProcessPostExecuteAction(NativeProcess delegate, File script, String action, String user, String workDir) {
        super(delegate);
        this.script = script;
        this.action = action;
        this.user = user;
        this.workDir = workDir;
    }

    @Override
    public int waitFor() throws InterruptedException {
        int exitCode = super.waitFor();
        processOver();
        return exitCode;
    }

    @Override
    public int exitValue() {
        int exitCode = super.exitValue();
        processOver();
        return exitCode;
    }

    private synchronized void processOver() {
        if (!actionRun) {
            actionRun = true;
            NativeProcessActions.runPostExecuteAction(script, action, user, workDir);
        }
    }
}
