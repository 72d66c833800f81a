/*
 * Holds the configuration for a stamp step: one value string, stored as typed and resolved through
 * StampResolver only when getResolvedValue is called. buildStep turns the config into a StampStep
 * that carries the attributes common to all steps. duplicate copies those common attributes and
 * the raw value into a fresh config. setValue calls setDirty only when the new value differs from
 * the current one.
 */
package com.torrotix.ubuild.domain.stamp;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.stamp.StampResolver;
import com.torrotix.ubuild.step.stamp.StampStep;

public class StampStepConfig extends StepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Unresolved stamp text; while it is null both getters return null.
     */
    private String value = null;
    
    public StampStepConfig() {
        super(null);
    }


    protected StampStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        StampStep result = new StampStep(this);
        // The new step already holds this config; this call copies the attributes shared by all
        // step configs onto it.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#getName()
     */
    public String getName() {
        // return super name if it is not null, else return 'Stamp'
        return super.getName() != null ? super.getName() : "Stamp";
    }
    
    public String getRawValue() {
        String result = null;
        
        if (value != null) {
            result = value;
        }
        
        return result;
    }
    
    public String getResolvedValue() {
        String result = null;
        
        if (value != null) {
            // Resolution runs on every call and is not cached, so each call reflects what
            // StampResolver returns at that moment.
            result = StampResolver.resolve(value);
        }
        
        return result;
    }
    
    public void setValue(String value) {
        // Only a changed value calls setDirty, so setting the same value again leaves the dirty
        // state as it was.
        if (!ObjectUtil.isEqual(this.value, value)) {
            setDirty();
            this.value = value;
        }
        this.value = value;
    }
    
    /**
     * @return a copy of this object
     */
    public StepConfig duplicate() {
        StampStepConfig result = new StampStepConfig();
        duplicateCommonAttributes(result);
        // The raw value is copied, not the resolved one, so the duplicate resolves on its own when
        // it is used.
        result.setValue(getRawValue());
        
        return result;
    }
}
