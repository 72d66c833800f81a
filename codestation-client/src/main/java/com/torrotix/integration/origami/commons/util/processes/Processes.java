package com.torrotix.integration.origami.commons.util.processes;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.infradna.tool.bridge_method_injector.WithBridgeMethods;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.concurrent.AbstractNamedCallable;
import com.torrotix.integration.origami.commons.util.concurrent.NamedCallable;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.integration.origami.commons.util.concurrent.NonPoolingExecutorService;
import com.torrotix.integration.origami.commons.util.concurrent.WaitFuture;
import com.torrotix.integration.origami.commons.util.concurrent.noop.NoopFuture;
import com.torrotix.integration.origami.commons.util.lazy.LazyFinalReference;
import com.torrotix.integration.origami.commons.util.lazy.PreComputedLazyFinalReference;
import com.torrotix.integration.origami.commons.util.lazy.RacyLazyFinalReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Runs helper jobs on a thread pool that drain, copy or collect the stdout and stderr of a
 * process, so the child never blocks on a full pipe while the caller waits on the other stream.
 */
@BridgeMethodsAdded
public final class Processes {

    /**
     * Private logger.
     */
    private static final Logger log = Logger.getLogger(Processes.class);

    /**
     * Property set to disable the creation of a thread pool shared by all
     * instances of {@link Processes} when using the 0-arg constructor.
     */
    static final String DISABLE_SHARED_POOL_KEY =
        "com.torrotix.integration.origami.commons.util.processes.Processes.disableSharedPool";

    /**
     * Initializer class.
     */
    @BridgeMethodsAdded
    private static final class SharedPoolInitializer {

        /**
         * Holds the common shared pool.
         */
        static ExecutorService sharedPool;

