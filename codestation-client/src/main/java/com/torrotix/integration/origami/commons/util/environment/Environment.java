package com.torrotix.integration.origami.commons.util.environment;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Case;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.atomicstate.AtomicState;
import com.torrotix.integration.origami.commons.util.atomicstate.StateUpdate;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableMap;
import com.torrotix.integration.origami.commons.util.nonull.NonNullCollections;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a map of environment variables, which can be updated dynamically.
 * <p>
 * To update, use an EnvironmentUpdate object:
 * <code><pre>
 * Environment env = ...;
 * final String key = ...;
 * final String value = ...;
 * env.update(new EnvironmentUpdate() {
 *     public void update(Map&lt;String,String&gt; envmap) {
 *         envmap.put(key, value);
 *     }
 * });</pre></code>
 */
@BridgeMethodsAdded
public abstract class Environment {
    
    /**
     * Captured once when the class initializes, so later changes to the process environment are
     * not seen. Updates made through it are shared by every caller of getGlobalInstance.
     */
    private static final Environment globalInstance = createFromSystem();
    
    private final AtomicState<IImmutableMap<String, String>> environment;

    /**
     * Returns the global instance of the environment for the system.
     *
     * @return An {@link Environment}.
     */
    public static Environment getGlobalInstance() {
        return globalInstance;
    }

    /**
     * Creates a new environment from a given map of name/value pairs.  Variable names are
     * case sensitive if the given sensitivity is {@link Case#SENSITIVE}, and case insensitive
     * otherwise.
     *
     * @param sensitivity - Whether the system is case sensitive, or not.
     * @param value - Map containing name/value pairs of environment variables.
     *
     * @return Environment object containing the supplied name/value pairs.
     */
    public static Environment create(Case sensitivity, Map<String, String> value) {
        Environment result;
        // Any value other than Case.SENSITIVE, including null, yields a case-insensitive
        // environment.
        if (sensitivity == Case.SENSITIVE) {
            result = new CaseSensitiveEnvironment(value);
        } else {
            result = new CaseInsensitiveEnvironment(value);
        }
        return result;
    }

    /**
     * Creates a new environment from the OS its executing on.
     *
     * @return Environment for the system.
     */
    public static Environment createFromSystem() {
        return create(Case.getSystemCaseSensitivity(), System.getenv());
    }

    /**
     * Copies the global instance for the system.
     *
     * @return Copy of the global environment.
     */
    public static Environment createFromGlobalInstance() {
        return getGlobalInstance().copy();
    }
    
    Environment(Map<String, String> initialValue) {
        Check.nonNull(initialValue, "initialValue");
        // Copies first so that later changes to the caller's map cannot affect the entries that
        // were checked.
        Map<String, String> copy = new HashMap<>(initialValue);
        Check.allNonNull(copy, "initialValue");
        // Calls the subclass's newImmutableMap before the subclass constructor body runs, so
        // overrides must not depend on subclass instance fields.
        IImmutableMap<String, String> state = NonNullCollections.nonNullImmutableMap(newImmutableMap(copy));
        environment = new AtomicState<>(state);
    }
    
    /**
     * Provides safe access to get a value out of the environment given its name.
     * This method does not allow the client to modify the environment.
     * It is thread-safe.
     *
     * @param name The name of the environment variable.
     * @return  the value of the environment variable (may be null).
     */
    public String get(String name) {
        Check.nonNull(name, "name");
        // Whether "path" finds "PATH" depends on the subclass's map. Returns null for an absent
        // name.
        return environment.get().get(name);
    }
    
    /**
     * Updates the environment mapping. It is thread-safe.
     *
     * @param update An {@link EnvironmentUpdate}.
     */
    public void update(final EnvironmentUpdate update) {
        Check.nonNull(update, "update");
        environment.update(new StateUpdate<IImmutableMap<String, String>>() {
            @Override
            public IImmutableMap<String, String> newVersion(IImmutableMap<String, String> oldState) {
                // The callback edits a mutable copy. Its changes become visible only through the
                // new immutable map returned here, never in snapshots already handed out.
                Map<String, String> view = NonNullCollections.nonNullMap(Environment.this.newMap(oldState));
                update.update(view);
                return NonNullCollections.nonNullImmutableMap(Environment.this.newImmutableMap(view));
            }
        });
    }

    /**
     * Copies the contents of this environment variable mapping into the specified destination.
     *
     * @param map The destination mapping whose contents will be replaced by a copy of the
     *            contents of this mapping.
     */
    public void copyTo(Map<String, String> map) {
        Check.nonNull(map, "map");
        // Clearing first leaves the destination with exactly this environment's entries and none
        // of its own.
        map.clear();
        map.putAll(get());
    }
    
    /**
     * Returns a copy of the environment variables stored in this object as a mutable map.
     * It is thread-safe.
     *
     * @return A mutable {@link Map} of name/value pairs.
     */
    public Map<String, String> toMap() {
        // Returns a fresh copy with this environment's key comparison, and writes to it do not
        // change the environment.
        return NonNullCollections.nonNullMap(newMap(get()));
    }
    
    /**
     * Returns the environment variable map as an immutable map.
     * This value will not change, even if any updates are made to this environment object.
     * This method is thread-safe (and fast).
     *
     * @return An immutable {@link Map}.
     */
    public Map<String, String> toImmutableMap() {
        // Returns the current snapshot itself, because update replaces the stored map rather than
        // changing this one.
        return get();
    }

    public abstract Environment copy();

    public abstract Case getCaseSensitivity();

    /**
     * Gets the held environment as an immutable map.
     *
     * @return An {@link IImmutableMap}.
     */
    protected IImmutableMap<String, String> get() {
        return environment.get();
    }

    protected abstract IImmutableMap<String, String> newImmutableMap(Map<String, String> value);

    protected abstract Map<String, String> newMap(Map<String, String> value);
}
