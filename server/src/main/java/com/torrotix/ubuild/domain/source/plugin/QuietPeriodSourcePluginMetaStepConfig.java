/*
 * Describes a configured quiet-period step that never runs itself and instead stamps out one
 * concrete quiet-period step config for each source configuration. It holds a start and end date,
 * and createChildStepConfig copies these, its common attributes, its sequence number and a derived
 * name into a QuietPeriodSourcePluginStepConfig. Building a step from it directly throws.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.source.QuietPeriodStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;

@XMLSerializableElement(name="step-config")
public class QuietPeriodSourcePluginMetaStepConfig extends StepConfig 
    implements QuietPeriodStepConfig, SourcePluginMetaStepConfig {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Start and end values are passed unchanged to each child config in createChildStepConfig.
     */
    private long startDate;
    private long endDate;
    
    public QuietPeriodSourcePluginMetaStepConfig() {
        // The public no-argument constructor always creates an instance flagged as new.
        super(true);
    }
        
    protected QuietPeriodSourcePluginMetaStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public long getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    @Override
    public long getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public Step buildStep() {
        // MetaSteps shouldn't directly generate steps
        throw new UnsupportedOperationException("This step should never run, it should generate other steps to run.");
    }
    
    @Override
    public QuietPeriodSourcePluginMetaStepConfig duplicate() {
        QuietPeriodSourcePluginMetaStepConfig dupe = new QuietPeriodSourcePluginMetaStepConfig();
        // Only the common attributes are copied onto the new instance.
        duplicateCommonAttributes(dupe);
        return dupe;
    }
    
    @Override
    public SourcePluginStepConfig createChildStepConfig(SourceConfig sourceConfig) {
        QuietPeriodSourcePluginStepConfig childStepConfig = 
            new QuietPeriodSourcePluginStepConfig(sourceConfig);
        duplicateCommonAttributes(childStepConfig);
        
        // The child name joins this step's name and the source name, for example "Quiet Period"
        // and "Trunk" give "Quiet Period - Trunk".
        childStepConfig.setName(getName() + " - " + sourceConfig.getName());
        childStepConfig.setStartDate(getStartDate());
        childStepConfig.setEndDate(getEndDate());
        // Each child gets this meta step's sequence number, so children built for several sources
        // share the same position.
        childStepConfig.setSeq(getSeq());
        
        return childStepConfig;
    }
}
