/*
 * Runs an asynchronous lock manager. Callers put acquire, release and cancellation requests on
 * queues, each guarded by its own monitor, and then notify this object. processRequests works
 * through them in passes: it hands releases to the persistence manager, applies cancellations,
 * takes the whole acquire queue, sorts it and grants each request whose resources are free or
 * already held by the same acquirer, reporting each outcome through the request's LockCallback.
 * Unsatisfied requests go back to the head of the queue, and the loop sleeps until new work
 * arrives. processRequestTimeouts watches a deadline-ordered set and times out requests that are
 * resting in the queue, while the blocking acquire methods wait on a BlockingLockCallback and turn
 * its outcome into a lock, null or an exception.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockAcquisitionException;
import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.integration.origami.commons.util.dbprofiler.DbProfile;
import com.torrotix.integration.origami.commons.util.dbprofiler.ProfilingDataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class BasicLockManager extends LockManager {
    /**
     * Used for unique naming of LockManagers not explicitly named.
     */
    private static final AtomicLong idGenerator = new AtomicLong();
    
    /**
     * Logger
     */
    protected static final Logger log = Logger.getLogger(BasicLockManager.class);
    /**
     * Profiling output exists only when this logger has TRACE enabled. Every profile call checks
     * that through isProfiling, so callers may skip their own guard.
     */
    protected static final Logger logProfile = Logger.getLogger(BasicLockManager.class.getName() + ".profile");

    /**
     * Puts each key=value pair of a profile entry on its own indented line under the duration and
     * operation.
     */
    protected static final String NL = System.getProperty("line.separator");
    

    static boolean isProfiling() {
        return logProfile.isTraceEnabled();
    }
    
    /**
     * Writes one TRACE line: the duration as seconds with three millisecond digits, a space, then
     * the operation name.
     */
    protected static void profile(String operation, long duration) {
        if (isProfiling()) {
            StringBuilder builder = new StringBuilder();
            formatDuration(builder, duration);
            builder.append(' ');
            builder.append(operation);
            
            logProfile.trace(builder.toString());
        }
    }
    
    protected static void formatDuration(StringBuilder builder, long duration) {
        // Splits milliseconds into whole seconds and a zero-padded three-digit remainder, with the
        // seconds padded to width four. For example, 1234 gives "   1.234" and 45 gives "
        // 0.045". Locale.US fixes the digit characters whatever the default locale is.
        Formatter formatter = new Formatter(builder, Locale.US);
        formatter.format("%4d.%03d", duration / 1000, duration % 1000);
    }
    
    protected static void profile(String operation, long duration, Object... pairs) {
        if (isProfiling()) {
            StringBuilder builder = new StringBuilder();
            formatDuration(builder, duration);
            builder.append(' ');
            builder.append(operation);
            
            if (pairs != null) {
                // Reads the varargs as key, value, key, value. With an odd count the last key has
                // no value and is skipped, so ("a", 1, "b") prints only a=1; a null array prints
                // no pairs.
                for (int keyIndex = 0, valueIndex = 1; keyIndex < pairs.length && valueIndex < pairs.length; keyIndex += 2, valueIndex += 2) {
                    builder.append(NL);
                    builder.append("        ");
                    builder.append(pairs[keyIndex]);
                    builder.append("=");
                    builder.append(pairs[valueIndex]);
                }
            }
            
            logProfile.trace(builder.toString());
        }
    }
    
    /**
     * Builds class name plus identity hash in hex without calling the object's own toString, so
     * profile lines can tell request instances apart cheaply; null gives "(null)".
     */
    protected static String identityToString(Object o) {
        if (o == null) {
            return "(null)";
        }
        
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
    
    /**
     * Only used in the two worker thread names and returned by getName.
     */
    private final String name;
    
    /**
     * Guards acquireQueue. Where monitors nest, the code takes them in this order: this,
     * releaseQueue, the new-resource state, cancellationMutex, acquireQueueMutex. A timed-out or
     * processed request's own monitor is taken before acquireQueueMutex. Keep that order when
     * adding nested locking.
     */
    private final Object acquireQueueMutex = new Object();
    /**
     * Not final because getAcquisitionQueueToProcess swaps it for an empty list; it must only be
     * read or replaced while holding acquireQueueMutex.
     */
    private List<QueuedAcquireRequest> acquireQueue = new LinkedList<QueuedAcquireRequest>();
    
    /**
     * The timeout loop waits on this monitor. acquireLock notifies it when a request with a
     * deadline arrives, and shutdown notifies it on stop.
     */
    private final Object timeoutMutex = new Object();
    /**
     * Holds only requests with a deadline, ordered by the time-out comparator so first() is the
     * next one due. Single calls are synchronized by the wrapper; compound steps such as isEmpty
     * then first must hold the set's own monitor.
     */
    private final SortedSet<QueuedAcquireRequest> timeOutRequests =
        Collections.synchronizedSortedSet(new TreeSet<QueuedAcquireRequest>(new QueuedAcquireRequestTimeOutComparator()));
    
    /**
     * Used as its own monitor; callers append, and processReleaseRequests drains it in one step.
     */
    private final Queue<QueuedReleaseRequest> releaseQueue = new LinkedList<QueuedReleaseRequest>();

    /**
     * Both lists are appended by caller threads and drained and cleared by processCancellations.
     */
    private final Object cancellationMutex = new Object(); // Guards access to the following objects
    private final List<LockAcquirer> acquirersToCancel = new LinkedList<LockAcquirer>();
    private final List<LockCallback> callbacksToCancel = new LinkedList<LockCallback>();
    
    /**
     * Both thread fields are written only by start and keep the most recently started threads.
     */
    private Thread acquisitionThread;
    private Thread timeoutThread;
    private final LockPersistenceManager lpm;
    /**
     * Volatile so both loops see the flag flip without taking a lock. It starts true, so isRunning
     * is false until start.
     */
    private volatile boolean shutdown;
    
    /**
     * Serves both as a flag object and as the monitor for reading and changing it.
     */
    private final NewResourceAvailableState newResourceAvailable = new NewResourceAvailableState();
    /**
     * Set by notifyAcquirerPriorityChanged without waking anyone; it is consumed by the next
     * sortAcquisitionRequests call, which only happens in a pass that has queued requests.
     */
    private final AtomicBoolean acquirerPriorityChanged = new AtomicBoolean(false);
    
    // Reusable data structures
    private final List<Resource> existingList = new ArrayList<Resource>();
    /**
     * These three lists belong to the processing thread and are reused for each request:
     * existingList holds resources the acquirer already has locked, while resourceList and
     * exclusiveList receive what processRequest grants and are passed to the new Lock.
     */
    private final List<Resource> resourceList = new ArrayList<Resource>();
    private final List<Resource> exclusiveList = new ArrayList<Resource>();
    
    
    public BasicLockManager(LockPersistenceManager persistenceManager) {
        // Unnamed managers take the next counter value as their name, so the first one is "0", the
        // next "1", and so on across the JVM.
        this(persistenceManager, String.valueOf(idGenerator.getAndIncrement()));
    }
    
    public BasicLockManager(LockPersistenceManager persistenceManager, String name) {
        this.name = name;
        
        this.lpm = persistenceManager;
        // Requests can be queued before start, but nothing processes them until start clears this
        // flag.
        this.shutdown = true;
    }
    
    public String getName() {
        return this.name;
    }
    
      
    protected LockPersistenceManager getLockPersistenceManager() {
        return this.lpm;
    }
    
    
    /**
     * Synchronized so two concurrent start calls cannot both pass the running check; a second call
     * while running throws.
     */
    public synchronized void start() {
        if (isRunning()) {
            throw new IllegalStateException("BasicLockManager is already running");
        }

        // Cleared before the threads start so their loops see the manager as running on their
        // first check.
        shutdown = false;
        
        acquisitionThread = new Thread(new AcquisitionRunnable(this), 
                "BasicLockManager-" + getName());
        // Daemon threads do not keep the JVM alive; a JVM exit can end them mid-pass.
        acquisitionThread.setDaemon(true);
        acquisitionThread.setUncaughtExceptionHandler(new BasicLockManagerUncaughtExceptionHandler(this));
        acquisitionThread.start();

        // The timeout thread is separate so deadlines are enforced while the processing thread is
        // busy or waiting.
        timeoutThread = new Thread(new AcquisitionRequestTimeoutRunnable(this), 
                "BasicLockManagerTimeout-" + getName());
        timeoutThread.setDaemon(true);
        timeoutThread.setUncaughtExceptionHandler(new BasicLockManagerUncaughtExceptionHandler(this));
        timeoutThread.start();        
    }
    
    /**
     * Only sets the flag and wakes the processing and timeout threads. Both loops check isRunning()
     * at the top of each pass.
     */
    public void shutdown() {
        // Set before the notifications so any woken loop rechecks isRunning and sees false.
        shutdown = true;
        synchronized (this) {
            // Wakes a processing loop blocked in wait inside processRequests.
            this.notifyAll();
        }
        synchronized (timeoutMutex) {
            // Wakes the timeout loop, which may be in an untimed wait when no deadlines are
            // pending.
            timeoutMutex.notifyAll();
        }
    }

    
    public boolean isRunning() {
        return !shutdown;
    }
    
    @Override
    public Lock acquireLock(LockAcquirer acquirer, ResourceRequest request) throws
            InterruptedException, LockAcquisitionException {
        
        // Both arguments are checked here because the callback path checks only the callback and
        // request, and BlockingLockCallback needs the acquirer.
        if (acquirer == null) {
            throw new IllegalArgumentException("Acquirer can not be null when acquiring a lock.");
        }
        
        if (request == null) {
            throw new IllegalArgumentException("Resource request can not be null when acquiring a lock.");
        }

        BlockingLockCallback callback = new BlockingLockCallback(acquirer);
        // Goes through the callback path with no timeout, so the only ways out are a grant, abort,
        // deadlock, failure or an interrupt of this thread.
        acquireLock(callback, request);
        
        try {
            callback.waitForEvent();
        }
        catch (InterruptedException e) {
            // Queues a cancellation for this callback so a request still waiting is dropped on the
            // next pass. If the request was granted before the cancellation is handled, the
            // cancellation finds nothing and is discarded.
            cancelLockAcquisition(callback);
            
            // Throw the exception
            throw e;
        }
            
        // Outcomes are checked in this order, and the first flag set decides the result. Only a
        // grant returns; every other end becomes a LockAcquisitionException, and a failure carries
        // the callback's failure as its cause.
        if (callback.isAcquired()) {
            return callback.getLock();
        }
        else if (callback.isTimedOut()) {
            throw new LockAcquisitionException("Lock wait timed out");
        }
        else if (callback.isAborted()) {
            throw new LockAcquisitionException("Lock wait was aborted");
        }
        else if (callback.isDeadlocked()) {
            throw new LockAcquisitionException("Lock wait deadlocked");
        }
        else if (callback.isFailed()) {
            throw (LockAcquisitionException) new LockAcquisitionException("Lock wait failed").initCause(callback.getFailure());
        }
        else {
            throw new LockAcquisitionException("Lock wait ended for unknown reason");
        }        
    }
    
    @Override
    public void acquireLock(LockCallback callback, ResourceRequest request) {
        // A null timeout gives no deadline, so the request never enters the time-out set and waits
        // until it is granted or cancelled.
        tryAcquireLock(callback, request, null);
    }

    @Override
    public Lock tryAcquireLock(LockAcquirer acquirer, ResourceRequest request, Long timeOut) throws InterruptedException {
        // Same flow as the untimed blocking acquire, but the timeout in seconds lets the request
        // expire, and expiry returns null instead of throwing.
        if (acquirer == null) {
            throw new IllegalArgumentException("Acquirer can not be null when trying to acquire a lock.");
        }
        
        if (request == null) {
            throw new IllegalArgumentException("Resource request can not be null when trying to acquire a lock.");
        }

        BlockingLockCallback callback = new BlockingLockCallback(acquirer);
        tryAcquireLock(callback, request, timeOut);
        
        try {
            callback.waitForEvent();
        }
        catch (InterruptedException e) {
            cancelLockAcquisition(callback);
            
            // Throw the exception
            throw e;
        }

        // Check to see if a lock was acquired
        // Return the lock or throw an appropriate exception
        if (callback.isAcquired()) {
            return callback.getLock();
        }
        else if (callback.isTimedOut()) {
            // Timing out is an expected result here, so the caller gets null rather than an
            // exception.
            return null;
        }
        else if (callback.isAborted()) {
            throw new LockAcquisitionException("Lock wait was aborted");
        }
        else if (callback.isDeadlocked()) {
            throw new LockAcquisitionException("Lock wait deadlocked");
        }
        else if (callback.isFailed()) {
            throw (LockAcquisitionException) new LockAcquisitionException("Lock wait failed").initCause(callback.getFailure());
        }
        else {
            throw new LockAcquisitionException("Lock wait ended unknown reasons");
        }    
    }

    @Override
    public void tryAcquireLock(LockCallback callback, ResourceRequest request, Long timeOut) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null when trying to acquire a lock.");
        }
        
        if (request == null) {
            throw new IllegalArgumentException("Resource request can not be null when trying to acquire a lock.");
        }
        
        Date expireDate = null;
        // The timeout is read as seconds from now, narrowed with intValue. For example, 30 gives a
        // deadline 30 seconds after this call, and the clock starts at queueing, not when
        // processing begins.
        if (timeOut != null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, timeOut.intValue());
            expireDate = cal.getTime();
        }
        
        // The deadline is fixed here once; later sorting or requeueing does not change it.
        QueuedAcquireRequest qr = new QueuedAcquireRequest(callback, request, expireDate);
        acquireLock(qr);
    }


    /**
     * Shared by all acquire entry points: it queues the request, registers any deadline and wakes
     * both threads.
     */
    private void acquireLock(QueuedAcquireRequest qr) {
        
        if (log.isDebugEnabled()) {
            log.debug("Received request to acquire a lock: " + qr.getCallback().getAcquirer());
        }

        synchronized (acquireQueueMutex) {
            // The request is queued before the processing thread is notified. That thread checks
            // for work while holding this monitor, so it either sees the request or is already
            // waiting when the notify comes, and the wake-up cannot be lost.
            acquireQueue.add(qr);
        }
        
        // Only requests with a deadline join the time-out set. The notify makes the timeout loop
        // recompute its sleep in case this deadline is earlier than the one it is waiting for.
        if (qr.getTimeOutDate() != null) {
            getTimeOutRequests().add(qr);
            synchronized (timeoutMutex) {
                timeoutMutex.notifyAll();
            }
        }

        synchronized (this) {
            // Wake up the processing thread
            this.notifyAll();
        }
    }
    
    @Override
    public void abortAcquirerWaitingForLocks(LockAcquirer acquirer) {
        synchronized (cancellationMutex) {
            getAcquirersToCancel().add(acquirer);
        }
        
        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("abortAcquirerWaitingForLocks(" + acquirer + ")");
            }
            
            // Wake up the processing thread
            notifyAll();
        }
    }
    
    /**
     * Removes the given callback's queued requests without calling any method on the callback. The
     * blocking acquire paths use this on interrupt because their caller is already leaving.
     */
    public void cancelLockAcquisition(LockCallback callback) {
        synchronized (cancellationMutex) {
            getCallbacksToCancel().add(callback);
        }
        
        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("cancelLockAcquisition(" + callback.getAcquirer() + ")");
            }
            
            // Wake up the processing thread
            notifyAll();
        }
    }
    
    @Override
    protected void releaseLock(Lock lock) {
        // A release request without a resource means the whole lock; processReleaseRequests uses
        // the null resource to choose lockReleased over resourceReleased.
        QueuedReleaseRequest qrr = new QueuedReleaseRequest(lock);
        synchronized (releaseQueue) {
            releaseQueue.add(qrr);
        }

        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("releaseLock(" + lock.getHolder().getAcquirer() + ")");
            }
            
            // Wake up the processing thread
            this.notifyAll();
        }
    }

    @Override
    protected void releaseResource(Lock lock, Resource resource) {
        // Releases one resource of a lock through the same queue, so releases are applied in the
        // order they were queued.
        QueuedReleaseRequest qrr = new QueuedReleaseRequest(lock, resource);
        synchronized (releaseQueue) {
            releaseQueue.add(qrr);
        }

        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("releaseResource(" + lock.getHolder().getAcquirer() + ", " + resource.getName() + ")");
            }

            // Wake up the processing thread
            this.notifyAll();
        }
    }
    
    
    @Override
    public void notifyNewResourcesAvailable() {
        // Flagged under the state's own monitor, which the processing thread also holds when it
        // checks or resets the flag.
        synchronized (this.getNewResourceAvailableState()) {
            getNewResourceAvailableState().available();
        }
        
        synchronized (this) {
            if (log.isDebugEnabled()) {
                log.debug("notifyNewResourcesAvailable notifying all waiting");
            }
            
            // A waiting processing thread wakes, and a running pass stops granting at its next
            // isNewResourceAvailable check.
            notifyAll();
        }
    }
    
    @Override
    public void notifyAcquirerPriorityChanged() {
        // Nothing is woken here; the reload waits for the next pass that sorts a non-empty queue.
        this.acquirerPriorityChanged.set(true);
    }


    /**
     * Runs at the start of every pass of processRequests on the processing thread.
     */
    protected void preRequestProcessing() {
        // implemented by subclass if needed
    }
    
    /**
     * Runs before every wait in processRequests, including repeated waits after a wake-up that
     * brings no work. A pass that ends without waiting, whether normally or by exception, runs it
     * once in the finally block.
     */
    protected void postRequestProcessing() {
        // implemented by subclass if needed
    }
    
    /**
     * <b>Not safe for external use.</b>
     */
    void processRequests() throws InterruptedException {
        // Each pass is one loop iteration. An exception other than those caught in the steps below
        // leaves the loop after postRequestProcessing has run.
        while (isRunning()) {
            boolean postRequestProcessingCompleted = false;
            
            try {
                this.preRequestProcessing();
                
                // Releases go first so resources freed since the last pass count in this pass's
                // availability checks. Cancellations run before the queue is taken so cancelled
                // requests cannot be granted in the same pass.
                processReleaseRequests();
                processCancellations();
                processNewResourceAvailable();
                
                // The taken list is owned by this thread for the rest of the pass. Requests
                // arriving meanwhile go into the fresh acquireQueue.
                List<QueuedAcquireRequest> processingQueue = getAcquisitionQueueToProcess();
                processAcquisitionRequests(processingQueue);
                
                // The check and the wait happen under this monitor, the same monitor every
                // enqueuing method notifies under after adding its item, so no notification falls
                // between them.
                synchronized (this) {
                    while (!isWorkToDo(processingQueue) && isRunning()) {
                        if (log.isDebugEnabled()) {
                            log.debug("processRequests() - Nothing to do, waiting...");
                        }
                        
                        this.postRequestProcessing();
                        postRequestProcessingCompleted = true;
                        
                        // Releases this monitor while waiting. On wake-up the while condition
                        // calls isWorkToDo again, this time with the already emptied processing
                        // list.
                        this.wait();
                    }
                }
            }
            finally {
                // Keeps postRequestProcessing paired with preRequestProcessing when a pass found
                // more work and skipped waiting, or threw.
                if (!postRequestProcessingCompleted) {
                    this.postRequestProcessing();
                }
            }
        }
    }
    
    /**
     * Determines if we have anything to do.
     * It also restores processingQueue back to acquireQueue.
     */
    protected boolean isWorkToDo(List<QueuedAcquireRequest> processingQueue) {
        // Called with this monitor held. All four monitors are taken in the class-wide order so
        // the check sees a consistent snapshot of every queue.
        boolean isWorkToDo = true;

        synchronized (releaseQueue) {
            synchronized (getNewResourceAvailableState()) {
                synchronized (this.cancellationMutex) {
                    synchronized (this.acquireQueueMutex) {
                        // Check to see if we have work to do - otherwise wait to be notified
                        if (releaseQueue.isEmpty() && getNewResourceAvailableState().isDefault()) {
                            // At this point acquireQueue holds only requests that arrived during
                            // this pass, because the leftovers are restored below. Requests that
                            // could not be satisfied therefore don't count as work unless timed
                            // out, and the thread
                            // sleeps until a release, a cancellation, new resources or a new
                            // request arrives.
                            if (!acquireQueue.isEmpty() && getNewResourceAvailableState().isDefault()) {
                                isWorkToDo = true;
                            } 
                            else if (getCallbacksToCancel().isEmpty() && getAcquirersToCancel().isEmpty()) {
                                isWorkToDo = false;
                            } 
                            else {
                                isWorkToDo = true;
                            }
                        } 
                        else {
                            isWorkToDo = true;
                        }

                        // The timeout thread cannot time out a request while it sits in the
                        // processing list, because its remove on acquireQueue fails there. A
                        // leftover past its deadline therefore forces another pass, and
                        // processAcquisitionRequests calls timeOut for it.
                        for (QueuedAcquireRequest qar : processingQueue) {
                            if (qar.isTimedOut()) {
                                isWorkToDo = true;
                                break;
                            }
                        }

                        // Need to put the unprocessed requests from 
                        //  processingQueue back to the acquireQueue
                        acquireQueue.addAll(0, processingQueue);
                        // Emptied so that the second and later checks after a wake-up do not
                        // restore the same requests twice.
                        processingQueue.clear();
                    }
                }
            }
        }
        
        return isWorkToDo;
    }
    
    /**
     * Checks for new resources.
     */
    protected void processNewResourceAvailable() {
        // If the flag reports available, it is reset; if it then reports resetting, it is
        // completed. The state object decides what those calls do.
        synchronized (getNewResourceAvailableState()) {
            if (getNewResourceAvailableState().isAvailable()) {
                getNewResourceAvailableState().reset();
            }
            
            if (getNewResourceAvailableState().isResetting()) {
                getNewResourceAvailableState().complete();
            }
        }
    }
    
    /**
     * Processes request cancellation and aborts outstanding acquirer(s) / callback(s).
     */
    protected void processCancellations() {
        // Abort callbacks are collected and called only after cancellationMutex is released, so
        // callback code never runs while caller threads are blocked on that monitor.
        List<LockCallback> callbacksForAborting = new ArrayList<LockCallback>();
        boolean debugEnabled = log.isDebugEnabled();
        
        synchronized (cancellationMutex) {
            List<LockCallback> callbacksToCancel = getCallbacksToCancel();
            List<LockAcquirer> acquirersToCancel = getAcquirersToCancel();
            
            // Check for callbacks to cancel (don't lock the entire acquireQueue if unnecessary)
            if (callbacksToCancel.size() > 0) {
                List<QueuedAcquireRequest> processingQueue = 
                    getAcquisitionQueueToProcess();
                
                if (debugEnabled) {
                    log.debug("Callback cancellations " + callbacksToCancel.size() 
                        + ", requests " + processingQueue.size());
                }
                
                for (Iterator<QueuedAcquireRequest> qarItr = processingQueue.iterator(); qarItr.hasNext(); ) {
                    QueuedAcquireRequest qar = qarItr.next();
                    
                    // Matching uses the callback's equals. A cancelled callback that matches no
                    // queued request is simply dropped when the list is cleared below.
                    if (callbacksToCancel.contains(qar.getCallback())) {
                        if (debugEnabled) {
                            log.debug("Cancelling callback for acquirer " + qar.getCallback().getAcquirer());
                        }
                        qarItr.remove();
                        // Also removed from the time-out set, so the timeout thread will not call
                        // timeOut on a request that was cancelled.
                        getTimeOutRequests().remove(qar);
                    }
                }

                // Put the items back on the acquire queue
                synchronized (this.acquireQueueMutex) {
                    // Survivors go back in front of any requests queued while the scan ran,
                    // keeping their original order.
                    this.acquireQueue.addAll(0, processingQueue);
                }
                
                // Clear out the list of callbacks to cancel
                callbacksToCancel.clear();
            }
            
            // Check for acquirers to cancel (don't lock the entire acquireQueue if unnecessary)
            if (acquirersToCancel.size() > 0) {
                // Swaps the queue again because the callback step above may already have restored
                // it; each step works on the full current queue.
                List<QueuedAcquireRequest> processingQueue = 
                    getAcquisitionQueueToProcess();
                
                if (debugEnabled) {
                    log.debug("Acquirer cancellations " + acquirersToCancel.size() 
                        + ", requests " + processingQueue.size());
                }
                
                for (Iterator<QueuedAcquireRequest> qarItr = processingQueue.iterator(); qarItr.hasNext(); ) {
                    QueuedAcquireRequest qar = qarItr.next();
                    
                    LockCallback callback = qar.getCallback();
                    LockAcquirer acquirer = callback.getAcquirer();

                    // Every queued request of a cancelled acquirer is removed, not just the first,
                    // and each of its callbacks is aborted once.
                    if (acquirersToCancel.contains(acquirer)) {
                        if (debugEnabled) {
                            log.debug("Cancelling request by acquirer " + acquirer);
                        }
                        qarItr.remove();
                        getTimeOutRequests().remove(qar);
                        
                        callbacksForAborting.add(callback);
                    }
                }

                // Put the items back on the acquire queue
                synchronized (this.acquireQueueMutex) {
                    this.acquireQueue.addAll(0, processingQueue);
                }
                
                // Clear out the list of acquirers to cancel
                acquirersToCancel.clear();
            }
        }
        
        // Runs on the processing thread; a callback that throws here ends the pass through
        // processRequests' finally.
        for (LockCallback callback : callbacksForAborting) {
            callback.abort();
        }
    }
    
    /**
     * Processes requests that need to be timed out.
     * 
     * <b>Not safe for external use.</b>  Should be called by the (single)
     * timeout thread only.
     */
    void processRequestTimeouts() {
        // Intended for a single thread. It loops until shutdown, timing out due requests and then
        // sleeping until the next deadline or a notification.
        while (isRunning()) {
            boolean debugEnabled = log.isDebugEnabled();
            if (debugEnabled) {
                log.debug("processRequestTimeouts() starting...");
            }

            // Works on a snapshot array so timeOut callbacks run without holding the set's
            // monitor, and removal during the loop is allowed.
            QueuedAcquireRequest[] timeOutRequests = 
                getTimeOutRequests().toArray(new QueuedAcquireRequest[0]);
 
            for (QueuedAcquireRequest qar : timeOutRequests) {
                if (!qar.isTimedOut()) {
                    // The snapshot follows the set's time-out ordering, so once one request is not
                    // yet due, the rest of the array is not due either.
                    break;
                }

                // We don't want other processing happening to this request
                //  while we're timing it out.
                synchronized (qar) {
                    // Holding the request's monitor keeps processAcquisitionRequests, which locks
                    // the same request, from granting or timing it out at the same moment.
                    if (debugEnabled) {
                        log.debug("Timed out request: " + qar.getCallback());
                    }
                    // Dropped from the set even when the queue removal below fails, so a request
                    // sitting in the processing list is not retried here. isWorkToDo and the next
                    // pass time it out instead.
                    getTimeOutRequests().remove(qar);

                    boolean shouldTimeout = false;                    
                    synchronized (this.acquireQueueMutex) {
                        // Succeeds only while the request rests in acquireQueue between passes. A
                        // request currently taken for processing, granted or cancelled is not
                        // found, which leaves at most one thread calling timeOut.
                        shouldTimeout = acquireQueue.remove(qar);
                    }
                    
                    if (shouldTimeout) {
                        if (debugEnabled) {
                            log.debug("Calling timeOut() on " + qar.getCallback());
                        }
                        qar.getCallback().timeOut();
                    }
                }
            }
            
            try {
                // An empty set leaves waitTime at 0, and wait(0) sleeps until notified. Otherwise
                // waitTime is the time left until the earliest deadline, for example 2500 when it
                // is due in 2.5 seconds.
                long waitTime = 0;
                synchronized (this.getTimeOutRequests()) {
                    if (!this.getTimeOutRequests().isEmpty()) {
                        QueuedAcquireRequest qar = this.getTimeOutRequests().first();
                        Date timeOut = qar.getTimeOutDate();
                        waitTime = timeOut.getTime() - System.currentTimeMillis();
                    }
                }

                // A negative value means the earliest deadline has already passed, so the loop
                // runs again at once without waiting.
                if (waitTime >= 0) {
                    // We may get notified of a more recent timeout.  If so, we'll be
                    //  woken up and run through the timeout queue again and find the
                    //  new, more recent timeout.
                    synchronized (timeoutMutex) {
                        // Notifications from acquireLock and shutdown cut the wait short, and the
                        // loop then re-reads the set.
                        timeoutMutex.wait(waitTime);
                    }
                }
            } 
            catch (InterruptedException e) {
                // The interrupt is printed and its flag cleared, and the loop keeps going; only
                // shutdown ends it.
                e.printStackTrace();
                Thread.interrupted();
            }
        }
    }
    
    /**
     * Sorts acquisition requests.
     * 
     * Also reloads priorities if necessary.
     */
    protected void sortAcquisitionRequests(List<QueuedAcquireRequest> processingQueue) {
        // getAndSet consumes the flag, so priorities are reloaded at most once per
        // notifyAcquirerPriorityChanged call that happened before this pass.
        if (acquirerPriorityChanged.getAndSet(false)) {
            long startAcquirerPriorityLoad = System.currentTimeMillis();
            
            for (Iterator<QueuedAcquireRequest> qarItr = processingQueue.iterator(); qarItr.hasNext(); ) {
                QueuedAcquireRequest qar = qarItr.next();
                
                try {
                    qar.loadPriority();
                }
                catch (RuntimeException e) {
                    // A request whose priority cannot be loaded is removed from this pass's list,
                    // a cancellation is queued for its callback, and the callback is aborted right
                    // away.
                    qarItr.remove();
                    
                    this.cancelLockAcquisition(qar.getCallback());
                    qar.getCallback().abort();
                }
            }

            long duration = System.currentTimeMillis() - startAcquirerPriorityLoad;
            log.info("Queue priority reload took " + duration + " ms.");
        }
        
        long startQueueSort = System.currentTimeMillis();
        try {
            // Sorting happens in place on the list taken this pass. The comparator comes from
            // getQueuedAcquireRequestComparator, so subclasses can change the order.
            Collections.sort(processingQueue, getQueuedAcquireRequestComparator());
        }
        catch (RuntimeException e) {
            // A failing sort is logged, and processing continues with the list in whatever order
            // it was left.
            log.error("Error occurred sorting acquisition requests: " + e.toString());
        } 
        finally {
            long duration = System.currentTimeMillis() - startQueueSort;
            log.info("Queue sort took " + duration + " ms.");
            if (isProfiling()) {
                profile("processAcquisitionRequests(List<QueuedAcquireRequest>) : sort()", duration,
                        "processingQueueLength", processingQueue.size());
            }
        }
    }
    
    /**
     * Runs on the processing thread with the list taken this pass. Granted, timed-out, inactive
     * and failed requests are removed; the rest stay in the list for isWorkToDo to put back.
     */
    protected void processAcquisitionRequests(List<QueuedAcquireRequest> processingQueue) {
        long start = System.currentTimeMillis();
        try {
            boolean debugEnabled = log.isDebugEnabled();
            if (debugEnabled) {
                log.debug("processAcquisitionRequests() starting...");
            }
    
            // Don't bother processing if there's no work in the processing queue
            if (!processingQueue.isEmpty()) {
                if (debugEnabled) {
                    log.debug("Processing " + processingQueue.size() + " acquisition requests");
                }
     
                // Requests are tried in sorted order, and each grant is persisted before the next
                // request is checked, so earlier requests take contested resources first.
                sortAcquisitionRequests(processingQueue);
     
                // Each iteration first checks the new-resource flag and consumes it if set, ending
                // the pass early. The untried requests stay in the list and are retried in the
                // next pass.
                for (Iterator<QueuedAcquireRequest> qarItr = processingQueue.iterator();
                     qarItr.hasNext() && !isNewResourceAvailable(); ) {
                    
                    QueuedAcquireRequest qar = qarItr.next();
                    
                    // Locked so the timeout thread cannot time out this request while it is being
                    // decided.
                    synchronized (qar) {
                        boolean shouldRemove = false;
                        ResourceRequest request = qar.getRequest();
                        LockCallback callback = qar.getCallback();
                        
                        try {
                            LockAcquirer acquirer = callback.getAcquirer();
                            
                            // Process acquisition 
                            if (debugEnabled) {
                                log.debug("Processing acquisition request: " + request);
                            }
                            
                            // A request whose deadline passed while it waited is timed out here
                            // rather than granted, even if its resources are now free.
                            if (qar.isTimedOut()) {
                                shouldRemove = true;
                                
                                long startTimeout = System.currentTimeMillis();
                                try {
                                    callback.timeOut();
                                }
                                finally {
                                    long duration = System.currentTimeMillis() - startTimeout;
                                    if (isProfiling()) {
                                        profile("processAcquisitionRequests(List<QueuedAcquireRequest>) : timeOut()", 
                                                duration, "request", acquirer);
                                    }
                                }
                            }
                            else {
                                // The shared lists are cleared for every request, so anything left
                                // from the previous request cannot leak into this one's lock.
                                getExistingList().clear();
                                getResourceList().clear();
                                getExclusiveList().clear();
                                
                                long startCurrentAcquired = System.currentTimeMillis();
                                try {
                                    // Get the resources that are acquired for the callback's lock acquirer
                                    List<Lock> lockList = getLockPersistenceManager().getAllLocksForLockAcquirer(acquirer);
                                    // Fills existingList with every resource the acquirer already
                                    // holds through any of its locks, so its own holdings count
                                    // toward this request.
                                    for (Lock lock : lockList) {
                                        for (Resource resource : lock.getResources()) {
                                            getExistingList().add(resource);
                                        }
                                    }
                                }
                                finally {
                                    long duration = System.currentTimeMillis() - startCurrentAcquired;
                                    if (isProfiling()) {
                                        profile("processAcquisitionRequests(List<QueuedAcquireRequest>) : get current acquired",
                                                duration, "request", acquirer);
                                    }
                                }
                                
                                // processRequest returns true only when the whole request can be
                                // met; it then appends the granted resources to the shared
                                // resource and exclusive lists.
                                boolean allAvailable = false;
                                
                                long startProcessRequest = System.currentTimeMillis();
                                try {
                                    // See if the request can be fulfilled
                                    allAvailable = processRequest(request);
                                }
                                finally {
                                    long duration = System.currentTimeMillis() - startProcessRequest;
                                    if (isProfiling()) {
                                        profile("processAcquisitionRequests(List<QueuedAcquireRequest>) : processRequest()",
                                                duration, "request", acquirer);
                                    }
                                }
                                
                                // A satisfiable request is removed whether the lock is created or
                                // not, so a persistence failure aborts it instead of retrying it.
                                if (allAvailable) {
                                    shouldRemove = true;
                                    
                                    long startAcquireLocks = System.currentTimeMillis();
                                    try {
                                        // Uses the shared lists as processRequest just left them,
                                        // before the next request clears them.
                                        Lock lock = tryAcquireLocks(qar);
                                        if (lock != null) {
                                            callback.lockAcquired(lock);
                                        }
                                        else {
                                            log.error("Aborting the lock request because resources were available but the lock could not be created.");
                                            callback.abort();
                                        }
                                    }
                                    finally {
                                        long duration = System.currentTimeMillis() - startAcquireLocks;
                                        log.info("Granting a lock took " + duration + " ms.");
                                        if (isProfiling()) {
                                            profile("processAcquisitionRequests(List<QueuedAcquireRequest>) : acquire locks", 
                                                    duration, "request", acquirer);
                                        }
                                    }
                                }
                                else if (debugEnabled) {
                                    log.debug("Lock not acquired yet");
                                }
                            }
                        }
                        catch (ResourceInactiveException e) {
                            // Thrown when too few resources are active to ever meet the request;
                            // the request is dropped and told through inactive rather than failed.
                            shouldRemove = true;
                            log.error("Resource is inactive. Removing the request from processing and trying to notify the callback.", e);
                            try {
                                callback.inactive();
                                log.info("Successfully notified the callback that its request was aborted due to a unrecoverable " +
                                        "error processing the request.");
                            }
                            catch (Exception abortE) {
                                log.error("Exception occurred notifying a callback that its request could not be processed "
                                        + "due to a unrecoverable exception processing it.");                                
                            }
                        }
                        catch (Throwable e) {
                            // Any other error, even from a callback, drops only this request; the
                            // remaining requests in the pass are still processed.
                            shouldRemove = true;
                            log.error("Exception occurred processing a lock acquisition request. " +
                                    "Removing the request from processing and trying to notify " +
                                    "the callback.", e);
                            try {
                                callback.failed(e);
                                log.info("Successfully notified the callback that its request was aborted due to a unrecoverable " +
                                        "error processing the request.");
                            }
                            catch (Exception abortE) {
                                log.error("Exception occurred notifying a callback that its request could not be processed "
                                        + "due to a unrecoverable exception processing it.");                                
                            }
                        } 
                        finally {
                            // Removal goes through the iterator, which is the only safe way to
                            // change the list during this loop, and also clears the request from
                            // the time-out set.
                            if (shouldRemove) {
                                qarItr.remove();
                                getTimeOutRequests().remove(qar);
                            }
                        }
                    }
                }
                
                long duration = System.currentTimeMillis() - start;
                log.info("Processed acquisition requests in " + duration + " ms. " +
                         processingQueue.size() + " remaining acquisition requests");
            }
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (isProfiling()) {
                profile("processAcquisitionRequests(List<QueuedAcquireRequest>)", duration, 
                        "processingQueueLength", (processingQueue != null) ? processingQueue.size() : -1);
            }
        }
    }

    
    /**
     * Builds the lock from the acquirer and the shared resource and exclusive lists, then records
     * it with the persistence manager.
     */
    private Lock tryAcquireLocks(QueuedAcquireRequest qar) {
        Lock result = null;
        
        long start = System.currentTimeMillis();
        try {
            LockCallback callback = qar.getCallback();
            LockAcquirer acquirer = callback.getAcquirer();
            
            // Lock the resources that are available
            LockHolder holder = new LockHolder(null, acquirer);
            
            // A fresh handle wraps this manager for the lock.
            result = new Lock(null, holder, getResourceList(), getExclusiveList(), getHandle());
            
            // Once this returns, later isAvailable checks in the same pass see these resources as
            // taken.
            getLockPersistenceManager().lockAcquired(result);
            
            if (log.isDebugEnabled()) {
                log.debug("Lock acquired: " + result);
            }
        }
        catch (Exception e) {
            // Any exception during creation or persistence becomes null, and the caller then
            // aborts the request.
            result = null;
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (isProfiling()) {
                profile("tryAcquireLocks(QueuedAcquireRequest)", duration, 
                        "request", (qar != null) ? qar.getCallback().getAcquirer() : null,
                        "acquired", (result != null) );
            }
        }
        
        return result;
    }

    /**
     * Checks and consumes the flag in one step under the state's monitor, so one notification
     * stops at most one granting loop.
     */
    private boolean isNewResourceAvailable() {
        boolean result = false;
        
        long start = System.currentTimeMillis();
        try {
            NewResourceAvailableState state = getNewResourceAvailableState();
            synchronized (state) {
                if (state.isAvailable()) {
                    state.reset();
                    if (log.isDebugEnabled()) {
                        log.debug("New resource available, resetting processing of acquisition requests");
                    }
                    result = true;
                }
            }
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (isProfiling()) {
                profile("isNewResourceAvailable()", duration, "result", result);
            }
        }
        
        return result;
    }
    
    /**
     * Process release request(s).
     */
    private boolean processReleaseRequests() {
        // Requests are copied out and the queue cleared under its monitor, and then handled
        // without it, so releasing threads never wait on persistence calls.
        List<QueuedReleaseRequest> releaseRequests = new ArrayList<QueuedReleaseRequest>();
        boolean requestsReleased = false;
        
        synchronized (releaseQueue) {
            if (!releaseQueue.isEmpty()) {
                releaseRequests.addAll(releaseQueue);
                releaseQueue.clear();
            }
        }
        
        if (!releaseRequests.isEmpty()) {
            log.info("Processing " + releaseRequests.size() + " release requests");
        
            long start = System.currentTimeMillis();
        
            boolean isDebugEnabled = log.isDebugEnabled();
            for (QueuedReleaseRequest qrr : releaseRequests) { 
                // Process the lock being released 
                if (isDebugEnabled){
                    log.debug("Releasing " + qrr.getLock());
                }
                try {
                    // A null resource marks a whole-lock release; otherwise only that resource is
                    // released from the lock.
                    if (qrr.getResource() == null) {
                        getLockPersistenceManager().lockReleased(qrr.getLock());
                    }
                    else {
                        getLockPersistenceManager().resourceReleased(qrr.getLock(), qrr.getResource());
                    }
                }
                catch (Exception e) {
                    // Make sure the processing thread always continue, otherwise a serious error has occurred.
                    log.error("Error processing a release request in the persistence manager.", e);
                }
            }
            
            // True when at least one release was drained this pass, whether or not the persistence
            // calls succeeded.
            requestsReleased = true;
            long duration = System.currentTimeMillis() - start;
            log.info("Completed release requests in " + duration + " ms.");
        }
        
        return requestsReleased;
    }
    
    
    /**
     * Top-level check for one request. It tries the already-held shortcut first and then the full
     * check, and only on success appends the result to the shared lists.
     */
    protected boolean processRequest(ResourceRequest request) throws ResourceInactiveException {
        boolean result = false;
        
        boolean profiling = isProfiling();
        
        long start = System.currentTimeMillis();
        try {
            // Fresh lists for the resources being acquired
            List<Resource> resourceList = new ArrayList<Resource>();
            // Local lists keep the shared lists unchanged when the request cannot be met.
            List<Resource> exclusiveList = new ArrayList<Resource>();
            
            // This also modifies the resource and exclusive lists if it is processable
            if (precheckRequest(request, resourceList, exclusiveList)) {
                // precheckRequest succeeds only when resources the acquirer already holds cover
                // the whole request, so no availability checks are needed.
                result = true;
            }
            else if (request.isComposite()) {
                result = processCompositeRequest(request, resourceList, exclusiveList);
            }
            else {
                result = processSimpleRequest(request, resourceList, exclusiveList);
            }
            
            // Only a fully satisfiable request reaches the shared lists that tryAcquireLocks uses.
            if (result) {
                getResourceList().addAll(resourceList);
                getExclusiveList().addAll(exclusiveList);
            }
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (profiling) {
                profile("processRequest(ResourceRequest)", duration, "request", identityToString(request),
                        "result", result);
            }
        }
        
        return result;
    }
    
    /**
     * @return true if the full request was satisfied
     */
    protected boolean processRequest(ResourceRequest request, List<Resource> resourceList, 
            List<Resource> exclusiveList) throws ResourceInactiveException {
        
        // Used for sub-requests of a composite request. It skips the held-resource precheck and
        // writes straight into the lists the caller passes in.
        boolean result = false;
        
        long start = System.currentTimeMillis();
        try {
            if (request.isComposite()) {
                result = processCompositeRequest(request, resourceList, exclusiveList);
            }
            else {
                result = processSimpleRequest(request, resourceList, exclusiveList);
            }
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (isProfiling()) {
                profile("processRequest(ResourceRequest, List<Resource>, List<Resource>)", duration,
                        "request", identityToString(request), "result", result);
            }
        }
        
        return result;
    }

    
    /**
     * Picks resources for a flat request, counting down from getNumberToLock. Resources the
     * acquirer already holds are taken first, then free ones according to the persistence manager.
     * It returns true when the count reaches zero.
     */
    private boolean processSimpleRequest(ResourceRequest request, 
            List<Resource> resourceList, List<Resource> exclusiveList) throws ResourceInactiveException {
        
        long start = System.currentTimeMillis();
        
        try {
        
            // Determine if we can lock enough required resources at this time
            int numberToLock = request.getNumberToLock();
            List<? extends Resource> origResources = request.getResources();
            // Works on a copy so dropping inactive resources does not change the request's own
            // list.
            List<Resource> resources = new ArrayList<Resource>();
            resources.addAll(origResources);
            
            // if the resource isn't active, remove it from the list
            for (Iterator<Resource> resourceItr = resources.iterator(); resourceItr.hasNext(); ) {
                if (!resourceItr.next().isActive()) {
                    resourceItr.remove();
                }
            }
            
            // Throws only when there are fewer active resources than needed and some were dropped.
            // With 3 resources, 2 needed and 2 inactive: 1 < 2 and 1 < 3, so it throws. With 3
            // active and 5 needed: 3 < 3 is false, so it does not throw and just fails to reach
            // the count.
            if (resources.size() < request.getNumberToLock() &&
                    resources.size() < origResources.size()) {
                
                throw new ResourceInactiveException("Not enough resources are active to fulfill the lock request");
            }
            
            // Split into two passes: already held resources first, then availability checks
            if (!getExistingList().isEmpty()) {
                // Check existing resources first
                for (Iterator<Resource> existingItr = resources.iterator(); existingItr.hasNext(); ) {
                    // Held resources are added without an availability check, since the acquirer
                    // already owns them. For an exclusive request they also go to the exclusive
                    // list.
                    Resource resource = existingItr.next();
                    if (getExistingList().contains(resource)) {
                        --numberToLock;
                        resourceList.add(resource);
                        if (request.isExclusive()) {
                            exclusiveList.add(resource);
                        }
                    }
                    
                    // Stops as soon as enough resources are chosen, so a request for 1 of 3
                    // resources takes only the first match in list order.
                    if (numberToLock == 0) {
                        break;
                    }
                }
            }
            
            // When the count starts at zero and the acquirer holds nothing, both passes are
            // skipped and the method returns true with nothing added.
            if (numberToLock > 0) {
                // Go on to the more expensive checks
                for (Iterator<Resource> availableItr = resources.iterator(); availableItr.hasNext(); ) {
                    // Resources already chosen in the first pass are skipped. Availability is
                    // asked with the request's exclusive flag, so the persistence manager can
                    // apply exclusive and shared rules.
                    Resource resource = availableItr.next();
                    
                    // Check if available
                    if (!resourceList.contains(resource)
                            && getLockPersistenceManager().isAvailable(resource, request.isExclusive())) {
                        --numberToLock;
                        resourceList.add(resource);
                        if (request.isExclusive()) {
                            exclusiveList.add(resource);
                        }
                    }
                    
                    if (numberToLock == 0) {
                        break;
                    }
                }
            }
            
            // All requested resources were locked
            return (numberToLock == 0);
            
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            // profile checks isProfiling itself, so this call writes nothing when TRACE is off.
            profile("processSimpleRequest(ResourceRequest, List<Resource>, List<Resource>)", duration);
        }
    }

    /**
     * Treats getNumberToLock as the number of sub-requests that must succeed. Each sub-request is
     * checked recursively through processRequest and may itself be composite. It succeeds once
     * that many sub-requests are met, returns false when more could still become possible, and
     * throws when inactive sub-requests make the count unreachable.
     */
    private boolean processCompositeRequest(ResourceRequest request, 
            List<Resource> resourceList, List<Resource> exclusiveList) throws ResourceInactiveException {
        
        boolean profiling = isProfiling();
        if (profiling) {
            // When profiling is on, the database profile collected between startProfiling and
            // stopProfiling is logged with this call's duration in the finally block.
            ProfilingDataSource.startProfiling();
        }
        
        long start = System.currentTimeMillis();
        try {
            
            // Need to get all sub-requests.  If any satisfy the root request, stop.
            // If all sub-requests fail, fail request
            long startNumberToLock1 = System.currentTimeMillis();
            // Counted down once for each sub-request that is met.
            int numberToLock;
            try {
                numberToLock = request.getNumberToLock();
            }
            finally {
                long duration = System.currentTimeMillis() - startNumberToLock1;
                profile("processCompositeRequest(ResourceRequest, List<Resource>, List<Resource>): " +
                        "getNumberToLock() 1", duration);
            }
            
            // Number of inactive resources so we can figure out if we can satisfy 
            //  the failure criteria
            int numberOfInactive = 0;
            
            long startGetRequests = System.currentTimeMillis();
            // Sub-requests are tried in the order this list returns them.
            List<? extends ResourceRequest> subRequests;
            try {
                subRequests = request.getRequests();
            }
            finally {
                long duration = System.currentTimeMillis() - startGetRequests;
                profile("processCompositeRequest(ResourceRequest, List<Resource>, List<Resource>): getRequests()",
                        duration);
            }
            
            // these are used to build up our resources and exclusive lists
            List<Resource> cumulativeResourceList = new ArrayList<Resource>();
            List<Resource> cumulativeExclusiveList = new ArrayList<Resource>();
            
            // Each sub-request gets its own lists, so a sub-request that fails or throws adds
            // nothing to the cumulative result.
            for (ResourceRequest subRequest : subRequests) {
                try {
                    // these are used to support individual request failures
                    List<Resource> subResourceList = new ArrayList<Resource>();
                    List<Resource> subExclusiveList = new ArrayList<Resource>();

                    // A sub-request succeeds only when the whole of it is met; partial matches
                    // inside it do not count.
                    if (processRequest(subRequest, subResourceList, subExclusiveList)) {
                        // Individual request success
                        --numberToLock;
                        
                        cumulativeResourceList.addAll(subResourceList);
                        cumulativeExclusiveList.addAll(subExclusiveList);
                    }
                    
                    // Stops once enough sub-requests are met, so later sub-requests are neither
                    // checked nor included.
                    if (numberToLock == 0) {
                        break;
                    }
                }
                catch (ResourceInactiveException e) {
                    // Individual request failure
                    ++numberOfInactive;
                }
            }
            
            // Reaching here means the loop ran through every sub-request without meeting the
            // count, so the inactive count covers the whole list.
            if (numberToLock > 0) {
                long startNumberToLock2 = System.currentTimeMillis();
                
                // The count is read from the request again, not taken from the decremented local.
                int numberToLock2;
                try {
                    // Check if it is possible to fulfill the request
                    numberToLock2 = request.getNumberToLock();
                }
                finally {
                    long duration = System.currentTimeMillis() - startNumberToLock2;
                    profile("processCompositeRequest(ResourceRequest, List<Resource>, List<Resource>): " +
                            "getNumberToLock() 2", duration);
                }
                
                // if we can't satisfy the requested number of resources possibly
                // because of inactive resources, we'll throw an exception.
                if (numberToLock2 + numberOfInactive > subRequests.size()) {
                    // For example, 5 needed, 1 inactive sub-request and 3 sub-requests gives 5 + 1
                    // > 3, so it throws. 2 needed with the same figures gives 3 > 3 false, so it
                    // returns false.
                    throw new ResourceInactiveException("Not enough resources are active to fulfill the lock request");
                }
                
                // Not enough sub-requests can be met now, but enough are active that a later pass
                // might succeed, so the request stays queued.
                return false;
            }
            else {
                // Only on success does the caller's list receive the resources of the met
                // sub-requests.
                resourceList.addAll(cumulativeResourceList);
                exclusiveList.addAll(cumulativeExclusiveList);
                return true;
            }
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (profiling) {
                // Stops the profiling session started at the top so the collected database
                // activity is logged with this call.
                DbProfile profile = ProfilingDataSource.stopProfiling();
                profile("processCompositeRequest(ResourceRequest, List<Resource>, List<Resource>)", duration,
                        "dbActivity", profile);
            }
        }
    }
    
    /**
     * Decides whether the acquirer's existing holdings alone meet the request. It relies on
     * existingList having been filled for the current acquirer before processRequest is called.
     */
    protected boolean precheckRequest(ResourceRequest request, 
            List<Resource> resourceList, List<Resource> exclusiveList) throws ResourceInactiveException {
        
        boolean result = false;
        
        long start = System.currentTimeMillis();
        try {
            // An acquirer holding nothing can never pass the shortcut, so the full check runs
            // instead.
            if (getExistingList().isEmpty()) {
                result = false;
            }
            else if (request.isComposite()) {
                result = precheckCompositeRequest(request, resourceList, exclusiveList);
            }
            else {
                result = precheckSimpleRequest(request, resourceList, exclusiveList);
            }
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (isProfiling()) {
                profile("precheckRequest(ResourceRequest, List<Resource>, List<Resource>)", duration, 
                        "request", identityToString(request),
                        "resourceListLength", (resourceList != null) ? resourceList.size() : -1,
                        "exclusiveListLength", (exclusiveList != null) ? exclusiveList.size() : -1,
                        "result", result);
            }
        }
        
        return result;
    }

    /**
     * Counts only resources in existingList and never asks the persistence manager. Resources it
     * finds are added to the lists even when the count falls short and it returns false.
     */
    protected boolean precheckSimpleRequest(ResourceRequest request, List<Resource> resourceList, 
            List<Resource> exclusiveList) {
        boolean result = false;
        
        long start = System.currentTimeMillis();
        try {
            // Determine if we can lock enough required resources at this time
            int numberToLock = request.getNumberToLock();
            List<? extends Resource> resources = request.getResources();
            // Unlike processSimpleRequest, this loop does not check whether a resource is active;
            // it only looks at what the acquirer holds.
            for (Resource resource : resources) {
                if (getExistingList().contains(resource)) {
                    --numberToLock;
                    resourceList.add(resource);
                    if (request.isExclusive()) {
                        exclusiveList.add(resource);
                    }
                }
                
                if (numberToLock == 0) {
                    break;
                }
            }
        
            // All requested resources were locked
            result = (numberToLock == 0);
            return result;
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (isProfiling()) {
                profile("precheckSimpleRequest(ResourceRequest, List<Resource>, List<Resource>)", duration,
                        "request", identityToString(request),
                        "resourceListLength", (resourceList != null) ? resourceList.size() : -1,
                        "exclusiveListLength", (exclusiveList != null) ? exclusiveList.size() : -1,
                        "result", result);
            }
        }
    }

    /**
     * Same shape as processCompositeRequest, but each sub-request is checked only against existing
     * holdings through precheckRequest, and it never throws for too few active resources.
     */
    protected boolean precheckCompositeRequest(ResourceRequest request, List<Resource> resourceList, 
            List<Resource> exclusiveList) throws ResourceInactiveException {
        
        boolean result = false;
        
        long start = System.currentTimeMillis();
        try {
            // Need to get all sub-requests.  If any satisfy the root request, stop.
            // If all sub-requests fail, fail request
            int numberToLock = request.getNumberToLock();
            int numberOfInactive = 0;
            
            List<? extends ResourceRequest> subRequests = request.getRequests();
            
            // these are used to build up our resources and exclusive lists
            List<Resource> cumulativeResourceList = new ArrayList<Resource>();
            List<Resource> cumulativeExclusiveList = new ArrayList<Resource>();
            
            for (ResourceRequest subRequest : subRequests) {
                try {
                    // these are used to support individual request failures
                    List<Resource> subResourceList = new ArrayList<Resource>();
                    List<Resource> subExclusiveList = new ArrayList<Resource>();

                    // Each sub-request's lists are separate, so a sub-request that falls short
                    // leaves nothing in the cumulative lists.
                    if (precheckRequest(subRequest, subResourceList, subExclusiveList)) {
                        // Individual request success
                        --numberToLock;
                        
                        cumulativeResourceList.addAll(subResourceList);
                        cumulativeExclusiveList.addAll(subExclusiveList);
                    }
                    
                    if (numberToLock == 0) {
                        break;
                    }
                }
                catch (ResourceInactiveException e) {
                    // Individual request failure
                    ++numberOfInactive;
                }
            }
            
            // Results reach the caller's lists only when enough sub-requests are covered by
            // existing holdings; otherwise the lists stay as they were.
            if (numberToLock == 0) {
                resourceList.addAll(cumulativeResourceList);
                exclusiveList.addAll(cumulativeExclusiveList);
                result = true;
                return result;
            }
            else {
                result = false;
                return result;
            }
        }
        finally {
            long duration = System.currentTimeMillis() - start;
            if (isProfiling()) {
                profile("precheckCompositeRequest(ResourceRequest, List<Resource>, List<Resource>)", duration,
                        "request", identityToString(request),
                        "resourceListLength", (resourceList != null) ? resourceList.size() : -1,
                        "exclusiveListLength", (exclusiveList != null) ? exclusiveList.size() : -1,
                        "result", result);
            }
        }
    }
    
    /**
     * Comparator used to order acquisition requests before processing.
     * Subclasses may override this to supply their own ordering.
     */
    protected Comparator<QueuedAcquireRequest> getQueuedAcquireRequestComparator() {
        // A new comparator, given this manager, is built for each sort.
        return new QueuedAcquireRequestComparator(this);
    }
    
    /**
     * Default implementation of this is to get the locks from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public List<LockHolder> getAllLockHolders() {
        // This reads straight from the persistence manager, so releases still waiting in
        // releaseQueue and grants in a running pass may not be reflected yet.
        return getLockPersistenceManager().getAllLockHolders();
    }

    /**
     * Default implementation of this is to get the locks from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public List<Lock> getAllLocks() {
        return getLockPersistenceManager().getAllLocks();
    }
    
    /**
     * Default implementation of this is to get the locks from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        return getLockPersistenceManager().getAllLocksForLockAcquirer(acquirer);
    }
    
    /**
     * Default implementation of this is to get the locks from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        return getLockPersistenceManager().getAllLocksForLockHolder(holder);
    }
    
    /**
     * Default implementation of this is to get the locks from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public List<Lock> getAllLocksForResource(Resource resource) {
        return getLockPersistenceManager().getAllLocksForResource(resource);
    }

    
    /**
     * Default implementation of this is to get the locks from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public List<Lock> getAllLocksForResourceType(ResourceType type) {
        return getLockPersistenceManager().getAllLocksForResourceType(type);
    }
    
    
    /**
     * Default implementation of this is to get the number of locks from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public int getNumberOfLocksOnResource(Resource resource) {
        return getLockPersistenceManager().getNumberOfLocksOnResource(resource);
    }

    /**
     * Default implementation of this is to get the availability from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public boolean isAvailable(Resource resource, boolean exclusive) {
        // Callers outside the processing thread get the persistence manager's current view, which
        // lags queued releases until the next pass handles them.
        return getLockPersistenceManager().isAvailable(resource, exclusive);
    }

    /**
     * Default implementation of this is to get the resource acquisition status from the 
     * lock persistence manager.
     * 
     * This can be overridden by extending classes if they have
     * some other custom handling they need to perform.
     */
    @Override
    public boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        return getLockPersistenceManager().isResourceAcquired(acquirer, resource);
    }
    
    @Override
    public LockManagerHandle getHandle() {
        // Each call returns a new handle wrapping this manager; tryAcquireLocks gives one to every
        // lock it creates.
        return new BasicLockManagerHandle(this);
    }
    
    /**
     * Swap out the real queue for a new one and return the real queue.
     */
    protected List<QueuedAcquireRequest> getAcquisitionQueueToProcess() {
        // Swaps the live queue for an empty one under its mutex and returns the old list, which
        // the caller then owns without the lock. Whatever it does not finish must be put back with
        // addAll at index 0, as isWorkToDo and processCancellations do.
        List<QueuedAcquireRequest> processQueue = null;
        synchronized (this.acquireQueueMutex) {
            processQueue = acquireQueue;
            acquireQueue = new LinkedList<QueuedAcquireRequest>();
        }
        return processQueue;
    }
    
    /**
     * Returns the set itself, so callers share its synchronized wrapper and must hold its monitor
     * for multi-step reads.
     */
    protected SortedSet<QueuedAcquireRequest> getTimeOutRequests() {
        return this.timeOutRequests;
    }
    
    /**
     * The returned object is both the state and the monitor that every read or change of the state
     * holds.
     */
    protected NewResourceAvailableState getNewResourceAvailableState() {
        return this.newResourceAvailable;
    }
    
    /**
     * These three getters return the processing thread's reusable lists, which other threads
     * should not touch.
     */
    protected List<Resource> getExistingList() {
        return this.existingList;
    }
    protected List<Resource> getResourceList() {
        return this.resourceList;
    }
    protected List<Resource> getExclusiveList() {
        return this.exclusiveList;
    }
    
    /**
     * Both cancellation lists must only be used while holding cancellationMutex.
     */
    protected List<LockAcquirer> getAcquirersToCancel() {
        return this.acquirersToCancel;
    }
    
    protected List<LockCallback> getCallbacksToCancel() {
        return this.callbacksToCancel;
    }
}
