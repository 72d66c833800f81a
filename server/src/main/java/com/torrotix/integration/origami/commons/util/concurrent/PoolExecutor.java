package com.torrotix.integration.origami.commons.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that starts new threads, up to its maximum, before it queues tasks; tasks beyond
 * that wait in an unbounded queue. Threads above the core size end after being idle for the keep
 * alive time.
 */
public class PoolExecutor extends ThreadPoolExecutor {

    public PoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new GrowFirstQueue(), threadFactory,
                new QueueWhenBusy());
        ((GrowFirstQueue) getQueue()).executor = this;
    }

    /**
     * Refuses a task while the pool can still grow, which makes the pool start a thread for it.
     */
    private static class GrowFirstQueue extends LinkedBlockingQueue<Runnable> {

        private static final long serialVersionUID = 1L;

        private transient ThreadPoolExecutor executor;

        @Override
        public boolean offer(Runnable task) {
            if (executor != null && executor.getPoolSize() < executor.getMaximumPoolSize()
                    && executor.getActiveCount() >= executor.getPoolSize()) {
                return false;
            }
            return super.offer(task);
        }

        void forceOffer(Runnable task) {
            super.offer(task);
        }
    }

    /**
     * Queues a task the pool refused because it could not start another thread.
     */
    private static class QueueWhenBusy implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
            if (executor.isShutdown()) {
                throw new RejectedExecutionException("The pool is shut down");
            }
            ((GrowFirstQueue) executor.getQueue()).forceOffer(task);
        }
    }
}
