/*
 * Builds nested error summaries for a failed workflow, its failing jobs and their failed steps,
 * with links from RelativeUrlHelper. getWorkflowErrorSummary scans the workflow log for lines
 * containing ERROR and calls getJobTraceErrorSummary for each job in an error status, which does
 * the same for the job log and calls getStepTraceErrorSummary for each failing step. Step
 * summaries also take excerpts from the step's output and error streams through getErrors, either
 * around recorded error line numbers or the last ten lines. An IOException goes to
 * ExceptionService, and the summary keeps what was gathered before it.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.services.exception.ExceptionService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ErrorHelper {
    
    /**
     * Returns an empty summary unless the workflow is FAILED or ERROR. The ERROR match is a
     * case-sensitive substring test, so a line containing only "error" in lower case is not
     * collected.
     */
    public static WorkflowErrorSummary getWorkflowErrorSummary(WorkflowCase wcase) {        
        WorkflowErrorSummary summary = new WorkflowErrorSummary();
 
        if (WorkflowStatusEnum.FAILED.equals(wcase.getStatus()) 
            || WorkflowStatusEnum.ERROR.equals(wcase.getStatus()))  {
            
            summary.setWorkflowName(wcase.getName());
            summary.setWorkflowURL(RelativeUrlHelper.getWorkflowCaseUrl(wcase));
            
            StringBuilder logErrors = new StringBuilder();
            try {
                String log = LogHelper.getLog(wcase);
                LineNumberReader logReader = new LineNumberReader(new StringReader(log));
                
                String logLine = logReader.readLine();
                while (logLine != null) {
                    if (logLine.indexOf("ERROR") >= 0) {
                        logErrors.append(logLine).append("\n");
                    }
                    
                    logLine = logReader.readLine();
                }
            }
            catch (IOException e) {
                // A read failure is reported but not rethrown; lines collected before it still go
                // into the summary.
                ExceptionService.getInstance().handleSystemException(e);
            }
            summary.setLogErrors(logErrors.toString());
            
            JobTrace[] jobTraceArray = wcase.getJobTraceArray();
            for (int i = 0; i < jobTraceArray.length; i++) {
                JobStatusEnum jobStatus = jobTraceArray[i].getStatus(); 
                // Jobs without a status are skipped. getJobTraceErrorSummary fills in details only
                // for FAILED, so a job in another error status adds an empty summary.
                if (jobStatus != null && jobStatus.isError()) {
                    summary.addJobTraceErrorSummary(getJobTraceErrorSummary(jobTraceArray[i]));
                }
            }
        }
        
        return summary;
    }
    
    /**
     * Only a FAILED job gets a name, URL and details; any other status returns an empty summary.
     */
    public static JobTraceErrorSummary getJobTraceErrorSummary(JobTrace jobTrace) {        
        JobTraceErrorSummary summary = new JobTraceErrorSummary();
        if (JobStatusEnum.FAILED.equals(jobTrace.getStatus()))  {
            // Unnamed jobs fall back to their id, e.g. "Job 42".
            if (jobTrace.getName() != null && jobTrace.getName().length() != 0) {
                summary.setJobName(jobTrace.getName());
            }
            else {
                summary.setJobName("Job " + jobTrace.getId());
            }
            summary.setJobURL(RelativeUrlHelper.getJobTraceUrl(jobTrace));
            
            StringBuilder logErrors = new StringBuilder();
            try {
                String log = LogHelper.getLog(jobTrace);
                LineNumberReader logReader = new LineNumberReader(new StringReader(log));
                
                String logLine = logReader.readLine();
                while (logLine != null) {
                    if (logLine.indexOf("ERROR") >= 0) {
                        logErrors.append(logLine).append("\n");
                    }
                    
                    logLine = logReader.readLine();
                }
            }
            catch (IOException e) {
                ExceptionService.getInstance().handleSystemException(e);
            }
            summary.setLogErrors(logErrors.toString());
            
            StepTrace[] stepTraceArray = jobTrace.getStepTraceArray();
            for (int i = 0; i < stepTraceArray.length; i++) {
                // Steps flagged to ignore their own failures are left out even when their status
                // is an error.
                if (!stepTraceArray[i].isIgnoreMyFailures() && stepTraceArray[i].getStatus().isError()) {
                    summary.addStepTraceErrorSummary(getStepTraceErrorSummary(stepTraceArray[i]));
                }
            }
        }
        
        return summary;
    }
    
    /**
     * Only a FAILED step is filled in. The log section and its URL are set only when the log is
     * not blank. The output and error sections get an empty string and no URL when their reader is
     * null. All three sections share one try block, so an IOException in an earlier section leaves
     * the later ones unset.
     */
    public static StepTraceErrorSummary getStepTraceErrorSummary(StepTrace stepTrace) {        
        StepTraceErrorSummary summary = new StepTraceErrorSummary();
        
        if (JobStatusEnum.FAILED.equals(stepTrace.getStatus()))  {
            summary.setStepName(stepTrace.getName());
            summary.setStepURL(RelativeUrlHelper.getJobTraceUrl(stepTrace.getJobTrace()));
            
            try {
                StringBuilder logErrors = new StringBuilder();
                
                String log = LogHelper.getLog(stepTrace);
                if (StringUtils.isNotBlank(log)) {
                    LineNumberReader logReader = new LineNumberReader(new StringReader(log));
                    
                    String logLine = logReader.readLine();
                    while (logLine != null) {
                        if (logLine.indexOf("ERROR") >= 0) {
                            logErrors.append(logLine).append("\n");
                        }
                        
                        logLine = logReader.readLine();
                    }
                    
                    summary.setLogURL(RelativeUrlHelper.getStepTraceLogUrl(stepTrace));
                    summary.setLogErrors(logErrors.toString());
                }
                
                String outputErrors = "";
                LineNumberReader output = LogHelper.getOutputReader(stepTrace);
                if (output != null) {
                    try {
                        outputErrors = getErrors(output, LogHelper.getOutputErrorLines(stepTrace));
                    }
                    finally {
                        // Closed in finally so the reader is released even when getErrors throws.
                        output.close();
                    }
                    summary.setOutputURL(RelativeUrlHelper.getStepTraceOutputLogUrl(stepTrace));
                }
                summary.setOutputErrors(outputErrors);

                String errorErrors = "";
                LineNumberReader error = LogHelper.getErrorReader(stepTrace);
                if (error != null) {
                    try {
                        errorErrors = getErrors(error, LogHelper.getErrorErrorLines(stepTrace));
                    }
                    finally {
                        error.close();
                    }
                    summary.setErrorURL(RelativeUrlHelper.getStepTraceErrorLogUrl(stepTrace));
                }
                summary.setErrorErrors(errorErrors);
            }
            catch (IOException e) {
                ExceptionService.getInstance().handleSystemException(e);
            }
        }
        
        return summary;
    }
    
    /**
     * With recorded error line numbers, emits each line that falls in the ranges from
     * getLineRanges as "number: text". Without them, emits the stream's last ten lines unnumbered.
     */
    private static String getErrors(LineNumberReader output, int[] errorLines) throws IOException {
        StringBuilder outputErrors = new StringBuilder();
        if (output != null) {
            if (errorLines != null && errorLines.length > 0) {
                synchronized (outputErrors) {
                    List<Range> lineRanges = getLineRanges(errorLines);

                    String line;
                    int prevLineNumber = -1;
                    while ((line = output.readLine()) != null) {
                        // LineNumberReader counts from 1 here: after a readLine, this is the
                        // number of the line just read.
                        int lineNumber = output.getLineNumber();
                        
                        if (Ranges.contains(lineRanges, lineNumber)) {
                            // separate non-adjacent ranges with a blank line
                            if (prevLineNumber != -1) {
                                if (lineNumber - prevLineNumber > 1) {
                                    outputErrors.append('\n');
                                }
                            }
                            prevLineNumber = lineNumber;
                            
                            outputErrors.append(lineNumber);
                            outputErrors.append(": ");
                            outputErrors.append(line);
                            outputErrors.append('\n');
                        }
                    }
                }
            }
            else {
                // Ring buffer of the last maxSize lines: line k lands in slot (k - 1) % 10, and
                // index ends at the slot after the newest line, which holds the oldest kept line.
                int maxSize = 10;
 
                String[] outputArray = new String[maxSize];
                int index = 0;
                String outputLine = output.readLine();
                while (outputLine != null) {
                    outputArray[index] = outputLine;
                    outputLine = output.readLine();
                    index = (index + 1) % maxSize;
                }
    
                synchronized (outputErrors) {
                    for (int s = 0; s < maxSize; s++) {
                        if (outputArray[index] != null) {
                            outputErrors.append(outputArray[index]).append("\n");
                        }
                        index = (index + 1) % maxSize;
                    }
                }
            }
        }
        else {
            outputErrors.append("Unable to read output log file to file errors.");
        }
        
        return outputErrors.toString();
    }
    
    private static List<Range> getLineRanges(int[] lines) {
        List<Range> result = new ArrayList<Range>();
        
        for (int i = 0; i < lines.length; i++) {
            int line = lines[i];
            int first = line - 5;
            int last = line;
            Range r = Range.closed(first, last);
            result.add(r);
        }
        
        result = Ranges.mergeAdjacent(result);
        
        return result;
    }
    
    
    private ErrorHelper() {
    }
}
