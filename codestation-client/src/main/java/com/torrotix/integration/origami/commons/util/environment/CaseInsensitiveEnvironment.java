package com.torrotix.integration.origami.commons.util.environment;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Case;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableMap;
import com.torrotix.integration.origami.commons.util.immutable.ImmutableTreeMap;

import java.util.Map;
import java.util.TreeMap;

/**
 * Concrete implementation of a case insensitive Environment.  Creates TreeMaps for the
 * environment's map and the immutable map, using a case insensitive comparator.
 */
@BridgeMethodsAdded
final class CaseInsensitiveEnvironment extends Environment {
    
    /* package */
    CaseInsensitiveEnvironment(Map<String, String> environment) {
        super(environment);
    }
    
    /**
     * Returns a copy of this class.
     *
     * @return Environment copy of itself.
     */
    @Override
    public Environment copy() {
        // get() returns the current snapshot, so the copy includes all updates made so far and
        // none made afterwards.
        return new CaseInsensitiveEnvironment(get());
    }
    
    /**
     * Returns what case sensitivity the Environment is for.
     *
     * @return Always returns Case.INSENSITIVE.
     */
    @Override
    public Case getCaseSensitivity() {
        return Case.INSENSITIVE;
    }

    /**
     * Creates a tree map for the immutable map, using a case insensitive comparator.
     *
     * @param value - initial map of key/value pairs.
     * @return map with the values copied into it.
     */
    @Override
    protected IImmutableMap<String, String> newImmutableMap(Map<String, String> value) {
        Check.nonNull(value, "value");
        // With this comparator, keys that differ only in case compare equal and end up as a single
        // entry.
        IImmutableMap<String, String> result = ImmutableTreeMap.empty(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> e : value.entrySet()) {
            result = result.with(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * Creates a TreeMap for the map, using a case insensitive comparator.
     *
     * @param value - initial map of key/value pairs.
     * @return map with the values copied into it.
     */
    @Override
    protected Map<String, String> newMap(Map<String, String> value) {
        Check.nonNull(value, "value");
        // TreeMap.put on an equal key keeps the first key's spelling and takes the later value.
        // Since a HashMap input has no defined order, the spelling and value kept when "Path" and
        // "PATH" collapse are unpredictable.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        result.putAll(value);
        return result;
    }
}
