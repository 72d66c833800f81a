package com.torrotix.ubuild.logging;

import com.torrotix.integration.origami.commons.util.Check;

/**
 * Sets the name of the thread running this task and returns it to the
 * original name when done.
 */
public abstract class ThreadNamingRunnable
implements Runnable {
    
    private final String threadName;
    
    
    protected ThreadNamingRunnable(String threadName) {
        Check.nonNull(threadName, "thread name");
        this.threadName = threadName;
    }
    
    
    public String getNameForThread() {
        return this.threadName;
    }
    
    
    public void run() {
        final Thread thread = Thread.currentThread();
        // Saved before renaming so that the finally block can restore it even if the task throws.
        // Otherwise a pooled thread would keep this task's name.
        final String originalName = thread.getName();
        
        try {
            thread.setName(this.threadName);
            this.runWithNamedThread();
        }
        finally {
            thread.setName(originalName);
        }
    }
    
    
    protected abstract void runWithNamedThread();
    
}
