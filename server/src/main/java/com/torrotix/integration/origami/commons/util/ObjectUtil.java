package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.lang.reflect.Array;
import java.util.Date;

/**
 * Provides useful static methods related to {@link Object} instances.
 */
@BridgeMethodsAdded
public final class ObjectUtil {

    /**
     * Uses <tt>equals()</tt> to perform an object equality comparison.
     * <p>
     * This is a friendlier version of <tt>equals()</tt>. This handles one instance being <tt>null</tt>.
     *
     * @return True if the objects are equal.
     */
    public static boolean isEqual(Object obj1, Object obj2) {
        // True when both are null or the same instance. Otherwise this delegates to obj1.equals,
        // so a null first argument with a non-null second gives false.
        return (obj1 == obj2) || ((obj1 != null) && (obj1.equals(obj2)));
    }

    /**
     * Friendly comparison that checks first for <tt>null</tt> values. The objects to compare must be subclasses of
     * {@link Comparable}.
     */
    public static <T extends Comparable<T>> int compare(T obj1, T obj2) {
        // Also covers the case where both are null, which compare as equal.
        if (obj1 == obj2) {
            return 0;
        }

        // null sorts before any non-null value.
        if (obj1 == null) {
            return -1;
        }

        if (obj2 == null) {
            return 1;
        }

        return obj1.compareTo(obj2);
    }

    /**
     * Safely clones a date object. A null input returns a null value.
     */
    public static Date clone(Date date) {
        return (date == null) ? null : (Date)date.clone();
    }

    /**
     * Safely clones a string array.
     */
    public static String[] clone(String[] array) {
        return ArrayUtil.copy(array);
    }

    /**
     * Copies the specified array, truncating or padding with nulls (if necessary) so the copy has the specified length.
     * For all indices that are valid in both the original array and the copy, the two arrays will contain identical
     * values. For any indices that are valid in the copy but not the original, the copy will contain null. Such indices
     * will exist if and only if the specified length is greater than that of the original array. The resulting array is
     * of the class given by <tt>newType</tt>.
     * <p>
     * This will not accept arrays of primitives. It will only accept the object wrapper classes.
     *
     * @param original The original array.
     * @param newLength The length of the new array.
     * @param newType The type of the new array.
     *
     * @param <U> Type of the original array. All objects in the array must have the {@link Object} type as their
     * ancestor.
     * @param <T> The type of the array. All objects in the array must have the {@link Object} type as their ancestor.
     *
     * @return The new array. No further references to this array are maintained by this method. This may be
     * referenced by the caller immediately.
     *
     * @throws IllegalArgumentException If the new type is not an array type.
     * @throws NegativeArraySizeException If the newLength argument is negative.
     */
    @SuppressWarnings("unchecked")
    public static <U, T> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        Check.nonNull(original, "original");
        Check.nonNull(newType, "newType");
        if (!newType.isArray()) {
            throw new IllegalArgumentException("New type must be an array");
        }

        Class<?> newComponentType = newType.getComponentType();
        int originalLength = original.length;
        // Array.newInstance throws NegativeArraySizeException for a negative length.
        T[] result = (T[])Array.newInstance(newComponentType, newLength);
        // Copies the shorter of the two lengths: an original of 3 with newLength 5 gives 3 copied
        // values and 2 nulls. An element not assignable to the new component type raises
        // ArrayStoreException.
        System.arraycopy(original, 0, result, 0, Math.min(originalLength, newLength));
        return result;
    }

    /**
     * Find the location of the class file for the class specified in this argument and return it.
     *
     * @param clazz - the class to locate.
     * @return String - the location of the class file, or "null" if it is not found.
     */
    public static String findLoadedClass(Class<?> clazz) {
        // The resource is looked up next to the class, in its own package. A missing resource
        // yields the text "null".
        return String.valueOf(clazz.getResource(clazz.getSimpleName() + ".class"));
    }

    /**
     * This class has static methods only and is never instantiated.
     */
    private ObjectUtil() {
    }
}
