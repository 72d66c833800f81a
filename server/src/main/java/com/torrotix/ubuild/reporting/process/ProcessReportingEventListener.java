/*
 * Records each finished workflow in the reporting fact tables once a workflow end event arrives.
 * handleEvent opens a system unit of work and reloads the finished case through its handle. It
 * then writes one row to PROCESS_EXECUTION and one row per job trace to JOB_EXECUTION, and commits
 * only if both succeed. The process row carries a relative result that compares an originating
 * process with the originating workflow of the previous completed build life. Each job row's queue
 * time starts when the latest-ending trace of any parent job in the workflow definition graph
 * ended, or when the process started if the job has no parent traces.
 */
package com.torrotix.ubuild.reporting.process;

import com.torrotix.commons.graph.Vertex;
import com.torrotix.security.SecurityUser;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Registered for WorkflowEndEvent only; holds no per-event state, so the one instance can serve
 * many events.
 */
public class ProcessReportingEventListener implements EventListener {
    //****************************************************************************************
    // Class data
    //****************************************************************************************
    private final static Logger log = Logger.getLogger(ProcessReportingEventListener.class.getName());
    
    /**
     * Prefixes handed to ReportingValuesHelper's date and time methods when the process row is
     * built; the job row passes its own literal prefixes instead.
     */
    static final String REQUEST_DATE_PREFIX = "REQUEST_DATE";
    static final String REQUEST_TIME_PREFIX = "REQUEST_TIME";
    static final String START_DATE_PREFIX = "START_DATE";
    static final String START_TIME_PREFIX = "START_TIME";
    static final String END_DATE_PREFIX = "END_DATE";
    static final String END_TIME_PREFIX = "END_TIME";
    