        static {
            // This holder class is loaded only when sharedPool is first read. So the property is
            // checked and the pool is built once, on the first job submitted by an instance made
            // with the no-arg constructor, and later property changes have no effect. Daemon
            // threads keep the pool from holding the JVM open.
            NamedThreadFactory factory =
                new NamedThreadFactory(Processes.class.getSimpleName() + ".sharedPool", NamedThreadFactory.ThreadMode.DAEMON);

            if (Boolean.getBoolean(Processes.DISABLE_SHARED_POOL_KEY)) {
                if (log.isDebugEnabled()) {
                    log.debug("Creating non-pooling shared thread \"pool\"");
                }
                sharedPool = new NonPoolingExecutorService(factory);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Creating shared thread pool");
                }
                // A cached pool has no upper bound, so every stream job running at the same time
                // gets its own thread.
                sharedPool = Executors.newCachedThreadPool(factory);
            }
        }
    }

    /**
     * Thread pool reference.
     */
    private final LazyFinalReference<ExecutorService> pool;

    /**
     * Constructor that supplies a shared thread pool (depending on DISABLE_SHARED_POOL_KEY).
     */
    public Processes() {
        // Every instance made this way shares the one static pool. initialValue always returns the
        // same object, so evaluating it more than once still yields that pool.
        this(new RacyLazyFinalReference<ExecutorService>() {
            @Override
            protected ExecutorService initialValue() {
                return SharedPoolInitializer.sharedPool;
            }
        });
    }

    /**
     * Constructor.
     * @param pool The thread pool used to run tasks.
     */
    public Processes(ExecutorService pool) {
        this(new PreComputedLazyFinalReference<ExecutorService>(Check.nonNull(pool, "pool")));
    }

    /**
     * Constructor.
     * @param pool Provider for the thread pool used to run tasks.
     */
    public Processes(LazyFinalReference<ExecutorService> pool) {
        // Only the reference is checked here; the pool it supplies is resolved at the first
        // submit.
        Check.nonNull(pool, "pool");
        this.pool = pool;
    }

    /**
     * Executes a command and discards its output. If an error occurs, the error
     * stream is read as text and returned as a message inside of a
     * {@link ProcessException} that is thrown.
     *
     * @param builder The process builder that can be used to create the process
     * to execute.
     *
     * @throws IOException If there's an I/O error reading the process or an
     * error return value, in which case a {@link ProcessException} is thrown.
     */
    public void executeAndDiscardOutput(ProcessBuilder builder)
            throws IOException {
        // An empty command list throws here, before any process is started.
        String command = builder.command().get(0);
        if (log.isDebugEnabled()) {
            log.debug("Executing command " + command);
        }
        Process process = builder.start();
        boolean ok = false;
        try {
            // Stdout is drained on a pool thread while stderr is read on this one. Reading both on
            // one thread could stall the child once the unread pipe fills.
            WaitFuture future = discardOutput(process);
            // Blocks until stderr closes, usually at exit; the trimmed text becomes the message of
            // any ProcessException.
            String error = Processes.this.getErrorString(process).trim();
            int exitCode;

            try {
                try {
                    // Waits for the stdout job; its failure is rethrown as an IOException whose
                    // cause is the ExecutionException.
                    future.await();
                }
                catch (ExecutionException e) {
                    throw (IOException) new IOException(
                        "Error reading output").initCause(e);
                }

                exitCode = process.waitFor();
                // From here the process has exited, so the finally block leaves it alone. Any
                // failure before this point, including interruption or a stderr read error,
                // destroys it.
                ok = true;
                if (log.isDebugEnabled()) {
                    log.debug("Command " + command +
                        " completed with exit code " + exitCode);
                }
                if (exitCode != 0) {
                    // Example: exit code 1 with stderr "  no such file\n" throws
                    // ProcessException(1, "no such file").
                    throw new ProcessException(exitCode, error);
                }
            }
            catch (InterruptedException e) {
                // Interruption is reported as InterruptedIOException so this method throws only
                // IOException types.
                throw (InterruptedIOException) new InterruptedIOException(
                    e.getMessage()).initCause(e);
            }
        }
        finally {
            if (!ok) {
                try {
                    // Failures of destroy are swallowed so they do not replace the exception
                    // already propagating.
                    process.destroy();
                }
                catch (Throwable ignore) {
                    // ignore
                }
            }
        }
    }

    /**
     * Runs a background task that discards the output stream of the process.
     *
     * @param process The running process whose stream will be read.
     *
     * @return A {@link WaitFuture} for the job.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture discardOutput(final Process process) {
        return discard(process.getInputStream(), "discard-output");
    }

    /**
     * Runs a background task that discards the error stream of the process.
     *
     * @param process The running process whose stream will be read.
     *
     * @return A {@link WaitFuture} for the job. Never returns {@code null}.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture discardError(final Process process) {
        return discard(process.getErrorStream(), "discard-error");
    }

    /**
     * Runs a background task that copies the output stream of a process to
     * an {@link OutputStream}.
     * <p>
     * The output stream of the process is closed when copying finishes, also
     * in the case of an exception. The given {@link OutputStream} is not closed.
     * If output must be read, use {@link #getOutputString(Process)} to read
     * everything into a string.
     *
     * @param process The running process whose output stream will be redirected.
     *
     * @param out The output stream to that will receive the data
     *            read from the stream of the process.
     *
     * @return A {@link WaitFuture} for the job. Never returns {@code null}.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture redirectOutput(
            final Process process,
            final OutputStream out) {
        return redirect(process.getInputStream(), out, "redirect-output");
    }

    /**
     * Runs a background task that copies the error stream of a process to
     * an {@link OutputStream}.
     * <p>
     * The error stream of the process is closed when copying finishes, also
     * in the case of an exception. The given {@link OutputStream} is not closed.
     * If output must be read, use {@link #getErrorString(Process)} to read
     * everything into a string.
     *
     * @param process The running process whose error stream will be redirected.
     *
     * @param out The output stream to that will receive the data
     *            read from the stream of the process.
     *
     * @return A {@link WaitFuture} for the job. Never returns {@code null}.
     */
    @WithBridgeMethods(void.class)
    public WaitFuture redirectError(
            final Process process,
            final OutputStream out) {
        return redirect(process.getErrorStream(), out, "redirect-error");
    }

    /**
     * Returns the output stream of the process as a string. This method blocks
     * until the output of the process is closed, which typically occurs at exit
     * (but not necessarily).
     *
     * @param process The process whose output stream will be read.
     *
     * @return The output stream of the process converted to a string, using
     * the default platform encoding.
     *
     * @throws IOException If there's an I/O error reading the stream.
     *
     * @see #getOutputString(Process, Charset)
     */
    public String getOutputString(Process process) throws IOException {
        return getOutputString(process, null);
    }

    /**
     * Returns the output stream of the process as a string. This method blocks
     * until the output stream of the process is closed, which typically occurs
     * at exit (but not necessarily).
     *
     * @param process The process whose output stream will be read.
     *
     * @param charset The charset to use to decode bytes (null means the default
     * system charset).
     *
     * @return The output stream of the process converted to a string, using
     * the specified character set.
     *
     * @throws IOException If there's an I/O error reading the stream.
     *
     * @see #getOutputString(Process)
     * @see #getErrorString(Process, Charset)
     */
    public String getOutputString(Process process, Charset charset)
            throws IOException {
        // Blocks the calling thread until stdout closes. If stderr is not drained at the same
        // time, the child can stall on a full pipe and this call never returns.
        return IO.readText(IO.reader(process.getInputStream(), charset));
    }

    /**
     * Returns the error stream of the process as a string. This method blocks
     * until the error stream of the process is closed, which typically occurs
     * at exit (but not necessarily).
     *
     * @param process The process whose error stream will be read.
     *
     * @return The error stream of the process converted to a string, using
     * the default platform encoding.
     *
     * @throws IOException If there's an I/O error reading the stream.
     *
     * @see #getErrorString(Process, Charset)
     */
    public String getErrorString(Process process) throws IOException {
        return getErrorString(process, null);
    }

    /**
     * Returns the error stream of the process as a string. This method blocks
     * until the error stream of the process is closed, which typically occurs
     * at exit (but not necessarily).
     *
     * @param process The process whose error stream will be read.
     *
     * @param charset The charset to use to decode bytes (null means the default
     * system charset).
     *
     * @return The error stream of the process converted to a string, using
     * the specified character set.
     *
     * @throws IOException If there's an I/O error reading the stream.
     *
     * @see #getErrorString(Process)
     */
    public String getErrorString(Process process, Charset charset)
            throws IOException {
        return IO.readText(IO.reader(process.getErrorStream(), charset));
    }

    /**
     * Returns a future for the contents of the output stream of the process.
     *
     * @param process The process whose output stream will be read.
     *
     * @return A future for the output stream of the process converted to a string, using
     * the default platform encoding.
     *
     * @see #getOutputStringFuture(Process, Charset)
     * @see #getOutputString(Process)
     */
    public Future<String> getOutputStringFuture(Process process) {
        return getOutputStringFuture(process, null);
    }

    /**
     * Returns a future for the contents of the output stream of the process.
     *
     * @param process The process whose output stream will be read.
     *
     * @param charset The charset to use to decode bytes (null means the default
     * system charset).
     *
     * @return A future for the output stream of the process converted to a string, using
     * the specified character set.
     *
     * @see #getOutputStringFuture(Process)
     * @see #getOutputString(Process, Charset)
     */
    public Future<String> getOutputStringFuture(Process process, Charset charset) {
        InputStream in = process.getInputStream();
        return getStringFuture(in, charset, "get-output-string");
    }

    /**
     * Returns a future for the contents of the error stream of the process.
     *
     * @param process The process whose error stream will be read.
     *
     * @return A future for the error stream of the process converted to a string, using
     * the default platform encoding.
     *
     * @see #getErrorStringFuture(Process, Charset)
     * @see #getErrorString(Process)
     */
    public Future<String> getErrorStringFuture(Process process) {
        return getErrorStringFuture(process, null);
    }

    /**
     * Returns a future for the contents of the error stream of the process.
     *
     * @param process The process whose error stream will be read.
     *
     * @param charset The charset to use to decode bytes (null means the default
     * system charset).
     *
     * @return A future for the error stream of the process converted to a string, using
     * the specified character set.
     *
     * @see #getErrorStringFuture(Process)
     * @see #getErrorString(Process, Charset)
     */
    public Future<String> getErrorStringFuture(Process process, Charset charset) {
        InputStream in = process.getErrorStream();
        return getStringFuture(in, charset, "get-error-string");
    }

    /**
     * Runs a background task that reads the input stream and discards the data.
     *
     * @param in The input stream whose data will be discarded.
     *
     * @param name The job name.
     *
     * @return A {@link WaitFuture} for the job.
     */
    private WaitFuture discard(final InputStream in, final String name) {
        // Once submitted, the job owns the stream and closes it when copying ends. If submit
        // throws, the job never runs, so the stream is closed here instead.
        boolean ok = false;
        WaitFuture result;
        try {
            result = new WaitFuture(submit(
                new AbstractNamedCallable<Void>(name) {
                    @Override
                    public Void call() throws IOException {
                        try {
                            try {
                                IO.copy(in, IO.NULL);
                            }
                            finally {
                                IO.closeNoThrow(in);
                            }
                            return null;
                        }
                        finally {
                            if (log.isDebugEnabled()) {
                                log.debug("Job " + getName() + " completed");
                            }
                        }
                    }
                }
            ));
            ok = true;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(in);
            }
        }

        return result;
    }

    /**
     * Runs a background task that takes an input stream, copies its contents
     * to a given OutputStream, then when finished closes the input stream (even
     * in the case of an exception).
     *
     * @param in The input stream.
     *
     * @param out The output stream.
     *
     * @param name The job name.
     *
     * @return A {@link WaitFuture} for the job. Never returns {@code null}.
     */
    private WaitFuture redirect(
            final InputStream in,
            final OutputStream out,
            final String name) {

        // A null stream yields an already finished no-op future and submits nothing.
        if (in == null) {
            return new WaitFuture(NoopFuture.<Void>empty());
        }

        boolean ok = false;
        WaitFuture result;
        try {
            result = new WaitFuture(submit(
                new AbstractNamedCallable<Void>(name) {
                    @Override
                    public Void call() throws IOException {
                        Thread thread = Thread.currentThread();
                        // This local holds the current name of the pool thread and shadows the
                        // job-name parameter; getName() still returns the job name.
                        String name = thread.getName();
                        try {
                            // While copying, the thread is named "<thread name>: <job name>" so
                            // the job shows in thread names and dumps. The finally block restores
                            // the name because pool threads are reused.
                            thread.setName(name + ": " + getName());

                            try {
                                try {
                                    // out is written but never closed here; the caller keeps
                                    // ownership of it.
                                    IO.copy(in, out);
                                }
                                finally {
                                    IO.closeNoThrow(in);
                                }
                                return null;
                            }
                            finally {
                                if (log.isDebugEnabled()) {
                                    log.debug("Job " + getName() + " completed");
                                }
                            }
                        }
                        finally {
                            thread.setName(name);
                        }
                    }
                }
            ));
            ok = true;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(in);
            }
        }

        return result;
    }

    /**
     * Returns a string future for the data in a given input stream.
     *
     * @param in The input stream.
     *
     * @param charset The charset to use to decode bytes (null means the default
     * system charset).
     *
     * @param name The job name.
     *
     * @return The string future. Never returns {@code null}.
     */
    private Future<String> getStringFuture(
            final InputStream in,
            final Charset charset,
            final String name) {

        // The stream is closed here only when submit fails; otherwise the job reads it to its end.
        boolean ok = false;
        Future<String> result;
        try {
            result = submit(
                new AbstractNamedCallable<String>(name) {
                    @Override
                    public String call() throws IOException {
                        try {
                            return IO.readText(IO.reader(in, charset));
                        }
                        finally {
                            if (log.isDebugEnabled()) {
                                log.debug("Job " + getName() + " completed");
                            }
                        }
                    }
                }
            );
            ok = true;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(in);
            }
        }

        return result;
    }

    /**
     * Submits {@code callable} for execution to the thread pool.
     *
     * @param callable The callable to submit. Must not be {@code null}.
     *
     * @param <T> The return type of the callable.
     *
     * @return The future for the callable. Never returns {@code null}.
     */
    private <T> Future<T> submit(Callable<T> callable) {
        if (log.isDebugEnabled()) {
            if (callable instanceof NamedCallable<?>) {
                @SuppressWarnings("unchecked")
                NamedCallable<T> named = (NamedCallable<T>) callable;
                log.debug("Submitting job " + named.getName() +
                    " to thread pool");
            }
            else {
                log.debug("Submitting job to thread pool");
            }
        }
        // pool.get() resolves the pool lazily, so with the no-arg constructor the first call here
        // builds the shared pool. A pool that rejects the task throws here, and the callers then
        // close the stream.
        return pool.get().submit(callable);
    }
}
