/*
 * A Set whose contents can be fetched on demand, backed by a PersistentLinkedHashSet. Built from a
 * Delegate, it holds no backing set until initialize runs the delegate through the current
 * UnitOfWork, accepting a List or an object array as the result. The other constructors fill the
 * backing set at once. size, iterator and add go through getSet, and AbstractSet's other
 * operations use them, so any access loads the set. Change queries, fixate and isDirty answer as
 * unchanged while unloaded. This variant takes no owner, so loaded elements are passed through
 * untouched.
 */
package com.torrotix.persistence.collections;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LazyPersistentLinkedHashSet<E> extends AbstractSet<E>
        implements LazyPersistentSet<E>, Serializable  {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 1L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    final Delegate delegate;

    /**
     * Null means not yet loaded; isInitialized tests exactly this.
     */
    PersistentSet<E> set;

    //----------------------------------------------------------------------------------------------
    public LazyPersistentLinkedHashSet() {
        // An empty source makes the set loaded and empty immediately, with no delegate involved.
        this(Collections.<E>emptySet());
    }

    //----------------------------------------------------------------------------------------------
    public <F extends E> LazyPersistentLinkedHashSet(Collection<F> collection) {
        delegate = null;
        set = new PersistentLinkedHashSet<E>(collection);
    }

    //----------------------------------------------------------------------------------------------
    public <F extends E> LazyPersistentLinkedHashSet(F[] sourceList) {
        // Arrays.asList views the array as a list so it can reach the collection constructor.
        this(Arrays.asList(sourceList));
    }

    //----------------------------------------------------------------------------------------------
    public LazyPersistentLinkedHashSet(Delegate delegate) {
        this.delegate = delegate;
        // Leaving set null defers the delegate's query until first use.
        set = null;
    }

    //----------------------------------------------------------------------------------------------
    protected PersistentSet<E> getSet() {
        initialize();
        return set;
    }


    //==============================================================================================
    @Override
    public boolean isInitialized() {
        return set != null;
    }

    //==============================================================================================
    @Override
    public void initialize() {
        if (!isInitialized()) {
            if (delegate == null) {
                // A null delegate, possible only through the delegate constructor, yields an empty
                // set; if the query throws, set stays null and the next access retries.
                set = new PersistentLinkedHashSet<E>(Collections.<E>emptySet());
            }
            else {
                set = new PersistentLinkedHashSet<E>(executeDelegate(delegate));
            }
        }
    }

    //**********************************************************************************************
    // AbstractSet
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    @Override
    public int size() {
        return getSet().size();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Iterator<E> iterator() {
        // AbstractSet and AbstractCollection route contains, remove and similar calls through this
        // iterator, so they also trigger the load.
        return getSet().iterator();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean add(E o) {
        return getSet().add(o);
    }

    //**********************************************************************************************
    // PersistentSet
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    @Override
    public void fixate() {
        if (isInitialized()) {
            getSet().fixate();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Set<E> getDeletedSet() {
        if (!isInitialized()) {
            // Collections.emptySet is immutable and shared, so callers cannot add to it; the
            // inserted and updated queries below return the same kind of set.
            return Collections.emptySet();
        }
        return getSet().getDeletedSet();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Set<E> getInsertedSet() {
        if (!isInitialized()) {
            return Collections.emptySet();
        }
        return getSet().getInsertedSet();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Set<E> getUpdatedSet() {
        if (!isInitialized()) {
            return Collections.emptySet();
        }
        return getSet().getUpdatedSet();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    @Deprecated
    public Object[] getDeletedArray() {
        if (!isInitialized()) {
            // A new zero-length array each call for an unloaded set; the inserted query below does
            // the same.
            return new Object[0];
        }
        return getSet().getDeletedArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    @Deprecated
    public Object[] getInsertedArray() {
        if (!isInitialized()) {
            return new Object[0];
        }
        return getSet().getInsertedArray();
    }


    //----------------------------------------------------------------------------------------------
    @Override
    public boolean isDirty() {
        // The short-circuit keeps isDirty from loading an untouched set.
        return isInitialized() && getSet().isDirty();
    }

    //**********************************************************************************************
    // Implementation
    //**********************************************************************************************

    //==============================================================================================
    @SuppressWarnings("unchecked")
    List<E> executeDelegate(Delegate delegate) {
        try {
            Object result = UnitOfWork.getCurrent().executeDelegate(delegate);
            // A List result goes straight to the PersistentLinkedHashSet constructor.
            if (List.class.isInstance(result)) {
                return (List<E>)result;
            }
            // Any other result is treated as an object array; a non-List collection or other type
            // fails this cast with ClassCastException.
            return Arrays.asList((E[])result);
        }
        catch (PersistenceException e) {
            // Set methods cannot declare the checked PersistenceException, so it is rethrown as
            // the unchecked PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
    }
}
