package com.torrotix.ubuild.reporting.sourcechange;

import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueReportingFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A ChangeSet object.
 *
 */
public class ChangeSet implements Comparable<ChangeSet> {
    /**
     * Properties, changes, builds, source changes and issues are each fetched from a reporting
     * factory on first access. They are then cached for the life of this object.
     */
    private static final Logger log = Logger.getLogger(ChangeSet.class);
    
    private String changeSetId;
    private String scmId;
    private String changeDate;
    private String changeTime;
    private String changeModule;
    private String changeBranch;
    private String comment;
    private Date date;
    private Long changedFiles;
    private List<Issue> issues;
    
    private List<ChangeSetProperty> properties = null;
    private List<Change> changes = null;
    private List<BuildWithChanges> builds;
    private List<SourceChange> sourceChanges;
    private SourceConfig sourceConfig;
    private RepositoryUser repositoryUser;
    
    /**
     * Constructor.
     * 
     * @param changeSetId
     * @param scmId
     * @param changeDate
     * @param changeTime
     * @param changeModule
     * @param changeBranch
     * @param comment
     * @param changedFiles
     * @param sourceConfig
     * @param repositoryUser
     */
    public ChangeSet(String changeSetId, 
            String scmId, 
            String changeDate, 
            String changeTime,
            String changeModule, 
            String changeBranch, 
            String comment,
            Long changedFiles,
            SourceConfig sourceConfig,
            RepositoryUser repositoryUser) {
        
        // These six values are required. scmId, changeModule, changeBranch and comment may be
        // null.
        if (changeSetId == null) {
            throw new NullPointerException("changeSetId cannot be null");
        }
        if (changeDate == null) {
            throw new NullPointerException("changeDate cannot be null");
        }
        if (changeTime == null) {
            throw new NullPointerException("changeTime cannot be null");
        }
        if (changedFiles == null) {
            throw new NullPointerException("changedFiles cannot be null");
        }
        if (sourceConfig == null) {
            throw new NullPointerException("sourceConfig cannot be null");
        }
        if (repositoryUser == null) {
            throw new NullPointerException("repositoryUser cannot be null");
        }
        
        this.changeSetId = changeSetId;
        this.scmId = scmId;
        this.changeDate = changeDate;
        this.changeTime = changeTime;
        this.changeModule = changeModule;
        this.changeBranch = changeBranch;
        this.comment = comment;
        this.changedFiles = changedFiles;
        this.sourceConfig = sourceConfig;
        this.repositoryUser = repositoryUser;

        // A parse failure is only logged. date then stays null and construction still succeeds.
        try {
            date = (new ReportingValuesHelper()).getDateTimeFromStrings(changeDate, changeTime);   
        }
        catch (ParseException e) {
            log.warn("Unable to parse changeset date: " + changeDate + " " + changeTime 
                + " for Changeset: " + changeSetId);
        }
    }
    
    /**
     * @return The unique id of this changeset.
     */
    public String getChangeSetId()  {
        return changeSetId;
    }
    
    /**
     * @return The SCM id of this change set.
     */
    public String getScmId() {
        return scmId;
    }
    
    /**
     * 
     * @return The change date.
     */
    public String getChangeDate() {
        return changeDate;
    }
    
    /**
     * 
     * @return The change time.
     */
    public String getChangeTime() {
        return changeTime;
    }
    
    /**
     * 
     * @return The Date object that combines the changeDate and the changeTime.
     */
    public Date getDate() {
        return date;
    }
    
    /**
     *
     * @return The change module.
     */
    public String getChangeModule() {
        return changeModule;
    }
    
    /**
     * 
     * @return The change branch.
     */
    public String getChangeBranch() {
        return changeBranch;
    }
    
    /**
     * 
     * @return The comment from this change.
     */
    public String getComment() {
        return comment;
    }

    /**
     * 
     * @return the number of changed files
     */
    public Long getChangedFiles() {
        return changedFiles;
    }
    
