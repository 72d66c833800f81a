package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class becomes VERY useful if and when an object has a
 * large overhead and response would otherwise often be limited.
 */
@BridgeMethodsAdded
public abstract class ObjectPool {
    /** Log4j object */
    protected static final Logger log = Logger.getLogger(ObjectPool.class);

    /** Unlimited max size of the object pool */
    public static final int NOLIMIT = -1;
    
    /** Class name */
    private static String className = ObjectPool.class.getName();

    /** Min. object count default */
    private static int MIN_OBJECT_COUNT =
        Integer.getInteger(className + ".MIN_OBJECT_COUNT", 1);

    /** Max. object count default */
    private static int MAX_OBJECT_COUNT =
        Integer.getInteger(className + ".MAX_OBJECT_COUNT", NOLIMIT);

    /** Expiration time default */
    private static int EXPIRATION_TIME =
        Integer.getInteger(className + ".EXPIRATION_TIME", 300);

    /** Clean-up interval default */
    private static int CLEAN_UP_INTERVAL =
        Integer.getInteger(className + ".CLEAN_UP_INTERVAL", 300);

    /**
     * Checked-in objects are kept wrapped in a Saddle in check-in order, oldest at the front.
     * Checked-out objects are tracked bare in the set and matched by their own equals and
     * hashCode.
     */
    private List<Object>            ciObjectList;
    protected Set<Object>           coObjectSet;

    /**
     * Counts every allocated object, whether checked in or out. It is raised only by
     * myGetNewInstance and lowered only by myExpire.
     */
    private int                     objectCount;
    
    private int                     minObjectCount;
    private int                     maxObjectCount;
    /**
     * Both times are held in seconds as longs, so the "* 1000" conversions to milliseconds cannot
     * overflow an int.
     */
    private long                    expirationTime;
    private long                    cleanUpInterval;
    
    private boolean                 initialized;
    private boolean                 isShutdown;

    /**
     * With this default constructor, the ObjectPool will
     * contain a single object as the minimum. There is no
     * limit to the total number of objects that can be
     * allocated, expiration of object is to occur at about 5
     * minutes and clean-up attempts every 5 minutes. These 'limits'
     * can be overridden using system properties.
     */
    public ObjectPool() {
        ciObjectList = new LinkedList<Object>();
        coObjectSet = new HashSet<Object>();

        objectCount = 0;

        // The defaults come from system properties read once when the class loads, e.g.
        // -Dcom.torrotix.integration.origami.commons.util.ObjectPool.MIN_OBJECT_COUNT=3. Changing
        // the properties later has no effect.
        minObjectCount = MIN_OBJECT_COUNT;
        maxObjectCount = MAX_OBJECT_COUNT;
        expirationTime = EXPIRATION_TIME;
        cleanUpInterval = CLEAN_UP_INTERVAL;

        initialized = false;
        isShutdown = false;
    }

    /**
     * @param minObjectCount minimum number of objects to be
     * allocated at initialization.
     * @param maxObjectCount maximum number of objects that are
     * allowed to be allocated.
     * A value of NOLIMIT indicates an unlimited number of objects
     * are to be allocated.
     * @param expirationTime time (in seconds) in which an object may
     * remain checked-in before being expired.  "Expired" means that
     * method "expire" is called. This is commonly used to conserve
     * resources.
     * @param cleanUpInterval the amount of time (in seconds) between
     * clean-up attempts.
     * A negative minObjectCount, a zero maxObjectCount, and zero or
     * negative cleanUpInterval or expirationTime values will be ignored
     * and the default value will be used instead.
     */
    public ObjectPool(int minObjectCount, int maxObjectCount,
            int cleanUpInterval, int expirationTime) {

        // The argument order is min, max, clean-up interval, then expiration time.
        this();

        if (minObjectCount >= 0) {
            this.minObjectCount = minObjectCount;
        }

        // Any nonzero value replaces the default, including NOLIMIT.
        if (maxObjectCount != 0) {
            this.maxObjectCount = maxObjectCount;
        }

        if (cleanUpInterval > 0) {
            this.cleanUpInterval = cleanUpInterval;
        }

        if (expirationTime > 0) {
            this.expirationTime = expirationTime;
        }
    }

