package com.torrotix.process.jdk7;

import com.torrotix.process.NativeProcess;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Builds processes with the stream redirects of the JDK 7 process builder, on top of
 * {@link java.lang.ProcessBuilder}. {@link #start()} returns each process as a
 * {@link NativeProcess}.
 */
public final class ProcessBuilder {

    /**
     * Where a standard stream of the process comes from or goes to.
     */
    public static final class Redirect {

        /** The kinds of redirect, as in the JDK. */
        public enum Type {
            PIPE, INHERIT, READ, WRITE, APPEND
        }

        private final java.lang.ProcessBuilder.Redirect redirect;

        /**
         * @param redirect the JDK redirect this one stands for
         */
        public Redirect(java.lang.ProcessBuilder.Redirect redirect) {
            if (redirect == null) {
                throw new NullPointerException("redirect");
            }
            this.redirect = redirect;
        }

        public Type type() {
            return Type.valueOf(redirect.type().name());
        }

        @Override
        public String toString() {
            return redirect.toString();
        }
    }

    private final java.lang.ProcessBuilder builder;

    /**
     * @param command the program and its arguments
     */
    public ProcessBuilder(String... command) {
        builder = new java.lang.ProcessBuilder(command);
    }

    public List<String> command() {
        return builder.command();
    }

    public File directory() {
        return builder.directory();
    }

    public Map<String, String> environment() {
        return builder.environment();
    }

    public ProcessBuilder redirectInput(Redirect source) {
        builder.redirectInput(source.redirect);
        return this;
    }

    public Redirect redirectInput() {
        return new Redirect(builder.redirectInput());
    }

    public ProcessBuilder redirectOutput(Redirect destination) {
        builder.redirectOutput(destination.redirect);
        return this;
    }

    public Redirect redirectOutput() {
        return new Redirect(builder.redirectOutput());
    }

    public ProcessBuilder redirectError(Redirect destination) {
        builder.redirectError(destination.redirect);
        return this;
    }

    public Redirect redirectError() {
        return new Redirect(builder.redirectError());
    }

    /**
     * @param redirectErrorStream true to merge the error stream into the output
     */
    public ProcessBuilder redirectErrorStream(boolean redirectErrorStream) {
        builder.redirectErrorStream(redirectErrorStream);
        return this;
    }

    public boolean redirectErrorStream() {
        return builder.redirectErrorStream();
    }

    /**
     * Starts the process.
     *
     * @return the process, a {@link NativeProcess}
     * @throws IOException if the process cannot start
     */
    public Process start() throws IOException {
        return new NativeProcess(builder.start());
    }
}
