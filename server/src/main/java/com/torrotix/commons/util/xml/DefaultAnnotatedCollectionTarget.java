package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wraps a target whose declared type is an array or Collection. It delegates get, set and the
 * annotation to that target and adds item-level access. Collection and item types come from the
 * collection annotations when present.
 */
public class DefaultAnnotatedCollectionTarget extends AbstractAnnotatedTarget implements AnnotatedCollectionTarget {

    /*----------------------------------------------------------------------
     *      Data Members
     *----------------------------------------------------------------------*/
    private AnnotatedTarget target;

    /*----------------------------------------------------------------------
     *      Methods
     *----------------------------------------------------------------------*/

    /**
     * Iterator over either a Collection or an array.
     */
    private static class ConcreteAnnotatedCollectionIterator implements Iterator {

        /*----------------------------------------------------------------------
         *      Data Members
         *----------------------------------------------------------------------*/
        private final Object collection;
        /**
         * For a Collection this is its iterator. For an array it is null, and index walks the
         * array through reflection, which also works for primitive arrays that cannot be cast to
         * Object[].
         */
        private final Iterator it;
        private int index = 0;

        /*----------------------------------------------------------------------
         *      Methods
         *----------------------------------------------------------------------*/

        /**
         * Constructor.
         * 
         * @param collection
         */
        public ConcreteAnnotatedCollectionIterator(Object collection) {
            if (collection == null) {
                throw new IllegalArgumentException("The parameter collection must be non-null.");
            }

            // Anything that is neither a Collection nor an array is rejected, so hasNext and next
            // can assume one of the two.
            if (Collection.class.isInstance(collection)) {
                this.it = Collection.class.cast(collection).iterator();
            }
            else if (collection.getClass().isArray()) {
                this.it = null;
            }
            else {
                throw new IllegalArgumentException("The parameter collection must be an array or a subclass of Collection.");
            }
            this.collection = collection;
        }

        /**
         * Returns true if there are more elements.
         * 
         * @return True if there are more elements.
         */
        @Override
        public boolean hasNext() {
            if (this.it != null) {
                return this.it.hasNext();
            }

            // Probes the current index without advancing. For a length-2 array, indices 0 and 1
            // answer true and index 2 answers false.
            try {
                Array.get(collection, index);
                return true;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }

        /**
         * Returns the next element in the iterator.
         * 
         * @return The next element in the iterator.
         */
        @Override
        public Object next() {
            if (this.it != null) {
                return this.it.next();
            }

            try {
                // index advances only after a successful read. Past the end, the Iterator contract
                // calls for NoSuchElementException.
                return Array.get(collection, index++);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                NoSuchElementException ex = new NoSuchElementException("You have gone past the end of the iterable instance: " + e.toString());
                ex.initCause(e);
                throw ex;
            }
        }

        /**
         * Removes from the underlying collection the last element returned by 
         * the iterator; not supported for arrays.
         */
        @Override
        public void remove() {
            if (this.it != null) {
                this.it.remove();
                return;
            }

            // Arrays have a fixed length, so nothing can be removed from them.
            throw new UnsupportedOperationException("This iterator does not support removal.");
        }
    }

    /**
     * Constructor.
     * 
     * @param target
     * 
     * @throws IllegalArgumentException if the target is wrapping something that isn't a collection
     */
    public DefaultAnnotatedCollectionTarget(AnnotatedTarget target) {
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }

        // This checks the wrapped member's declared type, not the collectionType named by the
        // annotation.
        if (!target.getType().isArray() && !Collection.class.isAssignableFrom(target.getType())) {
            throw new IllegalArgumentException("The parameter target must be wrapping either an " +
                    "array or Collection it appears that it is wrapping '" +
                    target.getType().getName() + "' which is " +
                    "neither!");
        }

        this.target = target;
    }

    /**
     * Returns the annotation assigned to the field/method.
     * 
     * @return The annotation assigned to the field/method.
     */
    @Override
    public Annotation getAnnotation() {
        return target.getAnnotation();
    }

    /**
     * Returns the non-null collection type.
     * 
     * @return The non-null collection type.
     */
    @Override
    public Class getType() {
        // The annotation's collectionType takes precedence over the declared type, which may be an
        // interface. getCollection instantiates whatever is returned here.
        Annotation a = this.getAnnotation();
        if (a instanceof XMLDelimitedCollectionElement) {
            return ((XMLDelimitedCollectionElement) a).collectionType();
        }

        if (a instanceof XMLNestedCollectionElement) {
            return ((XMLNestedCollectionElement) a).collectionType();
        }

        return target.getType();
    }

    /**
     * Returns the non-null item type that makes up the collection type.
     * 
     * @return The non-null item type that makes up the collection type.
     */
    @Override
    public Class getItemType() {
        Annotation a = this.getAnnotation();
        if (a instanceof XMLDelimitedCollectionElement) {
            return ((XMLDelimitedCollectionElement) a).itemType();
        }

        if (a instanceof XMLNestedCollectionElement) {
            return ((XMLNestedCollectionElement) a).itemType();
        }

        // Any other annotation makes this throw, and toString, hashCode, equals and getCollection
        // all call it.
        throw new RuntimeException("Unable to determine the item type.");
    }

