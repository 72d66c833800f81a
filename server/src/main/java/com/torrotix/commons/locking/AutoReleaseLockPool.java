/*
 * Keeps a map of locks to release dates, guarded by the pool's monitor. A daemon worker takes out
 * each lock whose date has come, releases it, and sleeps until the nearest remaining date or a
 * notify. Nothing is released until start is called.
 */
package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Releases registered locks whose release date has passed, on a thread of its own, so that locks
 * of clients that went away are not held forever.
 */
public class AutoReleaseLockPool {

    private static final Logger log = Logger.getLogger(AutoReleaseLockPool.class);

    private final Map<Lock, Date> releaseDates = new HashMap<Lock, Date>();
    private Thread thread;
    private boolean running;

    public AutoReleaseLockPool() {
    }

    /**
     * Releases the lock at the given date unless it is unregistered before.
     */
    public synchronized void registerLock(Lock lock, Date releaseDate) {
        releaseDates.put(lock, releaseDate);
        // Wakes the worker so it recomputes its wait; otherwise a lock due before the current wait
        // ends would be released late.
        notifyAll();
    }

    public synchronized void unregisterLock(Lock lock) {
        releaseDates.remove(lock);
    }

    public synchronized void start() {
        if (running) {
            throw new IllegalStateException("AutoReleaseLockPool is already running");
        }
        running = true;
        thread = new Thread("AutoReleaseLockPool") {
            @Override
            public void run() {
                releaseExpiredLocks();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void shutdown() {
        running = false;
        // Wakes a waiting worker so it sees running is false and returns.
        notifyAll();
    }

    private void releaseExpiredLocks() {
        while (true) {
            List<Lock> expired = new ArrayList<Lock>();
            synchronized (this) {
                if (!running) {
                    return;
                }
                long now = System.currentTimeMillis();
                long next = Long.MAX_VALUE;
                for (Map.Entry<Lock, Date> entry : releaseDates.entrySet()) {
                    long due = entry.getValue().getTime();
                    if (due <= now) {
                        expired.add(entry.getKey());
                    }
                    else {
                        next = Math.min(next, due);
                    }
                }
                // Removing expired locks before releasing them means the pool releases each
                // registered lock at most once.
                releaseDates.keySet().removeAll(expired);
                if (expired.isEmpty()) {
                    try {
                        // A wait of 0 means until notified. Example: with now at 1000 and one date
                        // at 4000, the wait is 3000 ms. When some lock expired, the loop does not
                        // wait and scans again after releasing.
                        wait(next == Long.MAX_VALUE ? 0 : next - now);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
            // Release runs outside the monitor, so registering is not blocked while the manager
            // works, and a failing release is only logged.
            for (Lock lock : expired) {
                try {
                    log.info("Releasing expired lock " + lock);
                    lock.release();
                }
                catch (RuntimeException e) {
                    log.error("Unable to release expired lock " + lock, e);
                }
            }
        }
    }
}
