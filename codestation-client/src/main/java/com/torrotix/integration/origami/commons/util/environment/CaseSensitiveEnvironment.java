package com.torrotix.integration.origami.commons.util.environment;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Case;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableMap;
import com.torrotix.integration.origami.commons.util.immutable.ImmutableHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Concrete implementation of a case sensitive Environment.  Creates hash maps for the
 * environment's map and the immutable map.
 */
@BridgeMethodsAdded
final class CaseSensitiveEnvironment extends Environment {
    
    /* package */
    CaseSensitiveEnvironment(Map<String, String> environment) {
        super(environment);
    }
    
    /**
     * Returns a copy of this class.
     *
     * @return Environment copy of itself.
     */
    @Override
    public Environment copy() {
        // The copy starts from the current snapshot and is updated independently afterwards.
        return new CaseSensitiveEnvironment(get());
    }
    
    /**
     * Returns what case sensitivity the Environment is for.
     *
     * @return Always returns Case.SENSITIVE.
     */
    @Override
    public Case getCaseSensitivity() {
        return Case.SENSITIVE;
    }

    /**
     * Creates a hash map for the immutable map.
     *
     * @param value - initial map of key/value pairs.
     * @return map with the values copied into it.
     */
    @Override
    protected IImmutableMap<String, String> newImmutableMap(Map<String, String> value) {
        // Keys compare exactly, so "PATH" and "Path" stay separate variables.
        return ImmutableHashMap.create(value);
    }

    /**
     * Creates a HashMap for the map.
     *
     * @param value - initial map of key/value pairs.
     * @return map with the values copied into it.
     */
    @Override
    protected Map<String, String> newMap(Map<String, String> value) {
        // Returns a new mutable HashMap, and writes to it do not reach the immutable snapshot it
        // came from.
        return new HashMap<>(value);
    }
}
