package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class for commonly used Collection operations
 */
@BridgeMethodsAdded
public final class CollectionUtil {

    /**
     * Copies all entries of the provided map into the new map.
     *
     * @param   map     Map to copy the entries from.
     * @param   newMap  Map to copy the entries into.
     * @return  The new Map with elements copied into it.
     */
    @Deprecated
    public static <K2, V2, K1 extends K2, V1 extends V2> Map<K2, V2> reconstructMap(Map<K1, V1> map, Map<K2, V2> newMap) {
        // Entries already in newMap stay unless a copied key replaces them. newMap itself is
        // returned, not a copy.
        newMap.putAll(map);
        return newMap;
    }

    /**
     * Utility method that destructively reconstructs a map.
     *
     * This is useful to resolve certain forms of concurrent modification
     * problems.
     *
     * @param  map  the map to be reconstructed
     */
    public static <K, V> void reconstructMap(Map<K, V> map) {

        // create a snapshot and clear the original
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.size());
        // Entries are copied into MapEntryClone because a Map.Entry from entrySet() is not
        // reliable once its map is modified, and clear() comes next.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            entries.add(new MapEntryClone<K, V>(entry));
        }
        map.clear();
        // A map whose clear() leaves entries behind is rejected here. In that case the snapshot is
        // not put back, so the map keeps whatever clear() left.
        if (map.size() != 0) {
            throw new IllegalStateException(
                    "Map does not appear to implement clear() method");
        }

        // reconstruct the original map
        for (Map.Entry<K, V> entry : entries) {
            // Every entry goes back through put() in the snapshot's iteration order, so an
            // insertion-ordered map keeps its order.
            map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Simple immutable implementation of map entry for snapshotting
     *
     * @param <K>
     *            the key type
     * @param <V>
     *            the value type
     */
    @BridgeMethodsAdded
    private static class MapEntryClone<K, V> implements Map.Entry<K, V> {

        /**
         * Key and value are captured once at construction. Later changes to the source entry or
         * map do not show here.
         */
        final private K key;
        final private V value;

        public MapEntryClone(Map.Entry<K, V> entry) {
            key = entry.getKey();
            value = entry.getValue();
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            // Always throws; the snapshot cannot be edited.
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Utility method that destructively reconstructs a set from a snapshot of its elements.
     *
     * @param set
     */
    public static <T> void reconstructSet(Set<T> set) {
        Check.nonNull(set, "set");

        // Get a snapshot and clear
        List<T> elements = new ArrayList<T>(set.size());
        // The snapshot is taken before clear(). Elements go back through addAll(), so each one is
        // inserted again from scratch.
        elements.addAll(set);
        set.clear();

        // Same guard as reconstructMap(): a set that keeps elements after clear() is rejected, and
        // the snapshot is not restored.
        if (set.size() != 0) {
            throw new IllegalStateException("Set does not appear to implement clear() method");
        }

        // Put them all back in
        set.addAll(elements);
    }


    /**
     * @param   collection
     * @param   array
     * @return  Collection with all elements of the array added
     */
    @Deprecated
    public static <T> Collection<? super T> addAll(Collection<? super T> collection, T[] array) {
        // A null collection is rejected, but a null array is a no-op and the collection comes back
        // unchanged.
        if (collection == null) {
            throw(new IllegalArgumentException("Collection for addAll() can not be null"));
        }

        // process array
        if (array != null) {
            Collections.addAll(collection, array);
        }

        return(collection);
    }

    /**
     * @param   haystack    Collection to search through
     * @param   needles     Collection to look for in search
     * @return  True if at least one element in haystack is in needles
     */
    public static boolean containsAny(Collection<?> haystack, Collection<?> needles) {
        boolean result = false;

        // A null or empty argument on either side gives false. The scan stops at the first element
        // of haystack found in needles, so its cost depends on needles.contains().
        if (haystack != null && needles != null) {
            for (Iterator<?> it = haystack.iterator(); it.hasNext();) {
                Object item = it.next();
                if (needles.contains(item)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Remove from the provided collection any elements that are less than or equal to the provided value, leaving
     * only elements greater than the provided value
     *
     * @param   collection  Collection to mutate, retaining elements > the provided value
     * @param   value       Value to compare with elements of the provided Collection, any greater value will be
     *                      retained.
     */
    public static <T> void retainAllGreater(Collection<T> collection, Comparator<? super T> comp, T value) {
        for (Iterator<T> itr = collection.iterator(); itr.hasNext();) {
            T t = itr.next();
            // Arguments are (value, t), so a result >= 0 means t <= value and t is removed. With
            // {1, 2, 3} and value 2, only 3 is left. The collection's iterator must support
            // remove().
            if (comp.compare(value, t) >= 0) {
                itr.remove();
            }
        }
    }


    /**
     * Remove from the provided collection any elements that are less than the provided value, leaving only
     * elements greater than or equal to the provided value
     *
     * @param   collection  Collection to mutate, retaining elements >= the provided value
     * @param   value       Value to compare with elements of the provided Collection, any greater or equal value
     *                      will be retained.
     */
    public static <T> void retainAllGreaterOrEqual(Collection<T> collection, Comparator<? super T> comp, T value) {
        for (Iterator<T> itr = collection.iterator(); itr.hasNext();) {
            T t = itr.next();
            // Only elements strictly below value are removed: {1, 2, 3} with value 2 keeps {2, 3}.
            if (comp.compare(value, t) > 0) {
                itr.remove();
            }
        }
    }


    /**
     * Remove from the provided collection any elements that are greater than or equal to the provided value,
     * leaving only elements less than the provided value
     *
     * @param   collection  Collection to mutate, retaining elements < the provided value
     * @param   value       Value to compare with elements of the provided Collection, any lesser value will be
     *                      retained.
     */
    public static <T> void retainAllLess(Collection<T> collection, Comparator<? super T> comp, T value) {
        // Reversing the comparator turns "greater" into "less": {1, 2, 3} with value 2 keeps only
        // {1}.
        retainAllGreater(collection, Collections.reverseOrder(comp), value);
    }


    /**
     * Remove from the provided collection any elements that are greater than the provided value, leaving only
     * elements less than or equal to the provided value
     *
     * @param   collection  Collection to mutate, retaining elements <= the provided value
     * @param   value       Value to compare with elements of the provided Collection, any lesser or equal value
     *                      will be retained.
     */
    public static <T> void retainAllLessOrEqual(Collection<T> collection, Comparator<? super T> comp, T value) {
        // Same reversal: {1, 2, 3} with value 2 keeps {1, 2}.
        retainAllGreaterOrEqual(collection, Collections.reverseOrder(comp), value);
    }


    /**
     * Remove from the provided collection any elements that are less than or equal to the provided value, leaving
     * only elements greater than the provided value
     *
     * @param   collection  Collection to mutate, retaining elements > the provided value
     * @param   value       Value to compare with elements of the provided Collection, any greater value will be
     *                      retained.
     */
    public static <T extends Comparable<T>> void retainAllGreater(Collection<T> collection, T value) {
        retainAllGreater(collection, new NaturalComparator<T>(), value);
    }


    /**
     * Remove from the provided collection any elements that are less than the provided value, leaving only
     * elements greater than or equal to the provided value
     *
     * @param   collection  Collection to mutate, retaining elements >= the provided value
     * @param   value       Value to compare with elements of the provided Collection, any greater or equal value
     *                      will be retained.
     */
    public static <T extends Comparable<T>> void retainAllGreaterOrEqual(Collection<T> collection, T value) {
        retainAllGreaterOrEqual(collection, new NaturalComparator<T>(), value);
    }


    /**
     * Remove from the provided collection any elements that are greater than or equal to the provided value,
     * leaving only elements less than the provided value
     *
     * @param   collection  Collection to mutate, retaining elements < the provided value
     * @param   value       Value to compare with elements of the provided Collection, any lesser value will be
     *                      retained.
     */
    public static <T extends Comparable<T>> void retainAllLess(Collection<T> collection, T value) {
        retainAllLess(collection, new NaturalComparator<T>(), value);
    }


    /**
     * Remove from the provided collection any elements that are greater than the provided value, leaving only
     * elements less than or equal to the provided value
     *
     * @param   collection  Collection to mutate, retaining elements <= the provided value
     * @param   value       Value to compare with elements of the provided Collection, any lesser or equal value
     *                      will be retained.
     */
    public static <T extends Comparable<T>> void retainAllLessOrEqual(Collection<T> collection, T value) {
        retainAllLessOrEqual(collection, new NaturalComparator<T>(), value);
    }


    /**
     * Creates a new copy of the provided set with all the elements in it.  If the provided set is null an empty
     * mutable set is returned.
     */
    public static <T> Set<T> copySet(Set<? extends T> set) {
        Set<T> result;
        // The copy is a HashSet, so the source's iteration order is not kept. copyOrderedSet()
        // keeps it.
        if (set == null) {
            result = new HashSet<T>();
        }
        else {
            result = new HashSet<T>(set);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided set with all the elements in it.  If the provided set is null
     * then null is returned
     */
    public static <T> Set<T> nullableCopySet(Set<? extends T> set) {
        Set<T> result = null;
        if (set != null) {
            result = new HashSet<T>(set);
        }
        return result;
    }

    /**
     * If the provided set is null an empty immutable set is returned, otherwise is it is copied and an immutable
     * version of the set returned
     */
    public static <T> Set<T> immutableSet(Set<? extends T> set) {
        Set<T> result = Collections.emptySet();
        // Null and empty inputs share Collections.emptySet(). Otherwise the set is copied first,
        // so later changes to the argument do not show through the unmodifiable view.
        if (set != null && !set.isEmpty()) {
            result = Collections.unmodifiableSet(copySet(set));
        }
        return result;
    }

    /**
     * If the provided set is null null is returned, otherwise is it is copied and an immutable
     * version of the set returned
     */
    public static <T> Set<T> nullableImmutableSet(Set<? extends T> set) {
        Set<T> result = null;
        // Only null maps to null. An empty set still yields an empty set.
        if (set != null) {
            result = immutableSet(set);
        }
        return result;
    }

    /**
     * Creates a new copy of the provided set with all the elements in it.  If the provided set is null an empty
     * mutable set is returned.
     */
    public static <T> Set<T> copyOrderedSet(Set<? extends T> set) {
        Set<T> result;
        if (set == null) {
            result = new LinkedHashSet<T>();
        }
        else {
            // LinkedHashSet keeps the source's iteration order in the copy.
            result = new LinkedHashSet<T>(set);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided set with all the elements in it.  If the provided set is null
     * then null is returned
     */
    public static <T> Set<T> nullableCopyOrderedSet(Set<? extends T> set) {
        Set<T> result = null;
        if (set != null) {
            result = new LinkedHashSet<T>(set);
        }
        return result;
    }

    /**
     * If the provided set is null an empty immutable set is returned, otherwise is it is copied and an immutable
     * version of the set returned
     */
    public static <T> Set<T> immutableOrderedSet(Set<? extends T> set) {
        Set<T> result = Collections.emptySet();
        // Like immutableSet(), but the copy keeps the source's order. Null and empty still give
        // the shared empty set.
        if (set != null && !set.isEmpty()) {
            result = Collections.unmodifiableSet(copyOrderedSet(set));
        }
        return result;
    }

    /**
     * If the provided set is null null is returned, otherwise is it is copied and an immutable
     * version of the set returned
     */
    public static <T> Set<T> nullableImmutableOrderedSet(Set<? extends T> set) {
        Set<T> result = null;
        if (set != null) {
            result = immutableOrderedSet(set);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided list with all the elements in it.  If the provided list is null an empty
     * mutable list is returned.
     */
    public static <T> List<T> copyList(List<? extends T> list) {
        List<T> result;
        if (list == null) {
            result = new ArrayList<T>();
        }
        else {
            result = new ArrayList<T>(list);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided list with all the elements in it.  If the provided list is null
     * then null is returned
     */
    public static <T> List<T> nullableCopyList(List<? extends T> list) {
        List<T> result = null;
        if (list != null) {
            result = new ArrayList<T>(list);
        }
        return result;
    }

    /**
     * If the provided list is null an empty immutable list is returned, otherwise is it is copied and an immutable
     * version of the list returned
     */
    public static <T> List<T> immutableList(List<? extends T> list) {
        List<T> result = Collections.emptyList();
        // Null and empty share Collections.emptyList(). Other lists are copied before wrapping, so
        // the result does not track the argument.
        if (list != null && !list.isEmpty()) {
            result = Collections.unmodifiableList(copyList(list));
        }
        return result;
    }

    /**
     * If the provided list is null null is returned, otherwise is it is copied and an immutable
     * version of the list returned
     */
    public static <T> List<T> nullableImmutableList(List<? extends T> list) {
        List<T> result = null;
        if (list != null) {
            result = immutableList(list);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided map with all the elements in it.  If the provided map is null an empty
     * mutable map is returned.
     */
    public static <K, V> Map<K, V> copyMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result;
        if (map == null) {
            // Maps are copied into LinkedHashMap, which keeps the source's iteration order. Null
            // gives a new empty mutable map.
            result = new LinkedHashMap<K, V>();
        }
        else {
            result = new LinkedHashMap<K, V>(map);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided map with all the elements in it.  If the provided map is null
     * then null is returned
     */
    public static <K, V> Map<K, V> nullableCopyMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result = null;
        if (map != null) {
            result = new LinkedHashMap<K, V>(map);
        }
        return result;
    }

    /**
     * If the provided map is null an empty immutable map is returned, otherwise is it is copied and an immutable
     * version of the map returned
     */
    public static <K, V> Map<K, V> immutableMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result = Collections.emptyMap();
        // Null and empty share Collections.emptyMap(). Anything else is copied and wrapped, so
        // later changes to the argument do not show.
        if (map != null && !map.isEmpty()) {
            result = Collections.unmodifiableMap(copyMap(map));
        }
        return result;
    }

    /**
     * If the provided map is null null is returned, otherwise is it is copied and an immutable
     * version of the map returned
     */
    public static <K, V> Map<K, V> nullableImmutableMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result = null;
        if (map != null) {
            result = immutableMap(map);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided collection with all the elements in it.  If the provided collection is null an empty
     * mutable collection is returned.
     */
    public static <T> Collection<T> copyCollection(Collection<? extends T> collection) {
        Collection<T> result;
        if (collection == null) {
            result = new ArrayList<T>();
        }
        else {
            // The copy is always an ArrayList whatever the source type, so a copied Set gains list
            // behaviour, such as allowing duplicates.
            result = new ArrayList<T>(collection);
        }
        return result;
    }


    /**
     * Creates a new copy of the provided collection with all the elements in it.  If the provided collection is null
     * then null is returned
     */
    public static <T> Collection<T> nullableCopyCollection(Collection<? extends T> collection) {
        Collection<T> result = null;
        if (collection != null) {
            result = new ArrayList<T>(collection);
        }
        return result;
    }

    /**
     * If the provided collection is null an empty immutable collection is returned, otherwise is it is copied and an immutable
     * version of the collection returned
     */
    public static <T> Collection<T> immutableCollection(Collection<? extends T> collection) {
        // Null and empty give Collections.emptyList(), even when the argument was a set.
        Collection<T> result = Collections.emptyList();
        if (collection != null && !collection.isEmpty()) {
            result = Collections.unmodifiableCollection(copyCollection(collection));
        }
        return result;
    }

    /**
     * If the provided collection is null null is returned, otherwise is it is copied and an immutable
     * version of the collection returned
     */
    public static <T> Collection<T> nullableImmutableCollection(Collection<? extends T> collection) {
        Collection<T> result = null;
        if (collection != null) {
            result = immutableCollection(collection);
        }
        return result;
    }

    public static <K, V> ConcurrentHashMap<K, V> createMapWithConcurrency(
            int concurrency) {
        // 16 and 0.75f are ConcurrentHashMap's own defaults; only the concurrency level comes from
        // the caller.
        return new ConcurrentHashMap<K, V>(16, 0.75f, concurrency);
    }


    private CollectionUtil() {
    }
}
