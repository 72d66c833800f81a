package com.torrotix.ubuild.persistence;

import com.p6spy.engine.spy.P6Connection;
import com.torrotix.commons.graph.Graph;
import com.torrotix.integration.origami.commons.util.CollectionUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.MetaDataIgnoreEquals;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.persistent.AbstractUnitOfWork;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.PersistentDependent;
import com.torrotix.ubuild.domain.persistent.PersistentRegistrar;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.ConnectionProxy;

/**
 * An abstract base class for implementors that understands the semantics of the UnitOfWork design pattern.  Persistent
 * objects can be registered with this UnitOfWork.  On commit, changes in state are persisted and objects not yet been
 * stored become managed and persistence backed.  Client code accesses UnitOfWork objects through a convenience
 * routine, getCurrent.  UnitOfWork does implement a locking mechanism for single-threaded usage. 
 *
 */
@MetaDataIgnoreEquals
public abstract class UnitOfWork 
extends AbstractUnitOfWork
implements PersistentRegistrar {
    private static final Logger log = Logger.getLogger(UnitOfWork.class);
    
    /**
     * Keyed by Thread. An entry stays until unbindThread on that thread removes it.
     */
    protected static final Map<Thread, UnitOfWork> thread2uow;
    /**
     * Static, so object locks taken by lockAndReload exclude all UnitOfWorks in the JVM. Each
     * value is the owning UnitOfWork.
     */
    protected static final Map<Handle, Object> handle2lock;
    
    
    static {
        thread2uow = createSyncHashMap();
        handle2lock = createSyncHashMap();
    }

    
    /**
     * @return A syncronized HashMap.
     */
    private static <K, V> Map<K, V> createSyncHashMap() {
    	return Collections.synchronizedMap(new HashMap<K, V>());        
    }
    

    /**
     * @return An array of all UnitOfWorks globally.
     */
    public static UnitOfWork[] getUnitOfWorkArray() {
    	// A snapshot taken at call time. toArray on the synchronized view runs under the map's
    	// lock.
    	Collection<UnitOfWork> uowCollection = thread2uow.values();
    	return uowCollection.toArray(new UnitOfWork[0]);
    }
    
    
    /**
     * Safely returns the instance of UnitOfWork that is currently bound to the Thread.
     * @throws NoCurrentUnitOfWorkException if none is bound for this Thread
     * @return UnitOfWork instance bound to this Thread
     */
    public static UnitOfWork getCurrent() {
        Thread thread = Thread.currentThread();
        UnitOfWork result = getUnitOfWorkForThread(thread);
        
        if (result == null) {
            throw new NoCurrentUnitOfWorkException();
        }
        
        return result;
    }


    /**
     * @return boolean whether or not a UnitOfWork is bound to the current Thread.
     */
    public static boolean hasCurrent() {
        Thread thread = Thread.currentThread();
        return getUnitOfWorkForThread(thread) != null;
    }    
    
    
    /**
     * @param thread A Thread to retrieve an UnitOfWork reference for.
     * @return The UnitOfWork instance attached to this Thread or null.
     */
    protected static UnitOfWork getUnitOfWorkForThread(Thread thread) {
        return thread2uow.get(thread);
    }

    
    /**
     * Create a copy of the supplied UnitOfWork.
     * @return UnitOfWork
     */
    public static UnitOfWork copy(UnitOfWork uow) {
    	// create refuses when the calling thread already has a UnitOfWork, so copying the caller's
    	// own bound UnitOfWork throws. A source with auditing on makes the copy re-read the server
    	// setting instead of taking over the flag.
    	UnitOfWork copy = create(uow.getUser(), uow.isAuditing());
    	// Copied before the registrations below. captureState then finds every object already
    	// present and keeps the source's original state rather than capturing the current fields.
    	copy.setOriginalStateMap(uow.getOriginalStateMap());
    	
        for (Persistent persistent : uow.getNewObjectList()) {
            // Registering also points each object's back reference at the copy instead of the
            // source.
            copy.registerNew(persistent);
        }
        
        for (Persistent persistent : uow.getDirtyObjectList()) {
            copy.registerDirty(persistent);
        }
        
        for (Persistent persistent : uow.getDeletedObjectList()) {
            copy.registerDeleted(persistent);
        }
    	
    	return copy;
    }


    /**
     * Create an UnitOfWork and bind it to the current thread. 
     * 
     * @param user
     * @return UnitOfWork
     */
    public static UnitOfWork createAndAudit(UBuildUser user) {
        return create(user, true);
    }
    

     /**
     * Create an UnitOfWork and bind it to the current thread. 
     * 
     * @param user
     * @return UnitOfWork
     */
    public static UnitOfWork create(UBuildUser user) {
        return create(user, false);
    }    
    
    
    /**
     * Create an UnitOfWork where the requester is the system user.
     * 
     * @throws PersistenceException
     * @return UnitOfWork
     */
    public static UnitOfWork createSystemUnitOfWork() 
    throws PersistenceException {
        // Created with no user, then switched to the system user. An authorization failure becomes
        // a checked PersistenceException.
        UnitOfWork uow = create(null);
        try {
            uow.setUser(UBuildUserFactory.getSystemUser());
        }
        catch (AuthorizationRuntimeException e) {
            throw new PersistenceException(e);
        }
        
        return uow;
    }

    
    /**
     * Create an UnitOfWork and bind it to the current thread. 
     * 
     * @param user
     * @return UnitOfWork
     */
    protected static UnitOfWork create(UBuildUser user, boolean doAudit) {
        UnitOfWork result = null;
        Thread thread = Thread.currentThread();
        // A thread carries at most one UnitOfWork, so create fails until the previous one is
        // unbound from this thread.
        result = UnitOfWork.thread2uow.get(thread);

        if (result != null) {
            throw new CantCreateUnitOfWorkException("A UnitOfWork already exists for this Thread.");
        }
       
        UnitOfWorkFactory factory = UnitOfWorkFactory.getInstance();
        result = factory.create(user);
        
        // Asking for auditing turns it on only when the server settings say audited. With doAudit
        // false, auditing stays off.
        if (doAudit) {
            boolean auditsetting = false;
            try {
                auditsetting = ServerSettingsFactory.getInstance().restore().isAudited();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            result.setDoAudit(auditsetting);
        }

        return result;
    }


    /**
     * This method is intended for use by this class and its
     * related classes.  Not meant for public consumption.
     * 
     * @param action An UnitOfWork
     * @param thread A Thread
     */  
    static void bind2thread(UnitOfWork action, Thread thread) {
        thread2uow.put(thread, action);
    }


    /**
     * This method is intended for use by this class and its
     * related classes.  Not meant for public consumption.
     * 
     * @param action An UnitOfWork
     * @param thread A Thread
     */
    static void unbindFromThread(UnitOfWork action, Thread thread) {
        // Removes whatever is bound to the thread; the action argument is not checked.
        thread2uow.remove(thread);
    }


    protected final OriginalPersistentFieldState originalPersistentState = new OriginalPersistentFieldState();
    protected final List<Persistent> newObjectList = new ArrayList<Persistent>();
    protected final List<Persistent> dirtyObjectList = new ArrayList<Persistent>();
    protected final List<Persistent> deletedObjectList = new ArrayList<Persistent>();
    protected final Map<Handle, Persistent> handle2object = new HashMap<Handle, Persistent>();
    protected final Set<Thread> threadSet = new HashSet<Thread>();
    protected final List<AuditRecord> auditRecordList = new ArrayList<AuditRecord>();
    
    protected boolean isClosed = false;
    protected Thread writerThread = null;
    protected UBuildUser user = null; 
    protected boolean locked = false;
    protected boolean auditing = false;
    
    protected Connection connection;
    

    
    /**
     * Constructor for implementing class only.
     * @param user 
     */
    protected UnitOfWork(UBuildUser user) {
        super();
        
        this.user = user;
        
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " init()");
        }
    }


    /**
     * @return The user associated with this UnitOfWork, or null.
     */
    public UBuildUser getUser() {
        return this.user;
    }


    /**
     * Sets the User associated with this UnitOfWork.
     * @param user 
     * @throws AuthorizationRuntimeException 
     */
    public void setUser(UBuildUser user) throws AuthorizationRuntimeException {
        this.user = user;
    }

    
    /**
     * @return The connection used to commit changes
     */
    public Connection getConnection() {
        return connection;
    }


    /**
     * Sets the Connection used to commit changes.
     * @param connection 
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }


    /**
     * @return boolean If auditing is enabled.
     */
    protected synchronized boolean isAuditing() {
        return auditing;
    }
    
    
    /**
     * @param doAudit Should audit
     */
    protected synchronized void setDoAudit(boolean doAudit) {
        auditing = doAudit;
    }


    /**
     * Add an audit record to be persisted on commit
     * 
     * @param auditRecord
     */
    public void addAuditRecord(AuditRecord auditRecord) {
        // A null record is ignored. A record that isSameRecord matches against one already listed
        // is not added again, found by a linear scan.
        if (auditRecord == null) {
            return;
        }
        
        boolean addRecord = true;
        
        for (AuditRecord existingRecord : auditRecordList) {
            if (existingRecord.isSameRecord(auditRecord)) {
                addRecord = false;
                break;
            }
        }
        
        if (addRecord) {
            auditRecordList.add(auditRecord);
        }
    }
    
    
    /**
     * Sets the original state map.  This is called when a UnitOfWork is copied.
     * 
     * @param originalState the map of original state for all Persistent and PersistentDependent objects.
     */
    protected void setOriginalStateMap(OriginalPersistentFieldState originalState) {
    	// Cleared first, so afterwards this holds exactly the supplied entries.
    	this.originalPersistentState.clear();
    	this.originalPersistentState.putAll(originalState);
    }


    /**
     * @return the reference to the Map that stores original state for all Persistent and PersistentDependent objects.
     */
    protected OriginalPersistentFieldState getOriginalStateMap() {
        return originalPersistentState;        
    }

    
    /**
     * @return the reference to a List that stores recently inserted objects since last commit
     */
    protected List<Persistent> getNewObjectList() {
        return newObjectList;        
    }

    
    /**
     * @return the reference to a List that stores recently modified objects since last commit
     */
    protected List<Persistent> getDirtyObjectList() {
        return dirtyObjectList;        
    }


    /**
     * @return the reference to a List that stores recently deleted objects since last commit
     */
    protected List<Persistent> getDeletedObjectList() {
        return deletedObjectList;        
    }


    /* ---------------------------------------------------------------------------------------------------------------------
     *  Public Methods
     * ---------------------------------------------------------------------------------------------------------------------
     */


    /**
     * Binds this UnitOfWork to the current thread, but cannot acquire the writeLock. 
     */
    public synchronized void bindThread() {
        Thread thread = Thread.currentThread();
        
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " bindThread() " + thread.getName() + ", threadCount: " + threadSet.size());
        }
        
        UnitOfWork existingUOW = getUnitOfWorkForThread(thread); 
        // Binding a thread that is already bound to this UnitOfWork again is allowed. A thread
        // bound to another UnitOfWork is refused.
        if (existingUOW != this) {
            if (existingUOW != null) {
                throw new ThreadAlreadyBoundToUnitOfWorkException(thread.getName());
            }
        }
        
        threadSet.add(thread);
        bind2thread(this, thread);
    }
    
    
    /**
     * Safely release the read and write locks on this UnitOfWork.
     */
    public synchronized void unbindThread() {
        Thread thread = Thread.currentThread();
        
        // The connection belongs to the whole UnitOfWork, so unbinding any one bound thread closes
        // it for all of them.
        closeConnection();
        
        threadSet.remove(thread);
        
        // The write lock is dropped only when the unbinding thread is the writer.
        if (thread == writerThread) {
            writerThread = null;
        }
        
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " unbindThread() " + thread.getName() + ", threadCount: " + threadSet.size());
        }

        unbindFromThread(this, thread);
    }


    /**
     * Checks the reader lock count and throws an exception if this Thread
     * does not have a read lock. 
     */
    private synchronized void checkReadLock() {
        Thread thread = Thread.currentThread();
        
        // The read lock is only membership in threadSet, which bindThread adds to.
        if (!threadSet.contains(thread)) {
            throw new UnitOfWorkNotBoundToCurrentThreadException(
                    "UnitOfWork not bound to Thread: " + thread.getName());
        }
    }


    /**
     * @return boolean whether the current thread has a lock via acquireWriteLock()
     */
    public synchronized boolean hasWriteLock() {
        boolean result = (writerThread == Thread.currentThread());
        
        return result;
    }


    /**
     * Acquire a write lock on this UnitOfWork.  If already held,
     * acquisition will succeed for the writing Thread.  An
     * Exception will be thrown for a different Thread that 
     * attempts to acquire the lock. 
     */
    public synchronized void acquireWriteLock() {
        Thread thread = Thread.currentThread();
        
        // Not counted: acquiring twice and releasing once frees the lock.
        if (writerThread == null) {
            writerThread = thread;
        } else if (!writerThread.equals(thread)) {
            throw new CantAcquireWriteLockOnUnitOfWorkException("UnitOfWork writable by Thread: " + writerThread.getName());
        }    
    }
    

    /**
     * Checks the writer lock and throws an exception if this Thread
     * does not have a lock on the UnitOfWork. 
     */
    public synchronized void checkWriteLock() {
        Thread thread = Thread.currentThread();
        
        // Also throws when no thread holds the write lock at all.
        if (!thread.equals(writerThread)) {
        	String writerThreadName = "none";
        	if (writerThread != null) {
        		writerThreadName = writerThread.getName();
        	}
            throw new UnitOfWorkNotWritableByCurrentThreadException(
                    "UnitOfWork writable by Thread: " + writerThreadName);
        }    		
    }

    
    /**
     * Release the writer lock currently held on this UnitOfWork
     * by this Thread.  If no writer lock exists or if this Thread
     * is not the owner, an exception will be thrown.  This method
     * is guaranteed successful if the Thread has successfully called
     * acquireWriteLock() prior to calling this method. 
     */
    public synchronized void releaseWriteLock() {
        checkWriteLock();
        
        writerThread = null;
    }

    
    /**
     * @return the bound Thread name
     */
    public synchronized String getBoundThreadName() {
        String threadName = null;
        
        // Reports the writer thread only, not bound readers, and the string "null" when no thread
        // writes.
        if (writerThread != null) {
            threadName = writerThread.getName();
        }
        else {
            threadName = "null";
        }
        
        return threadName;
    }    
    
    
    /**
     * Registers with status and registers the Persistent object for processing at next commit.
     * 
     * @param p 
     */
    @Override
    public void register(Persistent p) {
        // The order of tests decides the list: an object reporting both isNew and isDeleted is
        // registered as new only. Unchanged objects are only cached.
        if (p.isNew()) {
            registerNew(p);
        }
        else if (p.isDeleted()) {
            registerDeleted(p);
        }
        else if (p.isDirty()) {
            registerDirty(p);
        }
        else {
        	// make sure the reference to the UnitOfWork is not null
            cacheObject(p);
        }
    }

    
    /**
     * Register a Persistent as a new, to be inserted object.
     * 
     * @param p 
     */
    @Override
    public synchronized void registerNew(Persistent p) {
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " registerNew() persistent: " + p);
        }
        
        // Registering makes the calling thread the writer and keeps it so until commit, cancel,
        // releaseWriteLock or unbindThread. Another thread that registers meanwhile gets
        // CantAcquireWriteLockOnUnitOfWorkException. The lock stays held even if the reentry check
        // below throws.
        acquireWriteLock();
        
        // Throws while a restore, restoreAll, restoreNamedHandle or executeDelegate is running, so
        // loading code cannot register objects.
        checkReentryLock();
        
        captureState(p);
        
        // contains uses equals, so registering an equal object a second time adds nothing.
        if (!newObjectList.contains(p)) {
            newObjectList.add(p);
        }
        
        // make sure the reference to the UnitOfWork is not null
        // (probably already done by captureState, but just to be safe...)
        cacheObject(p);
    }

    
    /**
     * Register a Persistent as a dirty, to be updated object.
     * 
     * @param p 
     */
    @Override
    public synchronized void registerDirty(Persistent p) {
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " registerDirty() persistent: " + p);
        }        

        acquireWriteLock();
        
        checkReentryLock();
        
        captureState(p);

        if (!dirtyObjectList.contains(p)) {
            dirtyObjectList.add(p);
        }
        
        // make sure the reference to the UnitOfWork is not null
        // (probably already done by captureState, but just to be safe...)
        cacheObject(p);
    }

    
    /**
     * Register a Persistent as a to be deleted object.
     * 
     * @param p 
     */
    @Override
    public synchronized void registerDeleted(Persistent p) {
        if (log.isTraceEnabled()) {
            log.trace(hashCode() + " registerDeleted() persistent: " + p);
        }        

        acquireWriteLock();
        
        checkReentryLock();
        
        captureState(p);
        
        if (!deletedObjectList.contains(p)) {
            deletedObjectList.add(p);
        }
        
        // make sure the reference to the UnitOfWork is not null
        // (probably already done by captureState, but just to be safe...)
        cacheObject(p);
    }

           
    /**
     * Stores the current state of a Persistent.
     * 
     * @param p 
     */
    private void captureState(Persistent p) {
        // Only the first capture since the last commit or cancel is kept, so cancel() restores the
        // state as of the first registration, not the latest. Dependents are captured together
        // with their owner here. A dependent added to an already captured Persistent gets no
        // entry.
        if (originalPersistentState.containsKey(p)) {
            if (log.isTraceEnabled()) {
                log.trace(hashCode() + " captureState() already in cache, persistent: " + p);
            }            
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace(hashCode() + " captureState() adding to cache, persistent: " + p);
            }
            
            // store the original state (field values) of the Persistent into a map
            ClassMetaData md = ClassMetaData.get(p.getClass());
            ObjectFieldState state = md.extractState(p);
            originalPersistentState.put(p, state);
            
            // store the original state (field values) of the PersistentDependent objects into the map
            PersistentDependent dependents[] = p.getDependentArray();
            for (PersistentDependent dependent : dependents) {
                md = ClassMetaData.get(dependent.getClass());
                state = md.extractState(dependent);
                originalPersistentState.put(dependent, state);
            }
        }
        
        // save this UnitOfWork reference to the Persistent
        p.setUnitOfWork(this);
        
        // debugging
        if (log.isTraceEnabled()) {
            for (Persistent persistent : newObjectList) {
                log.trace(hashCode() + " captureState() newObjectList element class: "
                        + persistent.getClass() + ", id: " + persistent.getId());
            }
            
            for (Persistent persistent : dirtyObjectList) {
                log.trace(hashCode() + " captureState() dirtyObjectList element class: "
                        + persistent.getClass() + ", id: " + persistent.getId());
            }
            
            for (Persistent persistent : deletedObjectList) {
                log.trace(hashCode() + " captureState() deletedObjectList element class: "
                        + persistent.getClass() + ", id: " + persistent.getId());
            }
        }
    }
    
    
    /**
     * Cache an existing object by its handle.  Used primarily for
     * objects that are unmodifed and need to be available in the
     * cache so that handle based restore methods can find  
     * them.  Objects that are registered are also cached.
     * 
     * @param target Object to cache
     */
    protected void cacheObject(Persistent target) {
        if (target != null) {
            // A null target returns before this check. Otherwise this throws
            // UnitOfWorkNotBoundToCurrentThreadException unless the calling thread is bound.
            checkReadLock();
            Handle handle = Handle.valueOf(target);
            
            if (log.isTraceEnabled()) {
                log.trace(hashCode() + " cacheObject() persistent: " + target);
            }        
            
            // save this UnitOfWork reference to the Persistent
            target.setUnitOfWork(this);
            
            // Replaces any object cached earlier under an equal Handle.
            handle2object.put(handle, target);                
        }
    }
    
	/**
	 * Cache an existing object using a Handle based on a supplied
	 * target Class and the Id of target.  Used primarily for
	 * cases where the ultimate return type of a restore method is known
	 * to be a base class for the persistent subclasses.
	 * 
	 * @param clazz the Class to use as the basis for creating a Handle.
	 * @param target the Persistent to associate with the Handle.
	 */
	protected void cacheObject(Class<? extends Persistent> clazz, Persistent target) {
        if (target != null) {
            checkReadLock();
            if (!clazz.isInstance(target)) {
            	throw new IllegalStateException("Can not cache " + target + " as an instance of " + clazz.getName());
            }
            // Keyed by the supplied class rather than the target's own, so a lookup by that class
            // and id finds this object. The instance check above keeps the key consistent with the
            // object.
            Handle handle = new Handle(clazz, target.getId());
            
            if (log.isTraceEnabled()) {
                log.trace(hashCode() + " cacheObject() persistent: " + target);
            }        
            
            // save this UnitOfWork reference to the Persistent
            target.setUnitOfWork(this);
            
            handle2object.put(handle, target);                
        }
	}


    /**
     * Retrieves a managed object by Handle. If it is not under management, null is returned.
     * 
     * @param handle the Handle of the managed object.
     * @return the Persistent
     */
    public Persistent getCachedObject(Handle handle) {
        checkReadLock();
        
        Persistent result = handle2object.get(handle);
        
        return result;
    }


    /**
     * Acquire a managed object by ID and Class. If it is not under 
     * management, null is returned.
     * 
     * @param clazz the Class of the managed object.
     * @param id the Id of the managed object.
     * @return the Persistent
     */
    public Persistent getCachedObject(Class<? extends Persistent> clazz, Long id) {
        checkReadLock();
        
        return getCachedObject(new Handle(clazz, id));
    }


    /** 
     * Rebuild the cache of managed objects so that modified HashCodes
     * are re-evaluated.
     */
    protected void rebuildCache() {
        CollectionUtil.reconstructMap(handle2object);
    }


    /**
     * Remove a Persistent from management under this UnitOfWork.
     * The Persistent's back pointer to this UnitOfWork will be 
     * removed.
     * 
     * @param target Persistent to evict
     */
    public synchronized void evict(Persistent target) {
        // remove the UnitOfWork reference from the Persistent
        target.setUnitOfWork(null);

        // The back pointer is cleared before the lookup, even when nothing is cached under this
        // Handle.
        Handle handle = new Handle(target);
        
        evict(handle);
    }
    
    
    /**
     * Remove a Persistent from management under this UnitOfWork.
     * 
     * @param handle Handle to evict
     */
    public synchronized void evict(Handle handle) {
        checkReadLock();
        
        checkReentryLock();
        
        if (handle2object.containsKey(handle)) {
            if (log.isTraceEnabled()) {
                log.trace(hashCode() + " evict() removing from cache, persistent: " + handle);
            }
            
            Persistent object = handle2object.get(handle);
            
            object.setUnitOfWork(null);
            handle2object.remove(handle);
            // Without its original state, cancel() no longer reverts this object. Once it leaves
            // the three lists below, commit() no longer writes it.
            originalPersistentState.remove(object);
            
            newObjectList.remove(object);
            dirtyObjectList.remove(object);
            deletedObjectList.remove(object);
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace(hashCode() + " evict() not in cache, persistent handle: " + handle);
            }
        }
    }


    /**
     * @param handle
     * @throws PersistenceException 
     * @return A complete Persistent object, or null if not found. 
     */
    public synchronized Persistent restore(Handle handle)
    throws PersistenceException {
        return restore(handle.getTargetClass(), handle.getId());
    }

    
    /**
     * @param clazz The Class to restore
     * @param id The ID of the Persistent to restore
     * @throws PersistenceException 
     * @return A complete Persistent object, or null if not found. 
     */
    public synchronized <P extends Persistent> P restore(Class<? extends P> clazz, Long id)
    throws PersistenceException {
        checkReadLock();

        if (clazz == null) {
        	throw new NullPointerException("Can not restore Persistent with null Class");
        }
        
        if (!Persistent.class.isAssignableFrom(clazz)) {
        	throw new IllegalArgumentException("Can not restore Persistent with a class that is not a Persistent: " + clazz);
        }
        
        if (id == null) {
        	throw new NullPointerException("Can not restore Persistent with null Id");
        }
        
        P result;
        
        try {
            // The reentry flag is a boolean, not a count. A nested restore, restoreAll,
            // restoreNamedHandle or executeDelegate on this UnitOfWork clears it when the inner
            // call returns. While it is set, registering, evicting, cancelling and committing
            // throw.
            acquireReentryLock();
            
            result = restore0(clazz, id);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }
        
        return result;
    }
    

    /**
     * This process is used when a persistent object is to be
     * loaded from the persistent store.
     * 
     * @param clazz the Class to restore
     * @param id unique database Id
     * @return the object that underwent the restore process
     */
    protected abstract <P extends Persistent> P restore0(Class<P> clazz, Long id) 
    throws PersistenceException;
     
    
    /**
     * @param handle
     * @throws PersistenceException 
     * @return A NamedHandle or null if not found. 
     */
    public synchronized NamedHandle restoreNamedHandle(Handle handle) 
    throws PersistenceException {
        return restoreNamedHandle(handle.getTargetClass(), handle.getId());
    }

    
    /**
     * @param clazz
     * @param id
     * @throws PersistenceException 
     * @return A NamedHandle or null if not found. 
     */
    public synchronized NamedHandle restoreNamedHandle(Class clazz, Long id) 
    throws PersistenceException {
        checkReadLock();
        
        NamedHandle result;
        
        try {
            acquireReentryLock();

            result = restoreNamedHandle0(clazz, id);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }
        
        return result;
    }


    protected abstract NamedHandle restoreNamedHandle0(Class clazz, Long id) 
    throws PersistenceException;     
    
    
    /**
     * Returns an array of persistent objects restored on the 
     * basis of their class.  Used primarily for pure Persistent 
     * classes (no inheritance). 
     * 
     * @param clazz to restore
     * @return array of persitent objects.
     * @throws PersistenceException
     */
    public synchronized Persistent[] restoreAll(Class clazz)
    throws PersistenceException {
        checkReadLock();
        
        Persistent[] result;
        
        try {
            acquireReentryLock();

            result = restoreAll0(clazz);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }
        
        // Results are cached after the reentry flag is cleared, each under its own Handle.valueOf.
        // The calling thread must be bound.
        for (Persistent element : result) {
            cacheObject(element);
        }
        
        return result;
    }
    
    
    protected abstract Persistent[] restoreAll0(Class clazz) 
    throws PersistenceException;
     
    
    /**
     * Reverts the UnitOfWork to the beginning state.  The original states of the Persistent and PersistentDependent
     * objects are reset on the objects themselves.
     * 
     * @throws PersistenceException 
     */
    public synchronized void cancel() 
    throws PersistenceException {
        // Taken before the try, so a refusal here leaves the other thread's write lock in place.
        acquireWriteLock();

        // check for re-entry (rollback during transactions not allowed)
        checkReentryLock();

        try {

            // reset the objects with their original state
            // we use the Map of objects rather than the List
            // because the lists may have different objects 
            // depending on whether a commit() was performed
            // before they call cancel()
            Iterator<Map.Entry<Object, ObjectFieldState>> i = originalPersistentState.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Object, ObjectFieldState> entry = i.next();
                Object object = entry.getKey();
                
                // get the original state of the Persistent object
                // from the UnitOfWork and inject it into the object
                ObjectFieldState state = originalPersistentState.get(object);
                
                if (object instanceof Persistent) {
                    Persistent persistent = (Persistent) object;
                    ClassMetaData md = ClassMetaData.getFor(persistent);
                    // A null state only skips injection. resetState and clearing the back pointer
                    // still run.
                    if (state != null) {
                        md.injectState(persistent, state);
                    }
                    persistent.resetState();
                    
                    // do this last so that we can inspect isNew() during the injection
                    persistent.setUnitOfWork(null);                    
                }
                else if (object instanceof PersistentDependent) {
                    PersistentDependent persistentDependent = (PersistentDependent) object;
                    ClassMetaData md = ClassMetaData.getFor(persistentDependent);
                    if (state != null) {
                        md.injectState(persistentDependent, state);
                    }
                }
            }
        }
        finally {
            // The captured states and lists are cleared even if an injection throws, so a failed
            // cancel cannot be run again against the same states. handle2object is left as it is.
            releaseAllObjectLocks();
            originalPersistentState.clear();
            
            newObjectList.clear();
            dirtyObjectList.clear();
            deletedObjectList.clear();
            
            releaseWriteLock();
        }
    }
    

    /**
     * Commit all transient, cached changes made to persistent objects under management of this UnitOfWork to the
     * persistent store.  Throws exceptions if illegal write locks are found.  Often a result of an invalid 
     * state of the UnitOfWork itself.
     * 
     * @throws PersistenceException 
     */
    public synchronized void commit() 
    throws PersistenceException {
        Persistent persistent;

        // Taken outside the try. If another thread holds the write lock, this throws before the
        // finally, so that thread's lock is not released by this call.
        acquireWriteLock();

        boolean traceEnabled = log.isTraceEnabled();
        
        if (traceEnabled) {
            log.trace("commit() starting");
            log.trace("commit() newObjectList.size(): " + newObjectList.size());
            log.trace("commit() dirtyObjectList.size(): " + dirtyObjectList.size());
            log.trace("commit() deletedObjectList.size(): " + deletedObjectList.size());
            
            for (Persistent obj : newObjectList) {
                log.trace("commit() newObjectList element class: "
                        + obj.getClass() + ", id: " + obj.getId());
            }
            
            for (Persistent obj : dirtyObjectList) {
                log.trace("commit() dirtyObjectList element class: "
                        + obj.getClass() + ", id: " + obj.getId());
            }
            
            for (Persistent obj : deletedObjectList) {
                log.trace("commit() deletedObjectList element class: "
                        + obj.getClass() + ", id: " + obj.getId());
            }
        }
        
        checkWriteLock();

        checkReentryLock();

        try {
            
            // While set, registerNew, registerDirty, registerDeleted, evict, cancel and a nested
            // commit on this UnitOfWork throw IllegalStateException.
            acquireReentryLock();
            
            // handle edge case where an object is deleted immediately after 
            // it is created without committing in between.  We want both
            // operations to cancel each other out.
            newObjectList.removeAll(deletedObjectList);
            // An object that is both new and dirty stays only in the new list and is written once,
            // by the insert.
            dirtyObjectList.removeAll(newObjectList);
            deletedObjectList.removeAll(newObjectList);

            if (traceEnabled) {
                log.trace("commit() separated objects");
            }

            Set<Persistent> deletedObjectSet = new HashSet<Persistent>(deletedObjectList);
            Set<Persistent> dirtyObjectSet = new HashSet<Persistent>(dirtyObjectList);
            Set<Persistent> newObjectSet = new HashSet<Persistent>(newObjectList);

            // create a Graph for each of the three lists to order them as all of these will have to be
            // ordered to prevent constraint conflicts
            UnitOfWorkCommitObjectGraphFactory graphFactory = new UnitOfWorkCommitObjectGraphFactory();
            Graph<Persistent> deletedObjectGraph = graphFactory.createDeletedPersistentGraph(deletedObjectSet, newObjectSet);
            Graph<Persistent> dirtyObjectGraph = graphFactory.createModifiedPersistentGraph(dirtyObjectSet, newObjectSet);
            Graph<Persistent> newObjectGraph = graphFactory.createNewPersistentGraph(newObjectSet);

            // copy the ordered lists from the graphs back to the transaction lists
            deletedObjectList.clear();
            graphFactory.addToList(deletedObjectGraph, deletedObjectList);
            
            dirtyObjectList.clear();
            graphFactory.addToList(dirtyObjectGraph, dirtyObjectList);

            newObjectList.clear();
            graphFactory.addToList(newObjectGraph, newObjectList);

            // The events and resets below run only if commit0 returns normally.
            commit0(newObjectList, dirtyObjectList, deletedObjectList);

            if (traceEnabled) {
                log.trace("commit() post commit0()");
            }
            
            // Notify out of band listeners that we've inserted/updated/deleted these objects
            
            for (Persistent obj : newObjectList) {
                // Only factories that are PersistentFactoryEventSource instances are told. New and
                // dirty objects both fire firePersistentStored.
                Factory factory = Factory.getFactory(obj);
                if ((factory != null) && PersistentFactoryEventSource.class.isAssignableFrom(factory.getClass())) {
                    PersistentFactoryEventSource eventSource = (PersistentFactoryEventSource) factory;
                    eventSource.firePersistentStored(obj);
                }
            }
            
            for (Persistent obj : dirtyObjectList) {
                Factory factory = Factory.getFactory(obj);
                if ((factory != null) && PersistentFactoryEventSource.class.isAssignableFrom(factory.getClass())) {
                    PersistentFactoryEventSource eventSource = (PersistentFactoryEventSource) factory;
                    eventSource.firePersistentStored(obj);
                }
            }
            
            for (Persistent obj : deletedObjectList) {
                Factory factory = Factory.getFactory(obj);
                if ((factory != null) && PersistentFactoryEventSource.class.isAssignableFrom(factory.getClass())) {
                    PersistentFactoryEventSource eventSource = (PersistentFactoryEventSource) factory;
                    eventSource.firePersistentDeleted(obj);
                }
            }
            
                        
            // Post processing, reset all Persistent objects to look "clean" now with "new" state..
            
            for (Persistent obj : newObjectList) {
                // Every committed object, deleted ones included, is reset and cached again.
                // cacheObject checks the read lock, so the committing thread must be bound to this
                // UnitOfWork. Otherwise commit fails here after commit0 has already run.
                persistent = obj;
                persistent.resetState();
                
                // don't forget to cache the object so that we will know what we've already stored
                cacheObject(persistent);
            }
            
            for (Persistent obj : dirtyObjectList) {
                persistent = obj;
                persistent.resetState();
                
                // don't forget to cache the object so that we will know what we've already stored
                cacheObject(persistent);
            }
            
            for (Persistent obj : deletedObjectList) {
                persistent = obj;
                persistent.resetState();
                
                // don't forget to cache the object so that we will know what we've already stored
                cacheObject(persistent);
            }
        }
        finally {
            // Runs on success and failure alike. The write lock is released even when this thread
            // held it before commit() was called, for example from an earlier registerNew.
            releaseReentryLock();
            releaseAllObjectLocks();
            releaseWriteLock();
        }
        
        // These resets sit outside the finally block. If commit0 or any step above throws, the
        // captured original state and the (already reordered) lists survive, so cancel() can still
        // put the objects back.
        originalPersistentState.clear();
        
        newObjectList.clear();
        dirtyObjectList.clear();
        deletedObjectList.clear();
    }
    
    
    /**
     * Wrap the standard commit method.
     * @throws PersistenceRuntimeException
     */
    public void wrappedCommit() 
    throws PersistenceRuntimeException {
        try {
            commit();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    
    /**
     * @param newList The list of new objects to store.
     * @param dirtyList The list of dirty objects to store.
     * @param deletedList The list of deleted objects to remove.
     * @throws PersistenceException
     */
    protected abstract void commit0(List<Persistent> newList, List<Persistent> dirtyList, List<Persistent> deletedList)
    throws PersistenceException;
    

    /**
     * Performs the necessary housekeeping to safely allow this UnitOfWork to
     * be reclaimed by the garbage collector.
     */
    public synchronized void close() {
        // Back pointers are cleared only where they still point at this UnitOfWork, so an object
        // since registered with another one keeps its pointer.
        for (Object obj : originalPersistentState.keySet()) {
            if (obj instanceof Persistent) {
                Persistent persistent = (Persistent)obj;
                if (equals(persistent.getUnitOfWork())) {
                    persistent.setUnitOfWork(null);
                }
            }
        }
        originalPersistentState.clear();
        
        releaseAllObjectLocks();
        
        for (Persistent persistent : handle2object.values()) {
            if (equals(persistent.getUnitOfWork())) {
                persistent.setUnitOfWork(null);
            }
        }
        handle2object.clear();

        close0();
        
        // This closes the connection and unbinds only the calling thread. Threads added by
        // bindThread elsewhere stay in thread2uow. isClosed is set last, so it stays false if
        // anything above throws.
        unbindThread();
        
        // ensure that this UnitOfWork cannot be used
        isClosed = true;
    }


    /**
     * Closes the database connection of this UnitOfWork, if any, and forgets it.
     */
    protected void closeConnection() {
        if (connection != null) {
            try {
                closeConnection(connection);
            }
            catch (SQLException e) {
                // A failed close is only logged. The field is cleared anyway, so a later call does
                // not try again.
                log.error("Error closing the UnitOfWork database connection", e);
            }
            connection = null;
        }
    }


    /**
     * Unwraps the supplied connection down to the underlying JDBC connection and closes it.
     * 
     * @param connection the Connection to close
     * @throws SQLException
     */
    private void closeConnection(Connection connection)
    throws SQLException {
        // Wrapper layers are peeled off recursively so that close() reaches the innermost JDBC
        // connection. A UBuildConnection is marked closed even when closing what it wraps throws.
        if (connection instanceof UBuildConnection) {
            UBuildConnection uBuildConnection = (UBuildConnection) connection;
            try {
                closeConnection(uBuildConnection.getWrappedConnection());
            }
            finally {
                uBuildConnection.markAsClosed();
            }
        }
        else if (connection instanceof ConnectionProxy) {
            ConnectionProxy connectionProxy = (ConnectionProxy) connection;
            closeConnection(connectionProxy.getTargetConnection());
        }
        else if (connection instanceof P6Connection) {
            P6Connection p6Connection = (P6Connection) connection;
            closeConnection(p6Connection.getJDBC());
        }
        else {
            connection.close();
        }
    }
    

    /**
     * Do this particular UnitOfWork's close behavior
     */
    protected void close0() {
    }


    /**
     * Performed housekeeping to safely allow this UnitOfWork to be reclaimed by the garbage collector and commits all
     * transient, cached changes made to transient persistent objects under management of this UnitOfWork.
     * 
     * @throws PersistenceException 
     */
    public synchronized void commitAndClose() 
    throws PersistenceException {
        // If commit throws, close is never reached and the UnitOfWork stays open and bound.
        commit();
        
        close();
    }    


    /**
     * @return boolean if this UnitOfWork has been closed.
     */
    public synchronized boolean isClosed() {
        return isClosed;
    }
    
    
    /**
     * @return boolean if there are Persistent instances that need to be stored, deleted or cannot be stored and
     * remain in a transient state.  Helpful for UnitOfWork consistency assurance and rollback procedures.
     */
    public synchronized boolean isWorkPending() {
        boolean result = (!newObjectList.isEmpty() || !dirtyObjectList.isEmpty() || !deletedObjectList.isEmpty());
        
        return result;
    }


    /**
     * Allows a Delegate (command pattern) to be executed using the UnitOfWork as a primary interface. 
     * 
     * @return Object the Delegate returned
     * @param delegate the Delegate to execute.
     * @throws PersistenceException 
     */
    public synchronized Object executeDelegate(Delegate delegate)
    throws PersistenceException {
        checkReadLock();
        
        Object result;
        
        try {
            acquireReentryLock();

            result = executeDelegate0(delegate);
        }
        catch (PersistenceException e) {
            throw e;
        }
        finally {
            releaseReentryLock();
        }
        
        // handleResult runs after the reentry flag is cleared, so it may register objects or
        // commit.
        result = delegate.handleResult(result, this);
        
        return result;
    }


    /**
     * @param delegate The Delegate to execute.
     * @return the Object returned by the delegate.
     * @throws PersistenceException
     */
    protected abstract Object executeDelegate0(Delegate delegate)
    throws PersistenceException;
    
    
    /** 
     * Acquire a lock on this UnitOfWork to prevent attempts
     * to modify the state of the database in a problematic
     * way, such as trying to roll back a transaction in the 
     * middle of executing a Delegate.
     */
    private void acquireReentryLock() {
        locked = true;
    }
    

    /**
     * Release the lock placed on this UnitOfWork.
     */
    private void releaseReentryLock() {
        locked = false;
    }

    
    /**
     * Check if this UnitOfWork is currently locked for re-entrant
     * transaction use.
     */
    private void checkReentryLock() {
        if (locked) {
            throw new IllegalStateException("UnitOfWork is in the middle of a transaction.");
        }
    }
    
    
    /* ---------------------------------------------------------------------------------------------------------------------
     * 
     * Static Locking Implementation for Extra Synchronous Operations.
     * 
     * ---------------------------------------------------------------------------------------------------------------------
     */


    /**
     * Aquire a Lock for the supplied Persistent object and refresh the instance so
     * that any changes made by another thread are taken into account.
     * 
     * @param object the Persistent object to lock and reload.
     * @return a Persistent of the same type as the "object" parameter still bound to 
     * the current UnitOfWork.
     * @throws PersistenceException
     */
    public <P extends Persistent> P lockAndReload(P object) 
    throws PersistenceException {
        // The cast is unchecked. The caller receives whatever lockAndReload returns for the
        // argument's Handle.
        return (P) lockAndReload(new Handle(object));
    }    
    

    /**
     * Refresh the instance so that any changes made by another technique are taken into account.
     * 
     * @param object the Persistent object to reload.
     * @return a Persistent of the same type as the "object" parameter still bound to 
     * the current UnitOfWork.
     * @throws PersistenceException
     */
    public <P extends Persistent> P reload(P object)
    throws PersistenceException {
        return (P) reload(new Handle(object));
    }


    /**
     * Aquire a Lock for the supplied Handle and refresh the 
     * corresponding Persistent object so that any changes made
     * by another thread are taken into account.  This
     * implementation uses a simple, non-optimized lock.
     * 
     * @param handle the Handle of the Persistent to lock and reload.
     * @return a Persistent related to the Handle
     * @throws PersistenceException
     * @throws IllegalArgumentException if handle is null
     */
    public synchronized Persistent lockAndReload(Handle handle)
    throws PersistenceException {
        Persistent result = null;
        
        if (handle == null) {
            throw new IllegalArgumentException("Unable to lock and reload a null Handle.");
        }
        
        // use the handle2lock map as the lock
        // all other lockAndReload methods that use this
        // implementation will use the same lock
        synchronized (handle2lock) {
            // handle2lock is static, so this lock excludes every UnitOfWork in the JVM, not just
            // this one. Its own monitor is the wait condition. wait() gives up only that monitor,
            // and this UnitOfWork's monitor stays held while waiting.
            Object currentLock = handle2lock.get(handle);
            
            // A handle already locked by this UnitOfWork passes straight through, so the lock is
            // re-entrant per UnitOfWork, not per thread. An interrupt ends the wait with a
            // PersistenceException and keeps the thread's interrupt status.
            while ((currentLock != null) && !this.equals(currentLock)) {
                try {
                    handle2lock.wait();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PersistenceException(e);
                }
                
                currentLock = handle2lock.get(handle);
            }
            
            // The entry stays until releaseObjectLock or releaseAllObjectLocks removes it;
            // commit() and cancel() call the latter. The evict and restore below run inside the
            // handle2lock monitor, so every other lock or release call waits for this restore to
            // finish.
            handle2lock.put(handle, this);
            
            try {
            
                // make sure we don't already have a reference to the old object
                evict(handle);
            
                // re-load the Persisent object and return
                result = restore(handle);
            }
            finally {
                if (result == null) {
                    releaseObjectLock(handle);
                }
            }
        }
        
        // A missing object is an error here, while restore itself returns null.
        if (result == null) {
            throw new PersistenceException("Lock and reload reloading a null Persistent for " + handle);
        }
        
        return result;
    }
    
    
    /**
     * Refresh the corresponding Persistent object so that any changes made
     * by another thread are taken into account.
     * 
     * @param handle the Handle of the Persistent object to reload.
     * @return a Persistent related to the Handle
     * @throws PersistenceException
     */
    public synchronized Persistent reload(Handle handle)
    throws PersistenceException {
        // Unlike lockAndReload, this does not consult handle2lock. The evict still drops pending
        // registrations and captured state for the object.
        evict(handle);
        return restore(handle);
    }
    

    /**
     * Release all locks on Persistent objects held by this UnitOfWork.
     */
    public void releaseAllObjectLocks() {
        synchronized (handle2object) {
            // Only handles currently cached in handle2object are looked at. The handle2lock
            // monitor is taken inside the handle2object monitor for each release.
            Iterator<Handle> i = handle2object.keySet().iterator();
            while (i.hasNext()) {
                Handle handle = i.next();
                releaseObjectLock(handle);
            }
        }
    }

    
    /**
     * Release the supplied object's lock if and only if this 
     * UnitOfWork owns it.  A null object is silently ignored.
     * 
     * @param object the Persistent to unlock
     */
    public void releaseObjectLock(Persistent object) {
        if (object != null) {
            releaseObjectLock(new Handle(object));
        }
    }
        

    /**
     * Release the lock associated with the supplied object's 
     * Handle if and only if this UnitOfWork owns it.
     * 
     * @param handle the Handle of the Persistent to unlock
     */
    public void releaseObjectLock(Handle handle) {
        synchronized (handle2lock) {
            Object currentLock = handle2lock.get(handle);
            // Only the owning UnitOfWork removes the entry. notifyAll wakes every lockAndReload
            // waiter, and each one re-checks its own handle.
            if (this.equals(currentLock)) {
                handle2lock.remove(handle);
                handle2lock.notifyAll();
            }
        }
    }
}
