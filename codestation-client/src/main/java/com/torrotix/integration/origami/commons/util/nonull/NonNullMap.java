/*
 * Map view over a delegate that passes key and value to Check.nonNull before each put.
 * AbstractMap's putAll calls put, so bulk inserts get the same check. Lookups are forwarded
 * straight to the delegate instead of going through AbstractMap's scan of entrySet.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

@BridgeMethodsAdded
public class NonNullMap<K, V> extends AbstractMap<K, V> implements Serializable, NonNull {
    
    private static final long serialVersionUID = 1L;
    
    private final Map<K, V> delegate;

    NonNullMap(Map<K, V> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }
    
    @Override
    public V put(K key, V value) {
        Check.nonNull(key, "key");
        Check.nonNull(value, "value");
        return delegate.put(key, value);
    }
    
    @Override
    public Set<Entry<K, V>> entrySet() {
        // A new NonNullSet wraps the delegate's entry set on each call, so adds through the entry
        // set are checked while removals still reach the delegate.
        return new NonNullSet<Entry<K, V>>(delegate.entrySet());
    }
    
    
    @Override
    public V get(Object key) {
        return delegate.get(key);
    }
    
    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }
    
    
    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }
}
