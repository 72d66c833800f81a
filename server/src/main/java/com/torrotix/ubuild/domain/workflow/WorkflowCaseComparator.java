package com.torrotix.ubuild.domain.workflow;

import java.util.Comparator;
import java.util.Date;

/**
 * This class puts workflow cases in order - first,
 * cases of originating workflows, and then by start date.
 *
 */
public class WorkflowCaseComparator implements Comparator<WorkflowCase> {

    /**
     * Cases of originating workflows come first. Within each group, earlier start dates come first
     * and cases with no start date come last; two cases without a start date compare equal. Both
     * cases must have a non-null workflow.
     */
    @Override
    public int compare(WorkflowCase wc1, WorkflowCase wc2) {

        int result = 0;
        Workflow w1 = wc1.getWorkflow();
        Workflow w2 = wc2.getWorkflow();
        
        if (w1.isOriginating() && !w2.isOriginating()) {
            result = -1;
        }
        else if (!w1.isOriginating() && w2.isOriginating()) {
            result = 1;
        }
        else {
            // compare by start date
            Date d1 = wc1.getStartDate();
            Date d2 = wc2.getStartDate();
            if (d1 != null && d2 == null) {
            result = -1;
            }
            else if (d1 == null && d2 != null) {
            result = 1;
            }
            else if (d1 != null) {
            result = d1.compareTo(d2);
            }
        }

        return result;
    }
}