    /**
     * Returns the particular field/method value in the specified instance.
     * 
     * @param o The object in which field/method value need to be retrieved.
     * 
     * @return The field/method value.
     * 
     * @throws IllegalAccessException if access to the field cannot be performed.
     * @throws IllegalArgumentException if the types of the specified arguments do not match the types of the field.
     * @throws InvocationTargetException if the underlying accessor throws an exception. 
     */
    @Override
    public Object get(Object o) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return target.get(o);
    }

    /**
     * Sets the particular field/method value into the specified instance.
     * 
     * @param o The object in which field/method value need to be set.
     * @param value The value to set.
     * 
     * @throws IllegalAccessException if access to the field cannot be performed.
     * @throws IllegalArgumentException if the types of the specified arguments 
     * do not match the types of the field.
     * @throws InvocationTargetException if the underlying accessor throws an exception. 
     */
    @Override
    public void set(Object o, Object value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        target.set(o, value);
    }

    /**
     * Adds the specified item into the specified parameter holder.
     * 
     * @param o The object to add into the parameter holder.
     * @param items The parameter holder.
     * 
     * @return True if this holding object changed as a result of this 
     * addition method (i.e. the parameter holder does not already have this 
     * object as a member.)
     * 
     * @throws IllegalArgumentException if <code>items</code> is <code>null</code>.
     */
    @Override
    public boolean add(Object o, Collection items) {
        if (items == null) {
            throw new IllegalArgumentException("The parameter items must be non-null.");
        }

        // Returns false when the collection rejects the item, e.g. a duplicate added to a Set.
        return items.add(o);
    }

    /**
     * Retrieves the collection instance.
     * 
     * @return The collection instance.
     * 
     * @throws MarshallingException if an error occurred whilst creating the collection instance.
     */
    @Override
    public Object getCollection(Collection items) throws MarshallingException {
        try {
            Object collection = null;

            Class collectionType = this.getType();
            Class itemType = this.getItemType();


            // If the collection class is a Java collection, it will have a 
            // default constructor.
            if (Collection.class.isAssignableFrom(collectionType)) {
                // Needs a concrete class with an accessible no-argument constructor. The items are
                // copied in their iteration order.
                collection = collectionType.newInstance();
                ((Collection) collection).addAll(items);
            }
            else if (collectionType.isArray()) {
                // The array is typed by itemType, not collectionType. Three items with itemType
                // String give a String[3] filled at indices 0 to 2. An item not assignable to
                // itemType makes Array.set throw IllegalArgumentException, which is rethrown
                // unwrapped. A primitive itemType unboxes each item.
                collection = Array.newInstance(itemType, items.size());

                int index = 0;
                for (Object item : items) {
                    Array.set(collection, index++, item);
                }
            }
            else {
                throw new MarshallingException("Unable to determine collection type for class '" + collectionType.getName() + "', it is neither an " +
                        "array nor a sub class of Collection!");
            }

            // fixate() runs only after every item is in place. The two checks are independent, so
            // a type that is both gets both calls.
            if (PersistentList.class.isAssignableFrom(collectionType)) {
                PersistentList persistentList = (PersistentList) collection;
                persistentList.fixate();
            }
            
            if (PersistentSet.class.isAssignableFrom(collectionType)) {
                PersistentSet persistentSet = (PersistentSet) collection;
                persistentSet.fixate();
            }
            
            return collection;
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }

            throw new MarshallingException("Unable to get collection instance: " + e.toString(), e);
        }
    }

    /**
     * Returns the iterator containing the specified object instance.
     * 
     * @param o The object which contains the iterator to return.
     * 
     * @return The iterator.
     * 
     * @throws MarshallingException if the iterator could not be created.
     */
    @Override
    public Iterator iterator(Object o) throws MarshallingException {
        try {
            // A null member makes the iterator constructor throw IllegalArgumentException, which
            // propagates unwrapped.
            return new ConcreteAnnotatedCollectionIterator(this.get(o));
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }

            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }

            throw new MarshallingException("Unable to get iterator!");
        }
    }

    /**
     * Returns the String representation of this class.
     * 
     * @return The String representation of this class.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(this.getClass().getSimpleName());
        s.append(":");
        s.append(target.toString());
        s.append(", collectionType = '");
        s.append(this.getType().getSimpleName());
        s.append("', itemType = '");
        s.append(this.getItemType().getSimpleName());
        s.append("']");

        return s.toString();
    }

    /**
     * Returns a hash code corresponding to this definition object
     * which also takes into account the state of the object.
     * 
     * @return A hash code corresponding to this definition object.
     */
    @Override
    public int hashCode() {
        int hashCode = 11;

        // XOR of the same three values that equals compares, seeded with 11, so equal objects hash
        // alike.
        hashCode ^= (target == null ? 1 : target.hashCode());
        hashCode ^= (this.getType() == null ? 1 : this.getType().hashCode());
        hashCode ^= (this.getItemType() == null ? 1 : this.getItemType().hashCode());

        return hashCode;
    }

    /**
     * Returns true if this object is the same instance, or has the
     * same state as the parameter object.
     * 
     * @param obj The other object to check against.
     * 
     * @return True if this object is the same instance, or has the
     * same state as the parameter object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals this one.
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        final DefaultAnnotatedCollectionTarget other = (DefaultAnnotatedCollectionTarget) obj;
        if (this.target != other.target && (this.target == null || !this.target.equals(other.target))) {
            return false;
        }

        if (this.getType() != other.getType() && (this.getType() == null || !this.getType().equals(other.getType()))) {
            return false;
        }

        if (this.getItemType() != other.getItemType() && (this.getItemType() == null || !this.getItemType().equals(other.getItemType()))) {
            return false;
        }

        return true;
    }
}
