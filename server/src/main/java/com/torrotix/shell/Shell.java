package com.torrotix.shell;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command line as a child process. The caller reads its output and error streams (see
 * StreamPump) and waits for it to end.
 */
public class Shell {

    private final CommandLine commandLine;
    private Process process;

    public Shell(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Starts the process; its input is closed at once.
     */
    public void execute() throws ShellException {
        try {
            process = new ProcessBuilder(commandLine.getCommand()).start();
            process.getOutputStream().close();
        }
        catch (IOException e) {
            throw new ShellException("Could not run " + commandLine, e);
        }
    }

    /**
     * @return the standard output of the process
     */
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    public InputStream getErrorStream() {
        return process.getErrorStream();
    }

    /**
     * @return the exit code of the process
     */
    public int waitForCompletion() throws ShellException {
        try {
            return process.waitFor();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ShellException("Interrupted waiting for " + commandLine, e);
        }
    }
}
