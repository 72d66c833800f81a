package com.torrotix.air.plugin.runtime;

/**
 * Resolves properties by looking in the given property and environment maps.
 * This resolver
 * has no preresolve work.
 */
public class PluginPropertyResolver
        extends AbstractPropertyResolver
        implements PropertyResolver {

    /**
     * Constructor for the PluginPropertyResolver.
     */
    public PluginPropertyResolver(PluginPropertyProvider propertyProvider) {
        // All resolution logic is inherited. The empty preResolveWork sends every match straight
        // to resolveScript.
        super(propertyProvider);
    }

    /**
     * There is currently no pre-resolve work needed for plugin resolver.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void preResolveWork(String wholeExpression) {
    }

}
