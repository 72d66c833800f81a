package com.torrotix.integration.origami.commons.util.concurrent;

import com.torrotix.integration.origami.commons.util.Check;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Wraps a future whose result does not matter, only that it has finished.
 */
public class WaitFuture {

    private final Future<?> future;

    public WaitFuture(Future<?> future) {
        this.future = Check.nonNull(future, "future");
    }

    /**
     * Waits until the job has finished.
     *
     * @throws ExecutionException if the job failed
     */
    public void await() throws InterruptedException, ExecutionException {
        future.get();
    }
}
