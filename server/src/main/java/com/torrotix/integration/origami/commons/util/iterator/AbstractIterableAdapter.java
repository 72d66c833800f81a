package com.torrotix.integration.origami.commons.util.iterator;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.util.Iterator;

/**
 * Adapts the type of elements returned by an iterable.
 *
 * @param <T> the return type of the adapted iterable.
 * @param <E> the wrapped iterable's return type.
 *
 */
@BridgeMethodsAdded
public abstract class AbstractIterableAdapter<T, E> implements Iterable<T>
{
    /**
     * Constructor.
     *
     * @param iterable the wrapped iterable.
     */
    protected AbstractIterableAdapter(Iterable<E> iterable)
    {
        // Null is rejected here so that iterator() can use the field without a check.
        this.iterable = Check.nonNull(iterable, "iterable");
    }

    /*
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<T> iterator()
    {
        Iterator<E> iterator = iterable.iterator();
        // Each call wraps a new iterator of the source, so the adapter can be walked as often as
        // the source allows.
        return new IterableAdapterIterator(iterator);
    }

    /**
     * Adapt an element to the new type.
     *
     * @param e the element to adapt.
     * @return the adapted element.
     */
    protected abstract T adapt(E e);

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes

    @BridgeMethodsAdded
    private final class IterableAdapterIterator implements Iterator<T>
    {
        private final Iterator<E> iterator;

        private IterableAdapterIterator(Iterator<E> iterator)
        {
            this.iterator = iterator;
        }

        /*
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        /*
         * @see java.util.Iterator#next()
         */
        @Override
        public T next()
        {
            // adapt runs lazily, once per element as it is handed out, and nothing is cached.
            return adapt(iterator.next());
        }

        /*
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove()
        {
            // This removes from the wrapped source, and works only if the source iterator supports
            // removal.
            iterator.remove();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // State

    private final Iterable<E> iterable;
}
