package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.reporting.coverage.CoverageReporting;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueReportingFactory;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.runtime.scripting.helpers.DependencyHelper;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.csindex.CodestationIndexService;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.summary.BuildWorkflowSummaryService;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A collection of data relevant to the build of a single build profile.
 * 
 * When a build profile is run, a build life is created to store all of the data for that run.
 */
public class BuildLife extends AbstractPersistent
implements LifecycleStoreRestore, LifecycleDelete,
        CodestationCompatibleBuildLife, PropertyValueHolder<PropertyValue> {

    private static final Logger log = Logger.getLogger(BuildLife.class);
    private static final long serialVersionUID = 4272406632845321197L;
    
    public static final String CODESTATION_REPO_ID = "codestation.repo.id";
    
    /** Null until profileHandle is dereferenced (lazy dereference, in getter) or profile is set. */
    private transient BuildProfile profile = null;
    /** The profile of this build */
    protected Handle profileHandle = null;

    /** Null until userHandle is dereferenced (lazy dereference, in getter) or user is set. */
    private transient UBuildUser user = null;
    /** The user who initiated this build */
    protected Handle userHandle = null;

    /** Null until dependencyPlanHandle is set in {@link #setDependencyPlan(PersistentDependencyPlan)} or after
      * dependencyPlanHandle is dereferenced (lazy dereference, in {@link #getDependencyPlan()}).*/
    private transient PersistentDependencyPlan dependencyPlan = null;
    /** The handle to the dependency plan associated with this build life (if any) */
    protected Handle dependencyPlanHandle = null;

    /** true if this build life should be flagged as inactive */
    protected boolean deactivateRequest = false;

    /** true if this buildlife is in the cleanup state */
    protected boolean inactive = false;

    /** The workspace date that was asked for */
    protected Date requestedWorkspaceDate = null;

    /** The workspace date that was really used */
    protected Date actualWorkspaceDate = null;

    /** The start date */
    protected Date startDate = null;

    /** True if this buildlife is for Preflight */
    protected boolean preflight;

    /** List of supplemental information links */
    protected transient PersistentList<BuildLifeLink> linkList = null;

    /** List of supplemental notes */
    protected transient PersistentList<BuildLifeNote> noteList = null;

    /** List of assigned statuses */
    protected transient PersistentList<BuildLifeStatus> statusList = null;

    /** Set of labels for this buildlife */
    protected transient PersistentSet<BuildLifeLabel> labelSet = null;

    /** list of statuses that should trigger an event to be sent for during a flush */
    protected transient ListEntry<BuildLifeStatus>[] statusToFireList = null;

    /** List of stamps */
    protected transient PersistentList<BuildLifeStamp> stampList = null;

    /** Map of runtime properties */
    protected transient PersistentMap <String, PropertyValue> name2property = null;

    /** List of dependency buildlives */
    protected transient PersistentList<CodestationCompatibleBuildLife> depBuildLifeList = null;

    /** List of parent buildlives */
    protected transient List<CodestationCompatibleBuildLife> parentBuildLifeList = null;

    /** List of all nonCs dependency buildlives */
    protected transient Set<BuildLife> allNonCsDependencyBuildLives = null;

    /** The request that created this buildlife; lazily taken from the originating workflow if not set. */
    protected transient BuildRequest originatingRequest = null;

    /** Workflow case that caused this buildlife to be created. */
    protected transient WorkflowCase originatingWorkflow = null;

    /** Set of sourcechanges. */
    protected transient List<SourceChange> changeSetList = null;
    
    /** Set of issues. */
    protected transient List<Issue> issueList = null;

    /** Set of test reports. */
    protected transient List<TestReport> testReportList = null;

    /** Set of coverage reports. */
    protected transient List<CoverageReport> coverageReportList = null;

    /** Set of source analytic reports. */
    protected transient List<SourceAnalyticReport> sourceAnalyticReportList = null;

    /** Set of source analytic summary reports. */
    protected transient List<SourceAnalyticSummaryReport> sourceAnalyticSummaryReportList = null;

    /** Set of dependency changes. */
    protected transient List<DependencyHelper.DependencyChange> dependencyChangeList = null;

    /** next buildlife for this profile that was run after this buildlife */
    protected transient BuildLife nextBuildLife = null;

    /** previous buildlife for this profile that was run before this buildlife */
    protected transient BuildLife prevBuildLife = null;

    /** previous completed buildlife for this profile that was run before this buildlife */
    protected transient BuildLife prevCompletedBuildLife = null;

    /** List of objects to be deleted once this buildlife is deleted. */
    private transient List<LifecycleDelete> postDeleteList = new ArrayList<LifecycleDelete>();

    /** Identifier for the codestation repository to delete when the build life is archived or deleted. */
    private transient UUID codestationRepositoryIdToDelete;

    /**
     * Constructor for BuildLife
     * @param request BuildRequest
     * @throws IllegalArgumentException if request is null or if BuildProfile is missing therein
     */
    public BuildLife(BuildRequest request) {
        this(true);

        if (request == null) {
            throw new IllegalArgumentException("Request is required to create a build life.");
        }

        if (request.getBuildProfile() == null) {
            throw new IllegalArgumentException("Invalid request to create a build life from. " +
                "Build profile is missing.");
        }

        // Set directly so that getOriginatingRequest does not need to go through the originating
        // workflow.
        this.originatingRequest = request;
        this.setProfile(request.getBuildProfile());
        this.setUser(request.getUser());
        this.setPreflight(request.isPreflight());

        this.startDate = new Date();
        
        // Must run after setProfile. Setting the repository id property goes through
        // initProperties, and that asserts PROJECT_VIEW on the profile's project. Because
        // this(true) made the build life new, the property map starts empty and nothing is
        // restored. If the repository cannot be created, the RuntimeException aborts construction.
        generateCodestationRepositoryId();
    }

    /**
     * Protected constructor, use factory to restore.
     * @param isNew boolean
     */
    protected BuildLife(boolean isNew) {
        super(isNew);
    }

    /**
     * Sets the owner.
     * @param user User
     */
    protected void setUser(UBuildUser user) {
        Handle userHandle = Handle.valueOf(user);

        // Marked dirty only when the user actually changes. Both the handle and the cached user
        // are replaced together.
        if (!ObjectUtil.isEqual(this.userHandle, userHandle)) {
            this.setDirty();

            this.userHandle = userHandle;
            this.user = user;
        }
    }

    /**
     * Returns true if this buildlife was created by a preflight build.
     * @return boolean
     */
    public boolean isPreflight() {
        return this.preflight;
    }

    /**
     * Marks this buildlife as part of a preflight build.
     * @param preflight boolean
     */
    public void setPreflight(boolean preflight) {
        if (this.preflight != preflight) {
            this.setDirty();
            this.preflight = preflight;
        }
    }

    /**
     * Returns the owner.
     * @return the user
     */
    public UBuildUser getUser() {
        // The user is dereferenced lazily from the handle and cached until setUser replaces it.
        if (this.user == null && this.userHandle != null) {
            this.user = (UBuildUser) this.userHandle.dereference();
        }

        return this.user;
    }

    /**
     * Sets the BuildProfile to search for
     * @param profile BuildProfile (required)
     */
    protected void setProfile(BuildProfile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("BuildProfile is required");
        }

        Handle profileHandle = Handle.valueOf(profile);
        // Marked dirty only when the profile actually changes.
        if (!ObjectUtil.isEqual(this.profileHandle, profileHandle)) {
            this.setDirty();

            this.profileHandle = profileHandle;
            this.profile = profile;
        }
    }

    /**
     * Returns the profile
     * @return BuildProfile
     */
    public BuildProfile getProfile() {
        if (this.profile == null && this.profileHandle != null) {
            this.profile = (BuildProfile) this.profileHandle.dereference();
        }

        return this.profile;
    }

    /**
     * Returns the NamedHandle for the project.
     * @return the Handle
     */
    protected Handle getProjectHandle() {
        return getProfile().getProjectNamedHandle();
    }

    /**
     * Lazy initialize of the notes.
     */
    private synchronized void initNotes() {
        // The permission is checked on every call, even when the notes are already loaded.
        this.assertReadPermission();

        if (this.noteList == null) {
            try {
                BuildLifeNote[] notes =
                    BuildLifeFactory.getInstance().restoreAllNotesForBuildLife(this);

                this.noteList =
                    new PersistentArrayList<BuildLifeNote>(notes);
                // Restored notes get this build life as owner, just like newly added ones.
                for (BuildLifeNote note : notes) {
                    note.setOwner(this);
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(
                        "unable to restore notes for buildlife", e);
            }
        }
    }

    /**
     * Add a note.
     * @param note String
     */
    public void addNote(String note) {
        this.addNote(new BuildLifeNote(note, UnitOfWork.getCurrent().getUser()));
    }

    /**
     * Add a note.
     * @param note BuildlifeNote
     */
    public void addNote(BuildLifeNote note) {
        this.initNotes();

        // Adding a note that is already in the list does nothing and leaves the build life clean.
        if (!this.noteList.contains(note)) {
            this.setDirty();

            note.setOwner(this);
            this.noteList.add(note);
        }
    }

    /**
     * Get notes.
     * @return BuildLifeNote[]
     */
    public BuildLifeNote[] getNotes() {
        this.initNotes();

        BuildLifeNote[] result = new BuildLifeNote[this.noteList.size()];
        this.noteList.toArray(result);
        return result;
    }

    /**
     * Lazy initialize of the links.
     */
    private synchronized void initLinks() {
        // Unlike initNotes, read permission is checked only when the links are first loaded.
        if (this.linkList == null) {
            this.assertReadPermission();

            try {
                BuildLifeLink[] links =
                    BuildLifeFactory.getInstance().restoreAllLinksForBuildLife(this);

                this.linkList =
                    new PersistentArrayList<BuildLifeLink>(links);
                for (BuildLifeLink link : links) {
                    link.setOwner(this);
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(
                        "Unable to restore links for build life", e);
            }
        }
    }

    /**
     * Add a link.
     * @param name String
     * @param url String
     */
    public void addLink(String name, String url) {
        this.addLink(new BuildLifeLink(url, name));
    }

    /**
     * Add a link.
     * @param name String
     * @param url String
     * @param description String
     */
    public void addLink(String name, String url, String description) {
        this.addLink(new BuildLifeLink(url, name, description));
    }

    /**
     * Add a link.
     * @param link BuildLifeLink
     */
    public void addLink(BuildLifeLink link) {
        this.initLinks();

        if (!this.linkList.contains(link)) {
            this.setDirty();

            link.setOwner(this);
            this.linkList.add(link);
        }
    }

    /**
     * Get links.
     * @return BuildLifeLink[]
     */
    public BuildLifeLink[] getLinks() {
        this.initLinks();

        BuildLifeLink[] result = new BuildLifeLink[this.linkList.size()];
        this.linkList.toArray(result);
        return result;
    }

    /**
     * Sets up status array.
     */
    protected void initStatusArray() {
        if (this.statusList == null) {
            // A new build life has no stored statuses, so it starts empty without a database call.
            if (this.isNew()) {
                this.statusList = new PersistentArrayList<BuildLifeStatus>();
            }
            else {
                try {
                    BuildLifeStatus[] array = null;
                    array =
                        BuildLifeFactory.getInstance().lazyRestoreStatusArrayForBuildLife(this);
                    this.statusList = new PersistentArrayList<BuildLifeStatus>(Arrays.asList(array));
                    for (BuildLifeStatus st : this.statusList) {
                        st.setOwner(this);
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns true if this buildlife has the given status
     * @param status Status
     * @return boolean
     */
    public boolean hasStatus(Status status) {
        this.initStatusArray();
        boolean hasStatus = false;

        BuildLifeStatus[] statusArray = this.getStatusArray();
        for (BuildLifeStatus element : statusArray) {
            if (element.getStatus().equals(status)) {
                hasStatus = true;
                break;
            }
        }

        return hasStatus;
    }

    /**
     * Adds a status
     * @param status Status
     * @param origin BuildLifeStatusOrigin
     */
    public void addStatus(Status status, BuildLifeStatusOrigin origin) {
        this.addStatus(new BuildLifeStatus(status, origin));
    }

    /**
     * Adds a status
     * @param status BuildLifeStatus
     */
    public void addStatus(BuildLifeStatus status) {
        this.initStatusArray();
        this.setDirty();
        status.setOwner(this);

        this.statusList.add(status);
    }

    /**
     * Removes a status
     * @param status BuildLifeStatus
     */
    public void removeStatus(BuildLifeStatus status) {
        this.initStatusArray();
        this.setDirty();
        this.statusList.remove(status);
    }

    /**
     * Gets the statusList field as an array.
     * @return BuildLifeStatus[]
     */
    public BuildLifeStatus[] getStatusArray() {
        this.initStatusArray();

        BuildLifeStatus[] result = new BuildLifeStatus[this.statusList.size()];
        this.statusList.toArray(result);
        return result;
    }

    /**
     * Gets the statusList field as an array.
     * This array is in descending order of when the status was assigned.
     * @return BuildLifeStatus[]
     */
    public BuildLifeStatus[] getDescendingStatusArray() {
        BuildLifeStatus[] statusArray = this.getStatusArray();

        BuildLifeStatus[] result = statusArray.clone();
        ArrayUtils.reverse(result);

        return result;
    }

    /**
     * Returns the most-recently applied status.
     * @return BuildLifeStatus
     */
    public BuildLifeStatus getLatestStatus() {
        BuildLifeStatus[] statusArray = this.getStatusArray();

        BuildLifeStatus latest = null;   // return null if nothing
        for (BuildLifeStatus element : statusArray) {
            // Strictly after, so when dates tie the first status in list order is kept. An empty
            // list returns null.
            if (latest == null || element.getDateAssigned().after(latest.getDateAssigned())) {
                latest = element;
            }
        }

        return latest;
    }

    /**
     * Returns an array of BuildLifeStatus assigned after the given date.
     * @param startDate Date
     * @return BuildLifeStatus[]
     */
    public BuildLifeStatus[] getLatestStatuses(Date startDate) {
        BuildLifeStatus[] statusArray = this.getStatusArray();

        List<BuildLifeStatus> resultList = new ArrayList<BuildLifeStatus>();
        for (BuildLifeStatus element : statusArray) {
            // Null entries are skipped, and only statuses assigned strictly after startDate are
            // included.
            if (element != null && element.getDateAssigned().after(startDate)) {
                resultList.add(element);
            }
        }

        BuildLifeStatus[] resultArray = new BuildLifeStatus[resultList.size()];
        resultList.toArray(resultArray);

        return resultArray;
    }

    /**
     * Initialize the array that will contain the list of changes.
     */
    private void initChangeSets() {
        this.assertReadPermission();

        if (this.changeSetList == null) {
            if (this.isNew()) {
                this.changeSetList = new ArrayList<SourceChange>();
            }
            else {
                SourceChangeReportingFactory factory =
                    SourceChangeReportingFactory.getInstance();

                this.changeSetList = factory.getSourceChangesForBuildLife(this);
            }
        }
    }

    /**
     * Gets the changeSetList field as an array.
     * @return SourceChange[]
     */
    public SourceChange[] getChangeSetArray() {
        return this.getChangeSets().toArray(new SourceChange[0]);
    }

    /**
     * Gets the changeSetList.
     * @return unmodifiable List of SourceChange
     */
    public List<SourceChange> getChangeSets() {
        this.initChangeSets();

        // The cached list is shared, so callers only get a read-only view.
        return Collections.unmodifiableList(this.changeSetList);
    }

    /**
     * Sets up stamp array.
     */
    protected void initStampArray() {
        if (this.stampList == null) {
            // A new build life starts with an empty stamp list without a database call. Restored
            // stamps are not given an owner here.
            if (this.isNew()) {
                this.stampList = new PersistentArrayList<BuildLifeStamp>();
            }
            else {
                try {
                    BuildLifeStamp[] array = null;
                    array =
                        BuildLifeFactory.getInstance().lazyRestoreStampArrayForBuildLife(this);
                    this.stampList = new PersistentArrayList<BuildLifeStamp>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Adds a stamp
     * 
     * @param stampString - the stamp string
     * @param stampJob - the job applying the stamp
     * @throws AuthorizationException if not called during a build
     */
    public void addStamp(String stampString, JobTrace stampJob) throws AuthorizationException {
        // Job stamps are accepted only while the current unit of work runs as the UBuild system
        // user, that is, during a build.
        if (!UnitOfWork.getCurrent().getUser().isUBuild()) {
            throw new AuthorizationException("Stamp applied by a job can only be applied during a build.");
        }

        this.initStampArray();
        this.setDirty();

        BuildLifeStampOrigin origin = new BuildLifeStampOriginJobTrace(stampJob);
        BuildLifeStamp result = new BuildLifeStamp(stampString, origin);
        this.stampList.add(result);
    }

    /**
     * Adds a manual stamp
     * @param stampString String
     * @throws AuthorizationException if user does not have appropriate permissions
     */
    public void addManualStamp(String stampString) throws AuthorizationException {
        // Manual stamps need MANUALLY_ADD_STAMP, and the origin records the current user.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STAMP);

        this.initStampArray();
        this.setDirty();

        UnitOfWork uow = UnitOfWork.getCurrent();
        UBuildUser user = uow.getUser();

        BuildLifeStampOrigin origin = new BuildLifeStampOriginUser(user);
        BuildLifeStamp result = new BuildLifeStamp(stampString, origin);
        this.stampList.add(result);
    }

    /**
     * Indicates whether this buildlife has the given stamp
     * @param stamp String
     * @return boolean
     */
    public boolean hasStamp(String stamp) {
        this.initStampArray();
        boolean hasStamp = false;

        BuildLifeStamp[] stampArray = this.getStampArray();
        for (BuildLifeStamp element : stampArray) {
            // An exact, case-sensitive comparison with each stored stamp value.
            if (element.getStampValue().equals(stamp)) {
                hasStamp = true;
                break;
            }
        }

        return hasStamp;
    }

    /**
     * Indicates whether this buildlife matches the given stamp.
     * Regular expression matching based.
     * @param stamp String
     * @return boolean
     */
    public boolean matchesStamp(String stamp) {
        this.initStampArray();
        boolean hasStamp = false;

        BuildLifeStamp[] stampArray = this.getStampArray();
        for (BuildLifeStamp element : stampArray) {
            // The argument is a regular expression that must match the whole stamp value. An
            // invalid pattern throws PatternSyntaxException.
            if (element.getStampValue().matches(stamp)) {
                hasStamp = true;
                break;
            }
        }

        return hasStamp;
    }

    /**
     * Indicates whether this buildlife matches the given stamp.
     * Sql based matching - same than "like" in SQL
     * Note that '?' represents exactly one of any character while '*' means any or zero characters.
     * @param stamp String
     * @return boolean
     */
    public boolean matchesStampSqlStyle(String stamp) {
        this.initStampArray();
        boolean hasStamp = false;

        BuildLifeStamp[] stampArray = this.getStampArray();
        String regexStampPattern = this.getRegexPatternForSqlLikePattern(stamp);
        for (BuildLifeStamp element : stampArray) {
            if (element.getStampValue().matches(regexStampPattern)) {
                hasStamp = true;
                break;
            }
        }

        return hasStamp;
    }

    /**
     * Manually add a status
     * @param status Status
     * @throws AuthorizationException if user does not have appropriate permissions
     */
    public void addManualStatus(Status status) throws AuthorizationException {
        // No duplicate check, so the same status can be added manually more than once.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STATUS);

        this.initStatusArray();

        UnitOfWork uow = UnitOfWork.getCurrent();
        UBuildUser user = uow.getUser();
        BuildLifeStatusOrigin origin = new BuildLifeStatusOriginUser(user);
        BuildLifeStatus result = new BuildLifeStatus(status, origin);
        this.statusList.add(result);
        this.setDirty();
    }

    /**
     * Manually delete a status
     * @param blStatus Status
     * @throws AuthorizationException if user does not have appropriate permissions
     */
    public void deleteManualStatus(BuildLifeStatus blStatus) throws AuthorizationException {
        // Deletion is checked against MANUALLY_ADD_STATUS. Only statuses with a user origin may be
        // removed this way, and statuses applied by builds are rejected.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STATUS);

        this.initStatusArray();
        // A status that is not in this build life's list is rejected before its origin is
        // inspected.
        if (!this.statusList.contains(blStatus)) {
            throw new IllegalArgumentException(TranslateMessage.translate("StatusNotFoundInList"));
        }

        BuildLifeStatusOrigin statusOrigin = blStatus.getOrigin();
        if (!(statusOrigin instanceof BuildLifeStatusOriginUser)) {
            throw new IllegalArgumentException(TranslateMessage.translate("StatusOriginIsNotUser"));
        }
        this.statusList.remove(blStatus);
        this.setDirty();
    }

    /**
     * Check if the BuildLife has any statuses that were manually applied by a user
     * @return true if a status with a user origin exists
     */
    public boolean hasManualStatus() {
        this.initStatusArray();
        boolean result = false;
        for (BuildLifeStatus bls : this.statusList) {
            if (bls.getOrigin() instanceof BuildLifeStatusOriginUser) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Helper method converting a sql style stamp pattern to a regular expression pattern.
     * @param sqlLikePattern
     * @return A regular expression pattern extracted from the sql style pattern.
     */
    protected String getRegexPatternForSqlLikePattern(String sqlLikePattern) {
        // Turns a SQL LIKE style pattern into a Java regex. First, every regex metacharacter
        // except '*' and '?' gets a backslash ($0 is the matched character). Then '*' becomes ".*"
        // and '?' becomes ".". For example, "1.0-*" becomes "1\.0-.*" and "v?.2" becomes "v.\.2".
        // String.matches must match the whole stamp, so "1.0" does not match "1.0.5" unless a
        // trailing '*' is given.
        return sqlLikePattern.replaceAll("[()\\[\\]$^+.\\\\|{}]", "\\\\$0").
        replace("*", ".*").replace('?', '.');
    }

    /**
     * Remove a stamp from the build life
     * @param blstamp BuildLifeStamp
     */
    public void removeStamp(BuildLifeStamp blstamp) {
        this.initStampArray();
        this.setDirty();
        this.stampList.remove(blstamp);
    }

    /**
     * Gets the stampList field as an array.
     * @return BuildLifeStamp[]
     */
    public BuildLifeStamp[] getStampArray() {
        this.initStampArray();

        BuildLifeStamp[] result = new BuildLifeStamp[this.stampList.size()];
        this.stampList.toArray(result);
        return result;
    }

    /**
     * Gets the stampList field as an array in descending order of date stamped.
     * @return BuildLifeStamp[]
     */
    public BuildLifeStamp[] getDescendingStampArray() {
        BuildLifeStamp[] stampArray = this.getStampArray();

        BuildLifeStamp[] result = stampArray.clone();
        ArrayUtils.reverse(result);

        return result;
    }

    /**
     * Returns the most-recently applied stamp.
     * @return BuildLifeStamp
     */
    public BuildLifeStamp getLatestStamp() {
        BuildLifeStamp[] stampArray = this.getStampArray();

        BuildLifeStamp latest = null;   // return null if nothing
        for (BuildLifeStamp element : stampArray) {
            // Strictly after, so when stamp dates tie the first stamp in list order wins. Returns
            // null when there are no stamps.
            if (latest == null || element.getStampDate().after(latest.getStampDate())) {
                latest = element;
            }
        }

        return latest;
    }

    /**
     * Initialize if needed.
     */
    protected void initProperties() {
        this.assertReadPermission();

        if (this.name2property == null) {
            if (this.isNew()) {
                this.name2property = new PersistentHashMap <String, PropertyValue>();
            }
            else {
                try {
                    // name2property is not assigned here for a restored build life. Filling it is
                    // left to lazyRestorePropertiesForBuildLife.
                    BuildLifeFactory.getInstance().lazyRestorePropertiesForBuildLife(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Sets a non-secure property value
     * @param name String
     * @param value String
     */
    @Deprecated
    public void setProperty(String name, String value) {
        this.setPropertyValue(name, value, false);
    }

    /**
     * Sets a property value
     * @param name String
     * @param value PropertyValue
     */
    @Override
    public void setPropertyValue(String name, PropertyValue value) {
        // Blank or whitespace-only names are rejected before any lookup.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }

        // This lookup also initializes name2property, which getPropertyMap below returns without
        // initializing.
        PropertyValue oldValue = this.getPropertyValue(name);

        // Marked dirty only when the value actually changes, by ObjectUtil.isEqual.
        if (!ObjectUtil.isEqual(value, oldValue)) {
            this.setDirty();

            // A null PropertyValue, or one whose value is null, removes the entry instead of
            // storing it. This is how removePropertyValue works.
            if (value == null || value.getValue() == null) {
                this.getPropertyMap().remove(name);
            }
            else {
                this.getPropertyMap().put(name, value);
            }
        }
    }

    /**
     * Gets the map of properties.
     * @return Map String, PropertyValue
     */
    protected PersistentMap <String, PropertyValue> getPropertyMap() {
        return name2property;
    }

    /**
     * Removes a property.
     * @param name String.
     */
    @Override
    public void removePropertyValue(String name) {
        this.setPropertyValue(name, null);
    }

    /**
     * Sets a property value
     * @param name String
     * @param value String
     * @param secure boolean - whether the property contains sensitive data
     */
    @Override
    public void setPropertyValue(String name, String value, boolean secure) {
        this.setPropertyValue(name, new PropertyValue(value, secure));
    }

    /**
     * Returns the property with the given name.
     * Null if undefined.
     * @param name String
     * @return String
     */
    @Deprecated
    public String getProperty(String name) {
        String result = null;
        this.initProperties();

        PropertyValue propValue = this.name2property.get(name);
        if (propValue != null) {
            result = propValue.getValue();
        }

        return result;
    }

    /**
     * Returns the property with the given name.
     * Null if undefined.
     * @param name String
     * @return PropertyValue
     */
    @Override
    public PropertyValue getPropertyValue(String name) {
        this.initProperties();

        return this.name2property.get(name);
    }

    /**
     * Returns a sorted array of property names defined for this buildlife.
     * @return String[]
     */
    @Override
    public String[] getPropertyNames() {
        this.initProperties();

        java.util.Set<String> keySet = this.name2property.keySet();

        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        // Names are sorted, so the order does not depend on the map's iteration order.
        Arrays.sort(result);
        return result;
    }

    /**
     * Indicates if this BuildLife has the given property
     * @param name property
     * @return true if BuildLife has the given property
     */
    @Override
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }

    /**
     * lazy restore depBuildLifeArray
     */
    protected void initDependencyArray() {
        this.assertReadPermission();

        if (this.depBuildLifeList == null) {
            if (this.isNew()) {
                this.depBuildLifeList = new PersistentArrayList<CodestationCompatibleBuildLife>();
            }
            else {
                try {
                    BuildLifeFactory blFactory = BuildLifeFactory.getInstance();
                    CodestationCompatibleBuildLife[] array =
                        blFactory.lazyRestoreDependencyArrayForBuildLife(this);

                    this.depBuildLifeList = new PersistentArrayList<CodestationCompatibleBuildLife>(
                            Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Adds a dependency build life
     * @param buildLife CodestationCompatibleBuildLife
     * @throws IllegalArgumentException if profiles match
     */
    public void addDependencyBuildLife(CodestationCompatibleBuildLife buildLife) {
        // A build life may not depend on itself, nor on another BuildLife of the same profile.
        // Codestation build lives skip the profile check.
        if (this.equals(buildLife)) {
            throw new IllegalArgumentException("A build life can not depend on itself.");
        }

        if (buildLife instanceof BuildLife) {
            BuildLife ahBuildLife = (BuildLife) buildLife;
            if (this.getProfile().equals(ahBuildLife.getProfile())) {
                throw new IllegalArgumentException("A build life can not depend on another build "
                    + "life from the same originating workflow.");
            }
        }

        this.initDependencyArray();
        // Duplicates are ignored, and the build life is marked dirty only when the list actually
        // changed.
        if (!this.depBuildLifeList.contains(buildLife)) {
            if (this.depBuildLifeList.add(buildLife)) {
                this.setDirty();
            }
        }
    }

    /**
     * Indicates if the given build life is a dep on this one.
     * @param buildLife BuildLife
     * @return boolean
     */
    public boolean hasDependencyBuildLife(CodestationCompatibleBuildLife buildLife) {
        this.initDependencyArray();
        return this.depBuildLifeList.contains(buildLife);
    }

    /**
     * Tests if this BuildLife has a dependency on the given project.
     * @param depProject CodestationCompatibleProject
     * @return true if there is dependency
     */
    public boolean hasDependencyOnProject(CodestationCompatibleProject depProject) {
        for (CodestationCompatibleBuildLife depBuildLife : this.getDependencyBuildLifeArray()) {
            if (depProject.equals(depBuildLife.getCodestationProject())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the dependency plan.
     * @return DependencyPlan
     */
    public PersistentDependencyPlan getDependencyPlan() {
        if (this.dependencyPlanHandle != null && this.dependencyPlan == null) {
            this.dependencyPlan = (PersistentDependencyPlan)
                    this.dependencyPlanHandle.dereference();
        }

        return this.dependencyPlan;
    }

    /**
     * Sets the dependency plan used with the buildlife.
     * @param dependencyPlan DependencyPlan
     */
    public void setDependencyPlan(PersistentDependencyPlan dependencyPlan) {
        // Once a plan handle exists, it is fixed, even when it came from a restore rather than a
        // setter call.
        if (this.dependencyPlanHandle != null) {
          throw new IllegalStateException("DependencyPlan can not be changed once set");
        }

        this.setDirty();

        this.dependencyPlan = dependencyPlan;
        this.dependencyPlanHandle = Handle.valueOf(dependencyPlan);
    }

    /**
     * lazy restore parentBuildLifeArray
     */
    protected void initParentArray() {
        this.assertReadPermission();

        if (this.parentBuildLifeList == null) {
            if (this.isNew()) {
                this.parentBuildLifeList = new ArrayList<CodestationCompatibleBuildLife>();
            }
            else {
                try {
                    BuildLifeFactory blFactory = BuildLifeFactory.getInstance();
                    CodestationCompatibleBuildLife[] blArray =
                        blFactory.lazyRestoreDependentArrayForBuildLife(this);

                    this.parentBuildLifeList = new ArrayList<CodestationCompatibleBuildLife>(Arrays.asList(blArray));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Gets all the build lives that depend on this one.
     * @return an array of BuildLife
     */
    public BuildLife[] getParentBuildLifeArray() {
        this.initParentArray();

        BuildLife[] result = new BuildLife[this.parentBuildLifeList.size()];
        this.parentBuildLifeList.toArray(result);
        return result;
    }

    /**
     * Sets the workspace date requested
     * @param requestedWorkspaceDate Date
     */
    public void setRequestedWorkspaceDate(Date requestedWorkspaceDate) {
        this.setDirty();
        // Always marks dirty, even for an equal date. The date is cloned so later changes to the
        // caller's Date do not leak in.
        this.requestedWorkspaceDate = requestedWorkspaceDate == null ? null : (Date) requestedWorkspaceDate.clone();
    }

    /**
     * Returns the workspace date requested
     * @return Date
     */
    public Date getRequestedWorkspaceDate() {
        // A copy is returned so callers cannot change the stored date.
        return this.requestedWorkspaceDate == null ? null : (Date) this.requestedWorkspaceDate.clone();
    }

    /**
     * Sets the workspace date refreshed to
     * @param actualWorkspaceDate Date
     */
    public void setActualWorkspaceDate(Date actualWorkspaceDate) {
        this.setDirty();
        this.actualWorkspaceDate = actualWorkspaceDate == null ? null : (Date) actualWorkspaceDate.clone();
    }

    /**
     * Returns the workspace date refreshed to
     * @return Date
     */
    public Date getActualWorkspaceDate() {
        return this.actualWorkspaceDate == null ? null : (Date) this.actualWorkspaceDate.clone();
    }

    /**
     * Returns the workflow case that originated this buildlife.
     * @return WorkflowCase
     */
    public WorkflowCase getOriginatingWorkflow() {
        if (this.originatingWorkflow == null) {
            try {
                this.originatingWorkflow =
                    WorkflowCaseFactory.getInstance()
                                       .restoreOriginatingForBuildLife(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return this.originatingWorkflow;
    }

    /**
     * Returns the request that this buildlife originated from.
     * @return BuildRequest
     */
    public BuildRequest getOriginatingRequest() {
        if (this.originatingRequest == null) {
            // Filled from the originating workflow on first use and cached afterwards.
            this.originatingRequest = this.getOriginatingWorkflow().getRequest();
        }

        return this.originatingRequest;
    }

    /**
     * Deletes the BuildLife together with the job traces of its requests and its dependency plan.
     * Fails if the user lacks delete permissions, if a workflow on this build life is still
     * running, or if the build life is in use as a parent or dependency.
     */
    @Override
    public void delete() {
        try {
            // if there are no delete permissions, throw an error
            Project project = this.getProject();
            // Three checks must all pass, in this order: PROJECT_EDIT on the project,
            // DELETE_RUNTIME_HISTORY (skipped for preflight build lives), and no workflow case on
            // this build life still running.
            if (project != null && !Authority.getInstance().hasPermission(project,
                    UBuildAction.PROJECT_EDIT)) {

                // The message arguments are joined with '|' for TranslateMessage: id, action name,
                // project name.
                String input = this.getId() + "|" + UBuildAction.PROJECT_EDIT.getName() +
                    "|" + project.getName();
                throw new UnableToDeleteException(
                        TranslateMessage.translate("BuildLifeUserDeleteException", input));
            }

            if (!this.isPreflight() && !Authority.getInstance().hasPermission(
                        UBuildAction.DELETE_RUNTIME_HISTORY)) {
                 String input = this.getId() + "|" + UBuildAction.DELETE_RUNTIME_HISTORY.getName()
                    + "|" + project.getName();
                 throw new UnableToDeleteException(
                     TranslateMessage.translate("BuildLifeUserDeleteException", input));
            }

            List<String> runningWorkflowCases = new ArrayList<String>();
            WorkflowCase[] workflowCaseArray =
                WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(this);
            // Every incomplete workflow case is collected, so the error lists all running cases,
            // not only the first one found.
            for (WorkflowCase workflowCase : workflowCaseArray) {
                if (!workflowCase.isComplete()) {
                    runningWorkflowCases.add("'" + workflowCase.getName() + "'");
                }
            }
            if (!runningWorkflowCases.isEmpty()) {
                String input = this.getId() + "|" +
                StringUtils.join(runningWorkflowCases.toArray(), ", ");
                StringBuilder sb = new StringBuilder(
                    TranslateMessage.translate("BuildLifeDeleteUnableRunningProcessesException",
                        input));

                log.error(sb.toString());
                throw new UnableToDeleteException(sb.toString());
            }

            // If there is anything that has this buildlife as a parent or dependency, throw an error
            Handle[] usedIn = BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(this);
            if (usedIn.length > 0) {
                String input = this.getId() + "|" +
                    StringUtils.join(usedIn, ", ");
                StringBuilder message = new StringBuilder();
                message.append(TranslateMessage.translate("BuildLifeDeleteUnableInUseException", input));
                throw new UnableToDeleteException(message.toString());
            }

            this.inactive = true;

            // The job traces and the dependency plan are deleted after super.delete(), and only
            // when every check above has passed.
            super.delete();

            // delete the job traces of all requests for this build life
            BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAllForBuildLife(this);
            for (BuildRequest request : requests) {
                if (request.getJobTrace() != null) {
                    request.getJobTrace().delete();
                }
            }

            PersistentDependencyPlan plan = this.getDependencyPlan();
            if (plan != null) {
                plan.delete();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Stores objects that need to be deleted after this BuildLife has been deleted.
     */
    private void populatePostDeleteList() {
        // Replaces any earlier list, so calling this twice does not add entries twice. Each
        // workflow case's job traces are added before the case itself, and requests go last.
        // postDelete runs the children in this order.
        this.postDeleteList = new ArrayList<LifecycleDelete>();

        try {
            WorkflowCaseFactory caseFactory = WorkflowCaseFactory.getInstance();
            WorkflowCase[] caseArray = caseFactory.restoreArrayForBuildLife(this);
            for (WorkflowCase workflowCase : caseArray) {
                for (JobTrace jobTrace : workflowCase.getJobTraceArray()) {
                    this.postDeleteList.add(jobTrace);
                }
                this.postDeleteList.add(workflowCase);
            }

            BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAllForBuildLife(this);
            for (BuildRequest request : requests) {
                this.postDeleteList.add(request);
            }
        }
        catch (Exception e) {
            // Any failure is only logged, and the list keeps whatever was collected before the
            // failure.
            log.error("Error preparing a build life for deletion!", e);
        }
    }

    /** Deleted event data. */
    private transient DeletedBuildLifeInfo deletedEventInfo = null;

    /**
     * preDelete method:
     * - not a transaction
     * - should do nothing irreversible
     * - can do stuff with this buildlife's id
     */
    @Override
    public void preDelete() {
        // Runs while this build life can still be restored. Anything postDelete needs (workflow
        // cases, job traces, requests, the repository id, event data) has to be gathered here.
        this.populatePostDeleteList();

        deletedEventInfo =
            new DeletedBuildLifeInfo(UnitOfWork.getCurrent().getUser(), this);

        try {
            // Read now because postDelete can no longer restore this build life or its properties.
            // A failure only logs, and then postDelete deletes no repository.
            this.codestationRepositoryIdToDelete = this.getCodestationRepositoryId();
        }
        catch (Exception e) {
            log.error("Error restoring repository", e);
        }
    }

    /**
     * helper method to process the postDelete list
     */
    private void processPostDeleteList() {
        for (LifecycleDelete child : this.postDeleteList) {
            child.postDelete();
        }

        // Cleared so a second postDelete does not call postDelete on the same children again.
        this.postDeleteList.clear();
    }

    /**
     * postDelete method:
     * - not a transaction
     * - can no longer restore this buildlife
     * - will have thrown exception if there was a problem
     */
    @Override
    public void postDelete() {
        if (this.codestationRepositoryIdToDelete != null) {
            try {
                RepositoryFactory repositoryFactory = ServiceRegistry
                        .getInstance().getInstance(RepositoryFactory.class);
                repositoryFactory.deleteRepository(this.codestationRepositoryIdToDelete);
            }
            catch (Exception e) {
                log.error("An error was encountered while deleting build life artifacts.", e);
            }
            finally {
                // Cleared in finally, so a failed repository deletion is not retried by a later
                // postDelete call.
                this.codestationRepositoryIdToDelete = null;
            }
        }

        // if this was a deactivation request, set the inactive bit.
        if (this.deactivateRequest) {
            this.inactive = true;
        }

        this.processPostDeleteList();

        BuildWorkflowSummaryService.getInstance().removeLatestForProfile(this.profile, this.getId());

        // preflight build lives aren't stored to the codestation index
        if (!this.isPreflight() && CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.deleteBuildLife(this);
        }

        // deletedEventInfo is filled in preDelete. It is cleared after sending, so each preDelete
        // yields at most one deleted event.
        if (deletedEventInfo != null) {
            EventService.getInstance().sendEvent(new BuildLifeDeletedEvent(deletedEventInfo));
            this.deletedEventInfo = null;
        }
        else {
            log.error("no information found from #preDelete for deletion event of " + this.getId());
        }

        /* reset this incase delete is called more than once */
        this.deactivateRequest = false;
    }


    /**
     * Returns true if build life is archived (i.e. has been marked as 'Archived')
     * @return boolean
     */
    public boolean isArchived() {
        // Only the most recent status counts. A build life whose archived status was followed by a
        // later status is not archived.
        BuildLifeStatus latestStatus = this.getLatestStatus();
        return latestStatus != null ? latestStatus.getStatus().isArchived() : false;
    }


    /**
     * getArchivePermission method returns boolean for user's permission
     * Permission to archive build life requires that the user be able to *run the workflow* AND
     * can DELETE RUNTIME
     * @return true if user has archive permisions
     */
    public boolean getArchivePermission() {

        boolean hasPermission = false;

        // A profile without a workflow never grants archive permission.
        Workflow workflow = this.getProfile().getWorkflow();
        if (workflow != null) {

            hasPermission = Authority.getInstance()
                    .hasPermission(workflow, UBuildAction.WORKFLOW_RUN) &&
                    Authority.getInstance().hasPermission(UBuildAction.DELETE_RUNTIME_HISTORY);

        }

        return hasPermission;
    }


    /**
     * Archive the BuildLife
     * @throws UBuildException if general database exception
     * @throws AuthorizationException if user does not have appropriate permissions
     */
    public void archive() throws UBuildException, AuthorizationException {
        if (this.isArchived()) {
            throw new IllegalStateException("BuildLife is already archived");
        }

        if (!this.getArchivePermission()) {
            throw new AuthorizationException("You do not have permission to archive");
        }

        // assign Archived status
        try {
            Status archivedStatus = StatusFactory.getInstance().restoreArchivedStatus();
            // Archiving only adds the Archived status. The artifact cleanup happens later, in
            // preStore and postStore, when this change is stored.
            this.addStatus(archivedStatus, new BuildLifeStatusOriginExternal(
                    "Cleanup assigning 'Archived'"));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * unArchive the Build Life
     * Rebuilds from the original request's properties and the build life's dependencies.
     * @throws UBuildException if there is an error rebuilding (i.e. dependent buildlives)
     * @throws AuthorizationException if user does not have appropriate permissions
     */
    public void unarchive() throws UBuildException, AuthorizationException {
        if (!this.isArchived()) {
            throw new IllegalStateException("BuildLife is not archived");
        }

        if (!this.getArchivePermission()) {
            throw new AuthorizationException("You do not have permission to rebuild");

        }

        // get the original request that created this build life.
        BuildRequest originatingRequest = this.getOriginatingWorkflow().getRequest();
        UBuildUser currentUser = UnitOfWork.getCurrent().getUser();
        Workflow workflow = this.getOriginatingWorkflow().getWorkflow();

        // prepare the request
        BuildRequest buildRequest = BuildRequest.createNonOriginatingRequest(this, workflow,
                currentUser, RequestSourceEnum.Manual, currentUser);
        // Forced, so the rebuild runs even though a build life for this profile already exists.
        buildRequest.setForcedFlag(true);

        for (CodestationCompatibleBuildLife dependent : this.getDependencyBuildLifeArray()) {
            if (dependent instanceof BuildLife) {
                BuildLife dependentBuildLife = (BuildLife) dependent;
                // Every dependency must be unarchived first. The check happens before the request
                // is queued, so nothing runs when one is still archived.
                if (dependentBuildLife.isArchived()) {
                    throw new UBuildException("Dependent Build Life is archived. "
                        + "Please unarchive it first: " + dependentBuildLife.getProject().getName()
                        + " - Build Life " + dependentBuildLife.getId());
                }
            }
            buildRequest.addDependencyBuildLife(dependent);
        }

        String[] propNames = originatingRequest.getPropertyNames();
        // Every property of the original request is copied to the new request.
        for (String propName : propNames) {
            buildRequest.setPropertyValue(propName, originatingRequest.getPropertyValue(propName));
        }

        // queue up the request.
        BuildService.getInstance().runWorkflow(buildRequest);
    }


    /**
     * Indicates if this buildlife is in use.
     * @return boolean
     */
    public boolean isInUse() {
        try {
            return BuildLifeFactory.getInstance().isBuildLifeInUse(Handle.valueOf(this));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * BuildLife is in a deactivated state.
     * @return true if this BuildLife was deactivated.
     */
    public boolean isInactive() {
        return this.inactive;
    }

    /**
     * BuildLife is in an active state.
     * @return true if this BuildLife is active.
     */
    public boolean isActive() {
        return !this.inactive;
    }

    /**
     * Deactivates the buildlife but does not delete the underlying log.
     * @throws PersistenceException
     */
    public void deactivate() throws PersistenceException, UnableToDeleteException {

        // if there are no delete permissions, throw an error
        Project project = this.getProject();
        // The order is PROJECT_EDIT on the project, then DELETE_RUNTIME_HISTORY, then not already
        // inactive, then no active parent. Only when all pass is the flag set and super.delete()
        // called.
        if (project != null && !Authority.getInstance().hasPermission(
                project, UBuildAction.PROJECT_EDIT)) {
            throw new UnableToDeleteException(TranslateMessage.translate("BuildLifeDeactivateException", project.getName()));
        }

        Authority.getInstance().assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);

        if (this.isInactive()) {
            throw new IllegalStateException("BuildLife is already inactive");
        }

        // If there is anything that has this buildlife as an active parent or dependency, throw an error
        Handle[] usedIn = BuildLifeFactory.getInstance().restoreAllActiveParentsForBuildLife(this);
        if (usedIn.length > 0) {
            StringBuilder message = new StringBuilder(TranslateMessage.translate("BuildLifeDeactivateInUseException"));
            // Produces the translated message followed by the ids separated by commas, for example
            // "...: 12, 15".
            for (int i = 0; i < usedIn.length; i++) {
                if (i != 0) {
                    message.append(", ");
                }

                message.append(String.valueOf(usedIn[i].getId()));
            }

            throw new UnableToDeleteException(message.toString());
        }

        /* Set this flag so postDelete() can check for it. */
        this.deactivateRequest = true;

        super.delete();
    }

    /**
     * Deactivates the BuildLife and collects its workflow cases, job traces and requests
     * for deletion after the BuildLife is deleted.
     * @throws PersistenceException
     */
    public void deactivateAndDeleteLogs() throws PersistenceException, UnableToDeleteException {
        deactivate();
        // Replaces the post-delete list with this build life's workflow cases, job traces and
        // requests, so they are deleted after the build life.
        populatePostDeleteList();
    }

    /**
     * Gets all the previous buildlives since a given one.
     * @param since BuildLife
     * @return Set of BuildLife
     * @throws PersistenceException if there is an error accessing the database
     */
    public Set<BuildLife> getBuildLivesSince(BuildLife since) throws PersistenceException {
        return getBuildLivesSince(since, false);
    }

    /**
     * Gets all the previous buildlives since a given one, including or excluding inactive build lives.
     * @param since BuildLife
     * @param includeInactive boolean
     * @return Set of BuildLife
     * @throws PersistenceException if there is an error accessing the database
     */
    public Set<BuildLife> getBuildLivesSince(BuildLife since, boolean includeInactive)
    throws PersistenceException {
        Set<BuildLife> result = new LinkedHashSet<BuildLife>();
        // This build life is always the first element, even when nothing lies between it and
        // since.
        result.add(this);

        // When since is this build life, no lookup is made and the result holds only this one.
        if (!this.equals(since)) {
            BuildLifeFactory factory = BuildLifeFactory.getInstance();
            this.addAllNonNull(result, factory.restoreAllBetween(this, since, includeInactive));
        }

        return result;
    }

    /**
     * Helper: adds the non-null elements of the array to the collection; null elements are skipped.
     * @param <T> the element type of the collection
     * @param collection the collection
     * @param array where to pull items from
     * 
     * @return true if the collection changed as a result of the call
     */
    @SuppressWarnings("unchecked")
    protected <T> boolean addAllNonNull(Collection<? super T> collection, T... array) {
        boolean result = false;
        for (T element : array) {
            if (element != null) {
                // |= makes the result true when at least one add changed the collection.
                // Duplicates and nulls do not count.
                result |= collection.add(element);
            }
        }

        return result;
    }

    /**
     * Returns all dependencies (other than Code Station dependencies) of this BuildLife.
     * <p>
     * Note that the result can change when dependent BuildLives are deleted!
     *
     * @return List of BuildLife
     */
    public List<BuildLife> getNonCsDependencyBuildLives() {
        List<BuildLife> result = new ArrayList<BuildLife>();

        for (CodestationCompatibleBuildLife buildLife : this.getDependencyBuildLives()) {
            // Codestation build lives are skipped, and only BuildLife dependencies are returned.
            if (buildLife instanceof BuildLife) {
                result.add((BuildLife) buildLife);
            }
        }

        return result;
    }

    /**
     * Returns all dependencies (other than Code Station dependencies) of this BuildLife and
     * all dependencies of all dependencies recursively.
     * <p>
     * The result is computed once and cached.
     *
     * @return Set of BuildLife
     * @throws InterruptedException if the current thread receives an interrupt
     */
    public Set<BuildLife> getAllNonCsDependencyBuildLives() throws InterruptedException {
        this.initAllNonCsDependencyBuildLives();

        return this.allNonCsDependencyBuildLives;
    }

    /**
     * Initialize the allNonCsDependencyBuildLives list.
     * @throws InterruptedException if the current thread receives an interrupt
     */
    protected synchronized void initAllNonCsDependencyBuildLives() throws InterruptedException {
        // Computed at most once, under the instance lock. Dependencies added after the first call
        // are not reflected in the cached set.
        if (this.allNonCsDependencyBuildLives == null) {
            Set<BuildLife> set = new LinkedHashSet<BuildLife>();
            this.addAllNonCsDependencyBuildLives(set);

            // Wrapped unmodifiable because callers share the cached instance.
            this.allNonCsDependencyBuildLives = Collections.unmodifiableSet(set);
        }
    }

    /**
     * Recursively add dependencies to the given dependencies collection.
     *
     * @param dependencies Collection of BuildLife
     * @throws InterruptedException if the current thread receives an interrupt
     */
    protected void addAllNonCsDependencyBuildLives(
            Collection<BuildLife> dependencies) throws InterruptedException {
        for (BuildLife dependency : this.getNonCsDependencyBuildLives()) {
            // Checked once per visited dependency, so a long traversal stops promptly when the
            // thread is interrupted.
            this.assertNotInterrupted();

            // The contains check visits each build life once. This stops the recursion on shared
            // or cyclic dependencies. The LinkedHashSet keeps depth-first discovery order.
            if (!dependencies.contains(dependency)) {
                dependencies.add(dependency);
                dependency.addAllNonCsDependencyBuildLives(dependencies);
            }
        }
    }

    /**
     * Throws InterruptedException if the current thread is interrupted.
     * @throws InterruptedException if the current thread receives an interrupt
     */
    protected void assertNotInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the interrupt flag. The InterruptedException thrown here is
        // the only remaining signal to callers.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Gets the project.
     * @return the project
     */
    public Project getProject() {
        BuildProfile profile = this.getProfile();
        // Null-safe. Returns null when no profile is available.
        return profile == null ? null : profile.getProject();
    }

    /**
     * Gets the project.
     * @return the project
     */
    @Override
    public CodestationCompatibleProject getCodestationProject() {
        return AnthillProject.createAnthillProject(this.getProfile());
    }

    /**
     * Gets the start date.
     * @return the start date
     */
    @Override
    public Date getStartDate() {
        return this.startDate == null ? null : (Date) this.startDate.clone();
    }

    /**
     * Gets the latest status's name.
     * @return latest status name
     */
    public String getLatestStatusName() {
        String latestStatusName = null;
        // Returns null, not an empty string, when no status has been assigned.
        if (this.getLatestStatus() != null) {
            latestStatusName = this.getLatestStatus().getStatus().getName();
        }

        return latestStatusName;
    }

    /**
     * Gets the latest stamp's value.
     * @return latest stamp value
     */
    @Override
    public String getLatestStampValue() {
        // Returns an empty string, not null, when there is no stamp. getLatestStampOrId relies on
        // this to fall back on the id.
        String latestStampValue = "";
        if (this.getLatestStamp() != null) {
            latestStampValue = this.getLatestStamp().getStampValue();
        }

        return latestStampValue;
    }

    /**
     * Gets the latest stamp's value, unless blank,
     * then get the build life's id
     * @return latest stamp value or build life's id
     */
    public String getLatestStampOrId() {
        String latestStampValue = this.getLatestStampValue();

        // Blank stamps (empty or whitespace-only) fall back on the build life id.
        return StringUtils.isNotBlank(latestStampValue) ? latestStampValue : String.valueOf(this.getId());
    }

    /**
     * Gets the dependency build life array.
     * Will always be non-null (default is empty array)
     * @return CodestationCompatibleBuildLife[]
     */
    @Override
    public CodestationCompatibleBuildLife[] getDependencyBuildLifeArray() {
        this.initDependencyArray();

        CodestationCompatibleBuildLife[] result = new CodestationCompatibleBuildLife[this.depBuildLifeList.size()];
        this.depBuildLifeList.toArray(result);
        return result;
    }

    /**
     * Returns the dependency buildlives for this buildlife.
     * Will always be non-null (default is empty list)
     * @return a List of dependency buildlives for this buildlife
     */
    public List<CodestationCompatibleBuildLife> getDependencyBuildLives() {
        this.initDependencyArray();
        // A copy is returned, so changes by the caller do not affect the dependency list.
        return new ArrayList<CodestationCompatibleBuildLife>(this.depBuildLifeList);
    }

    /**
     * Returns the previous active buildlife for this buildlife's profile
     * Note that this buildlife could be the previous buildlife of another buildlife.
     * @return CodestationCompatibleBuildLife
     */
    public CodestationCompatibleBuildLife getPrevBuildLife() {
        if (this.prevBuildLife == null) {
            try {
                this.prevBuildLife =
                    BuildLifeFactory.getInstance()
                                    .restorePreviousActiveBuildLifeForProfile(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return this.prevBuildLife;
    }

    /**
     * Returns the previous active completed buildlife for this buildlife's profile.
     * Note that this buildlife could be the previous buildlife of another buildlife.
     * @return CodestationCompatibleBuildLife
     */
    public CodestationCompatibleBuildLife getPrevCompletedBuildLife() {
        if (this.prevCompletedBuildLife == null) {
            try {
                this.prevCompletedBuildLife =
                    BuildLifeFactory.getInstance()
                                    .restorePreviousCompletedActiveBuildLifeForProfile(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return this.prevCompletedBuildLife;
    }

    /**
     * Returns the next active buildlife for this buildlife's profile
     * Note that this buildlife could be the previous buildlife of another buildlife.
     * @return CodestationCompatibleBuildLife
     */
    public CodestationCompatibleBuildLife getNextBuildLife() {
        if (this.nextBuildLife == null) {
            try {
                this.nextBuildLife =
                    BuildLifeFactory.getInstance()
                                    .restoreNextActiveBuildLifeForProfile(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return this.nextBuildLife;
    }

    /**
     * Compares this to the given CodestationCompatibleBuildLife
     * @param obj BuildLife
     * @return int
     */
    @Override
    public int compareTo(CodestationCompatibleBuildLife obj) {
        int result = 0;
        if (obj instanceof BuildLife) {
            // Two BuildLife instances order by start date. Any CodestationBuildLife orders after
            // this one, and every other implementation compares as equal (0).
            result = this.getStartDate().compareTo(obj.getStartDate());
        }
        else if (obj instanceof CodestationBuildLife) {
            result = -1;
        }

        return result;
    }

    @Override
    public void preStore() {
        // save off a persistent list of statuses to fire events after the commit
        this.statusToFireList =
            this.statusList == null ? null : this.statusList.getInsertedArray();

        if (this.statusToFireList != null) {
            // determine if the codestation repository needs to be deleted
            boolean deleteCodestationRepository = false;
            for (ListEntry<BuildLifeStatus> entry : this.statusToFireList) {
                BuildLifeStatus status = entry.getTarget();
                if (status.getStatus().isArchived()) {
                    deleteCodestationRepository = true;
                    break;
                }
            }

            // If any newly inserted status is an archived status, the repository id is recorded.
            // postDelete deletes the whole repository only when this id is non-null.
            if (deleteCodestationRepository) {
                this.codestationRepositoryIdToDelete = this.getCodestationRepositoryId();
            }
        }
    }

    @Override
    public void postRestore() {
        // no-op
    }

    /**
     * Flushes events if necessary.
     */
    @Override
    public void postStore() {
        // Cleared so the next getOriginatingWorkflow call restores the workflow case again after
        // the store.
        this.originatingWorkflow = null;
        // Artifact cleanup runs when this store came from deactivate() or when an archived status
        // was just added. Only the change sets are removed, and the repository itself is kept.
        boolean cleanupFiles = this.deactivateRequest;

        if (this.statusToFireList != null) {
            for (ListEntry<BuildLifeStatus> entry : this.statusToFireList) {
                BuildLifeStatus status = entry.getTarget();
                if (status.getStatus().isArchived()) {
                    cleanupFiles = true;
                }
                BuildLifeStatusAppliedEvent event = new BuildLifeStatusAppliedEvent(status);
                EventService.getInstance().sendEvent(event);
            }

            this.statusToFireList = null;
        }

        if (cleanupFiles) {
            try {
                Repository repository = this.getCodestationRepository();
                if (repository != null) {
                    try {
                        repository.deleteAllChangeSets();
                    }
                    finally {
                        // Closed in finally so the repository is released even when deleting the
                        // change sets fails.
                        repository.close();
                    }
                }
            }
            catch (Exception e) {
                // Cleanup failures are only logged, so a failed artifact deletion never fails the
                // store that triggered it.
                log.error("An error was encountered while deleting buildlife artifacts.", e);
            }
        }
    }

    /**
     * Asserts that the current user is allowed to read this buildlife's information.
     */
    public void assertReadPermission() {
        Authority.getInstance()
                 .assertPermission(this.getProjectHandle(), UBuildAction.PROJECT_VIEW);
    }

    /**
     * Sets up label set.
     */
    protected void initLabelArray() {
        if (this.labelSet == null) {
            if (this.isNew()) {
                this.labelSet = new PersistentHashSet<BuildLifeLabel>();
            }
            else {
                try {
                    BuildLifeLabel[] array = null;
                    array =
                        BuildLifeFactory.getInstance().lazyRestoreLabelArrayForBuildLife(this);
                    // Owners are set before the labels go into the hash set.
                    for (BuildLifeLabel label : array) {
                        label.setOwner(this);
                    }

                    this.labelSet = new PersistentHashSet<BuildLifeLabel>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Gets the label references as a sorted array.
     * @return BuildLifeLabel[]
     */
    public BuildLifeLabel[] getLabelArray() {
        this.initLabelArray();

        BuildLifeLabel[] result = new BuildLifeLabel[this.labelSet.size()];
        this.labelSet.toArray(result);
        Arrays.sort(result);
        return result;
    }

    /**
     * Adds a label reference for the given label
     * @param label Label
     */
    public void addLabel(Label label) {
        this.initLabelArray();

        BuildLifeLabel reference = new BuildLifeLabel(this, label);

        // The build life is marked dirty only when the set changed. Adding an equal label
        // reference twice does nothing.
        if (this.labelSet.add(reference)) {
            this.setDirty();
        }
    }

    /**
     * Apply label to the build life and its dependency buildlives based on what's specified
     * 
     * @param bll the label to apply
     * @param level which dependency build lives also get the label
     * @return BuildLifeLabel
     * @throws Exception
     */
    public BuildLifeLabel addLabel(Label bll, BuildLifeLabelCascade level) throws Exception {
        BuildLifeLabel buildLifeLabel = null;

        // Labelling is guarded by the stamp permission, MANUALLY_ADD_STAMP.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STAMP);
        Collection<BuildLife> depBuildLives = null;

        // Determine if dependency build lives are included
        if (level == BuildLifeLabelCascade.DIRECT) {
            depBuildLives = this.getNonCsDependencyBuildLives();
        }
        else if (level == BuildLifeLabelCascade.ALL) {
            depBuildLives = this.getAllNonCsDependencyBuildLives();
        }

        // Add the label
        buildLifeLabel = new BuildLifeLabel(this, bll);
        this.addLabel(bll);

        // Apply the label on dependency build lives if needed
        if (depBuildLives != null) {
            for (BuildLife depBuildLife : depBuildLives) {
                depBuildLife.addLabel(bll);
            }
        }

        return buildLifeLabel;
    }

    /**
     * Removes label from the build life
     * @param label Label
     */
    public void removeLabel(Label label) {
        this.initLabelArray();
        // Iterates over a copy array, so removing from labelSet inside the loop is allowed. Every
        // reference to the label is removed.
        for (BuildLifeLabel buildLifeLabel : this.getLabelArray()) {
            if (label.equals(buildLifeLabel.getLabel())) {
                this.labelSet.remove(buildLifeLabel);
                this.setDirty();
            }
        }
    }

    /**
     * Get the id of the Code Station repository for the build life's change sets
     * @return UUID or null if id is not set
     */
    @Override
    public UUID getCodestationRepositoryId() {
        PropertyValue property = this.getPropertyValue(CODESTATION_REPO_ID);
        // A stored value that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        return property == null ? null : UUID.fromString(property.getValue());
    }

    /**
     * Gets the Code Station repository for the build life's change sets.
     * @return null if no Code Station repository is available.
     */
    @Override
    public Repository getCodestationRepository() {
        Repository repository = null;

        RepositoryFactory repositoryFactory = ServiceRegistry
                .getInstance().getInstance(RepositoryFactory.class);
        final UUID repositoryId = this.getCodestationRepositoryId();
        // With no repository id property, null is returned and no repository is opened.
        if (repositoryId != null) {
            try {
                // The caller owns the returned repository and is responsible for closing it, as
                // postStore does.
                repository = repositoryFactory.getRepository(repositoryId);
            }
            catch (IOException e) {
                throw new RuntimeException("Error getting the Codestation repository for the" +
                    " build life.", e);
            }
        }

        return repository;
    }

    /**
     * Creates a new codestation repository and stores its id in the buildlife's property.
     * @return UUID
     */
    private UUID generateCodestationRepositoryId() {
        RepositoryFactory repositoryFactory = ServiceRegistry
                .getInstance().getInstance(RepositoryFactory.class);
        Repository repository;
        try {
            repository = repositoryFactory.createRepository();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        UUID repositoryId = repository.getId();
        try {
            repository.close();
        }
        catch (Exception e) {
            log.error("Error closing the Codestation repository.", e);
        }
        // The id is stored as a non-secure property under CODESTATION_REPO_ID, and that property
        // is the only link back to the repository.
        this.setPropertyValue(CODESTATION_REPO_ID, repositoryId.toString(), false);
        return repositoryId;
    }

    /**
     * For the mechanics of working with materialized references
     * 
     * @see AbstractPersistent#getPreCommitPersistentArray()
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // The dependency plan is added only when it has been set or dereferenced on this instance,
        // so a newly set plan is committed along with the build life.
        helper.addIfNotNull(this.dependencyPlan);

        return helper.getArray();
    }

    /**
     * Retrieves the issues for this buildlife
     * @return List
     */
    public List<Issue> getIssueList() {
        this.initIssueList();

        return this.issueList;
    }

    /**
     * Initializes the collection 
     */
    private void initIssueList() {
        if (issueList == null) {
            this.issueList = IssueReportingFactory.getInstance().
                getIssuesForBuildLife(this);
            // Sorted once when loaded. Later calls return this same cached list.
            Collections.sort(this.issueList);
        }
    }

    public List<TestReport> getTestReportList() {
        this.initTestReportList();

        return testReportList;
    }

    private void initTestReportList() {
        if (testReportList == null) {
            TestReporting reporting = new TestReporting();
            this.testReportList = reporting.getReportsOnBuildLife(this);
        }
    }

    public List<CoverageReport> getCoverageReportList() {
        this.initCoverageReportList();

        return coverageReportList;
    }

    private void initCoverageReportList() {
        if (coverageReportList == null) {
            CoverageReporting reporting = new CoverageReporting();
            this.coverageReportList = reporting.getReportsOnBuildLife(this);
        }
    }

    public List<SourceAnalyticReport> getSourceAnalyticReportList() {
        this.initSourceAnalyticReportList();

        return sourceAnalyticReportList;
    }

    private void initSourceAnalyticReportList() {
        if (this.sourceAnalyticReportList == null) {
            SourceAnalyticReporting reporting = new SourceAnalyticReporting();
            this.sourceAnalyticReportList = reporting.getReportsOnBuildLife(this);
        }
    }

    public List<SourceAnalyticSummaryReport> getSourceAnalyticSummaryReportList() {
        this.initSourceAnalyticSummaryReportList();

        return sourceAnalyticSummaryReportList;
    }

    private void initSourceAnalyticSummaryReportList() {
        if (this.sourceAnalyticSummaryReportList == null) {
            SourceAnalyticReporting reporting = new SourceAnalyticReporting();
            this.sourceAnalyticSummaryReportList = reporting.getSummaryReportsOnBuildLife(this);
        }
    }

    public List<DependencyHelper.DependencyChange> getDependencyChangeList() {
        this.initDependencyChangeList();

        return dependencyChangeList;
    }

    public DependencyHelper.DependencyChange[] getDependencyChangeArray() {
        return this.getDependencyChangeList().toArray(new DependencyHelper.DependencyChange[0]);
    }

    private void initDependencyChangeList() {
        if (dependencyChangeList == null) {
            // Arrays.asList gives a fixed-size list, so add or remove on the returned list throws.
            this.dependencyChangeList = Arrays.asList(DependencyHelper.getDependencyChanges(this));
        }
    }
}
