package com.torrotix.integration.origami.commons.util.iterator;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

/**
 * Provides access to array items regardless of the array's type.
 *
 * @param <T> the accessor's type.
 *
 */
@BridgeMethodsAdded
abstract class ArrayAccessor<T>
{
    /**
     * Gets the accessor for the given array.
     *
     * @param array the array.
     * @return the accessor.
     *
     * @throws IllegalArgumentException if the given array is not an array.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayAccessor<T> get(Object array)
    {
        Check.nonNull(array, "array");
        // Null is rejected first, then any object whose class is not an array type.
        if (!array.getClass().isArray())
        {
            throw new IllegalArgumentException("not an array");
        }
        Class<?> type = array.getClass().getComponentType();
        // Primitive arrays cannot be cast to Object[], so each primitive component type gets its
        // own accessor. The caller's T is not checked against the element type.
        if (type == Byte.TYPE)
        {
            return (ArrayAccessor<T>) new ByteArrayAccessor((byte[]) array);
        }
        if (type == Boolean.TYPE)
        {
            return (ArrayAccessor<T>) new BoolArrayAccessor(
                ((boolean[]) array));
        }
        if (type == Short.TYPE)
        {
            return (ArrayAccessor<T>) new ShortArrayAccessor(
                ((short[]) array));
        }
        if (type == Character.TYPE)
        {
            return (ArrayAccessor<T>) new CharArrayAccessor(
                ((char[]) array));
        }
        if (type == Integer.TYPE)
        {
            return (ArrayAccessor<T>) new IntArrayAccessor(
                ((int[]) array));
        }
        if (type == Long.TYPE)
        {
            return (ArrayAccessor<T>) new LongArrayAccessor(
                ((long[]) array));
        }
        if (type == Float.TYPE)
        {
            return (ArrayAccessor<T>) new FloatArrayAccessor(
                ((float[]) array));
        }
        if (type == Double.TYPE)
        {
            return (ArrayAccessor<T>) new DoubleArrayAccessor(
                ((double[]) array));
        }
        // Every reference component type ends here, including String[] and nested arrays such as
        // int[][]. Their component type, for example int[], is not primitive, and the cast to
        // Object[] holds for all of them.
        return (ArrayAccessor<T>) new ObjectArrayAccessor((Object[]) array);
    }

    /**
     * Gets the item at the given index.
     *
     * @param index the index.
     * @return the item, which may be null.
     *
     * @throws ArrayIndexOutOfBoundsException if the index is not in range.
     */
    public abstract T get(int index);

    /**
     * Sets the item at the given index.
     *
     * @param index the index to set.
     * @param value the value to set to the given index.
     *
     * @throws ArrayIndexOutOfBoundsException if the index is not in range.
     */
    public abstract void set(int index, T value);

    /**
     * Gets the array's length.
     *
     * @return the length.
     */
    public abstract int length();

}
