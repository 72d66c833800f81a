package com.torrotix.process;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process of the operating system. Every call goes to the wrapped process; subclasses add work
 * around those calls.
 */
public class NativeProcess extends Process {

    private final Process process;

    /**
     * @param process the started process to wrap
     */
    public NativeProcess(Process process) {
        if (process == null) {
            throw new NullPointerException("process");
        }
        this.process = process;
    }

    @Override
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return process.getErrorStream();
    }

    @Override
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public int exitValue() {
        return process.exitValue();
    }

    @Override
    public void destroy() {
        process.destroy();
    }
}
