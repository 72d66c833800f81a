/*
 * Wraps an immutable map so that with checks key and value through Check.nonNull, and rewraps
 * every map that with or without returns. Reads go to the delegate; size is not overridden, so
 * AbstractMap takes it from entrySet().size().
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableMap;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

/**
 * Wraps an immutable map so that {@link #with(Object, Object)} rejects null keys and values.
 */
final class NonNullImmutableMap<K, V> extends AbstractMap<K, V> implements IImmutableMap<K, V>, Serializable, NonNull {

    private static final long serialVersionUID = 1L;

    private final IImmutableMap<K, V> delegate;

    NonNullImmutableMap(IImmutableMap<K, V> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public IImmutableMap<K, V> with(K key, V value) {
        // The key is checked before the value, and the delegate only sees the pair once both pass.
        return new NonNullImmutableMap<K, V>(delegate.with(Check.nonNull(key, "key"), Check.nonNull(value, "value")));
    }

    @Override
    public IImmutableMap<K, V> without(Object key) {
        // Removing adds nothing, so the key goes unchecked.
        return new NonNullImmutableMap<K, V>(delegate.without(key));
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return delegate.entrySet();
    }

    @Override
    public V get(Object key) {
        return delegate.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }
}
