/*
 * Factory methods that put an existing collection or map behind a NonNull wrapper. Each method
 * first returns its argument unchanged if it already implements NonNull, so repeated calls never
 * stack wrappers. For plain collections, sets, sorted sets, maps, sorted maps and queues, the
 * wrapper keeps the argument as its delegate and checks inserted values with Check.nonNull. Writes
 * through the returned view land in the argument, while writes made directly to the argument do
 * not pass through that check. These factories are how outside code reaches the package-private
 * wrapper classes.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableCollection;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableList;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableMap;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableSet;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableVector;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * This class consists exclusively of static utility methods that operate on or
 * return non-null safe instances of collections, lists, sets, maps, etc.
 * <p>
 * This allows one to disallow null values from being added.</p>
 */
@BridgeMethodsAdded
public final class NonNullCollections {

    public static <T> Collection<T> nonNullCollection(Collection<T> c) {
        // The NonNull marker is the only test, so any argument that is already wrapped, or any
        // other class implementing the marker, is returned as is.
        if (c instanceof NonNull) {
            return c;
        }
        
        // A null c fails the instanceof test and reaches the constructor, where it is handed to
        // Check.nonNull.
        return new NonNullCollection<T>(c);
    }

    public static <T> List<T> nonNullList(List<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        // Whether c implements RandomAccess decides the wrapper class; for example an ArrayList
        // goes to NonNullRandomAccessList and a LinkedList to NonNullSequentialList.
        if (c instanceof RandomAccess) {
            return new NonNullRandomAccessList<T>(c);
        }
        
        return new NonNullSequentialList<T>(c);
    }

    public static <T> Set<T> nonNullSet(Set<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullSet<T>(c);
    }

    public static <T> SortedSet<T> nonNullSortedSet(SortedSet<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullSortedSet<T>(c);
    }

    public static <K, V> Map<K, V> nonNullMap(Map<K, V> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullMap<K, V>(c);
    }

    public static <K, V> SortedMap<K, V> nonNullSortedMap(SortedMap<K, V> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullSortedMap<K, V>(c);
    }
    
    public static <T> Queue<T> nonNullQueue(Queue<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullQueue<T>(c);
    }
    
    public static <T> IImmutableCollection<T> nonNullImmutableCollection(IImmutableCollection<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullImmutableCollection<T>(c);
    }
    
    public static <T> IImmutableSet<T> nonNullImmutableSet(IImmutableSet<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullImmutableSet<T>(c);
    }
    
    public static <T> IImmutableList<T> nonNullImmutableList(IImmutableList<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullImmutableList<T>(c);
    }
    
    public static <T> IImmutableVector<T> nonNullImmutableVector(IImmutableVector<T> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        // Same RandomAccess split as nonNullList, applied here to immutable vectors.
        if (c instanceof RandomAccess) {
            return new NonNullRandomAccessImmutableVector<T>(c);
        }
        
        return new NonNullImmutableVector<T>(c);
    }
    
    public static <K, V> IImmutableMap<K, V> nonNullImmutableMap(IImmutableMap<K, V> c) {
        if (c instanceof NonNull) {
            return c;
        }
        
        return new NonNullImmutableMap<K, V>(c);
    }
    
    /**
     * Private constructor: the class holds only static factories and is never instantiated.
     */
    private NonNullCollections() {
    }

}
