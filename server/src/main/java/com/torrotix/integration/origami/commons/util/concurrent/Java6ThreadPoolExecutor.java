/*
 * Builds a ThreadPoolExecutor from the given sizes, keep alive time, queue and thread factory,
 * passing each straight to the superclass; with no handler given, the superclass's default
 * rejection policy applies.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose core threads may time out as well ({@link #allowCoreThreadTimeOut}).
 */
public class Java6ThreadPoolExecutor extends ThreadPoolExecutor {

    public Java6ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
