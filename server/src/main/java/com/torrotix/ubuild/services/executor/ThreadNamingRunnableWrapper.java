package com.torrotix.ubuild.services.executor;

/**
 * Runs a runnable with the thread renamed for the time it runs (when a name is given) and
 * gives the thread its own name back afterwards.
 */
public class ThreadNamingRunnableWrapper implements Runnable {

    private final Runnable runnable;
    private final String threadName;

    /**
     * @param threadName the name of the thread while the runnable runs, or null to keep it
     */
    public ThreadNamingRunnableWrapper(Runnable runnable, String threadName) {
        this.runnable = runnable;
        this.threadName = threadName;
    }

    public void run() {
        if (threadName == null) {
            runnable.run();
            return;
        }
        Thread thread = Thread.currentThread();
        String originalName = thread.getName();
        try {
            thread.setName(threadName);
            runnable.run();
        }
        finally {
            thread.setName(originalName);
        }
    }
}
