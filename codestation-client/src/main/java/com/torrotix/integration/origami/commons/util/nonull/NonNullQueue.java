/*
 * Queue view that calls Check.nonNull on each element before offering it to the delegate.
 * AbstractQueue's add and addAll both route through offer, so every insertion path shares the
 * check. Iteration, size, peek and poll are forwarded unchanged.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Queue;

@BridgeMethodsAdded
public class NonNullQueue<E> extends AbstractQueue<E> implements Serializable, NonNull {
    
    private static final long serialVersionUID = 1L;
    
    private final Queue<E> delegate;

    NonNullQueue(Queue<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }
    
    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }
    
    @Override
    public int size() {
        return delegate.size();
    }
    
    public boolean offer(E element) {
        Check.nonNull(element, "element");
        return delegate.offer(element);
    }
    
    public E peek() {
        return delegate.peek();
    }
    
    /**
     * Returns whatever the delegate's poll returns, which for an empty queue under the Queue
     * contract is null.
     */
    public E poll() {
        return delegate.poll();
    }
}