    /**
     * Keys of the process row; the job row spells its column keys as literals inside
     * addJobExecutionToReporting.
     */
    static final String DURATION = "DURATION";
    static final String PROCESS_ID = "PROCESS_ID";
    static final String RELATIVE_RESULT = "RELATIVE_RESULT";
    static final String REQUEST_SOURCE = "REQUEST_SOURCE";
    static final String RESULT = "RESULT";
    
    
    //****************************************************************************************
    // Instance methods
    //****************************************************************************************
    /**
     * @see com.torrotix.ubuild.services.event.EventListener#getEventClass()
     */
    public Class getEventClass() {
        return WorkflowEndEvent.class;
    }

    
    /**
     * @see com.torrotix.ubuild.services.event.EventListener#handleEvent(java.util.EventObject)
     */
    public void handleEvent(EventObject event) {
        // getEventClass already limits delivery to this type, but the check guards the cast below
        // if any other event object is passed in.
        if (event instanceof WorkflowEndEvent) {
            WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent)event;

            UnitOfWork uow = null;
            try {
                // A system unit of work is opened because no user session exists for an event; it
                // is closed in the finally block on every path.
                uow = UnitOfWork.createSystemUnitOfWork();
                
                WorkflowCase processInstance = workflowEndEvent.getSource();
                log.debug("Processing end event for process " + processInstance.getName()+ " ("+ processInstance.getId()+")");
                // The event's case is evicted and looked up again by its handle, so the reporting
                // code works on an instance loaded within this unit of work rather than the
                // event's own object.
                uow.evict(processInstance);
                processInstance = (WorkflowCase) Handle.valueOf(processInstance).dereference();
     
                // The process row is written first; if it throws, the job rows are skipped and
                // nothing is committed.
                addProcessExecutionToReporting(processInstance);
                addJobExecutionToReporting(processInstance);

                uow.commit();
            }
            catch (Exception e) {
                // Failures are logged and swallowed, so one bad workflow does not stop the
                // caller's event delivery.
                log.error("Error handling WorkflowEndEvent event", e);
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
    }

    
    /**
     * @see com.torrotix.ubuild.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        return null;
    }


    /**
     * Add the job executions of a process to reporting
     * 
     * @param processInstance the finished process
     */
    protected void addJobExecutionToReporting(WorkflowCase processInstance) {
        // The definition graph links job configs, and its incoming arcs are used below to find
        // each job's parents.
        WorkflowDefinition workflow = processInstance.getWorkflow().getWorkflowDefinition();
        ReportingValuesHelper valuesHelper = new ReportingValuesHelper();
        ValuesList valuesList = new ValuesList();
        List<JobTrace> jobTraces = processInstance.getJobTraceList();
        for (JobTrace jobInstance : jobTraces) {
            WorkflowDefinitionJobTrace wdJobInstance = (WorkflowDefinitionJobTrace)jobInstance;
            WorkflowDefinitionJobConfig jobConfig = wdJobInstance.getWorkflowDefinitionJobConfig();
            Vertex<WorkflowDefinitionJobConfig> vertex = workflow.getVertex(jobConfig);
            // Each source of an incoming arc is a job that must finish before this one can run.
            Vertex<WorkflowDefinitionJobConfig>[] parentVertices = vertex.getIncomingArcsVertexArray(); 
            
            // The latest end date is picked across every trace of every parent; with parents
            // ending at 10:02 and 10:05, 10:05 wins. Each parent trace needs an end date for the
            // comparison.
            JobTrace latestParentJobInstance = null;
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : parentVertices) {
                List<JobTrace> parentJobInstances = getJobTracesForWorkflowDefinitionJobConfig(
                        parentVertex.getData(), jobTraces);
                for (JobTrace parentJobInstance : parentJobInstances) {
                    if (latestParentJobInstance == null
                            || latestParentJobInstance.getEndDate().before(parentJobInstance.getEndDate())) {
                        latestParentJobInstance = parentJobInstance;
                    }
                }
            }
            Values values = new Values();

            values.put("JOB_INSTANCE_ID", jobInstance.getId().toString());
            values.put("JOB.JOB_ID", wdJobInstance.getJobConfig().getId().toString());
            values.put("JOB.NAME", wdJobInstance.getJobConfig().getName());

            // A job with no agent leaves out both agent columns instead of storing nulls.
            Agent agent = jobInstance.getAgent();
            if (agent != null) {
                values.put("AGENT.ENDPOINT_ID", agent.getEndpointId());
                values.put("AGENT.NAME", agent.getName());
            }

            valuesHelper.addProjectToValues(values, processInstance.getProject(), "PROJECT");
            values.put("PROCESS_EXECUTION", processInstance.getId().toString());

            // With no parent trace, the job is treated as queued from the moment the process
            // started.
            Calendar queueTime = Calendar.getInstance();
            if (latestParentJobInstance != null) {
                queueTime.setTime(latestParentJobInstance.getEndDate());
            }
            else {
                queueTime.setTime(processInstance.getStartDate());
            }
            valuesHelper.addDateToValues(values, queueTime, "QUEUE_DATE");
            valuesHelper.addTimeToValues(values, queueTime, "QUEUE_TIME");

            // The job's start time is both the end of its queue interval and the start of its run.
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(jobInstance.getStartDate());
            valuesHelper.addDateToValues(values, startTime, "START_DATE");
            valuesHelper.addTimeToValues(values, startTime, "START_TIME");

            Calendar endTime = Calendar.getInstance();
            endTime.setTime(jobInstance.getEndDate());
            valuesHelper.addDateToValues(values, endTime, "END_DATE");
            valuesHelper.addTimeToValues(values, endTime, "END_TIME");

            // get queue and exec duration
            values.put("QUEUE_DURATION", String.valueOf(startTime.getTimeInMillis() - queueTime.getTimeInMillis()));
            // Worked example: queued at 10:05:00, started at 10:05:30, ended at 10:07:30 gives
            // QUEUE_DURATION 30000 and EXEC_DURATION 120000 milliseconds.
            values.put("EXEC_DURATION", String.valueOf(endTime.getTimeInMillis() - startTime.getTimeInMillis()));

            values.put("RESULT", jobInstance.getStatus().getName());

            valuesList.add(values);
        }

        // All job rows go to the table in one createFacts call; a process with no job traces
        // passes an empty list.
        FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
        FactTable processFactTable = factTableFactory.getFactTable("JOB_EXECUTION");
        processFactTable.createFacts(valuesList);
    }
    
    
    /**
     * Create the required columns for the fact table.
     * 
     * @param processInstance - the finished process.
     */
    protected void addProcessExecutionToReporting(WorkflowCase processInstance) {
        // The request is read for its source, user and start date, so a process without a request
        // or user fails here.
        BuildRequest buildRequest = processInstance.getRequest();
        
        // create a values object
        Values values = new Values();
        ReportingValuesHelper valuesHelper = new ReportingValuesHelper();
        
        // add the stuff that goes into the PROCESS_EXECUTION fact table
        values.put(PROCESS_ID, processInstance.getId().toString());
        // Duration is stored as whole milliseconds in string form, like every other value in the
        // row.
        values.put(DURATION, String.valueOf(processInstance.getDuration().getMillis()));
        String relativeResult = determineRelativeResult(processInstance);
        // The column is left out, rather than set empty, whenever no comparison can be made.
        if (relativeResult != null) {
            values.put(RELATIVE_RESULT, relativeResult);
        }
        values.put(REQUEST_SOURCE, buildRequest.getRequestSource().name());
        values.put(RESULT, processInstance.getStatus().getName());
        BuildLife buildLife = processInstance.getBuildLife();
        valuesHelper.addBuildLifeToValues(values, buildLife, "BUILD_LIFE");
        Workflow process = processInstance.getWorkflow();
        valuesHelper.addProcessToValues(values, process, "PROCESS");
        SecurityUser user = buildRequest.getUser().getSecurityUser();
        valuesHelper.addUserToValues(values, user, "REQUEST_USER");
        
        // When the request has no start date, the request time falls back to the process start, so
        // both columns then hold the same instant.
        Calendar requestTime = Calendar.getInstance();
        if (buildRequest.getStartDate() != null) {
            requestTime.setTime(buildRequest.getStartDate());
        }
        else {
            requestTime.setTime(processInstance.getStartDate());
        }
        valuesHelper.addDateToValues(values, requestTime, REQUEST_DATE_PREFIX);
        valuesHelper.addTimeToValues(values, requestTime, REQUEST_TIME_PREFIX);
        
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(processInstance.getStartDate());
        valuesHelper.addDateToValues(values, startTime, START_DATE_PREFIX);
        valuesHelper.addTimeToValues(values, startTime, START_TIME_PREFIX);
        
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(processInstance.getEndDate());
        valuesHelper.addDateToValues(values, endTime, END_DATE_PREFIX);
        valuesHelper.addTimeToValues(values, endTime, END_TIME_PREFIX);

        // The process gets exactly one row, wrapped in a list because createFacts takes a list.
        ValuesList valuesList = new ValuesList();
        valuesList.add(values);
        
        FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
        FactTable processFactTable = factTableFactory.getFactTable("PROCESS_EXECUTION");
        processFactTable.createFacts(valuesList);
    }


