package com.torrotix.integration.origami.commons.util.concurrent.noop;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} that has already finished with a given value, for jobs that need not run.
 */
public class NoopFuture<T> implements Future<T> {

    private final T value;

    /**
     * @return a finished future with the value null
     */
    public static <T> NoopFuture<T> empty() {
        return new NoopFuture<T>(null);
    }

    private NoopFuture(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
