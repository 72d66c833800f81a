/*
 * Serializable summary of a workflow's runs: total and successful counts and durations, plus two
 * derived display strings.
 */
package com.torrotix.ubuild.metrics;

import com.torrotix.integration.origami.commons.util.Duration;

import java.io.Serializable;

public class WorkflowResultSummary implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private long successDuration = 0;
    private long totalDuration = 0;
    private long successCount = 0;
    private long totalCount = 0;
    
    public WorkflowResultSummary(long successDuration, long totalDuration, long successCount, long totalCount) {
        this.successDuration = successDuration;
        this.totalDuration = totalDuration;
        this.successCount = successCount;
        this.totalCount = totalCount;
    }

    public long getSuccessDuration() {
        return successDuration;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public long getTotalCount() {
        return totalCount;
    }
    
    /**
     * Integer percent with truncation: 7 successes of 9 runs gives 700 / 9 = 77, returned as "77";
     * zero total runs gives "0" rather than dividing by zero.
     */
    public String getSuccessPercent() {
        int percent = 0;
        if (totalCount > 0) {
            percent = (int)((successCount * 100) / totalCount);
        }
        return String.valueOf(percent);
    }
    
    /**
     * Average is totalDuration divided by totalCount with integer truncation, 0 when there are no
     * runs, and is then formatted by Duration.getLeastUnit(true, false).
     */
    public String getAvgDuration() {
        long avgDuration = 0;
        if (totalCount > 0) {
            avgDuration = totalDuration / totalCount;
        }
        Duration d = new Duration(avgDuration); 
        return d.getLeastUnit(true,false);
    }
    
    
    
}
