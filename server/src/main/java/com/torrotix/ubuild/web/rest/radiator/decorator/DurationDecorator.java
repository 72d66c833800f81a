/*
 * Adds human-readable timing fields to radiator JSON: the duration of the latest build and the
 * time since it ended, plus elapsed time, estimated duration and progress percentage for each
 * current build. Each public method is an independent pass that writes into the "latestBuild"
 * object or into every object in the "currentBuilds" array, and it skips missing parts without
 * error. Every text value goes through Duration.getLeastUnit(true, false). Elapsed time for a
 * current build is measured from now back to its "startDate" string, which must be in DateHelper's
 * long date-time format.
 */
package com.torrotix.ubuild.web.rest.radiator.decorator;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class DurationDecorator extends BaseJSONRenderer {
    
    /**
     * Lazily created shared instance; unlike the other decorators' instance fields, this one is
     * public.
     */
    public static DurationDecorator instance;
    public DurationDecorator() {}
    public static DurationDecorator getInstance() {
        if (instance == null) {
            instance = new DurationDecorator();
        }
        return instance;
    }
    
    public void doLatestBuildDurationTransform(JSONObject json, BuildWorkflowSummary summary)
    throws Exception {
        if (summary != null) {
            // Measured between the summary's start and end dates, so both must be set.
            Duration duration = new Duration(summary.getStartDate(), summary.getEndDate());
            String buildDuration = duration.getLeastUnit(true, false);
            JSONObject latestBuild = json.optJSONObject("latestBuild");
            if (latestBuild != null) {
                put(latestBuild, "duration", buildDuration);
            }
        }
    }
    
    /**
     * Every current build gets the same estimate, built from the average build time in
     * milliseconds.
     */
    public void doEstimatedDurationTransform(JSONObject json, Long averageBuildTime)
    throws Exception {
        if (averageBuildTime != null) {
            Duration duration = new Duration(averageBuildTime);
            String estimatedDuration = duration.getLeastUnit(true, false);
            
            JSONArray currentBuilds = json.optJSONArray("currentBuilds");
            if (currentBuilds != null) {
                for (int i = 0; i < currentBuilds.length(); i++) {
                    JSONObject currentBuild = currentBuilds.optJSONObject(i);
                    if (currentBuild != null) {
                        put(currentBuild, "estimatedDuration", estimatedDuration);
                    }
                }
            }
        }
    }
    
    public void doCurrentBuildDurationTransform(JSONObject json)
    throws Exception {
        
        // process current builds
        JSONArray currentBuilds = json.optJSONArray("currentBuilds");
        if (currentBuilds != null) {
            for (int i = 0; i < currentBuilds.length(); i++) {
                JSONObject currentBuild = currentBuilds.optJSONObject(i);
                if (currentBuild != null) {
                    Duration duration = getDurationFromJson(currentBuild, "startDate");
                    if (duration != null) {
                        put(currentBuild, "duration", duration.getLeastUnit(true, false));
                    }
                }
            }
        }
    }
    
    public void doTimeSinceLatestBuildTransform(JSONObject json, BuildWorkflowSummary summary)
    throws Exception {
        if (summary != null) {
            // Elapsed milliseconds from the latest build's end date to now.
            Duration duration = new Duration(System.currentTimeMillis() - summary.getEndDate().getTime());
            String buildDuration = duration.getLeastUnit(true, false);
            JSONObject latestBuild = json.optJSONObject("latestBuild");
            if (latestBuild != null) {
                put(latestBuild, "timeSinceBuild", buildDuration);
            }
        }
    }
    
    /**
     * Progress is elapsed time as a whole percentage of the average build time, capped at 99 so a
     * running build never shows as complete; with no average it is 99. For example, 90000 ms
     * elapsed against an average of 120000 ms gives 9000000 / 120000 = 75, while 150000 ms gives
     * 125, which is clamped to 99.
     */
    public void doBuildProgressTransform(JSONObject json, Long averageBuildTime)
    throws Exception {
        JSONArray currentBuilds = json.optJSONArray("currentBuilds");
        if (currentBuilds != null) {
            for (int i = 0; i < currentBuilds.length(); i++) {
                JSONObject currentBuild = currentBuilds.optJSONObject(i);
                if (currentBuild != null) {
                    Duration duration = getDurationFromJson(currentBuild, "startDate");
                    // no start date means no progress can be computed
                    if (duration == null) {
                        continue;
                    }
                    long durationMillis = duration.getMillis();
                    int percentage = 99;
                    if (averageBuildTime != null) {
                        percentage = (int)Math.ceil((durationMillis * 100L / averageBuildTime));
                    }
                    if (percentage >= 100) {
                        percentage = 99;
                    }
                    put(currentBuild, "progress", percentage);
                }
            }
        }
    }
    
    /**
     * Returns null when the key is missing or blank, since optString then yields an empty string.
     * An unparseable date makes parse throw, and the exception propagates to the caller.
     */
    private Duration getDurationFromJson(JSONObject json, String dateKey)
    throws Exception {
        Duration duration = null;
        String dateStr = json.optString(dateKey);
        if (!StringUtils.isBlank(dateStr)) {
            DateFormat df = DateHelper.getInstance().getLongDateTimeFormat();
            Date date = df.parse(dateStr);
            if (date != null) {
                Long timeSinceBuild = System.currentTimeMillis() - date.getTime();
                duration = new Duration(timeSinceBuild);
            }
        }
        return duration;
    }
}
