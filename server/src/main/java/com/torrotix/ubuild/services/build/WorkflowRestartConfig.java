package com.torrotix.ubuild.services.build;

import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configuration of restarting a workflow case.
 */
public class WorkflowRestartConfig implements Serializable {
    
    /**
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a config which uses the default restart logic.
     * @return the configuration using default logic.
     */
    public static WorkflowRestartConfig createDefaultConfig() {
        // A default config cannot take defined restarts; see addDefinedJobRestart.
        return new WorkflowRestartConfig(true);
    }
    
    /**
     * Create a config where restarting is defined.
     * The additional defining must be done using the 
     * {@link #addDefinedJobRestart(WorkflowDefinitionJobTrace, int)} method.
     * @return the configuration which allows for defined restarts.
     */
    public static WorkflowRestartConfig createDefinedRestartConfig() {
        return new WorkflowRestartConfig(false);
    }

    /**
     * True if the default restart logic is used.
     */
    private boolean useDefaultLogic;

    /**
     * A map of job trace to the step index which should be used as the restart step.
     * A step index at or beyond the number of steps leaves the steps alone.
     * A negative step index means the job trace is deleted.
     */
    private Map<WorkflowDefinitionJobTrace, Integer> definedRestartMap;

    /**
     * Create this restart config. 
     * @param useDefaultLogic If true, the default logic is used.  If false, only the defined
     * restarts are used.
     */
    private WorkflowRestartConfig(boolean useDefaultLogic) {
        // Adding the same trace again replaces its step index.
        definedRestartMap = new HashMap<WorkflowDefinitionJobTrace, Integer>();
        this.useDefaultLogic = useDefaultLogic;
    }
    
    /**
     * @return True if this is a default logic restart, false otherwise.
     */
    public boolean isUsingDefaultLogic() {
        return useDefaultLogic;
    }

    /**
     * Adds a defined place to restart from for the specified job trace.
     * @param jobTrace the job trace which must be restart.
     * @param stepIndex the step index from which to restart.
     */
    public void addDefinedJobRestart(WorkflowDefinitionJobTrace jobTrace, int stepIndex) {
        // Only configs made by createDefinedRestartConfig accept entries.
        if (useDefaultLogic) {
            throw new UnsupportedOperationException("Adding defined job restarts is not supported "
                + "on a default restart.");
        }
        definedRestartMap.put(jobTrace, stepIndex);
    }

    /**
     * Gets the array of job traces which must be restart.
     * @return the array of job traces which must be restart.
     */
    public WorkflowDefinitionJobTrace[] getDefinedRestartJobTraceArray() {
        // The array follows HashMap order, which is unspecified, so defined restarts are processed
        // in no fixed order.
        return definedRestartMap.keySet().toArray(new WorkflowDefinitionJobTrace[0]);
    }

    /**
     * Gets the restart step index for the specified job trace.
     * @param jobTrace the job trace to get the restart step index for.
     * @return the step index from which to start.
     */
    public Integer getDefinedRestartJobTraceStepIndex(WorkflowDefinitionJobTrace jobTrace) {
        return definedRestartMap.get(jobTrace);
    }

