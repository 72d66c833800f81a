/*
 * Resolves the properties of a source configuration for scripts. Both lookups set this
 * configuration on the current LookupContext, creating a context if none exists, and undo that in
 * a finally block. Values are resolved in two passes: ParameterResolver first, then a
 * PropertyResolver whose scope holds every flat property under a "source/" prefix. Templated
 * configurations add template values; getProperty uses them only as a fallback, while
 * getProperties lets them override instance values.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.air.plugin_command.properties.PropertyResolver;
import com.torrotix.air.plugin_command.properties.PropertyValueScope;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigProperty;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.step.plugin.UBuildPropSheetResolver;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SourceConfigWrapper extends WrapperBase {
    
    private final SourceConfig sourceConfig;

    public SourceConfigWrapper(SourceConfig config) {
        super(config);
        this.sourceConfig = config;
    }

    public String getProperty(String propName) {
        String result = null;
        
        // A non-null return is treated as a context created by this call, which the finally block
        // unbinds; otherwise the existing context is reused and only its previous source config is
        // put back.
        LookupContext createdContext = LookupContext.createContextIfNeeded();
        LookupContext context = LookupContext.getCurrent();
        SourceConfig existingSourceConfig = context.getSourceConfig();
        
        context.setSourceConfig(sourceConfig);
        try {
            PropSheet propSheet = sourceConfig.getPropSheet();
            // Flattened and dereferenced without a resolver argument, unlike getProperties, which
            // passes an integration property resolver.
            PropSheet flatPropSheet = propSheet.getFlatDereferencedPropSheet();
            result = flatPropSheet.getSafePropValue(propName);
            // Blank values (null, empty or whitespace) skip both resolution passes and are
            // returned as read.
            if (!StringUtils.isBlank(result)) {
                result = ParameterResolver.resolve(result);
                
                // Keys are "source/" plus the property name, holding raw unresolved values; for
                // example, properties host and path become source/host and source/path. The
                // ParameterResolver output is then resolved again against that scope.
                Map<String, String> flatPropMapWithSource = new HashMap<String, String>();
                for (PropValue prop : flatPropSheet.getPropValueList()) {
                    flatPropMapWithSource.put("source/" + prop.getName(), prop.getValue());
                }
                
                PropertyValueScope scope = new PropertyValueScope(flatPropMapWithSource);
                PropertyResolver resolver = new PropertyResolver(scope);
                result = resolver.resolve(result);
            }
        }
        finally {
            // Restoring in finally covers both normal return and exceptions, so the shared context
            // never keeps this wrapper's config afterwards.
            if (createdContext != null) {
                LookupContext.unbind();
            }
            else {
                context.setSourceConfig(existingSourceConfig);
            }
        }
        
        // return the source property value based on its template, if no instance value found
        if (result == null && sourceConfig instanceof TemplatedSourceConfig) {
            // Only a null result reaches the template lookup, so an empty or blank instance value
            // is returned as is. This runs after the context is restored, so the template value is
            // resolved without this config set on the context.
            TemplatedSourceConfig templatedSourceConfig = (TemplatedSourceConfig)sourceConfig;
            SourceConfigProperty property = templatedSourceConfig.getProperty(propName);
            if (property != null) {
                result = ParameterResolver.resolve(property.getValue());
            }
        }
        
        return result;
    }

    public Map<String,String> getProperties() {
        Map<String,String> properties = new HashMap<String,String>();
        
        // Uses the same context handling as getProperty: a context created here is unbound, and a
        // reused one gets its previous source config back.
        LookupContext createdContext = LookupContext.createContextIfNeeded();
        LookupContext context = LookupContext.getCurrent();
        SourceConfig existingSourceConfig = context.getSourceConfig();
        
        context.setSourceConfig(sourceConfig);
        try {
            PropSheet propSheet = sourceConfig.getPropSheet();
            UBuildPropSheetResolver integrationPropertyResolver = new UBuildPropSheetResolver();
            PropSheet flatPropSheet = propSheet.getFlatDereferencedPropSheet(integrationPropertyResolver);
            
            Map<String, String> flatPropMapWithSource = new HashMap<String, String>();
            for (PropValue prop : flatPropSheet.getPropValueList()) {
                flatPropMapWithSource.put("source/" + prop.getName(), prop.getValue());
            }
            
            PropertyValueScope scope = new PropertyValueScope(flatPropMapWithSource);
            PropertyResolver resolver = new PropertyResolver(scope);

            // Each value is read with getSafeValue, resolved by ParameterResolver and then by the
            // source/ scope, and stored under its plain name without the prefix.
            for (PropValue propValue : flatPropSheet.getPropValueList()) {
                String resolvedValue = ParameterResolver.resolve(propValue.getSafeValue());
                
                resolvedValue = resolver.resolve(resolvedValue);
                
                properties.put(propValue.getName(), resolvedValue);
            }
        }
        finally {
            if (createdContext != null) {
                LookupContext.unbind();
            }
            else {
                context.setSourceConfig(existingSourceConfig);
            }
        }
        
        // add properties associated with the source's template
        if (sourceConfig instanceof TemplatedSourceConfig) {
            TemplatedSourceConfig templatedSourceConfig = (TemplatedSourceConfig)sourceConfig;
            // putAll runs last, so a template property with the same name replaces the instance
            // value; template values come from WrapperBase.getProperties and get only the
            // ParameterResolver pass.
            properties.putAll(super.getProperties(templatedSourceConfig));
        }
        
        return properties;
    }
    
    /**
     * Returns the id's toString form, so the config must have a prop-sheet id.
     */
    public String getPropSheetId() {
        return sourceConfig.getPropSheetId().toString();
    }
}
