/*
 * Holds one issue record read from the reporting tables. Its issue id alone decides equality,
 * hashing and ordering. Text fields are set once in the constructor. The property list and the
 * combined date-time are loaded on first request and cached in fields. Properties are fetched
 * through IssueReportingFactory, the same factory that builds Issue objects from query rows, so
 * asking for them runs a reporting query.
 */
package com.torrotix.ubuild.reporting.issue;

import com.torrotix.ubuild.reporting.ReportingValuesHelper;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Issue implements Comparable<Issue> {

    private String name;
    private String issueId;
    private String description;
    private String url;
    private String type;
    private String status;
    private String owner;

    /**
     * Stays null until getPropertiesList first runs. After that it holds the queried list and is
     * never reloaded, even if that list came back empty.
     */
    private List<IssueProperty> properties = null;

    private IssueTracker issueTracker;
    private String lastDate;
    private String lastTime;
    /**
     * Parsed from lastDate and lastTime on the first getLastDateTime call and cached. It is null
     * until then.
     */
    private Date lastDateTime;
    
    public Issue(String name, String issueId, String description, String url, String type, String status, String owner, String lastDate, String lastTime, 
                 IssueTracker issueTracker) {
        // Name is the only argument checked; every other field, issue id included, may be null.
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
        this.issueId = issueId;
        this.description = description;
        this.url = url;
        this.type = type;
        this.status = status;
        this.owner = owner;
        this.lastDate = lastDate;
        this.lastTime = lastTime;
        this.issueTracker = issueTracker;
    }

    public String getName() {
        return name;
    }
    
    public String getIssueId() {
        return issueId;
    }

    public String getDescription() {
        return description;
    }
    
    public String getOwner() {
        return owner;
    }

    public String getUrl() {
        return url;
    }
    
    public String getType() {
        return type;
    }
    
    public String getStatus() {
        return status;
    }
    
    public List<IssueProperty> getPropertiesList() {
        if (properties == null) {
            initProperties();
        }
        // Returns a read-only view, so callers cannot alter the cached list that later calls
        // share.
        return Collections.unmodifiableList(properties);
    }

    public IssueTracker getIssueTracker() {
        return issueTracker;
    }
    
    public String getLastDate() {
        return lastDate;
    }

    public String getLastTime() {
        return lastTime;
    }
    
    public Date getLastDateTime() {
        if (lastDateTime == null) {
            try {
                // Parsing runs only while the cache is null, so a failed parse is tried again, and
                // fails again, on each later call.
                lastDateTime = new ReportingValuesHelper().getDateTimeFromStrings(lastDate, lastTime);
            }
            catch (ParseException e) {
                throw new RuntimeException("Unable to parse Issue date from: " + lastDate + " " + lastTime, e);
            }
        }
        return lastDateTime;
    }

    private void initProperties() {
        properties = IssueReportingFactory.getInstance().getIssuePropertiesForIssue(this);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "Issue[Id: " + issueId + ", Name: " + name + "]";
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof Issue) {
            Issue other = (Issue) obj;
            // Only issue ids are compared, so two Issue objects with different names, statuses or
            // trackers but the same id are equal.
            if (other.getIssueId().equals(this.getIssueId())) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The hash comes from the issue id alone, matching equals.
        return (issueId == null ? 0 : issueId.hashCode()) * 37;
    }
    


    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Issue sourceChangeSet) {
        // Orders by the id text, so ids compare character by character: "10" sorts before "9".
        return getIssueId().compareTo(sourceChangeSet.getIssueId());
    }
}
