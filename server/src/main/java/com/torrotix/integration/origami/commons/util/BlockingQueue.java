/*
 * Wraps another Queue so that every operation is synchronized on this wrapper, and remove() blocks
 * on the wrapper's monitor until an item arrives or shutdown() is called. Successful add and
 * addAll calls wake waiting removers. shutdown sets a flag and wakes every waiter, and from then
 * on remove returns null.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

@Deprecated
@BridgeMethodsAdded
public class BlockingQueue<T>
implements Queue<T> {

    private static final Logger log = Logger.getLogger(BlockingQueue.class);

    /**
     * Backing queue, touched only while holding this object's lock.
     */
    private Queue<T> queue = null;
    /**
     * Set by shutdown and never reset.
     */
    private boolean isShutdown = false;

    /**
     * Constructor
     *
     * @param   queue   Queue implementation to back all queue operations
     */
    public BlockingQueue(Queue<T> queue) {
        this.queue = queue;
    }

    /**
     * Will not return unless an item exists or shutdown is initiated
     *
     * @see Queue#remove()
     */
    public synchronized T remove() {
        T result = null;

        // The loop re-checks after each wakeup, since a wakeup does not ensure an item is still
        // there.
        while (queue.isEmpty() && !isShutdown()) {
            // wait until something is noticed
            try {
                wait();
            }
            catch (InterruptedException e) {
                // An interrupt before shutdown is logged and the wait resumes. An interrupt after
                // shutdown leaves the loop.
                if (!isShutdown()) {
                    log.error(e, e);
                }
                else {
                    break;
                }
            }
        }

        // Once shut down this returns null, even if items remain queued.
        if (!isShutdown()) {
            result = queue.remove();
        }

        return result;
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Cause all waiting and later remove() calls to return null.
     */
    public synchronized void shutdown() {
        isShutdown = true;
        // notifyAll, so every blocked remove sees the flag and returns.
        notifyAll();
    }


    /**
     * @return  True if shutdown is called
     */
    private synchronized boolean isShutdown() {
        return isShutdown;
    }


    public synchronized boolean add(T o) {
        boolean result = queue.add(o);

        if (result) {
            // One item was added, so waking one waiter is enough.
            this.notify();
        }

        return result;
    }


    public synchronized boolean addAll(Collection<? extends T> col) {
        boolean result = queue.addAll(col);

        if (result) {
            // Several items may have been added, so every waiter is woken.
            this.notifyAll();
        }

        return result;
    }


    public synchronized int size() {
        return queue.size();
    }


    public synchronized boolean removeAll(Collection<?> c) {
        return queue.removeAll(c);
    }


    public synchronized void clear() {
        queue.clear();
    }


    public synchronized <E> E[] toArray(E[] target) {
        return queue.toArray(target);
    }


    public synchronized Object[] toArray() {
        return queue.toArray();
    }


    public synchronized boolean contains(Object o) {
        return queue.contains(o);
    }


    public synchronized boolean containsAll(Collection<?> c) {
        return queue.containsAll(c);
    }


    public synchronized boolean remove(Object o) {
        return queue.remove(o);
    }


    public synchronized Iterator<T> iterator() {
        // The iterator belongs to the backing queue and is used after this lock is released.
        return queue.iterator();
    }


    public synchronized boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }
}
