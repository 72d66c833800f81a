/*
 * Adapts a short[] to ArrayAccessor, converting between short and Short on each get and set of the
 * wrapped array.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for short arrays.
 */
final class ShortArrayAccessor extends ArrayAccessor<Short>
{
    private final short[] array;

    ShortArrayAccessor(short[] array)
    {
        this.array = array;
    }

    @Override
    public Short get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Short value)
    {
        // Unboxing a null Short throws NullPointerException before the write.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
