/*
 * Acts as a cleanup step that stands for all source configs. It never runs itself: buildStep
 * throws, and callers expand it into one child cleanup config per source config through
 * createChildStepConfig. Each child gets the shared attributes, a combined name and the same
 * sequence value.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.source.CleanupStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;

@XMLSerializableElement(name = "step-config")
public class CleanupSourcePluginMetaStepConfig
    extends StepConfig 
    implements CleanupStepConfig, SourcePluginMetaStepConfig {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * Public constructor; it marks the config as new.
     */
    public CleanupSourcePluginMetaStepConfig() {
        this(true);
    }

    protected CleanupSourcePluginMetaStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /** 
     * @see com.torrotix.ubuild.domain.step.StepConfig#getName()
     */
    public String getName() {
        String result = super.getName();
        // When no name is set the default "Cleanup" is used, so a child for source "Core" gets the
        // name "Cleanup - Core".
        if (result == null) {
            result = "Cleanup";
        }
        return result;
    }
    
	/**
     * @see com.torrotix.ubuild.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // Callers must expand this config through createChildStepConfig instead of building it.
        throw new UnsupportedOperationException(
                "This step should never run, it should generate other steps to run.");
    }
    
    @Override
    public CleanupSourcePluginMetaStepConfig duplicate() {
        CleanupSourcePluginMetaStepConfig dupe = new CleanupSourcePluginMetaStepConfig();
        duplicateCommonAttributes(dupe);
        return dupe;
    }
    
    @Override
    public SourcePluginStepConfig createChildStepConfig(SourceConfig sourceConfig) {
        CleanupSourcePluginStepConfig childStepConfig = new CleanupSourcePluginStepConfig(sourceConfig);
        duplicateCommonAttributes(childStepConfig);
        childStepConfig.setName(getName() + " - " + sourceConfig.getName());
        // The child takes this config's sequence value, so it keeps the meta step's place in the
        // step order.
        childStepConfig.setSeq(getSeq());
        return childStepConfig;
    }
}
