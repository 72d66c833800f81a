/*
 * Exposes an int[] as an ArrayAccessor of Integer, so writes through set land in the array the
 * caller handed over.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for int arrays.
 */
final class IntArrayAccessor extends ArrayAccessor<Integer>
{
    private final int[] array;

    IntArrayAccessor(int[] array)
    {
        this.array = array;
    }

    @Override
    public Integer get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Integer value)
    {
        // Null cannot unbox to int, so this throws NullPointerException and stores nothing.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
