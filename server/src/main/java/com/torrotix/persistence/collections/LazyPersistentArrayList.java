/*
 * A List whose contents can be fetched on demand. Built from a Delegate, it holds no backing
 * PersistentArrayList until initialize runs the delegate through the current UnitOfWork and wraps
 * the result. Built from nothing, a collection or an array, it has its backing list at once.
 * Element access and getArray go through getList, so they force the load. The change-tracking
 * queries, fixate and isDirty leave an unloaded list unloaded and answer as if it had no changes.
 * When an owner is given, each PersistentDependent element found at load time is handed that
 * owner.
 */
package com.torrotix.persistence.collections;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.PersistentDependent;
import com.torrotix.ubuild.domain.persistent.PersistentDependentOwner;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

public class LazyPersistentArrayList<E> extends AbstractList<E>
        implements List<E>,
                RandomAccess,
                PersistentList<E>,
                Serializable,
                LazyPersistentList<E> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 1;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    final Delegate delegate;

    /**
     * Only the delegate constructor with an owner sets this; initialize passes it to each
     * PersistentDependent element present when the list is loaded, and elements added later are
     * not touched by this class.
     */
    PersistentDependentOwner owner;
    /**
     * Null means not yet loaded; isInitialized tests exactly this, and the query behind delegate
     * runs only while it is null.
     */
    PersistentArrayList<E> list;

    //----------------------------------------------------------------------------------------------
    public LazyPersistentArrayList() {
        delegate = null;
        list = new PersistentArrayList<E>();
    }

    //----------------------------------------------------------------------------------------------
    public LazyPersistentArrayList(Collection<? extends E> collection) {
        delegate = null;
        list = new PersistentArrayList<E>(collection);
    }

    //----------------------------------------------------------------------------------------------
    public <F extends E> LazyPersistentArrayList(F[] sourceList) {
        // Arrays.asList views the array as a fixed-size list, which then goes to the collection
        // constructor; delegate stays null, so no query ever runs.
        this(Arrays.asList(sourceList));
    }

    //----------------------------------------------------------------------------------------------
    public LazyPersistentArrayList(Delegate delegate) {
        this.delegate = delegate;
        // Leaving list null defers the delegate's query until the first call that needs the
        // contents.
        list = null;
    }


    //----------------------------------------------------------------------------------------------
    public LazyPersistentArrayList(Delegate delegate, PersistentDependentOwner owner) {
        this(delegate);
        this.owner = owner;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean isInitialized() {
        return list != null;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void initialize() {
        // The guard runs the load at most once per successful attempt; if executeDelegate throws,
        // list stays null and the next access tries the query again.
        if (!isInitialized()) {
            // A null delegate, possible only through the delegate constructors, yields an empty
            // list instead of a query.
            if (delegate == null) {
                list = new PersistentArrayList<E>();
            }
            else {
                list = new PersistentArrayList<E>(executeDelegate(delegate));
            }
            if (owner != null) {
                // Ownership is set after the backing list exists, so it covers every element the
                // delegate returned, in list order.
                for (E item : list) {
                    if (item instanceof PersistentDependent) {
                        ((PersistentDependent)item).setOwner(owner);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    protected PersistentArrayList<E> getList() {
        initialize();
        return list;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean isDirty() {
        // The short-circuit stops isDirty from loading the list; an unloaded list has had no edits
        // to report.
        return isInitialized() && getList().isDirty();
    }

    //**********************************************************************************************
    // List
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    @Override
    public int size() {
        return getList().size();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public E get(int index) {
        return getList().get(index);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public E set(int index, E element) {
        return getList().set(index, element);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void add(int index, E element) {
        getList().add(index, element);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public E remove(int index) {
        return getList().remove(index);
    }

    //**********************************************************************************************
    // PersistentList
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    @Override
    public void fixate() {
        if (isInitialized()) {
            // Skipped when unloaded, since there is no backing list and nothing to fixate.
            getList().fixate();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public ListEntry<E>[] getArray() {
        // Unlike the tracking queries below, this one loads the list first, because it reports the
        // current contents rather than changes.
        return getList().getArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public ListEntry<E>[] getDeletedArray() {
        if (!isInitialized()) {
            // An unloaded list cannot have changed, so it answers with an empty array instead of
            // running the query; each call builds a new array.
            return newListEntryArray();
        }
        return getList().getDeletedArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public ListEntry<E>[] getInsertedArray() {
        if (!isInitialized()) {
            return newListEntryArray();
        }
        return getList().getInsertedArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public ListEntry<E>[] getUpdatedArray() {
        if (!isInitialized()) {
            return newListEntryArray();
        }
        return getList().getUpdatedArray();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public List<E> getNewObjects() {
        if (!isInitialized()) {
            // Returns a fresh empty ArrayList rather than loading; the same holds for the dirty,
            // deleted and original lists below.
            return newEmptyList();
        }
        return getList().getNewObjects();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public List<E> getDirtyObjects() {
        if (!isInitialized()) {
            return newEmptyList();
        }
        return getList().getDirtyObjects();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public List<E> getDeletedObjects() {
        if (!isInitialized()) {
            return newEmptyList();
        }
        return getList().getDeletedObjects();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public List<E> getOriginal() {
        if (!isInitialized()) {
            return newEmptyList();
        }
        return getList().getOriginal();
    }

    //**********************************************************************************************
    // Implementation
    //**********************************************************************************************

    //==============================================================================================
    @SuppressWarnings("unchecked")
    List<E> executeDelegate(Delegate delegate) {
        try {
            // The delegate runs through whatever UnitOfWork is current when the list is first
            // used, so that first use has to happen inside one.
            Object result = UnitOfWork.getCurrent().executeDelegate(delegate);
            if (List.class.isInstance(result)) {
                return (List<E>)result;
            }
            // Any result that is not a List is treated as an object array; a result of another
            // type fails this cast with ClassCastException.
            return Arrays.asList((E[])result);
        }
        catch (PersistenceException e) {
            // PersistenceException is checked, and List methods such as size cannot declare it, so
            // it is rethrown wrapped in the unchecked PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
    }

    //==============================================================================================
    ListEntry<E>[] newListEntryArray() {
        return new ListEntry[0];
    }

    //==============================================================================================
    List<E> newEmptyList() {
        // A new mutable ArrayList each call, so a caller that modifies it does not affect any
        // other result.
        return new ArrayList<E>();
    }

}
