/*
 * Holds the descriptive fields of one issue together with the build life summaries tied to it. The
 * text fields are fixed at construction. Only the last date and the summary list can change
 * afterwards, and only through the protected methods, so only subclasses or same-package code can
 * change them. Dates are cloned on the way in and on the way out, so a caller holding a Date
 * cannot change the stored one.
 */
package com.torrotix.ubuild.dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A container of build life summaries
 * 
 */
public class IssueSummary implements Serializable {
    private static final long serialVersionUID = 5626071225853849583L;
    // core info
    private String issueId = null;
    private String type = null;
    private String name = null;
    private String description = null;
    private String status = null;
    private Date lastDate = null;
    /**
     * A raw list that receives only BuildLifeSummary objects through addBuildLifeSummary; it
     * starts empty, so the getter returns a zero-length array until something is added.
     */
    private List buildLifeSummaries = new ArrayList();

    /**
     * Constructor
     */
    public IssueSummary(String issueId, String type, String name, String description,
                        String status, Date lastDate) {
        this.issueId = issueId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.status = status;
        setLastDate(lastDate);
    }

    /**
     * @return the issueId
     */
    public String getIssueId() {
        return issueId;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the lastDate
     */
    public Date getLastDate() {
        return (lastDate == null) ? null : (Date) lastDate.clone();
    }

    protected void setLastDate(Date lastDate) {
        this.lastDate = (lastDate == null) ? null : (Date) lastDate.clone();
    }
    
    protected void addBuildLifeSummary(BuildLifeSummary buildLifeSummary) {
        this.buildLifeSummaries.add(buildLifeSummary);
    }
    
    public BuildLifeSummary[] getBuildLifeSummaries() {
        // The array is sized to the list, so toArray fills this array in place and returns it,
        // keeping the order in which summaries were added.
        return (BuildLifeSummary[]) this.buildLifeSummaries.toArray(
                new BuildLifeSummary[this.buildLifeSummaries.size()]);
    }
}