    /**
     * This modifies the workflow case's job traces and steps trace appropriately for restart.
     * @param wcase The workflow case to use and modify.
     */
    void updateWorkflowForRestart(WorkflowCase wcase) {
        // Default logic finds the first job that did not succeed, and the first step in it that
        // did not succeed.
        if (isUsingDefaultLogic()) {
            Set<WorkflowDefinitionJobTrace> deleteSet = new HashSet<WorkflowDefinitionJobTrace>();
            
            // Delete any steps past a failed one; delete any jobs after failed one; delete all
            // jobs if no failed job.
            JobTrace[] jobTraces = wcase.getJobTraceArray();
            
            JobTrace restartJobTrace = null;
            StepTrace restartStepTrace = null;
            int restartStepIndex = 0;
            for (JobTrace jobTrace : jobTraces) { 
                // flow for a job failure
                if (!jobTrace.isSuccess()) {
                    restartJobTrace = jobTrace;
                    int stepIndex = 0;
                    StepTrace[] stepTraces = jobTrace.getStepTraceArray();
                    for (StepTrace stepTrace : stepTraces) {
                        if (!stepTrace.getStatus().isSuccess()) {
                            restartStepTrace = stepTrace;
                            restartStepIndex = stepIndex;
                            break;
                        }
                        ++stepIndex;
                    }
                    // Only the first non-successful job is considered, even if later ones also
                    // failed.
                    break;
                }
            }
            
            // This branch also runs when a job failed but none of its steps did; every job trace
            // is then deleted and the whole workflow reruns.
            if (restartJobTrace == null || restartStepTrace == null) {
                // There was no failed job or step, so restart the entire workflow.
                for (JobTrace jobTrace : jobTraces) {
                    jobTrace.delete();
                }
            }
            else {
                WorkflowDefinition wd = wcase.getWorkflow().getWorkflowDefinition();
                // The failed trace must be a WorkflowDefinitionJobTrace, or this cast throws.
                WorkflowDefinitionJobConfig workflowJobConfig = 
                    ((WorkflowDefinitionJobTrace) restartJobTrace).getWorkflowDefinitionJobConfig();
                Vertex<WorkflowDefinitionJobConfig> jobVertex = wd.getVertex(workflowJobConfig);
                // Delete any traces which corresponds to a job after the one that is re-running.
                if (jobVertex != null) {
                    // This collects the traces of every job reachable downstream in the definition
                    // graph, not only the direct successors.
                    addAllOutgoingArcsToSet(wcase, jobVertex, deleteSet);
                }
                // For example, with steps 0 to 4 and a failure at index 2, removing at index 2
                // three times leaves steps 0 and 1.
                while (restartJobTrace.getStepTraceArray().length > restartStepIndex) {
                    restartJobTrace.removeStep(restartStepIndex);
                }
            }
            // Downstream traces are deleted only after the restart job's steps have been trimmed.
            for (WorkflowDefinitionJobTrace trace : deleteSet) {
                trace.delete();
            }
        }
        else {
            Set<WorkflowDefinitionJobTrace> deleteSet = new HashSet<WorkflowDefinitionJobTrace>();
            
            WorkflowDefinition wd = wcase.getWorkflow().getWorkflowDefinition();
            UnitOfWork.getCurrent();
            
            for (WorkflowDefinitionJobTrace restartJobTrace 
                    : getDefinedRestartJobTraceArray()) {
                // Delete any traces which corresponds to a job after the one that is re-running.
                if (!deleteSet.contains(restartJobTrace)) {
                    WorkflowDefinitionJobConfig workflowJobConfig = 
                        restartJobTrace.getWorkflowDefinitionJobConfig();
                    Vertex<WorkflowDefinitionJobConfig> jobVertex = 
                        wd.getVertex(workflowJobConfig);
                    if (jobVertex != null) {
                        addAllOutgoingArcsToSet(wcase, jobVertex, deleteSet);
                    }
                }
                
                // If this is not getting completely deleted, then remove steps and delete any
                // outgoing job traces.
                int restartStepIndex = getDefinedRestartJobTraceStepIndex(restartJobTrace);
                // Every key comes from the map and a stored int never unboxes to null, so the
                // index is always present here.
                if (restartStepIndex >= restartJobTrace.getStepTraceArray().length) {
                    // Leave the steps for this job trace alone, and just delete all the outgoing
                    // job traces
                }
                // An index at or past the step count removes nothing but still marks the trace
                // FAILED. A negative index deletes the trace.
                if (restartStepIndex >= 0) {
                    while (restartJobTrace.getStepTraceArray().length > restartStepIndex) {
                        restartJobTrace.removeStep(restartStepIndex);
                    }
                    restartJobTrace.setStatus(JobStatusEnum.FAILED);
                }
                else {
                    restartJobTrace.delete();
                }
            }
            for (WorkflowDefinitionJobTrace jobTraceToDelete : deleteSet) {
                // A defined trace may already be deleted above. A defined trace that lies
                // downstream of another defined one is deleted here even after it was trimmed.
                if (!jobTraceToDelete.isDeleted()) {
                    jobTraceToDelete.delete();
                }
            }
        }
    }
    
    /**
     * Adds all the job traces corresponding to all the outgoing verticie of this vertex.
     * @param wcase the case we are restart from, which has the job traces.
     * @param jobVertex the vertex from which to look
     * @param outgoingSet the set to add all the outgoing job traces.
     */
    private void addAllOutgoingArcsToSet(WorkflowCase wcase, 
            Vertex<WorkflowDefinitionJobConfig> jobVertex, 
            Set<WorkflowDefinitionJobTrace> outgoingSet) {
        // The definition graph must be acyclic, because the recursion has no visited check. A job
        // reachable by two paths is walked twice, and the set removes the duplicates.
        for (Vertex<WorkflowDefinitionJobConfig> outgoingVertex 
                : jobVertex.getOutgoingArcsVertexArray()) {
            WorkflowDefinitionJobConfig jobConfig = outgoingVertex.getData();
            for (JobTrace jobTrace : wcase.getJobTraceArray()) {
                // Traces of any other type are never added.
                if (jobTrace instanceof WorkflowDefinitionJobTrace) {
                    WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
                    if (jobConfig.equals(wdJobTrace.getWorkflowDefinitionJobConfig())) {
                        outgoingSet.add(wdJobTrace);
                    }
                }
            }
            addAllOutgoingArcsToSet(wcase, outgoingVertex, outgoingSet);
        }
    }
    
}
