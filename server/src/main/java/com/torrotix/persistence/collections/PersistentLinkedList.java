/*
 * Wraps a LinkedList and forwards every List call, plus the first/last deque-style calls, to it.
 * Alongside it the class keeps an array snapshot of the contents taken at construction or at the
 * last fixate(), so callers can ask what changed. The position-based diffs (getUpdatedArray,
 * getInsertedArray, getDeletedArray) compare the two index by index. The object-based diffs
 * (getNewObjects, getDeletedObjects) compare by equals regardless of position. Elements that are
 * AbstractPersistentDependent also count as changed when they report isDirty. fixate() replaces
 * the snapshot with the current contents, so later diffs are measured from that point.
 */
package com.torrotix.persistence.collections;

import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PersistentLinkedList<E> implements List<E>, PersistentList<E>, Serializable {

    private static final long serialVersionUID = -3667003953227325712L;
    
    /**
     * Live contents; every mutating List method acts on this list directly.
     */
    private LinkedList<E> elementList = null;
    /**
     * Baseline snapshot read by the diff methods. Only the constructors and fixate() replace it,
     * so edits through the List methods never touch it.
     */
    private Object[] original = null;
    
    public PersistentLinkedList() {
        original = new Object[0];
        elementList = new LinkedList<E>();
    }
    
    public PersistentLinkedList(Collection<? extends E> sourceList) {
        // The snapshot and the live list are built from the same source, so a freshly constructed
        // list reports no differences.
        original = sourceList.toArray();
        elementList = new LinkedList<E>(sourceList);
    }
    
    /**
     * Pairs every current element with its index, 0 through size minus one, without looking at the
     * snapshot.
     */
    public ListEntry<E>[] getArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        for (int i = 0; i < elementList.size(); i++) {
            resultList.add(new ListEntry<E>(i, elementList.get(i)));
        }
        
        return resultList.toArray(new ListEntry[0]);
    }
    
    /**
     * Reports positions that exist in both the snapshot and the live list where the value differs
     * by equals, where a value became null, or where an equal element is a dirty
     * AbstractPersistentDependent. Positions past either length are left to getInsertedArray and
     * getDeletedArray. Example: snapshot [a,b,c] and live [a,x] give only (1,x); index 2 counts as
     * a deletion.
     */
    public ListEntry<E>[] getUpdatedArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        E e = null;
        for (int i = 0; i < original.length; i++) {
            // Snapshot indexes beyond the live size are skipped here because they are reported as
            // deletions.
            if (i < elementList.size()) {
                e = elementList.get(i);
                // A null where the snapshot also held null is no change; a null replacing a value
                // is reported with a null payload.
                if (e == null) {
                    if (original[i] != null) {
                        resultList.add(new ListEntry<E>(i, null));
                    }
                }
                else if (!e.equals(original[i])) {
                    resultList.add(new ListEntry<E>(i, e));
                }
                else if (e instanceof AbstractPersistentDependent) {
                    AbstractPersistentDependent apd = (AbstractPersistentDependent) e;
                    if (apd.isDirty()) {
                        resultList.add(new ListEntry<E>(i, e));
                    }
                }
            }
        }
        
        return resultList.toArray(new ListEntry[0]);
    }
    
    /**
     * Returns the tail entries beyond the snapshot length, with their live indexes. Example:
     * snapshot length 2 and live size 4 give entries for indexes 2 and 3. An insertion in the
     * middle shows here only as the extra tail, and the shifted positions appear in
     * getUpdatedArray.
     */
    public ListEntry<E>[] getInsertedArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        
        if (elementList.size() > original.length) {
            for (int i = original.length; i < elementList.size(); i++) {
                resultList.add(new ListEntry(i, elementList.get(i)));
            }
        }
        
        return resultList.toArray(new ListEntry[0]);
    }
    
    /**
     * Mirror of getInsertedArray: snapshot entries at indexes past the live size, carrying their
     * old values. Example: snapshot [a,b,c] and live [a] give (1,b) and (2,c).
     */
    public ListEntry<E>[] getDeletedArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();
        
        if (original.length > elementList.size()) {
            for (int i = elementList.size(); i < original.length; i++) {
                resultList.add(new ListEntry<E>(i, (E) original[i]));
            }
        }
        
        return resultList.toArray(new ListEntry[0]);
    }
    
    /**
     * Position-independent: copies the live list and removes one equal occurrence for each
     * snapshot element. Example: snapshot [a,b] and live [b,a,a] leave [a], since only one a is
     * cancelled.
     */
    public List<E> getNewObjects() {
        List<E> resultList = new ArrayList<E>(elementList);
        
        for (Object originalObject : original) {
            resultList.remove(originalObject);
        }
        
        return resultList;
    }

    /**
     * Collects dirty persistent dependents anywhere in the live list, whether new or from the
     * snapshot; other element types are never included.
     */
    public List<E> getDirtyObjects() {
        List<E> resultList = new ArrayList<E>();
        for (E element : elementList) {
            if (element instanceof AbstractPersistentDependent) {
                AbstractPersistentDependent abstractElement =
                    (AbstractPersistentDependent) element;
                if (abstractElement.isDirty()) {
                    resultList.add(element);
                }
            }
        }
        
        return resultList;
    }
    
    /**
     * Returns snapshot elements with no equal element left in the live list. removeAll drops every
     * occurrence, so snapshot [a,a] with live [a] yields an empty list.
     */
    public List<E> getDeletedObjects() {
        List<E> resultList = new ArrayList<E>();
        for (Object originalObject : original) {
            resultList.add((E) originalObject);
        }
        resultList.removeAll(elementList);
        return resultList;
    }
    
    /**
     * Builds a fresh list from the snapshot, so changing the result does not alter the baseline.
     */
    public List<E> getOriginal() {
        List<E> resultList = new ArrayList<E>();
        for (Object originalObject : original) {
            resultList.add((E) originalObject);
        }
        
        return resultList;
    }
    
    /**
     * After this call the positional and object diffs stay empty until the live list is edited;
     * dirty dependents are still reported through their own flag.
     */
    public void fixate() {
        original = elementList.toArray();
    }

    public void add(int index, E element) {
        elementList.add(index, element);
    }

    public boolean add(E o) {
        return elementList.add(o);
    }

    public boolean addAll(Collection<? extends E> c) {
        return elementList.addAll(c);
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        return elementList.addAll(index, c);
    }

    public void clear() {
        elementList.clear();
    }

    public boolean contains(Object o) {
        return elementList.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        return elementList.containsAll(c);
    }

    /**
     * Equality and hashCode use only the live list and ignore the snapshot, so lists with the same
     * contents but different baselines are equal.
     */
    public boolean equals(Object o) {
        return elementList.equals(o);
    }

    public E get(int index) {
        return elementList.get(index);
    }

    public int hashCode() {
        return elementList.hashCode();
    }

    public int indexOf(Object o) {
        return elementList.indexOf(o);
    }

    public boolean isEmpty() {
        return elementList.isEmpty();
    }

    public Iterator<E> iterator() {
        return elementList.iterator();
    }

    public int lastIndexOf(Object o) {
        return elementList.lastIndexOf(o);
    }

    public ListIterator<E> listIterator() {
        return elementList.listIterator();
    }

    public ListIterator<E> listIterator(int index) {
        return elementList.listIterator(index);
    }

    public E remove(int index) {
        return elementList.remove(index);
    }

    public boolean remove(Object o) {
        return elementList.remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        return elementList.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return elementList.retainAll(c);
    }

    public E set(int index, E element) {
        return elementList.set(index, element);
    }

    public int size() {
        return elementList.size();
    }

    public List<E> subList(int fromIndex, int toIndex) {
        // The returned view is backed by the live list, so edits made through it are also seen by
        // the diff methods.
        return elementList.subList(fromIndex, toIndex);
    }

    public void addFirst(E element) {
        elementList.addFirst(element);
    }

    public void addLast(E element) {
        elementList.addLast(element);
    }

    public E getFirst() {
        return elementList.getFirst();
    }

    public E getLast() {
        return elementList.getLast();
    }

    public E removeFirst() {
        return elementList.removeFirst();
    }

    public E removeLast() {
        return elementList.removeLast();
    }

    public Object[] toArray() {
        return elementList.toArray();
    }

    public <U> U[] toArray(U[] a) {
        return elementList.toArray(a);
    }

    /**
     * Returns true when the size differs from the snapshot or any positional diff is non-empty. A
     * list with the same length and equal contents still counts as dirty when an element is a
     * persistent dependent reporting isDirty, which is detected through getUpdatedArray.
     */
    public boolean isDirty() {
        if (size() != original.length) {
            return true;
        }
        return getInsertedArray().length != 0 || getDeletedArray().length != 0
                || getUpdatedArray().length != 0;
    }

}
