package com.torrotix.integration.origami.commons.util.iterator;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Iterate over the items in an array.
 *
 * @param <T> the type of items returned by this iterator.
 *
 */
@BridgeMethodsAdded
public final class ArrayIterator<T> implements ListIterator<T>
{
    /**
     * Get an array iterator for the given array.
     *
     * @param array the array object to iterate; must be an array type.
     * @return the iterator.
     *
     * @throws IllegalArgumentException if the object is not an array type.
     */
    public static <T> ArrayIterator<T> get(Object array)
    {
        // A non-array object is rejected by ArrayAccessor.get with IllegalArgumentException.
        return new ArrayIterator<T>(ArrayAccessor.<T>get(array));
    }

    private ArrayIterator(ArrayAccessor<T> accessor)
    {
        this.accessor = Check.nonNull(accessor, "accessor");
    }

    /*
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
        // index is the position next() will read, and the length is asked for on each call.
        return index < accessor.length();
    }

    /*
     * @see java.util.Iterator#next()
     */
    @Override
    public T next()
    {
        // An out-of-range read becomes the NoSuchElementException that the Iterator contract
        // requires. index and lastIndex change only after the read succeeds.
        try
        {
            T result = accessor.get(index);
            lastIndex = index;
            index++;
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new NoSuchElementException();
        }
    }

    /*
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("remove");
    }

    /*
     * @see java.util.ListIterator#add(java.lang.Object)
     */
    @Override
    public void add(T element)
    {
        throw new UnsupportedOperationException("add");
    }

    /*
     * @see java.util.ListIterator#hasPrevious()
     */
    @Override
    public boolean hasPrevious()
    {
        return index > 0;
    }

    /*
     * @see java.util.ListIterator#nextIndex()
     */
    @Override
    public int nextIndex()
    {
        return index;
    }

    /*
     * @see java.util.ListIterator#previous()
     */
    @Override
    public T previous()
    {
        // At index 0 this reads -1 and fails, leaving the position unchanged. After two next()
        // calls on {a, b, c}, previous() returns b and moves index back to 1.
        int prevIndex = index - 1;
        try
        {
            T result = accessor.get(prevIndex);
            index = prevIndex;
            lastIndex = prevIndex;
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new NoSuchElementException();
        }
    }

    /*
     * @see java.util.ListIterator#previousIndex()
     */
    @Override
    public int previousIndex()
    {
        return index - 1;
    }

    /*
     * @see java.util.ListIterator#set(java.lang.Object)
     */
    @Override
    public void set(T value)
    {
        // This writes through to the wrapped array at the element last returned by next or
        // previous. Before either call lastIndex is -1, and the accessor rejects that index.
        accessor.set(lastIndex, value);
    }

    ////////////////////////////////////////////////////////////////////////////
    // State

    private final ArrayAccessor<T> accessor;
    private int index;
    /**
     * This stays -1 until the first next or previous call.
     */
    private int lastIndex = -1;
}
