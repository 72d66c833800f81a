/*
 * Builds the name-to-display-value maps that the agent property pages render. Each entry keeps a
 * name, a value and the secure and server-override flags, and secure values are swapped for a
 * fixed mask whenever a value is stored, so the real value is never kept in the map. The static
 * factories read one group of names from the agent, strip that group's prefix where there is one,
 * and fill a case-insensitive ascending map. Lookups and iteration return the stored, possibly
 * masked, value; the flags are read through isSecure and isServerOverride.
 */
package com.torrotix.ubuild.web.admin.agent;

import com.torrotix.integration.origami.commons.util.Case;
import com.torrotix.integration.origami.commons.util.Sort;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentPropertyValue;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class PropertyViewMap extends AbstractMap<String, String> {
    /**
     * Adds the two flags to a plain string entry, so a page iterating entrySet can cast each entry
     * to read them.
     */
    public static interface Entry extends Map.Entry<String, String> {
        boolean isSecure();
        boolean isServerOverride();
    }

    /**
     * Holds the masked value for secure entries from construction on. Equality is object identity,
     * because equals is not overridden.
     */
    private static final class EntryImpl implements Entry {
        private final String key;
        private String value;
        private final boolean secure;
        private final boolean serverOverride;

        /**
         * Substitutes <code>value</code> for asterisks (*).
         *
         * @return unconditionally returns an asterisk string which does not
         * depend on <code>value</code>.
         */
        private static final String securedValue(String value) {
            return "*****";
        }

        /**
         * Masks the value here so a secure raw value is never stored.
         */
        EntryImpl(String key, String value, boolean secure, boolean serverOverride) {
            this.key = key;
            this.secure = secure;
            this.serverOverride = serverOverride;
            if (secure) {
                this.value = securedValue(value);
            }
            else {
                this.value = value;
            }
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the previously stored value, which is already masked for secure entries. A new
         * value for a secure entry is masked as well.
         */
        public String setValue(String value) {
            String result = this.value;
            if (secure) {
                this.value = securedValue(value);
            }
            else {
                this.value = value;
            }
            return result;
        }

        public boolean isSecure() {
            return secure;
        }

        public boolean isServerOverride() {
            return serverOverride;
        }
    }

    /**
     * Uses the names exactly as the agent reports them, with no prefix stripped.
     */
    static PropertyViewMap newAgentPropertyView(Agent agent) {
        PropertyViewMap result = newInstance(Sort.ASCENDING, Case.INSENSITIVE);
        for (String name : agent.getAgentPropertyArray()) {
            AgentPropertyValue value = agent.getPropertyValue(name);
            result.put(name, value);
        }
        return result;
    }

    static PropertyViewMap newLockedPropertyView(Agent agent) {
        PropertyViewMap result = newInstance(Sort.ASCENDING, Case.INSENSITIVE);
        for (String name : agent.getLockedPropertyArray()) {
            AgentPropertyValue value = agent.getPropertyValue(name);
            // Drops the first seven characters, the length of "locked/", so "locked/a.b" becomes
            // "a.b". The lookup above still uses the full name.
            name = name.substring("locked/".length());
            result.put(name, value);
        }
        return result;
    }

    static PropertyViewMap newSystemPropertyView(Agent agent) {
        PropertyViewMap result = newInstance(Sort.ASCENDING, Case.INSENSITIVE);
        for (String name : agent.getSystemPropertyArray()) {
            AgentPropertyValue value = agent.getPropertyValue(name);
            // Strips the four-character "sys/" prefix, so "sys/os.name" shows as "os.name".
            name = name.substring("sys/".length());
            result.put(name, value);
        }
        return result;
    }

    static PropertyViewMap newEnvironmentView(Agent agent) {
        PropertyViewMap result = newInstance(Sort.ASCENDING, Case.INSENSITIVE);
        for (String name : agent.getEnvironmentArray()) {
            AgentPropertyValue value = agent.getPropertyValue(name);
            // Strips "env/" so that environment variables show under their bare names.
            name = name.substring("env/".length());
            result.put(name, value);
        }
        return result;
    }

    /**
     * Sort.NONE gives an unordered HashMap. Any other order gives a TreeMap whose comparator is
     * built from the order and the case rule. With a case-insensitive rule, names such as "Path"
     * and "PATH" compare equal, so the later put replaces the earlier entry.
     */
    static PropertyViewMap newInstance
            (Sort keyOrder, Case keyCaseSensitivity) {
        if (keyOrder == null) {
            throw new NullPointerException("keyOrder");
        }
        if (keyCaseSensitivity == null) {
            throw new NullPointerException("keyCaseSensitivity");
        }
        Map<String, Entry> map;
        if (keyOrder == Sort.NONE) {
            map = new HashMap<String, Entry>();
        }
        else {
            Comparator<String> comparator =
                keyOrder.comparator(keyCaseSensitivity.comparator());
            map = new TreeMap<String, Entry>(comparator);
        }
        return new PropertyViewMap(map);
    }

    /**
     * Values are full Entry objects, so the flags survive alongside the displayed string.
     */
    private final Map<String, Entry> map;

    private PropertyViewMap (Map<String, Entry> map) {
        if (map == null) {
            throw new NullPointerException("map");
        }
        this.map = map;
    }

    /**
     * A live view over the backing map. Each element is the stored Entry itself, cast to a string
     * entry, and removal through the iterator or this set changes the backing map.
     */
    public Set<Map.Entry<String, String>> entrySet() {
        final Set<Map.Entry<String, Entry>> entries = map.entrySet();
        return new AbstractSet<Map.Entry<String, String>>() {
            public java.util.Iterator<Map.Entry<String, String>> iterator() {
                final Iterator<Map.Entry<String, Entry>>
                    iterator = entries.iterator();
                return new Iterator<Map.Entry<String, String>>() {
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }
                    public Map.Entry<String, String> next() {
                        return (Map.Entry<String, String>)
                            iterator.next().getValue();
                    }
                    public void remove() {
                        iterator.remove();
                    }
                };
            }
            public int size() {
                return entries.size();
            }
            public boolean remove(Object o) {
                // Removes by the values collection. Because entries compare by identity, only an
                // entry object obtained from this map matches.
                return map.values().remove(o);
            }
        };
    }

    /**
     * For secure entries this returns the mask, never the real value.
     */
    public String get(Object key) {
        Entry entry = map.get(key);
        return (entry != null) ? entry.getValue() : null;
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * A plain put stores a non-secure entry with serverOverride set to true.
     */
    public String put(String key, String value) {
        return put(key, value, false, true);
    }
    
    public String put(String key, String value, boolean secure, boolean serverOverride) {
        Entry newEntry = new EntryImpl(key, value, secure, serverOverride);
        Entry oldEntry = map.put(key, newEntry);
        // The returned old value is the displayed one, masked if that entry was secure.
        return (oldEntry != null) ? oldEntry.getValue() : null;
    }

    /**
     * Copies the value and both flags from the agent property. A null property throws
     * NullPointerException on the getValue call.
     */
    public String put(String key, AgentPropertyValue value) {
        Entry newEntry = 
            new EntryImpl(key, value.getValue(), value.isSecure(), value.isServerOverride());
        Entry oldEntry = map.put(key, newEntry);
        return (oldEntry != null) ? oldEntry.getValue() : null;
    }

    /**
     * An absent key reports false rather than throwing.
     */
    public boolean isSecure(String key) {
        Entry entry = map.get(key);
        return (entry != null) ? entry.isSecure() : false;
    }

    public boolean isServerOverride(String key) {
        Entry entry = map.get(key);
        return (entry != null) ? entry.isServerOverride() : false;
    }
}
