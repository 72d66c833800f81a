package com.torrotix.integration.origami.commons.util.iterator;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base-class for iterators using a sentinel value.
 *
 * @param <T> the iterator's return type.
 *
 */
@BridgeMethodsAdded
public abstract class AbstractSentinelIterator<T> implements Iterator<T>
{
    /**
     * Constructor.
     */
    protected AbstractSentinelIterator()
    {
        // This runs before subclass fields are assigned, so an overriding sentinel() must not read
        // them.
        item = sentinel();
    }

    /*
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
        // A fetched item is buffered in item, so repeated hasNext calls do not skip items.
        if (isSentinel(item))
        {
            item = nextItem();
        }
        return !isSentinel(item);
    }

    /*
     * @see java.util.Iterator#next()
     */
    @Override
    public T next()
    {
        T result = item;
        // The buffer is cleared before returning, so the same item is never handed out twice.
        item = sentinel();
        if (isSentinel(result))
        {
            // If next is called without hasNext, the item is fetched here. After nextItem has
            // returned the sentinel once, it is called again on every later call, so it must keep
            // returning the sentinel.
            result = nextItem();
            if (isSentinel(result))
            {
                throw new NoSuchElementException();
            }
        }
        return result;
    }

    /*
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the next item.
     *
     * @return the next item, or the sentinel value if there are no more items.
     */
    protected abstract T nextItem();

    /**
     * Gets the sentinel value. By default, the sentinel is null which is a bad
     * value for this implementation as it cannot return a null value. The
     * sentinel must be overridden in order to allow the iterator to return
     * null as a value.
     *
     * @return the sentinel value.
     */
    protected T sentinel()
    {
        return null;
    }

    /**
     * Determine whether the given item is the sentinel value.
     *
     * @param item the item to consider.
     * @return true if the the given item is the sentinel value.
     */
    protected boolean isSentinel(T item)
    {
        return item == null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // State

    private T item;
}