    /**
     * Begin processing.
     * This method must be call once and only once.
     */
    public synchronized void start() {
        if (initialized) {
            throw new IllegalStateException("The ObjectPool has already " +
                    "been initialized.");
        }

        Object o = null;
        Saddle s = null;

        // Pre-allocates the minimum count. A null from getNewInstance is not added.
        for (int i=0; i < minObjectCount; i++) {
            o = myGetNewInstance();
            s = new Saddle(o);

            if (o != null) {
                ciObjectList.add(s);
            }
        }

        // The thread starts while this monitor is held, so its first synchronized call waits until
        // start returns and initialized is true. Otherwise isShutdown and getMinObjectCount would
        // throw.
        CleanUpThread cleaner = new CleanUpThread();
        cleaner.start();

        initialized = true;
    }

    /**
     * @return true if start method was called.
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * @return the minimum number of objects that are to be
     * allocated at initialization.
     */
    public synchronized int getMinObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        return minObjectCount;
    }

    /**
     * @return the maximum number of objects that are
     * allowed to be allocated.
     * A return value of NOLIMIT, indicates
     * an unlimited number of objects are allocated.
     */
    public synchronized int getMaxObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        return maxObjectCount;
    }

    /**
     * @return the total number of objects that have been allocated.
     */
    public synchronized int getObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        return objectCount;
    }

    /**
     * @return the number of objects that have been allocated and are in use.
     */
    public synchronized int getCheckedOutObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        return coObjectSet.size();
    }

    /**
     * @return the number of allocated objects that are available to use.
     */
    public synchronized int getAvailableObjectCount() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        return ciObjectList.size();
    }

    /**
     * @return true if the maximum number of objects that
     * are allowed to be allocated has be achieved.  Or, if an
     * unlimited number of objects are allowed to be allocated,
     * then this method will always return false.
     */
    public synchronized boolean isAtMaxSize() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        if (maxObjectCount == NOLIMIT) {
            return false;
        }

        return objectCount >= maxObjectCount;
    }

    /**
     * @return the time (in seconds) between clean-up attempts.
     */
    public synchronized int getCleanUpInterval() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        // the interval is already stored in seconds
        return (int) cleanUpInterval;
    }

    /**
     * @return the time (in seconds) in which an object may
     * remain checked-in before being expired.  "Expired" means that
     * method "expire" is called. This is commonly used to conserve
     * resources.  Objects that have been checked-out remain unaffected.
     */
    public synchronized int getExpirationTime() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        // the expiration time is already stored in seconds
        return (int) expirationTime;
    }

    /**
     * I am shutting down the ObjectPool. Once shutdown, checked-in objects
     * are expired, objects checked in afterwards are expired as well, and
     * subsequent attempts to check-out objects will result in an
     * IllegalStateException.
     * @see: ObjectPool.isShutdown()
     */
    public synchronized void shutdown() {
        log.debug("coObjectSet: " + coObjectSet);
        log.debug("ciObjectList: " + ciObjectList);
        
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }
        
        if (!isShutdown) {
            isShutdown = true;
            
            Saddle s = null;
            // Only checked-in objects are expired here. Checked-out objects are expired later,
            // when they come back through checkIn.
            while (!ciObjectList.isEmpty()) {
                s = (Saddle) ciObjectList.remove(0);
                
                try {
                    myExpire(s.getRider());
                }
                catch (Throwable t) {
                    // ignore
                }
            }
            
            // wake every thread blocked in checkOut
            notifyAll();
        }
    }
    
    /**
     * @return true if the ObjectPool has been shutdown.
     */
    public synchronized boolean isShutdown() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }
        
        return isShutdown;
    }

    /**
     * The object checked-out and becomes unavailable to any other requestor.
     * @return An object that was previously checked-in.
     * If no previously checked-in objects are available and the
     * maximum number of allowed objects has not been reached,
     * a new object is allocated and its reference is returned. If a
     * maximum number of allocated objects is eventually reached
     * and the allocated objects are now busy, then this method
     * will block until a previously checked-out object is checked-in.
     */
    public synchronized Object checkOut() {
        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }

        if (isShutdown) {
            throw new IllegalStateException("The ObjectPool has been " +
                    "shutdown.");
        }
        
        Saddle saddle = null;
        Object o = null;

        log.debug("ObjectPool: " + this);
        
        // Waits only when nothing is free and no more may be allocated. The condition is rechecked
        // after each wakeup because another waiter may have taken the freed object.
        while (ciObjectList.isEmpty() &&
               isAtMaxSize() &&
               !isShutdown) {

            try {
                this.wait();
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait. If nothing is free and the pool is still full, the
                // method then returns null.
                break;
            }
        }

        // shutdown wakes all waiters, and they fail here instead of taking an object.
        if(isShutdown) {
            throw new IllegalStateException("The ObjectPool has " +
                "been shutdown.");
        }
        
        if (!ciObjectList.isEmpty()) {
            saddle = (Saddle) ciObjectList.remove(0);

            o = saddle.getRider();

            // Expiring an invalid object lowers objectCount, which leaves room to allocate a
            // replacement below.
            if (!myIsObjectValid(o)) {
                myExpire(o);

                o = null;
            }
        }

        // Also reached when the list was empty but the pool is below its maximum.
        if (o == null &&
            !isAtMaxSize() &&
            !isShutdown) {

            o = myGetNewInstance();
        }

        // Returns null when getNewInstance returned null or there was no room. A null is never
        // added to the checked-out set.
        if (o != null) {
            coObjectSet.add(o);
        }

        return o;
    }

    /**
     * The object checked-in and becomes available to use.
     * N.B.:  This method may be thought of as setting a flag
     * that indicates the object is safe to re-use.
     * @param o the object that has been checked-in.
     */
    public synchronized void checkIn(Object o) {

        if (!initialized) {
            throw new IllegalStateException("The ObjectPool has not " +
                    "been initialized.");
        }
        
        // Rejects any object not currently checked out, including one checked in twice.
        if(!coObjectSet.contains(o)) {
            throw new IllegalArgumentException("The specified object " +
                    "does not belong to this ObjectPool.");
        }
        
        if (!isShutdown) {  
            // A fresh Saddle restarts the clock, so expiration counts from the latest check-in
            // rather than from creation.
            Saddle s = new Saddle(o);
            
            coObjectSet.remove(o);
            ciObjectList.add(s);
    
            // Wakes threads blocked in checkOut.
            this.notifyAll();
        }
        else {
            try {
                myExpire(o);
            }
            catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * This is a helper method that is invoked by a background thread
     * to manage the removal of expired objects.
     * <b>Note</b>: objects returned from this method's caller should
     * not be assumed to remain valid.
     */
    protected synchronized void cleanUp() {
        long now = System.currentTimeMillis();

        int index = 0;
        // Stops once the list shrinks to the minimum, so at least that many idle objects are kept.
        while (index < ciObjectList.size() &&
               ciObjectList.size() > getMinObjectCount()) {

            Saddle saddle = (Saddle) ciObjectList.get(index);

            // With the default 300 seconds, an object idle for 300000 ms or more is expired.
            if ((now - saddle.getCreationTime()) >= (expirationTime * 1000)) {
                try {
                    myExpire(saddle.getRider());
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                
                // The index stays put after removal because the next element shifts into that
                // slot.
                ciObjectList.remove(index);
                saddle = null;
            }
            else {
                index++;
            }
        }

        // Expiring lowered objectCount, so a waiting checkOut may now be able to allocate.
        notifyAll();
    }

    /**
     * This method changes the object pool status related to the
     * specified object.  Then method <code>expire</code> will also
     * be called.
     * N.B.:  This is a final method.
     * @param o the object to expire.
     */
    protected final void myExpire(Object o) {
        // The count drops even if expire throws. The exception is logged and not rethrown.
        --objectCount;
        
        try {
            expire(o);
        }
        catch (Exception e) {
            log.error(e, e);
        }
    }

    /**
     * This nothing-method is to be overridden by subclasses.
     * This method is called as part of the support for clean-up.
     * It performs whatever action is needed to release the use of
     * resources regarding the specified object.
     * @param o the object to expire.
     */
    protected void expire(Object o) throws Exception {
    }

    /**
     * Get an object.
     * N.B.:  This is a final method.
     * @return the object that was created.  If null, then this
     * indicates the method <code>getNewInstance</code> failed.
     */
    protected final Object myGetNewInstance() {
        Object o = getNewInstance(); // abstract method, implemented by sub-class

        // A null instance is not counted.
        if (o != null) {
            ++objectCount;
        }

        return o;
    }

    /**
     * Subclass specific implementation for the creation of an object.
     * @return the object that was created.
     */
    protected abstract Object getNewInstance();

    /**
     * This helper method returns the value that is returned from
     * the protected method <code>isObjectValid</code>; or
     * false, if exception.
     * N.B.:  This is a final method.
     * @param o the object to examine.
     * @return true if the object is valid; otherwise, false.
     */
    protected final boolean myIsObjectValid(Object o) {
        boolean valid = false;

        try {
            // Any exception from isObjectValid marks the object invalid.
            valid = isObjectValid(o);
        }
        catch (Exception e) {
            valid = false;
        }

        return valid;
    }

    /**
     * This nothing-method returns a valid indicator of true.
     * It is to be overridden by subclasses.
     * It is within this method body that specific criteria is evaluated
     * to determine the "validity" of the object.
     * @return true by default.
     */
    protected boolean isObjectValid(Object object) throws Exception {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[ObjectPool: isInitialized=").append(initialized);
        sb.append(", isShutdown=").append(isShutdown);
        sb.append(", minObjCount=").append(minObjectCount);
        sb.append(", maxObjectCount=").append(maxObjectCount);
        sb.append(", objectCount=").append(objectCount);
        sb.append(", checkedOutCount=").append(coObjectSet.size());
        sb.append(", checkedInCount=").append(ciObjectList.size());
        sb.append(", objectCount=").append(objectCount);
        sb.append(", expirationTime=").append(expirationTime);
        sb.append(", cleanUpInterval=").append(cleanUpInterval);

        sb.append("]");

        return sb.toString();
    }

    /**
     * This is a background thread whose only purpose is to routinely
     * invoke the method <code>cleanUp</code>.  This thread has a low priority
     * and is a daemon thread.
     */
    @BridgeMethodsAdded
    class CleanUpThread extends Thread {
        
        CleanUpThread() {
            setPriority(MIN_PRIORITY);
            // The thread is a daemon, so it does not keep the JVM alive.
            setDaemon(true);
        }

        public void run() {
            // isShutdown is checked only between sleeps, so cleanUp may run once more after
            // shutdown.
            while (!isShutdown()) {
                try {
                    // The interval is in seconds, so 300 becomes a 300000 ms sleep. An interrupt
                    // only shortens this sleep.
                    sleep(cleanUpInterval * 1000);
                }
                catch (InterruptedException e) {
                    /* this is ok, so ignore the interrupt */
                }

                cleanUp();
            }
        }
    }

    /**
     * This helper class "encapsulates" information about contained
     * objects within the life-cycle that it represents.
     */
    @BridgeMethodsAdded
    static class Saddle {
        
        private Object rider;
        private long creationTime;

        Saddle(Object rider) {
            this.rider = rider;
            creationTime = System.currentTimeMillis();
        }

        Object getRider() {
            return rider;
        }

        long getCreationTime() {
            return creationTime;
        }

        /**
         * {@inheritDoc}
         */
        public boolean equals(Object o) {
            if (!(o instanceof Saddle)) {
                return false;
            }

            Saddle s = (Saddle) o;

            // Equality and hash follow the wrapped object, so two Saddles holding equal riders are
            // equal.
            if (!rider.equals(s.rider)) {
                return false;
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            return rider.hashCode();
        }
        
        /**
         * {@inheritDoc}
         */
        public String toString() {
            return String.valueOf(rider);
        }
        
    }
}
