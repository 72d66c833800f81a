/*
 * Lets a byte[] be read and written through ArrayAccessor, boxing on get and unboxing on set
 * against the same array it was given.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for byte arrays.
 */
final class ByteArrayAccessor extends ArrayAccessor<Byte>
{
    private final byte[] array;

    ByteArrayAccessor(byte[] array)
    {
        this.array = array;
    }

    @Override
    public Byte get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Byte value)
    {
        // A null Byte fails to unbox with NullPointerException, leaving the array as it was.
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
