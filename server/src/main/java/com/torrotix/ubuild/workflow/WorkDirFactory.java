/*
 * Works out the working-directory path script for a job trace. getWorkDir returns the trace's
 * "work.dir.path" property when it is set, and looks at configuration only when that property is
 * null. A workflow definition job trace checks, in order, the job's own work dir script, the first
 * source config's script when the job uses the source work dir, and the parent job's directory
 * when the job uses the parent's. getParentWorkDir follows the incoming arcs of the workflow
 * definition graph and can write the path it finds back onto the trace's property.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.runtime.scripting.helpers.SourceConfigLookup;

import java.util.List;

import org.apache.log4j.Logger;

class WorkDirFactory {
    
    private static final Logger log = Logger.getLogger(WorkDirFactory.class);
    /**
     * Supplies the source configs for a job trace; the second constructor lets a caller pass in
     * its own lookup.
     */
    private final SourceConfigLookup sourceConfigLookup;
    
    WorkDirFactory() {
        this(new SourceConfigLookup());
    }
    
    WorkDirFactory(SourceConfigLookup sourceConfigLookup) {
        this.sourceConfigLookup = sourceConfigLookup;
    }

    protected String getWorkDir(JobTrace jobTrace) {
        // A value already stored on the trace wins, including one written earlier by
        // getParentWorkDir or set when the trace was created, so configuration is read only while
        // the property is null.
        String workDir = getWorkDirFromProperty(jobTrace);
        
        if (workDir == null) {
            workDir = getWorkDirFromConfiguration(jobTrace);
        }
        
        return workDir;
    }
    
    protected String getWorkDirFromProperty(JobTrace jobTrace) {
        return jobTrace.getProperty("work.dir.path");
    }
    
    /**
     * Returns null when the trace is neither a workflow definition trace nor a vanilla trace, or
     * when no branch produces a path.
     */
    protected String getWorkDirFromConfiguration(JobTrace jobTrace) {
        String workDir = null;
        
        if (jobTrace instanceof WorkflowDefinitionJobTrace) {
            WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace; 
            WorkflowDefinitionJobConfig wdJobConfig = wdJobTrace.getWorkflowDefinitionJobConfig();
            
            // The job's own script takes precedence; the source and parent flags are checked only
            // when the job has no script.
            WorkDirScript script = wdJobConfig.getJobWorkDirScript();
            if (script != null) {
                workDir = script.getPathScript();
                
            } else {
                // The source flag is tested before the parent flag, so a job with both set never
                // looks at its parent.
                if (wdJobConfig.isJobUsingSourceWorkDirScript()) {
                    List<SourceConfig> sourceConfigList = sourceConfigLookup.getFromJobTrace(jobTrace);
                    if (sourceConfigList != null && !sourceConfigList.isEmpty()) {
                        // Only the first source config is used, and one with no WorkDirScript
                        // still gives null.
                        workDir = getSourceConfigWorkDir(sourceConfigList.get(0)); // using first source config
                        
                    } else {
                        // The warning is all that happens here; workDir stays null.
                        log.warn("Job '" + jobTrace.getName() + "' set to use source config's working directory"
                                + " but no source config could not be found.");
                    }
                    
                } else {
                    if (wdJobConfig.isJobUsingParentWorkDir()) {
                        workDir = getParentWorkDir(jobTrace);
                        if (workDir == null) {
                            log.warn("Job '" + jobTrace.getName() + "' set to use parent's working directory"
                                    + " but the parent working directory could not be found.");
                        }
                    }
                }
            }
            
        } else if (jobTrace instanceof VanillaJobTrace) {
            // Vanilla traces have no flags to check and use the first source config's script
            // directly, with no warning when there is none.
            List<SourceConfig> sourceConfigList = sourceConfigLookup.getFromJobTrace(jobTrace);
            if (sourceConfigList != null && !sourceConfigList.isEmpty()) {
                workDir = getSourceConfigWorkDir(sourceConfigList.get(0));
            }
        }
        
        return workDir;
    }
    
    /**
     * Returns the path script of the source's WorkDirScript, or null when the source has none.
     */
    protected String getSourceConfigWorkDir(SourceConfig sourceConfig) {
        String workDir = null;
        WorkDirScript workDirScript = sourceConfig.getWorkDirScript();
        if (workDirScript != null) {
            workDir = workDirScript.getPathScript();
        }
        return workDir;
    }
    
    /**
     * Walks this job's parent vertices in the order of the incoming-arc array and stops at the
     * first parent that yields a path; returns null for traces that are not workflow definition
     * traces.
     */
    protected String getParentWorkDir(JobTrace jobTrace) {
        String workDir = null;
        
        if (jobTrace instanceof WorkflowDefinitionJobTrace) {
            WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace; 
            WorkflowDefinitionJobConfig wdJobConfig = wdJobTrace.getWorkflowDefinitionJobConfig();
            
            WorkflowCase workflowCase = wdJobTrace.getWorkflowCase();
            WorkflowDefinition workflowDef = workflowCase.getWorkflow().getWorkflowDefinition();
            // The job's vertex in the definition graph; the vertices on its incoming arcs are the
            // jobs it depends on.
            Vertex<WorkflowDefinitionJobConfig>[] jobVertexArray = workflowDef.getVertex(wdJobConfig)
                    .getIncomingArcsVertexArray();
            
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : jobVertexArray) {
                WorkflowDefinitionJobConfig parentJobConfig = parentVertex.getData();
                
                // An iterated parent config can have several traces in the case, one for each
                // iteration.
                List<WorkflowDefinitionJobTrace> parentJobTraces = 
                        workflowCase.getJobTraceListForWorkflowDefinitionJobConfig(parentJobConfig);
                
                // Check to see if the parent had iterations, and if so, check to see if the current job is iterated. 
                //   If both, determine work dir based on iteration number
                if (parentJobTraces != null && parentJobTraces.size() > 1 
                        && wdJobTrace.getIteration() > 0) {
                
                    // Look at parent with the same iteration count
                    for (WorkflowDefinitionJobTrace parentJobTrace : parentJobTraces) {
                        // Pairs iterations, so iteration 2 of this job takes the path property of
                        // the parent trace with iteration 2; only that trace's stored property is
                        // read, with no recursion.
                        if (parentJobTrace.getIteration() == wdJobTrace.getIteration()) {
                            String parentPath = getWorkDirFromProperty(parentJobTrace);
                            if (parentPath != null) {
                                // found a job with working directory that is the same iteration
                                workDir = parentPath;
                                break;
                            }
                        }
                    }
                }
                
                // Fall back, if no work dir by this point, look at first parent job trace
                if ((workDir == null) && (parentJobTraces != null) && (parentJobTraces.size() > 0)) {
                    
                    // The fallback always uses the first trace in the list, whatever its
                    // iteration.
                    String parentPath = getWorkDirFromProperty(parentJobTraces.get(0));

                    // When the parent has no stored path but itself inherits from its parent, the
                    // recursion climbs the chain, so for jobs A to B to C, C can get A's directory
                    // through B.
                    if (parentPath == null && parentJobConfig.isJobUsingParentWorkDir()) {
                        parentPath = getParentWorkDir(parentJobTraces.get(0));
                    }
                    
                    if (parentPath != null) {
                        // Only this fallback branch stores the found path on the current trace; a
                        // path found by matching iterations is returned without being stored.
                        workDir = parentPath;

                        // set the working directory on the iteration as well
                        wdJobTrace.setProperty("work.dir.path", workDir);
                    }
                }
                
                if (workDir != null) {
                    // stop when a working directory is found
                    break;
                }
            }
        }
        
        // Null when no parent gave a path.
        return workDir;
    }
}
