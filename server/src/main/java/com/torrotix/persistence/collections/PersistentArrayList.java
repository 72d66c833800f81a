package com.torrotix.persistence.collections;

import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A persistent implementation of a list, optimized for quick append and retrieval of any element.
 */
public class PersistentArrayList<E>
implements List<E>, RandomAccess, PersistentList<E>, Serializable {
    /**
     * Changes are found by comparing elementList with the original snapshot index by index. The
     * snapshot holds the same element references, so an element changed in place still equals its
     * snapshot entry. Such a change is only reported when the element is an
     * AbstractPersistentDependent marked dirty.
     */
    private static final long serialVersionUID = -3667003953227325712L;

    /**
     * the backing data store
     */
    private List<E> elementList = null;

    /**
     * an array of the object previously committed to the database
     */
    private Object[] original = null;

    /**
     * Creates a new empty collection.
     */
    public PersistentArrayList() {
        // An empty snapshot makes every later add count as an insert until fixate is called.
        original = new Object[0];
        elementList = new ArrayList<E>();
    }

    /**
     * Creates a new collection with the same elements as the specified list.
     *
     * @param sourceList - the list whose elements are to be placed in this list
     *
     * @exception  NullPointerException if the specified list is null.
     */
    public PersistentArrayList(List<? extends E> sourceList) {
        // The snapshot is its own array, so later changes to the source list do not move the
        // committed state.
        this.original = sourceList.toArray();
        this.elementList = new ArrayList<E>(sourceList.size());
        this.elementList.addAll(sourceList);
    }

    /**
     * Creates a new collection with the same elements as the specified collection.
     *
     * @param sourceCollection - the collection whose elements are to be placed in this list
     *
     * @exception  NullPointerException if the specified collection is null.
     */
    public PersistentArrayList(Collection<? extends E> sourceCollection) {
        this.original = sourceCollection.toArray();
        this.elementList = new ArrayList<E>(sourceCollection);
    }

    /**
     * Creates a new collection with the same elements as the specified array.
     *
     * @param sourceList - the array whose elements are to be placed in this list
     *
     * @exception  NullPointerException if the specified array is null.
     */
    public <F extends E> PersistentArrayList(F[] sourceList) {
        // Both the snapshot and the backing list are copies, so later writes to the caller's array
        // affect neither.
        this.original = new Object[sourceList.length];
        System.arraycopy(sourceList, 0, this.original, 0, sourceList.length);
        this.elementList = new ArrayList<E>(Arrays.asList(sourceList));
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#getArray()
     */
    public ListEntry<E>[] getArray() {
        // Every current element is reported with its index, whether it changed or not.
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        for (int i = 0; i < elementList.size(); i++) {
            resultList.add(new ListEntry<E>(i, elementList.get(i)));
        }
        return resultList.toArray(new ListEntry[0]);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#getUpdatedArray()
     */
    @SuppressWarnings("unchecked")
    public ListEntry<E>[] getUpdatedArray() {
        // Only indices present in both the snapshot and the current list are compared here. The
        // tail beyond either length is left to getInsertedArray or getDeletedArray. Comparison is
        // by position, so removing from the middle shifts later elements: original [a, b, c]
        // becoming [a, c] reports (1, c) here and (2, c) as deleted.
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        E e = null;
        for (int i = 0; i < original.length; i++) {
            if (i < elementList.size()) {
                e = elementList.get(i);
                if (e == null) {
                    // A null that replaced a non-null value is reported as an entry with a null
                    // value; null over null counts as unchanged.
                    if (original[i] != null) {
                        resultList.add(new ListEntry<E>(i, null));
                    }
                }
                else if (!e.equals(original[i])) {
                    resultList.add(new ListEntry<E>(i, e));
                }
                else if ((e instanceof AbstractPersistentDependent)
                        && ((AbstractPersistentDependent)e).isDirty()) {
                    resultList.add(new ListEntry<E>(i, e));
                }
            }
        }
        return resultList.toArray(new ListEntry[0]);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#getInsertedArray()
     */
    public ListEntry<E>[] getInsertedArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        // Only indices at or past the snapshot length count as inserted. An insert earlier in the
        // list shows up as updates plus one insert at the tail.
        if (elementList.size() > original.length) {
            for (int i = original.length; i < elementList.size(); i++) {
                resultList.add(new ListEntry<E>(i, elementList.get(i)));
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#getDeletedArray()
     */
    @SuppressWarnings("unchecked")
    public ListEntry<E>[] getDeletedArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        // Deleted entries carry their snapshot index and snapshot value, taken from the tail of
        // the snapshot.
        if (original.length > elementList.size()) {
            for (int i = elementList.size(); i < original.length; i++) {
                resultList.add(new ListEntry<E>(i, (E) original[i]));
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    /**
     * Copies the current elements and removes one occurrence of each original element.
     *
     * @return a list containing the elements that are not part of the original state
     */
    @SuppressWarnings("unchecked")
    public List<E> getNewObjects() {
        // obj is typed Object, so remove(Object) is chosen rather than remove(int). Only the first
        // equal occurrence goes: original [a] with current [a, a] yields [a].
        List<E> list = new ArrayList<E>(this.elementList);
        for (Object obj : original) {
            list.remove(obj);
        }
        return list;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#getDirtyObjects()
     */
    public List<E> getDirtyObjects() {
        List<E> list = new ArrayList<E>();
        List<E> newObjects = getNewObjects();
        List<E> deleted = getDeletedObjects();
        // Only dependents that are neither new nor deleted are listed, so no object appears both
        // here and in those lists.
        for (E element : elementList) {
            if (element instanceof AbstractPersistentDependent) {
                @SuppressWarnings("unchecked")
                AbstractPersistentDependent e = (AbstractPersistentDependent)element;
                if (e.isDirty() && !newObjects.contains(e) && !deleted.contains(e)) {
                    list.add(element);
                }
            }
        }
        return list;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#getDeletedObjects()
     */
    public List<E> getDeletedObjects() {
        List<E> list = new ArrayList<E>();
        for (Object obj : original) {
            @SuppressWarnings("unchecked")
            E element = (E) obj;
            list.add(element);
        }
        // removeAll drops every equal occurrence, unlike getNewObjects: original [a, a] with
        // current [a] yields an empty list.
        list.removeAll(elementList);
        return list;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#getOriginal()
     */
    public List<E> getOriginal() {
        // A fresh list is returned, so callers may change it without touching the snapshot.
        List<E> list = new ArrayList<E>();
        for (Object obj : original) {
            @SuppressWarnings("unchecked")
            E element = (E) obj;
            list.add(element);
        }
        return list;
    }

    /**
     * Commits the current state of this collection.
     */
    public void fixate() {
        // The dependents' own dirty flags are not reset here, so getUpdatedArray can still report
        // them after fixate.
        original = elementList.toArray();
    }

    /**
     * @see java.util.List#add(int, java.lang.Object)
     */
    public void add(int index, E element) {
        elementList.add(index, element);
    }

    /**
     * @see java.util.List#add(java.lang.Object)
     */
    public boolean add(E o) {
        return elementList.add(o);
    }

    /**
     * @see java.util.List#addAll(java.util.Collection)
     */
    public boolean addAll(Collection<? extends E> c) {
        return elementList.addAll(c);
    }

    /**
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    public boolean addAll(int index, Collection<? extends E> c) {
        return elementList.addAll(index, c);
    }

    /**
     * @see java.util.List#clear()
     */
    public void clear() {
        elementList.clear();
    }
    /**
     * @see java.util.List#contains(java.lang.Object)
     */
    public boolean contains(Object o) {
        return elementList.contains(o);
    }

    /**
     * @see java.util.List#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection<?> c) {
        return elementList.containsAll(c);
    }

    /**
     * @see java.util.List#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // Equality and hash code follow the current elements only; the snapshot plays no part.
        return elementList.equals(o);
    }

    /**
     * @see java.util.List#get(int)
     */
    public E get(int index) {
        return elementList.get(index);
    }

    /**
     * @see java.util.List#hashCode()
     */
    public int hashCode() {
        return elementList.hashCode();
    }

    /**
     * @see java.util.List#indexOf(java.lang.Object)
     */
    public int indexOf(Object o) {
        return elementList.indexOf(o);
    }

    /**
     * @see java.util.List#isEmpty()
     */
    public boolean isEmpty() {
        return elementList.isEmpty();
    }

    /**
     * @see java.util.List#iterator()
     */
    public Iterator<E> iterator() {
        // Changes made through iterators and sublists go straight into elementList, so the diff
        // picks them up.
        return elementList.iterator();
    }

    /**
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    public int lastIndexOf(Object o) {
        return elementList.lastIndexOf(o);
    }

    /**
     * @see java.util.List#listIterator()
     */
    public ListIterator<E> listIterator() {
        return elementList.listIterator();
    }

    /**
     * @see java.util.List#listIterator(int)
     */
    public ListIterator<E> listIterator(int index) {
        return elementList.listIterator(index);
    }

    /**
     * @see java.util.List#remove(int)
     */
    public E remove(int index) {
        return elementList.remove(index);
    }

    /**
     * @see java.util.List#remove(java.lang.Object)
     */
    public boolean remove(Object o) {
        return elementList.remove(o);
    }

    /**
     * @see java.util.List#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection<?> c) {
        return elementList.removeAll(c);
    }

    /**
     * @see java.util.List#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection<?> c) {
        return elementList.retainAll(c);
    }

    /**
     * @see java.util.List#set(int, java.lang.Object)
     */
    public E set(int index, E element) {
        return elementList.set(index, element);
    }
    /**
     * @see java.util.List#size()
     */
    public int size() {
        return elementList.size();
    }

    /**
     * @see java.util.List#subList(int, int)
     */
    public List<E> subList(int fromIndex, int toIndex){
        return elementList.subList(fromIndex, toIndex);
    }

    /**
     * @see java.util.List#toArray()
     */
    public Object[] toArray() {
        return elementList.toArray();
    }

    /**
     * @see java.util.List#toArray(T[])
     */
    public <T> T[] toArray(T[] a) {
        return elementList.toArray(a);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentList#isDirty()
     */
    public boolean isDirty() {
        // A size difference alone proves a change. Past this check the sizes match, so the
        // inserted and deleted arrays are always empty and only updates decide.
        if (size() != original.length) {
            return true;
        }
        ListEntry<E>[] updatedArray = getUpdatedArray();
        ListEntry<E>[] insertedArray = getInsertedArray();
        ListEntry<E>[] deletedArray = getDeletedArray();

        return !((insertedArray.length == 0) && (deletedArray.length == 0) && (updatedArray.length == 0));
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder("[");
        if (!elementList.isEmpty()) {
            buffer.append(elementList.get(0));
            for (int i = 1; i < elementList.size(); i++) {
                buffer.append(", " + elementList.get(i));
            }
        }
        buffer.append("]");
        return buffer.toString();
    }
}
