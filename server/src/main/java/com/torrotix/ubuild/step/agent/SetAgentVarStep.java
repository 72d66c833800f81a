/*
 * Sets or removes one named property on the agent this step runs with, then commits the current
 * unit of work. The value is resolved through ParameterResolver first: an empty result removes the
 * property, and any other result stores it. A stored value keeps the secure flag of any value
 * already held under that name, so a secure property stays masked in the log. Success is reported
 * to the callback only after the commit.
 */
package com.torrotix.ubuild.step.agent;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.SetAgentVarStepConfig;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import org.apache.log4j.Logger;

public class SetAgentVarStep extends Step {

    private static Logger log = Logger.getLogger(SetAgentVarStep.class);

    private static final long serialVersionUID = 1L;

    private SetAgentVarStepConfig stepConfig = null;

    public SetAgentVarStep(SetAgentVarStepConfig config) {
        setStepConfig(config);
    }

    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        Agent agent = getAgent();
        String name = getStepConfig().getVarName();

        // Resolved before the checks below, so resolution runs even when the step then fails for a
        // missing name or agent.
        String value = ParameterResolver.resolve(getStepConfig().getVarValue());
        
        if (name == null) {
            throw new StepExecutionException("Property name must be specified");
        }

        if (agent == null) {
            throw new StepExecutionException("Step must be run with an Agent");
        }

        if (StringUtil.isEmpty(value)) {
            log.info("Removed agent property " + name);
            agent.removePropertyValue(name);
        }
        else {
            // A new property is stored as not secure; an existing one keeps its flag, and a secure
            // value is logged as asterisks.
            boolean secure = false;
            PropertyValue existingValue = agent.getPropertyValue(name);
            if (existingValue != null) {
                secure = existingValue.isSecure();
            }
            
            log.info("Set agent property " + name + " to " + (secure ? "****" : value));
            agent.setPropertyValue(name, value, secure, true);
        }

        // The property change is persisted by committing the current unit of work; a persistence
        // failure becomes a StepExecutionException and the callback is not called.
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            uow.commit();
        }
        catch (PersistenceException e) {
            throw new StepExecutionException("Error setting agent property", e);
        }

        // call back to say you are done.
        callback.executionComplete(JobStatusEnum.SUCCESS);
    }

    
    /**
     * @param stepConfig the Task Config to set
     */
    protected void setStepConfig(SetAgentVarStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }


    
    /**
     * @return the Task Config
     */
    protected SetAgentVarStepConfig getStepConfig() {
        return this.stepConfig;
    }
    
}
