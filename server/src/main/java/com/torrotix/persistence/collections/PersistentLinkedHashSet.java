package com.torrotix.persistence.collections;

import com.torrotix.ubuild.domain.persistent.PersistentDependent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracking works as in PersistentHashSet. The backing set keeps insertion order, but the diff sets
 * are plain HashSets with no order.
 */
public class PersistentLinkedHashSet<T>
implements PersistentSet<T>, Serializable {
    private static final long serialVersionUID = -3667003953227325712L;

    /**
     * the backing data store
     */
    private Set<T> elementSet = null;

    /**
     * an array of the object previously committed to the database
     */
    private Object[] original = null;

    /**
     * Creates a new empty collection.
     */
    public PersistentLinkedHashSet() {
        // An empty source gives a zero-length snapshot, so every add counts as an insert until
        // fixate.
        this(Collections.<T>emptySet() );
    }

    /**
     * Creates a new collection with the same elements as the specified collection.
     *
     * @param sourceList - the collection whose elements are to be placed in this set
     *
     * @exception  NullPointerException if the specified collection is null.
     */
    public PersistentLinkedHashSet(Collection<? extends T> sourceList) {
        // The snapshot is taken after duplicates collapse, so a source like [a, a] leaves the
        // array the same length as the set.
        this.elementSet = new LinkedHashSet<T>();
        this.elementSet.addAll(sourceList);
        this.original = this.elementSet.toArray();
    }

    /**
     * Creates a new collection with the same elements as the specified array.
     *
     * @param items - the array whose elements will be set in the backing set
     *
     * @exception  NullPointerException if the specified array is null.
     */
    public <F extends T> PersistentLinkedHashSet(F[] items) {
        this(Arrays.asList(items));
    }

    public Set<T> getInsertedSet() {
        Set<T> insertedSet = new HashSet<T>(elementSet);
        // The result is an unmodifiable copy, so later changes to elementSet do not alter a set
        // already returned.
        insertedSet.removeAll(Arrays.asList(original));
        return Collections.unmodifiableSet(insertedSet);
    }

    public Object[] getInsertedArray() {
        return getInsertedSet().toArray();
    }

    public Set<T> getDeletedSet() {
        // T[] erases to Object[] here, so this cast never fails at run time.
        Set<T> deletedSet = new HashSet<T>(Arrays.asList((T[]) original));
        deletedSet.removeAll(elementSet);
        return Collections.unmodifiableSet(deletedSet);
    }

    public Object[] getDeletedArray() {
        return getDeletedSet().toArray();
    }

    public Set<T> getUpdatedSet() {
        Set<T> updatedSet = new HashSet<T>( Arrays.asList((T[]) original) );
        // retainAll keeps the snapshot's instances, so the dirty flag checked below belongs to the
        // snapshot object, not to an equal instance added since.
        updatedSet.retainAll(elementSet);

        for (Iterator<T> itr = updatedSet.iterator(); itr.hasNext();) {
            T next = itr.next();
            // Elements that are not PersistentDependent never count as updated.
            if ( (next instanceof PersistentDependent) ) {
                if (! ((PersistentDependent)next).isDirty() ) {
                    itr.remove();
                }
            }
            else {
                itr.remove();
            }
        }

        return Collections.unmodifiableSet(updatedSet);
    }

    /**
     * Commits the current state of this collection.
     */
    public void fixate() {
        // Dirty flags of dependents are not cleared here.
        original = elementSet.toArray();
    }

    /**
     * @see java.util.Set#add(java.lang.Object)
     */
    public boolean add(T o) {
        return elementSet.add(o);
    }

    /**
     * @see java.util.Set#addAll(java.util.Collection)
     */
    public boolean addAll(Collection<? extends T> c) {
        return elementSet.addAll(c);
    }

    /**
     * @see java.util.Set#clear()
     */
    public void clear() {
        elementSet.clear();
    }

    /**
     * @see java.util.Set#contains(java.lang.Object)
     */
    public boolean contains(Object o) {
        return elementSet.contains(o);
    }

    /**
     * @see java.util.Set#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection<?> c) {
        return elementSet.containsAll(c);
    }

    /**
     * @see java.util.Set#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        return elementSet.equals(o);
    }

    /**
     * @see java.util.Set#hashCode()
     */
    public int hashCode() {
        return elementSet.hashCode();
    }

    /**
     * @see java.util.Set#isEmpty()
     */
    public boolean isEmpty() {
        return elementSet.isEmpty();
    }

    /**
     * @see java.util.Set#iterator()
     */
    public Iterator<T> iterator() {
        return elementSet.iterator();
    }

    /**
     * @see java.util.Set#remove(java.lang.Object)
     */
    public boolean remove(Object o) {
        return elementSet.remove(o);
    }

    /**
     * @see java.util.Set#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection<?> c) {
        return elementSet.removeAll(c);
    }

    /**
     * @see java.util.Set#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection<?> c) {
        return elementSet.retainAll(c);
    }

    /**
     * @see java.util.Set#size()
     */
    public int size() {
        return elementSet.size();
    }

    /**
     * @see java.util.Set#toArray()
     */
    public Object[] toArray() {
        return elementSet.toArray();
    }

    /**
     * @see java.util.Set#toArray(T[])
     */
    public <E> E[] toArray(E[] a) {
        return elementSet.toArray(a);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.collections.PersistentSet#isDirty()
     */
    public boolean isDirty() {
        // Equal sizes do not rule out changes, because a swapped element keeps the size; all three
        // sets are then checked.
        if (size() != original.length) {
            return true;
        }

        return !( ( getInsertedSet().isEmpty() )
                && ( getDeletedSet().isEmpty() )
                && ( getUpdatedSet().isEmpty() ) );
    }
}
