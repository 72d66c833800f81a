/*
 * A Set whose contents can be fetched on demand. Built from a Delegate, it holds no backing
 * PersistentHashSet until initialize runs the delegate through the current UnitOfWork. The result
 * may be a List, another Collection or an object array. The other constructors fill the backing
 * set at once. size, iterator and add go through getSet, and AbstractSet builds contains, remove
 * and the rest on them, so any set access forces the load. Change queries, fixate and isDirty
 * answer as unchanged while the set is unloaded. With an owner, PersistentDependent elements
 * present at load get that owner.
 */
package com.torrotix.persistence.collections;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.PersistentDependent;
import com.torrotix.ubuild.domain.persistent.PersistentDependentOwner;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LazyPersistentHashSet<E> extends AbstractSet<E>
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
     * Given to PersistentDependent elements only during initialize; elements added afterwards are
     * not touched by this class.
     */
    private PersistentDependentOwner owner = null;  

    /**
     * Null means not yet loaded, which is what isInitialized tests.
     */
    PersistentSet<E> set;

    //----------------------------------------------------------------------------------------------
    public LazyPersistentHashSet() {
        // An empty source makes the set loaded and empty from the start, so no delegate is ever
        // consulted.
        this(Collections.<E>emptySet());
    }

    //----------------------------------------------------------------------------------------------
    public <F extends E> LazyPersistentHashSet(Collection<F> collection) {
        delegate = null;
        set = new PersistentHashSet<E>(collection);
    }

    //----------------------------------------------------------------------------------------------
    public <F extends E> LazyPersistentHashSet(F[] sourceList) {
        // Arrays.asList views the array as a list so it can go to the collection constructor.
        this(Arrays.asList(sourceList));
    }

    //----------------------------------------------------------------------------------------------
    public LazyPersistentHashSet(Delegate delegate) {
        this.delegate = delegate;
        // Leaving set null defers the delegate's query until the first call that needs the
        // contents.
        set = null;
    }


    //----------------------------------------------------------------------------------------------
    public LazyPersistentHashSet(Delegate delegate, PersistentDependentOwner owner) {
        this(delegate);
        this.owner = owner;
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
            // A null delegate, possible only through the delegate constructors, yields an empty
            // set; if the query throws, set stays null and the next access retries it.
            if (delegate == null) {
                set = new PersistentHashSet<E>();
            }
            else {
                set = new PersistentHashSet<E>(executeDelegate(delegate));
            }
            if (owner != null) {
                // Elements are visited in the backing set's iteration order, after it has been
                // built from the delegate's result.
                for (E entry : set) {
                    if (entry != null && entry instanceof PersistentDependent) {
                        ((PersistentDependent)entry).setOwner(owner);
                    }
                }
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
        // AbstractSet and AbstractCollection walk this iterator for contains, remove and similar
        // calls, so those load the set too.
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
            // Collections.emptySet is immutable and shared, so callers cannot add to this result;
            // the inserted and updated queries below return the same kind of set.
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
            // A new zero-length array each call, the array-shaped answer for an unloaded set; the
            // inserted query below does the same.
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
            if (List.class.isInstance(result)) {
                return (List<E>)result;
            }
            if (Collection.class.isInstance(result)) {
                // A Collection that is not a List is copied into an ArrayList so the method's List
                // return type holds.
                return new ArrayList<E>((Collection<E>)result);
            }
            // Anything else is treated as an object array; another type fails this cast with
            // ClassCastException.
            return Arrays.asList((E[])result);
        }
        catch (PersistenceException e) {
            // Set methods cannot declare the checked PersistenceException, so it is rethrown as
            // the unchecked PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
    }
}
