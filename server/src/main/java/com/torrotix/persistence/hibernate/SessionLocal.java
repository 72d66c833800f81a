package com.torrotix.persistence.hibernate;

import com.torrotix.integration.origami.commons.util.Check;

import java.util.Map;

/**
 * A thread-local-like wrapper of thread local variables for session locals.
 * 
 *
 * @param <T> The type of the SessionLocal's object.
 */
public class SessionLocal<T> {
    
    // --- State --------------------------------------------------------------
    
    private final TxManagerReference ref;
     

    // --- Constructors -------------------------------------------------------

    public SessionLocal(TxManager txman) {
        // The cast selects the TxManagerReference constructor, since this(txman) alone would call
        // this same constructor.
        this((TxManagerReference) txman);
    }
    
    public SessionLocal(TxManagerReference ref) {
        // The reference is resolved on every access, so the TxManager is looked up per call rather
        // than captured here.
        Check.nonNull(ref);
        this.ref = ref;
    }
    
    
    // --- Instance Methods ---------------------------------------------------
    
    /**
     * Retrieves the value in the current thread's copy of this thread-local
     * variable. If the variable has no value for the current thread, it is
     * first initialized to the value returned by an invocation of the
     * {@link #initialValue} method.
     * 
     * @return the current thread's value of this thread-local
     */
    public T get() {
        // Values live in the current TxState's map, keyed by this SessionLocal instance. This
        // class does not override equals, so each instance is its own slot, and values last only
        // as long as that state.
        TxManager.TxState state = ref.getTxManager().getTxState();
        if (!isSessionLocalStorageActive(state)) {
            // allowing sessionlocal operations when not in a transaction easily leads to bugs
            //   where a session-tied resource is kept around between transactions
            throw new RuntimeException("Session locals unavailable");
        }
        
        Map<SessionLocal<?>, Object> map = state.initSessionLocalMap();
        
        // containsKey is used rather than a null check, so a stored null counts as set and
        // initialValue is not run again.
        if (map.containsKey(this)) {
            @SuppressWarnings("unchecked")
            T result = (T) map.get(this);
            return result;
        }
        
        // The initial value is stored even when null, so initialValue runs only once until remove
        // is called.
        T result = initialValue();
        map.put(this, result);
        
        return result;
    }
    
    /**
     * Sets the current thread's copy of this thread-local variable to the
     * specified value. Subclasses wishing to change the notion of the current
     * thread's copy may do so by overriding this method (and possibly
     * overriding {@link #get} accordingly).
     * 
     * @param value the value to be stored in the current thread's copy of this
     *        thread-local.
     */
    public void set(T value) {
        TxManager.TxState state = ref.getTxManager().getTxState();
        if (!isSessionLocalStorageActive(state)) {
            // allowing sessionlocal operations when not in a transaction easily leads to bugs
            //   where a session-tied resource is kept around between transactions
            throw new RuntimeException("Session locals unavailable");
        }
        
        Map<SessionLocal<?>, Object> map = state.initSessionLocalMap();
        map.put(this, value);
    }
    
    /**
     * Removes the current thread's value for this thread-local variable. If
     * this thread-local variable is subsequently {@linkplain #get read} by the
     * current thread, its value will be re-initialized by invoking its
     * {@link #initialValue} method.
     */
    public void remove() {
        TxManager.TxState state = ref.getTxManager().getTxState();
        if (!isSessionLocalStorageActive(state)) {
            // allowing sessionlocal operations when not in a transaction easily leads to bugs
            //   where a session-tied resource is kept around between transactions
            throw new RuntimeException("Session locals unavailable");
        }
        
        // No map is created just to remove, and nothing happens when no value was stored.
        Map<SessionLocal<?>, Object> map = state.getSessionLocalMap();
        if (map != null) {
            map.remove(this);
        }
    }
    
    /**
     * Lets callers check availability before get, set or remove, which throw when storage is
     * inactive.
     */
    public boolean isActive() {
        TxManager.TxState state = ref.getTxManager().getTxState();
        return isSessionLocalStorageActive(state);
    }
    
    /**
     * A null state means no transaction and counts as inactive. Subclasses may override this rule.
     */
    protected boolean isSessionLocalStorageActive(TxManager.TxState state) {
        return (state != null) && state.isSessionLocalStorageActive();
    }
    
    protected TxManager getTxManager() {
        return ref.getTxManager();
    }
    
    /**
     * Returns the current thread's "initial value" for this thread-local
     * variable. This method will be invoked the first time a thread accesses
     * the variable with the {@link #get} method, unless the thread previously
     * invoked the {@link #set} method, in which case the
     * <tt>initialValue</tt> method will not be invoked for the thread.
     * Normally, this method is invoked at most once per thread, but it may be
     * invoked again in case of subsequent invocations of {@link #remove}
     * followed by {@link #get}.
     * <p>
     * This implementation simply returns <tt>null</tt>; if the programmer
     * desires session-local variables to have an initial value other than
     * <tt>null</tt>, <tt>SessionLocal</tt> must be subclassed, and this method
     * overridden. Typically, an anonymous inner class will be used.
     * 
     * @return the initial value for this thread-local
     */
    protected T initialValue() {
        return null;
    }
}
