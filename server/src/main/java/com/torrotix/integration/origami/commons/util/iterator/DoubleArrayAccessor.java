/*
 * Wraps a double[] so generic ArrayAccessor code can read, write and size it, with every call
 * acting on the caller's own array.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for double arrays.
 */
final class DoubleArrayAccessor extends ArrayAccessor<Double>
{
    private final double[] array;

    DoubleArrayAccessor(double[] array)
    {
        this.array = array;
    }

    @Override
    public Double get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Double value)
    {
        // Unboxing a null Double throws NullPointerException before any write.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
