/*
 * Gives a float[] the ArrayAccessor get, set and length calls, boxing and unboxing Float around
 * direct access to the wrapped array.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for float arrays.
 */
final class FloatArrayAccessor extends ArrayAccessor<Float>
{
    private final float[] array;

    FloatArrayAccessor(float[] array)
    {
        this.array = array;
    }

    @Override
    public Float get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Float value)
    {
        // A null value cannot unbox and throws NullPointerException; the slot is untouched.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
