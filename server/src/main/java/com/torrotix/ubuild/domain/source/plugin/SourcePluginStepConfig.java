/*
 * Base for step configs generated from one source configuration. It keeps a persistent handle to
 * that configuration and a transient cached copy that is re-resolved from the handle when needed.
 * Subclasses call createPropSheetForSourceConfig to build the prop sheet that is handed to the
 * plugin command.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.GeneratedStepConfig;

/**
 * Base class for GeneratedStepConfigs created by a SourceConfig.
 */
public abstract class SourcePluginStepConfig extends GeneratedStepConfig {
    
    private static final long serialVersionUID = 1L;
    
    private final Handle sourceConfigHandle;
    /**
     * Transient: after deserialization it is null and getSourceConfig restores it from the handle.
     */
    private transient SourceConfig sourceConfig;
    
    SourcePluginStepConfig(SourceConfig sourceConfig) {
        this.sourceConfigHandle = Handle.valueOf(sourceConfig);
        this.sourceConfig = sourceConfig;
    }
    public SourceConfig getSourceConfig() {
        // The handle is dereferenced at most once per instance; later calls return the cached
        // object.
        if (sourceConfig == null && sourceConfigHandle != null) {
            sourceConfig = (SourceConfig) sourceConfigHandle.dereference();
        }
        return sourceConfig;
    }

    PropSheet createPropSheetForSourceConfig(SourceConfig sourceConfig) {
        PropSheet propSheet = new PropSheet();
        PropSheet sourcePropSheet = sourceConfig.getPropSheet();
        // Holds the source prop sheet's id, not its values, so a null id fails here with a
        // NullPointerException.
        propSheet.setPropValue("source", sourcePropSheet.getId().toString());
        return propSheet;
    }
}
