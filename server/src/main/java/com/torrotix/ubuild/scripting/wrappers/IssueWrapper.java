/*
 * Read-only script view of an issue; each getter returns one field of the wrapped Issue unchanged,
 * and the tracker is exposed only by its name, not as an object.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueTracker;

public class IssueWrapper {
    
    private final Issue issue;
    
    public IssueWrapper(Issue issue) {
        this.issue = issue;
    }

    public String getName() {
        return issue.getName();
    }
    
    /**
     * Exposed as id but read from the issue's issue id field.
     */
    public String getId() {
        return issue.getIssueId();
    }
    
    public String getDescription() {
        return issue.getDescription();
    }
    
    public String getUrl() {
        return issue.getUrl();
    }
    
    public String getType() {
        return issue.getType();
    }
    
    public String getStatus() {
        return issue.getStatus();
    }
    
    public String getLastDate() {
        return issue.getLastDate();    
    }
    
    public String getLastTime() {
        return issue.getLastTime();
    }
    
    /**
     * Returns null when the issue has no tracker, so scripts must allow for a missing name.
     */
    public String getIssueTracker() {
        String trackerName = null;
        
        IssueTracker tracker = issue.getIssueTracker();
        if (tracker != null) {
            trackerName = tracker.getName();
        }
        
        return trackerName;
    }
}
