/*
 * Turns a workflow case, plus optional execution parameters, into string-valued Properties for a
 * workflow run. The case and workflow ids are always set, the build-life id only when the case has
 * one, and the four execution keys only when parameters are given. Every value goes through
 * String.valueOf, so flags become "true" or "false".
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.services.workflow.WorkflowExecutionParameters;

import java.util.Properties;

public class WorkflowPropertiesFactory {

    //*************************************************************************
    // METHODS
    //*************************************************************************
    
    public Properties createWorkflowProperties(
            WorkflowCase workflowCase,
            WorkflowExecutionParameters params) {
        // Nothing here checks for null: a null case or a case without a workflow raises a
        // NullPointerException.
        Workflow workflow = workflowCase.getWorkflow();
        BuildLife buildLife = workflowCase.getBuildLife();

        Properties workflowProperties = new Properties();
        workflowProperties.setProperty("workflow.case.id", String.valueOf(workflowCase.getId()));
        workflowProperties.setProperty("workflow.id", String.valueOf(workflow.getId()));
        // With no build life, the key is left out, not stored as the text "null".
        if (buildLife != null) {
            workflowProperties.setProperty("buildlife.id", String.valueOf(buildLife.getId()));
        }
        if (params != null) {
            workflowProperties.setProperty("workflow.recover", String.valueOf(params.isRecover()));
            workflowProperties.setProperty("workflow.reschedulable", String.valueOf(params.isReschedulable()));
            // The offset is written as its decimal text, so an offset of 15 is stored as "15".
            workflowProperties.setProperty("workflow.reschedule.minutes", String.valueOf(params.getRescheduleMinutesOffset()));
            workflowProperties.setProperty("workflow.restart", String.valueOf(params.isRestart()));
        }

        return workflowProperties;
    }
}
