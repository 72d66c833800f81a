package com.torrotix.air.plugin_command.properties;

import com.torrotix.air.plugin.runtime.AbstractPropertyResolver;

/**
 * Resolves ${...} references against the values of a {@link PropertyValueScope}, with the same
 * expression syntax as the plug-in runtime's resolvers.
 */
public class PropertyResolver extends AbstractPropertyResolver {

    public PropertyResolver(PropertyValueScope scope) {
        super(scope);
    }

    /**
     * A scope needs no work before each reference is resolved.
     */
    @Override
    protected void preResolveWork(String wholeExpression) {
    }
}
