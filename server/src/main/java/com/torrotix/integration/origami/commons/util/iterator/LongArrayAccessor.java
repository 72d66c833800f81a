/*
 * Lets generic ArrayAccessor code get, set and measure a long[], boxing to Long while acting on
 * the one wrapped array.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for long arrays.
 */
final class LongArrayAccessor extends ArrayAccessor<Long>
{
    private final long[] array;

    LongArrayAccessor(long[] array)
    {
        this.array = array;
    }

    @Override
    public Long get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Long value)
    {
        // Unboxing null throws NullPointerException here, before the element changes.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
