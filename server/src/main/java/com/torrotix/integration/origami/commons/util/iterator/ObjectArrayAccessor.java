/*
 * Exposes an Object[] through ArrayAccessor without boxing, so get and set pass references
 * straight to and from the wrapped array.
 */
package com.torrotix.integration.origami.commons.util.iterator;

/**
 * {@link ArrayAccessor} for Object arrays.
 */
final class ObjectArrayAccessor extends ArrayAccessor<Object>
{
    private final Object[] array;

    ObjectArrayAccessor(Object[] array)
    {
        this.array = array;
    }

    @Override
    public Object get(int index)
    {
        return array[index];
    }

    @Override
    public void set(int index, Object value)
    {
        // Throws ArrayStoreException when the array's runtime element type rejects the value, for
        // example an Integer put into an array created as String[].
        array[index] = value;
    }

    @Override
    public int length()
    {
        return array.length;
    }
}
