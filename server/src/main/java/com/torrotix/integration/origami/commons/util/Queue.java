package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Collection;

/**
 * A Collection whose no-argument remove() takes the next element in the implementation's order.
 */
@Deprecated
@BridgeMethodsAdded
public interface Queue<T> extends Collection<T> {
    /**
     * remove the next element from the queue
     *
     * @return T element
     */
    public T remove();

    /**
     * check to see if the queue is empty
     *
     * @return boolean
     */
    public boolean isEmpty();
}
