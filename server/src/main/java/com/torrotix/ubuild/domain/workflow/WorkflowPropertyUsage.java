package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.PropertyEvaluator;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the property names referenced by expressions in a workflow's plugin step settings.
 */
public class WorkflowPropertyUsage {
    /** 
     * Given a Workflow, finds the set of referenced property names by  
     * 1) walking through its jobconfigs, 2) for each active jobconfig, 
     * walking through its active steps to find plugin steps, 3) for 
     * each plugin step, looks at the property value settings and  
     * extracts the property names from their expressions.
     */
    public Set<String> getExpectedPropertyNames(WorkflowDefinition workflow){
        Set<String> expectedPropertyNames = new HashSet<String>();
        for (WorkflowDefinitionJobConfig workflowJobConfig : workflow.getWorkflowJobConfigArray()) {
            JobConfig jobConfig = workflowJobConfig.getJobConfig();
            // Inactive or deleted job configs are skipped, so their steps add no names.
            if (jobConfig.isActive() && !jobConfig.isDeleted()) {
                getExpectedPropertyNames(jobConfig, expectedPropertyNames);
            }
        }

        return expectedPropertyNames;
    }
    
    /**
     * Adds into the caller's set, so a name referenced in several places appears once.
     */
    void getExpectedPropertyNames(JobConfig jobConfig, Set<String> expectedPropertyNames) {
        for (StepConfig stepConfig : jobConfig.getActiveStepConfigArray()) {
            // Only plugin command steps are inspected; other step types add nothing.
            if (stepConfig instanceof PluginCommandStepConfig) {
                PluginCommandStepConfig pluginStepConfig = (PluginCommandStepConfig) stepConfig;
                for (PropValue propValue : pluginStepConfig.getPropSheet().getPropValueList()) {
                    String value = propValue.getValue();
                    getExpectedPropertyNames(value, expectedPropertyNames);
                }
            }
        }
    }
    
    /**
     * @param value Property Value 
     * @param expectedPropertyNames Set of expected property names to add to
     */
    void getExpectedPropertyNames(String value, Set<String> expectedPropertyNames) {
        // Each parameter expression found adds one property name. A value with no expressions adds
        // nothing.
        Set<String> parameterExpressions = ParameterResolver.getParametersIn(value);
        for (String parameterExpression : parameterExpressions) {
            expectedPropertyNames.add(PropertyEvaluator.getPropertyNameFromExpression(parameterExpression));
        }
    }
}
