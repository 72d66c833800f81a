/*
 * Adapts a weight function for single resources so it can weigh whole agent-and-work-dir requests.
 * Each request is weighed by its agent resource alone.
 */
package com.torrotix.ubuild.services.jobs;

import com.torrotix.commons.locking.Resource;
import com.torrotix.integration.origami.commons.util.weighted.WeightFunction;

class AgentAndWorkDirRequestWeightFunction
    implements WeightFunction<Double, AgentAndWorkDirRequest>
{

    private WeightFunction<Double, Resource> weightFunction;

    /**
     * Constructor
     */
    public AgentAndWorkDirRequestWeightFunction(
        WeightFunction<Double, Resource> weightFunction) {
        setWeightFunction(weightFunction);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double weight(AgentAndWorkDirRequest request) {
        // The work-dir resource does not affect the weight, so two requests for the same agent
        // resource get equal weights.
        return getWeightFunction().weight(request.getAgentResource());
    }

    public WeightFunction<Double, Resource> getWeightFunction() {
        return weightFunction;
    }

    /**
     * @param weightFunction 
     */
    protected void setWeightFunction(WeightFunction<Double, Resource> weightFunction) {
        this.weightFunction = weightFunction;
    }
}
