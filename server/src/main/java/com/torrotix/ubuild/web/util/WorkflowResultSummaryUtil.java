/*
 * Finds a start time from a count and a unit, then asks the metrics factory for the workflow's
 * result summary from that time. ALL_HISTORY ignores timeNum and uses the 1970 epoch date in local
 * time. DAYS, WEEKS and MONTHS step back from now.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.ProcessSuccessReportTimeTypeEnum;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.metrics.MetricsFactory;
import com.torrotix.ubuild.metrics.WorkflowResultSummary;

import java.util.Calendar;

public class WorkflowResultSummaryUtil {
    
    /**
     * The calendar starts at the current time. A time type that matches none of the branches
     * leaves it there.
     */
    public static WorkflowResultSummary getWorkflowResultSummary(
            int timeNum,
            ProcessSuccessReportTimeTypeEnum timeType,
            Workflow workflow
        ) throws PersistenceException {
        
        Calendar cal = Calendar.getInstance();
        if (timeType == ProcessSuccessReportTimeTypeEnum.ALL_HISTORY) {
            cal.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        } else if (timeType == ProcessSuccessReportTimeTypeEnum.DAYS) {
            cal.add(Calendar.DATE, 0 - timeNum);
        } else if (timeType == ProcessSuccessReportTimeTypeEnum.WEEKS) {
            // Weeks are counted as seven days each, so a timeNum of 2 moves the start back 14
            // days.
            cal.add(Calendar.DATE, 0 - (timeNum * 7));
        } else if (timeType == ProcessSuccessReportTimeTypeEnum.MONTHS) {
            // Calendar month arithmetic keeps the day of month where it can. Stepping back one
            // month from the 31st lands on the last day of the shorter month.
            cal.add(Calendar.MONTH, 0 - timeNum);
        }
        
        WorkflowResultSummary workflowResultSummary =
            MetricsFactory.getInstance().getWorkflowResultSummaryForWorkflow(
                Handle.valueOf(workflow),
                cal.getTimeInMillis());
        
        return workflowResultSummary;
    }
}
