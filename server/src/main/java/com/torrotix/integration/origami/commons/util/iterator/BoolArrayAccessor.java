/*
 * Adapts a boolean[] to ArrayAccessor's boxed get, set and length, reading and writing the wrapped
 * array itself rather than a copy.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for boolean arrays.
 */
final class BoolArrayAccessor extends ArrayAccessor<Boolean>
{
    private final boolean[] array;

    BoolArrayAccessor(boolean[] array)
    {
        this.array = array;
    }

    @Override
    public Boolean get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Boolean value)
    {
        // Unboxing a null value throws NullPointerException before the slot changes.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
