/*
 * Collects what the radiator knows about one process: its name and id, its latest build summary,
 * the builds now running, an optional average build time and a prepared JSON form. The constructor
 * sets only the name and id. Everything else is filled in afterwards through the setters and
 * addCurrentBuild, and is read back through the getters.
 */
package com.torrotix.ubuild.web.rest.radiator.util;

import com.torrotix.ubuild.domain.currentactivity.CurrentActivitySummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;

public class RadiatorBuildSummaryHolder {
    
    private String name;
    private final long id;
    private BuildWorkflowSummary latestBuild;
    /**
     * Starts empty and keeps builds in the order they were added. The comparator in this package
     * ranks a holder by element 0 when the list is non-empty.
     */
    private List<CurrentActivitySummary> currentBuilds = new ArrayList<CurrentActivitySummary>();
    /**
     * Stays null until it is set, which means no average is known.
     */
    private Long averageBuildTime = null;
    /**
     * Held as given and returned as is; this class neither builds it nor reads it.
     */
    private JSONObject json;
    
    public RadiatorBuildSummaryHolder(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }
    
    public long getId() {
        return id;
    }

    public boolean addCurrentBuild(CurrentActivitySummary build) {
        return currentBuilds.add(build);
    }

    public void setLatestBuild(BuildWorkflowSummary latestBuild) {
        this.latestBuild = latestBuild;
    }

    public BuildWorkflowSummary getLatestBuild() {
        return latestBuild;
    }

    public List<CurrentActivitySummary> getCurrentBuilds() {
        // Returns a fresh copy, so a caller that changes the returned list leaves this holder
        // unchanged; builds are added only through addCurrentBuild.
        return new ArrayList<CurrentActivitySummary>(currentBuilds);
    }

    /**
     * Set the current average build time of this process.
     */
    public void setAverageBuildTime(Long averageBuildTime) {
        this.averageBuildTime = averageBuildTime;
    }

    /**
     * Get the current average build time of this process.
     */
    public Long getAverageBuildTime() {
        return averageBuildTime;
    }
    
    public JSONObject getJSON() {
        return json;
    }
    
    public void setJSON(JSONObject json) {
        this.json = json;
    }
    
}
