/*
 * Abstract step configuration for fetching repository users. It supplies a fixed display name when
 * none is set and leaves building the actual Step to subclasses.
 */
package com.torrotix.ubuild.domain.source;

import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;

public abstract class GetUsersStepConfig extends StepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public GetUsersStepConfig() {
        super(null);
    }
    
    /**
     * @param isNew whether the config is new
     */
    protected GetUsersStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public String getName() {
        // The fixed name is used only when the inherited name is null; an empty name is returned
        // unchanged.
        String result = super.getName();
        if (result == null) {
            result = "Get Repository Users";
        }
        return result;
    }

    /**
     * Builds the appropriate step
     */
    @Override
    public abstract Step buildStep();
}
