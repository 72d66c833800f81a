package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * A class to act a barrier for multiple threads.  Threads use
 * the meet() method to block until a required number of threads
 * have met at that point in the code.
 */
@BridgeMethodsAdded
public class ThreadBarrier {

    /** The number of threads that have met. */
    private int currentCount = 0;

    /** The number of threads that must meet before all are released. */
    private int requiredCount = 0;

    /** The timeout of the barrier, if set */
    private long timeout = 0;

    /**
     * CTOR. There is no timeout and the barrier will hold threads in meet() forever.
     * @param requiredCount The number of threads required for all to be freed.
     */
    public ThreadBarrier(final int requiredCount) {
        // A timeout of 0 means waiting threads block until enough others arrive.
        this(requiredCount, 0);
    }

    /**
     * CTOR. There is a timeout and the barrier will time out, freeing any waiting threads,
     * after the timeout elapses.
     * @param requiredCount The number of threads required for all to be freed.
     * @param timeout The number of ms the barrier will wait before freeing threads.
     */
    public ThreadBarrier(final int requiredCount, final long timeout) {
        this.requiredCount = requiredCount;
        this.timeout = timeout;
    }

    /**
     * Method that should be called by each thread that is waiting.
     * @throws InterruptedException If the thread is interrupted while waiting.
     */
    public synchronized void meet() throws InterruptedException {
        currentCount++;

        // The arriving thread that reaches the count releases the rest and resets, so the barrier
        // can be reused. With requiredCount of 1 or less, every caller passes straight through.
        if (currentCount >= requiredCount) {
            notifyAll();
            reset();
        }
        else {
            if (timeout > 0) {
                // After a timeout the thread leaves meet() like a released one, and its arrival
                // stays counted toward the next release.
                wait(timeout);
            }
            else {
                wait();
            }
        }
    }

    /**
     * Reset the synchronizer.
     */
    public synchronized void reset() {
        // Waiting threads are not woken; they still need further arrivals or their timeout.
        currentCount = 0;
    }
}