    /**
     * Figures out what the relative result for the process versus the prior process was.  If the
     * process is not originating or there was no prior completed build life, then the relative
     * result will be null.
     * 
     * @param processInstance - the finished process.
     * @return - the relative result, or null if it cannot be determined.
     */
    protected String determineRelativeResult(WorkflowCase processInstance) {
        String relativeResult = null;
        
        BuildLife buildLife = processInstance.getBuildLife();
        Workflow process = processInstance.getWorkflow();
        // Only originating processes are compared, and the comparison is made against the
        // originating workflow of the previous completed build life.
        if (process.isOriginating()) {
            BuildLife prevBuildLife = (BuildLife) buildLife.getPrevCompletedBuildLife();
            if (prevBuildLife != null) {
                WorkflowCase prevProcessInstance = prevBuildLife.getOriginatingWorkflow();
                WorkflowStatusEnum status = processInstance.getStatus();
                WorkflowStatusEnum prevStatus = prevProcessInstance.getStatus();
                // Four outcomes: success after success is Continued Success, success after failure
                // is New Success, failure after success is New Failure, and failure after failure
                // is Continued Failure.
                if (status.isSuccess()) {
                    if (prevStatus.isSuccess()) {
                        relativeResult = "Continued Success";
                    }
                    else {
                        relativeResult = "New Success";
                    }
                }
                else {
                    if (prevStatus.isSuccess()) {
                        relativeResult = "New Failure";
                    }
                    else {
                        relativeResult = "Continued Failure";
                    }
                }
            }
        }
        
        return relativeResult;
    }
    
    
    /**
     * Get the list of all job traces for a particular job config
     * 
     * @param workflowDefinitionJobConfig the job config to match
     * @param jobTraces the job traces to search
     * @return the job traces belonging to the job config
     */
    private List<JobTrace> getJobTracesForWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowDefinitionJobConfig, 
            List<JobTrace> jobTraces) {
        List<JobTrace> matchingJobTraces = new ArrayList<JobTrace>();
        for (JobTrace jobInstance : jobTraces) {
            WorkflowDefinitionJobTrace wdJobInstance = (WorkflowDefinitionJobTrace)jobInstance;
            WorkflowDefinitionJobConfig workflowDefJobConfig = wdJobInstance.getWorkflowDefinitionJobConfig();
            // Matching uses equals on the job config; the order of the input list is kept, and an
            // empty list comes back when nothing matches.
            if (workflowDefinitionJobConfig.equals(workflowDefJobConfig)) {
                matchingJobTraces.add(wdJobInstance);
            }
        }
        return matchingJobTraces;
    }
}