    /**
     * 
     * @return The SourceConfig that this ChangeSet belongs to.
     */
    public SourceConfig getSourceConfig() {
        return sourceConfig;
    }

    /**
     * 
     * @return The repository user who made this ChangeSet.
     */
    public RepositoryUser getRepositoryUser() {
        return repositoryUser;
    }
    
    /**
     * 
     * @return A list of ChangeSetProperty objects associated with this ChangeSet.
     */
    public List<ChangeSetProperty> getPropertiesList() {
        if (properties == null) {
            initProperties();
        }
        
        return Collections.unmodifiableList(properties);
    }
    
    /**
     * 
     * @return A Properties object populated from the change set properties.
     */
    public Properties getProperties() {
        if (properties == null) {
            initProperties();
        }
        
        Properties props = new Properties();
        // Properties is a Hashtable, so a null name or value throws NullPointerException here. A
        // repeated name keeps the last value put.
        for (ChangeSetProperty property :  properties) {
            props.put(property.getPropertyName(), property.getPropertyValue());
        }
        
        return props;
    }
    
    /**
     * 
     * @return A list of Change objects associated with this ChangeSet.
     */
    public List<Change> getChanges() {
        if (changes == null) {
            initChanges();
        }
        
        return Collections.unmodifiableList(changes);
    }
    
    /**
     * 
     * @return A list of Builds that are associated with this ChangeSet.
     */
    public List<BuildWithChanges> getBuilds() {
        if (builds == null) {
            builds = SourceChangeReportingFactory.getInstance()
                .getBuildsWithChangesForChangeSet(getChangeSetId());
        }
        
        // A copy is returned so callers can change it without touching the cache. Builds are
        // looked up by change set id only.
        return new ArrayList<BuildWithChanges>(builds);
    }
    
    /**
     * 
     * @return A list of Source Changes that are associated with this ChangeSet.
     */
    public List<SourceChange> getSourceChanges() {
        if (sourceChanges == null) {
            sourceChanges = SourceChangeReportingFactory.getInstance()
                .getSourceChangesForChangeSet(this);
        }
        
        return new ArrayList<SourceChange>(sourceChanges);
    }
    
    /**
     * If this runs before getSourceChanges, the list it creates stops getSourceChanges from ever
     * querying the factory.
     */
    void addSourceChange(SourceChange sourceChange) {
        if (sourceChanges == null) {
            sourceChanges = new ArrayList<SourceChange>();
        }
        
        sourceChanges.add(sourceChange);
    }
    
    /**
     * 
     * @return A list of Issues that are associated with this ChangeSet.
     */
    public List<Issue> getIssues() {
        // initIssues loads and sorts only on the first call. Later calls return copies of the
        // already sorted cache.
        initIssues();
        return new ArrayList<Issue>(issues);
    }

    private void initProperties() {
        properties = SourceChangeReportingFactory.getInstance()
            .getChangeSetPropertiesForChangeSet(this);
    }
    
    private void initChanges() {
        changes = SourceChangeReportingFactory.getInstance().getChangesForChangeSet(this);
    }
    
    private void initIssues() {
        if (issues == null) {
            issues = IssueReportingFactory.getInstance().getIssuesForChangeSet(this);
            
            // This sorts the factory's list in place by Issue's natural order, so that list must
            // be modifiable.
            Collections.sort(issues);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        
        if (obj instanceof ChangeSet) {
            ChangeSet cs = (ChangeSet) obj;
            // Equality rests on changeSetId alone, which the constructor makes non-null.
            if (cs.getChangeSetId().equals(this.getChangeSetId())) {
                result = true;
            }
        }
        
        return result;
    }

    @Override
    public String toString() {
        return "ChangeSet[" + this.getChangeSetId() + "]"; 
    }
    
    @Override
    public int hashCode() {
        return 11 * this.getChangeSetId().hashCode();
    }

    @Override
    public int compareTo(ChangeSet changeSet) {
        // This delegates to the comparator so the natural order is the same newest-first order.
        return new ChangeSetComparator().compare(this, changeSet);
    }
}
