/*
 * Records a request to run a workflow and holds the data the run needs: its property values,
 * scheduling dates, change flags, status, priority and a buffered log. A request is created in one
 * of three ways: as an originating request from a build profile, as a preflight request, or as a
 * run of a workflow on an existing build life. Each related object is kept in two fields, a
 * transient cached reference and a persisted Handle, and the getters rebuild the reference from
 * the handle when it is needed. When a request is constructed, its properties are seeded from the
 * workflow's templates, then from the caller's map, then from a build configuration, and each
 * later source overwrites values with the same name. In the persistence lifecycle, postStore sends
 * any queued status event and appends the buffered log to the request's log file, delete checks
 * permissions and removes the job trace, and postDelete removes the log file.
 */
package com.torrotix.ubuild.domain.buildrequest;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfigurationFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTraceFactory;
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
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.workflow.DynamicWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.DynamicWorkflowPropertyHelperFactory;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.logging.LogNamingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A request to perform a build for a specified workflow (process)
 * with the given property values, if provided.
 */
public class BuildRequest extends AbstractPersistent
                          implements Serializable, LifecycleStoreRestore, LifecycleDelete, PropertyValueHolder<PropertyValue> { 
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(BuildRequest.class);

    /**
     * Property names used as keys by other code; the request itself only reads
     * PROP_MERGED_BUILD_REQUEST_ID.
     */
    public static final String REVISION_CHECK_TRACE_REQUEST_PROPERTY = "revision.check.trace.id";
    public static final String WORKFLOW_TRACE_REQUEST_PROPERTY = "workflow.trace.id";
    /**
     * getMergedRequestId parses the value stored under this key as a Long, and
     * isMergedIntoAnotherRequest checks that the key is present.
     */
    public static final String PROP_MERGED_BUILD_REQUEST_ID = "merged.build.request.id";
    /**
     * Timestamp pattern that logMessage puts before each buffered log line, with a comma before
     * the milliseconds.
     */
    private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

    /**
     * Delegates to the originating constructor, which rejects a null profile and an inactive
     * workflow or project, and may derive a build configuration from the given property map.
     */
    public static BuildRequest createOriginatingRequest(BuildProfile buildProfile, UBuildUser user, 
            RequestSourceEnum requestSource, Persistent requester, BuildConfiguration buildConfig,
            PropertyValueMap propertyMap) {
        return new BuildRequest(buildProfile, user, requestSource, requester, buildConfig, propertyMap);
    }

    /**
     * The user also acts as the requester, and the request starts with only the workflow's
     * template and workflow property values.
     */
    public static BuildRequest createPreflightRequest(BuildProfile buildProfile, UBuildUser user) {
        return new BuildRequest(buildProfile, user, user);
    }

    /**
     * The property map is applied only after construction, because the delegating constructor
     * passes a null map. So these values are never used to find or create a build configuration,
     * which the originating path does do.
     */
    public static BuildRequest createPreflightRequest(BuildProfile buildProfile, UBuildUser user, 
            Persistent requester, PropertyValueMap propertyMap) {
        BuildRequest result = new BuildRequest(buildProfile, user, requester);
        if (propertyMap != null && !propertyMap.isEmpty()) {
            result.setProperties(propertyMap);
        }
        return result;
    }
    
    /**
     * Used for a workflow run against an existing build life rather than from a build profile; see
     * the constructor for the archived build life rule.
     */
    public static BuildRequest createNonOriginatingRequest(BuildLife buildLife, Workflow workflow, 
                                                           UBuildUser user, RequestSourceEnum requestSource, 
                                                           Persistent requester) {
        return new BuildRequest(buildLife, workflow, user, requestSource, requester);
    }

    // Properties
    protected transient BuildProfile buildProfile = null;
    /**
     * The Handle is the persisted form of the reference; after a restore the transient field is
     * null until getBuildProfile dereferences the handle.
     */
    protected Handle buildProfileHandle = null;
    
    protected transient BuildLife buildLife = null;
    protected Handle buildLifeHandle = null;
    
    protected transient Workflow workflow = null;
    protected Handle workflowHandle = null;
    
    protected transient UBuildUser user = null;
    protected Handle userHandle = null;
    
    /**
     * Set only by the constructors; there is no setter.
     */
    protected RequestSourceEnum requestSource = null;
    protected transient Persistent requester = null;
    protected Handle requesterHandle = null;

    /**
     * Every date setter and getter clones its value, so callers can never change these fields
     * through a shared Date instance.
     */
    protected Date delayUntilDate = null;
    protected Date workspaceDate = null;
    protected Date quietPeriodDate = null;
    protected Date startDate = null;
    /**
     * setRequestBatchId marks the request dirty only when the id actually changes.
     */
    protected Long batchId = null;
    
    /**
     * Set only by the preflight constructor, after the delegated constructor has finished; there
     * is no setter.
     */
    protected boolean preflight = false;
    protected boolean isForced = false;

    protected BuildRequestStatusEnum status = null;

    /**
     * Stays null until initProperties runs. New requests then get an empty map, and stored
     * requests are loaded through BuildRequestFactory on first access.
     */
    protected Map<String, CascadablePropertyValue> name2property = null;
    
    protected boolean dependencyChange = false;
    protected boolean sourceChange = false;
    
    /**
     * Defaults to NORMAL until setPriority or evaluatePriority changes it.
     */
    protected WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;

    /**
     * Hold the dependency BuildLife list associated with this BuildRequest.
     */
    private List<CodestationCompatibleBuildLife> depBuildLifeList = new ArrayList<CodestationCompatibleBuildLife>();

    /**
     * Guards additionalLog, which logMessage appends to and writeLogs swaps out, possibly from
     * different threads.
     */
    private final Object logMutex = new Object();
    
    /**
     * Holds the timestamped log lines until the next writeLogs, which clears it by replacing it
     * with a new builder.
     */
    protected StringBuilder additionalLog = new StringBuilder();

    /**
     * Queued by setStatus and sent, then cleared, in postStore, so the event goes out only after
     * the status change has been stored.
     */
    private BuildRequestEvent statusEvent;

    /*
     * The build configuration used by this request. Null if no build 
     * configuration was used.
     */
    protected transient BuildConfiguration buildConfiguration;
    /*
     * Handle used to store the build configuration to and return it from the 
     * persistent store. 
     */
    protected Handle buildConfigurationHandle;

    /**
     * Package-private constructor that takes only the new/stored flag, used when a request is
     * built or restored without the validation and property seeding of the other constructors.
     */
    BuildRequest(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Validates first, then assigns the profile, workflow, user, source and requester before any
     * properties are seeded. The property seeding reads getWorkflow and getProject, and getProject
     * falls back to the build profile because buildLife is still null at that point.
     */
    private BuildRequest(BuildProfile buildProfile, UBuildUser user, RequestSourceEnum requestSource, 
            Persistent requester, BuildConfiguration buildConfig, PropertyValueMap propertyMap) {
        
        // Validate input
        if (buildProfile == null) {
            throw new NullPointerException("An Originating Workflow Must Be Specified");
        }
        // The workflow and project reached through the profile must both be active, otherwise an
        // IllegalStateException is thrown before any field is set.
        if (!buildProfile.getWorkflow().isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive workflow: " + buildProfile.getWorkflow().getName());
        }
        if (!buildProfile.getProject().isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive project: " + buildProfile.getProject().getName());
        }
                
        this.buildProfile = buildProfile;
        this.buildProfileHandle = Handle.valueOf(this.buildProfile);
        
        Workflow workflow = buildProfile.getWorkflow();
        
        // setWorkflow also marks the new object dirty and stores the workflow handle.
        setWorkflow(workflow);

        this.user = user;
        this.userHandle = Handle.valueOf(this.user);
        
        this.requestSource = requestSource;
        
        this.requester = requester;
        this.requesterHandle = Handle.valueOf(this.requester);
       
        // Template defaults and workflow values go in first, so the caller's map and the build
        // configuration can override them by name.
        initWorkflowPropertyValues( workflow );

        // A null or empty map skips both the copy and the build configuration lookup, so any
        // buildConfig passed in is used unchanged.
        if (propertyMap != null && !propertyMap.isEmpty()) {
            setProperties(propertyMap);
            try {
                // A non-null result replaces any configuration the caller passed in. If no template
                // property is flagged save-to-build-config, this returns null and the passed-in
                // configuration is kept. Checked persistence errors are rethrown unchecked, so
                // construction fails.
                BuildConfiguration createdConfig = createBuildConfigIfNeeded(propertyMap);
                if (createdConfig != null) {
                    buildConfig = createdConfig;
                }
            }
            catch (Exception e) {
                throw new RuntimeException("Unable to create a new build configuration.", e);
            }
        }
        // The null check keeps a request without any configuration from having a null handle set
        // and being marked dirty for it.
        if (buildConfig != null) {
            // either passed in, found, or newly created
            setBuildConfiguration(buildConfig);
        }
        // apply the build configuration's properties to this request
        applyBuildConfigurationProperties(buildConfig);
    }
    
    /**
     * Delegates with the Preflight source and a null configuration and map, so only
     * workflow-derived properties are set before the preflight flag is raised.
     */
    private BuildRequest(BuildProfile buildProfile, UBuildUser user, Persistent requester) {
        this(buildProfile, user, RequestSourceEnum.Preflight, requester, null, null);
        this.preflight = true;
    }

    /**
     * The build life and workflow are required, while the user and requester may be null here;
     * their handles are then left null.
     */
    private BuildRequest(BuildLife buildLife, Workflow workflow, UBuildUser user,
                         RequestSourceEnum requestSource, Persistent requester) {
        
        if (buildLife == null) {
            throw new NullPointerException("A build life must be specified");
        }
        
        if (workflow == null) {
            throw new NullPointerException("A workflow must be specified");
        }
        if (!workflow.isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive workflow: " + workflow.getName());
        }
        if (!buildLife.getProfile().getProject().isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive project: " + buildLife.getProfile().getProject().getName());
        }
        // An archived build life can be requested only by an originating workflow, which this
        // constructor treats as unarchiving.
        if (buildLife.isArchived() && !workflow.isOriginating()) {
            throw new IllegalStateException("Cannot create request for an archived buildlife: " + buildLife.getId());
        }
                
        this.buildLife = buildLife;
        this.buildLifeHandle = Handle.valueOf(this.buildLife);
        
        this.workflow = workflow;
        this.workflowHandle = Handle.valueOf(this.workflow);
        
        this.user = user;
        this.userHandle = (user == null) ? null : Handle.valueOf(this.user);
        
        this.requestSource = requestSource;
        
        this.requester = requester;
        this.requesterHandle = (requester == null) ? null : Handle.valueOf(this.requester);

        // buildLife is already known to be non-null here, so unarchiving depends only on whether
        // the workflow is originating. In that case no template or workflow properties are seeded,
        // and the request starts empty apart from what callers add later.
        boolean unarchiving = workflow.isOriginating() && buildLife != null;
        if (!unarchiving) {
            initWorkflowPropertyValues(workflow);
        }
    }

    /**
     * Each template property is given its default first, and then the workflow's own values are
     * applied. A workflow value therefore replaces a template default with the same name: a
     * template env=dev and a workflow env=qa leave qa.
     */
    protected void initWorkflowPropertyValues( Workflow workflow ) {
        List<ProcessLevelPropertyTemplate> properties = workflow.getAllTemplateProperties();
        for (ProcessLevelPropertyTemplate property : properties) {
            initWorkflowPropertyDefaultValue(property);
        }

        if (workflow != null) {
            // workflow property values overwrite template defaults with the same name
            String[] propertyNames = workflow.getPropertyNames();
            // The values are collected before any are applied. A workflow value whose inner string
            // is null goes through setPropertyValue and removes any template default of that name.
            Map<String, CascadablePropertyValue> properties2 = new HashMap<String, CascadablePropertyValue>();
            if (propertyNames != null) {
                for (String name : propertyNames) {
                    properties2.put(name, workflow.getPropertyValue(name));
                }
            }
            
            if (!properties2.isEmpty()) {
                for (Map.Entry<String, CascadablePropertyValue> property2 : properties2.entrySet()) {
                    setPropertyValue(property2.getKey(), property2.getValue());
                }
            }
        }
    }
    
    /**
     * Job-execution values are always evaluated now. Scripted values are evaluated only when a
     * value script is present. All other properties take the template's stored value directly.
     */
    protected void initWorkflowPropertyDefaultValue( ProcessLevelPropertyTemplate property ) {
        boolean runScript = property.isJobExecutionValue();
        if (!runScript) {
            runScript = property.isScriptedValue() && property.getValueScript() != null;
        }
        if (runScript) {
            // The template's stored value is kept as the fallback, so if evaluation throws, that
            // value is stored and the error is written to this request's buffered log.
            String value = property.getPropertyValue().getValue();
    
            // run the scripted property value now
            DynamicWorkflowPropertyHelper helper;
            // The helper receives the current build life, which is null for originating and
            // preflight requests.
            helper = new DynamicWorkflowPropertyHelperFactory().create(property, getProject(), getWorkflow(), null, getBuildLife());
            
            // bind lookup context
            LookupContext lookupContext = new LookupContext(getProject(), getWorkflow(), getBuildLife());
            // The lookup context is bound only for the evaluation and is always unbound in the
            // finally block, even when the script throws.
            LookupContext.bind(lookupContext);
            try {
                value = helper.determineValue();
            }
            catch (Exception e) {
                logMessage("Error occurred evaluating property " + property.getName() + ": " + e.getMessage());
            }
            finally {
                LookupContext.unbind();
            }
            // Stored with the template's secure flag, whether the value came from the script or is
            // the fallback.
            setPropertyValue(property.getName(), value, property.isSecure());
        }
        else {
            // If the template's value is a CascadablePropertyValue, the same object is stored;
            // otherwise setPropertyValue copies it.
            setPropertyValue(property.getName(), property.getPropertyValue());
        }
    }

    /**
     * Dereferences the handle once and caches the result in the transient field, so later calls do
     * not reload it.
     */
    public BuildProfile getBuildProfile() {
        if (buildProfile == null && buildProfileHandle != null) {
            buildProfile = (BuildProfile) buildProfileHandle.dereference();
        }
        
        return buildProfile;
    }
    
    /**
     * Reads the id from the handle without loading the profile; null when no profile handle is
     * set.
     */
    public Long getBuildProfileId() {
        if (buildProfileHandle != null) {
            return buildProfileHandle.getId();
        }
        else {
            return null;
        }
    }
    
    /**
     * Takes the project from the build life's profile first, then from this request's profile,
     * then from the workflow, and returns null if none of these is set.
     */
    public Project getProject() {
        Project result = null;
        if (getBuildLife() != null) {
            result = getBuildLife().getProfile().getProject();
        }
        else if (getBuildProfile() != null) {
            result = getBuildProfile().getProject();
        }
        else if (getWorkflow() != null) {
            result = getWorkflow().getProject();
        }
        return result;
    }
    
    /**
     * The request's display name is its project's name.
     */
    @Override
    public String getName() {
        return getProject().getName();
    }
    
    /**
     * Always marks the request dirty, even if the same build life is set again.
     */
    public void setBuildLife(BuildLife buildLife) {
        this.setDirty();
        this.buildLife = buildLife;
        this.buildLifeHandle = Handle.valueOf(this.buildLife);
    }
    
    public BuildLife getBuildLife() {
        if (buildLife == null && buildLifeHandle != null) {
            buildLife = (BuildLife) buildLifeHandle.dereference();
        }
        
        return buildLife;
    }
    
    public void setWorkflow(Workflow workflow) {
        this.setDirty();
        this.workflow = workflow;
        this.workflowHandle = Handle.valueOf(this.workflow);
    }
    
    public Workflow getWorkflow() {
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        
        return workflow;
    }
    
    /**
     * A request that has not been stored has no workflow case, so null is returned without
     * querying the factory.
     */
    public WorkflowCase getWorkflowCase() throws PersistenceException {
        WorkflowCase instance = null;
        if (!isNew()) {
            instance = WorkflowCaseFactory.getInstance().restoreForBuildRequest(this);
        }
        return instance;
    }
    
    public UBuildUser getUser() {
        if (user == null && userHandle != null) {
            user = (UBuildUser) userHandle.dereference();
        }
        
        return user;
    }
    
    /**
     * Clones the date so that a caller changing the passed Date later does not change the request.
     */
    public void setWorkspaceDate(Date workspaceDate) {
        this.setDirty();
        this.workspaceDate = (workspaceDate == null) ? null : (Date) workspaceDate.clone();
    }

    public Date getWorkspaceDate() {
        return (this.workspaceDate == null) ? null : (Date) this.workspaceDate.clone();
    }
    
    /**
     * Alias for the workspace date.
     */
    public Date getDate() {
        return getWorkspaceDate();
    }

    public void setQuietPeriodDate(Date quietPeriodDate) {
        this.setDirty();
        this.quietPeriodDate = (quietPeriodDate == null) ? null : (Date) quietPeriodDate.clone();
    }

    public Date getQuietPeriodDate() {
        return (this.quietPeriodDate == null) ? null : (Date) this.quietPeriodDate.clone();
    }
    
    public void setStartDate(Date startDate) {
        this.setDirty();
        this.startDate = (startDate == null) ? null : (Date) startDate.clone();
    }

    public Date getStartDate() {
        return (this.startDate == null) ? null : (Date) this.startDate.clone();
    }

    public Date getDelayUntilDate() {
        return (this.delayUntilDate == null) ? null : (Date) this.delayUntilDate.clone();
    }

    public void setDelayUntilDate(Date delayUntilDate) {
        this.setDirty();
        this.delayUntilDate = (delayUntilDate == null) ? null : (Date) delayUntilDate.clone();
    }

    public Long getRequestBatchId() {
        return this.batchId;
    }

    /**
     * Marks the request dirty only on a real change. Null is handled separately because equals
     * cannot be called on a null id. Setting 5 when the value is already 5 does nothing; setting
     * null over 5 marks the request dirty.
     */
    public void setRequestBatchId(Long batchId) {
        if (batchId == null) {
            if (this.batchId != null) {
                this.setDirty();
                this.batchId = batchId;
            }
        }
        else {
            if (!batchId.equals(this.batchId)) {
                this.setDirty();
                this.batchId = batchId;
            }
        }
    }

    /**
     * Unlike the change-flag setters, this always marks the request dirty.
     */
    public void setForcedFlag(boolean isForced) {
        this.setDirty();
        this.isForced = isForced;
    }
    
    public boolean isForced() {
        return this.isForced;
    }
    
    /**
     * Raises the dependency-change flag only if it is not already set, so repeated calls mark the
     * request dirty once.
     */
    public void setDependencyChangeFlag() {
        if (!isDependencyChange()) {
            setDirty();
            setDependencyChangeFlag(true);
        }
        
    }

    /**
     * Marks the request dirty only when the flag value actually flips.
     */
    public void setDependencyChangeFlag(boolean dependencyChange) {
        if (this.dependencyChange != dependencyChange) {
            this.setDirty();
            this.dependencyChange = dependencyChange;
        }
    }

    public boolean isDependencyChange() {
        return dependencyChange;
    }


    public void setSourceChangeFlag(boolean sourceChange) {
        if (this.sourceChange != sourceChange) {
            this.setDirty();
            this.sourceChange = sourceChange;
        }
    }

    public boolean isSourceChange() {
        return sourceChange;
    }

    /**
     * Does nothing when the status is unchanged. A change to FAILED or BUILD_LIFE_NOT_NEEDED
     * queues the matching event, and any other new status drops a queued event. So FAILED followed
     * by another status before the next store sends no failure event.
     */
    public void setStatus(BuildRequestStatusEnum status) {
        if (!ObjectUtil.isEqual(this.status, status)) {
            this.setDirty();

            if (BuildRequestStatusEnum.FAILED.equals(status)) {
                statusEvent = new BuildRequestFailedEvent(this);
            }
            else if (BuildRequestStatusEnum.BUILD_LIFE_NOT_NEEDED.equals(status)) {
                statusEvent = new BuildRequestBuildNotNeededEvent(this);
            }
            else {
                statusEvent = null;
            }

            this.status = status;
        }
    }

    public BuildRequestStatusEnum getStatus() {
        return status;
    }
    
    /**
     * Looks up a job trace only for a request that has an id, and rethrows checked persistence
     * errors unchecked.
     */
    public JobTrace getJobTrace() {
        JobTrace result = null;
        try {
            if (this.getId() != null) {
                result  = VanillaJobTraceFactory.getInstance().restoreForRequester(this);
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * The requester can be replaced only while the request is new; a stored request throws
     * IllegalStateException. This setter does not mark the request dirty.
     */
    public void setRequester(Persistent requester) {
        if (this.isNew()) {
            this.requester = requester;
            this.requesterHandle = Handle.valueOf(this.requester);
        }
        else {
            throw new IllegalStateException("Requester can not be changed");
        }
    }

    public Persistent getRequester() {
        if (requester == null && requesterHandle != null) {
            requester = requesterHandle.dereference();
        }
        
        return requester;
    }

    public Handle getRequesterHandle() {
        return requesterHandle;
    }
    
    /**
     * Returns null when the request has no requester.
     */
    public String getRequesterName() {
        String name = null;
        Persistent requester = getRequester();
        if (requester != null) {
            name = requester.getName();
        }
        
        return name;
    }
    
    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }

    /**
     * Keeps the dependency build lives in memory in insertion order, ignoring ones already present
     * according to equals.
     */
    public void addDependencyBuildLife(CodestationCompatibleBuildLife depBuildLife) {
        if (!depBuildLifeList.contains(depBuildLife)) {
            depBuildLifeList.add(depBuildLife);
        }
    }

    /**
     * Returns a new array on each call, so changing the array does not change the request's list.
     */
    public CodestationCompatibleBuildLife[] getDependencyBuildLifeArray() {
        CodestationCompatibleBuildLife[] result = new CodestationCompatibleBuildLife[depBuildLifeList.size()];
        depBuildLifeList.toArray(result);
        return result;
    }

    /**
     * Idempotent once the map exists. Loading a stored request's properties is delegated to
     * BuildRequestFactory, and its checked errors are rethrown unchecked.
     */
    protected void initProperties() {
        if (name2property == null) {
            if (isNew()) {
                name2property = new PersistentHashMap<String, CascadablePropertyValue>();
            }
            else {
                try {
                    BuildRequestFactory.getInstance().lazyRestorePropertiesForBuildRequest(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Rejects blank names and does nothing when the value equals the current one. A null value, or
     * one with a null inner string, removes the name. Cascadable values are stored as the same
     * object. Other values are copied with the server's cascade setting. For example, removing an
     * absent name compares null with null and leaves the request clean.
     */
    public void setPropertyValue(String name, PropertyValue value) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        
        PropertyValue oldValue = getPropertyValue(name);
        
        if (ObjectUtil.isEqual(value, oldValue) == false) {
            setDirty();
            
            if (value == null || value.getValue() == null) {
                // getPropertyMap is non-null here because getPropertyValue above has already run
                // initProperties.
                getPropertyMap().remove(name);
            }
            else {
                if (value instanceof CascadablePropertyValue) {
                    getPropertyMap().put(name, (CascadablePropertyValue) value);
                }
                else {
                    // copy value object
                    CascadablePropertyValue copiedValue =
                        new CascadablePropertyValue(value.getValue(),
                                                    value.isSecure(),
                                                    isCascadingProperties());
                    getPropertyMap().put(name, copiedValue);
                }
            }
        }
    }
    
    /**
     * Returns the live field without initializing it, so it can be null before any property
     * access.
     */
    protected Map<String, CascadablePropertyValue> getPropertyMap() {
        return name2property;
    }

    /**
     * Passing null through setPropertyValue removes the name and marks the request dirty only if a
     * value was present.
     */
    public void removePropertyValue(String name) {
        setPropertyValue(name, (PropertyValue) null);
    }
    
    /**
     * Wraps the raw string; a null string removes the property instead of storing it.
     */
    public void setPropertyValue(String name, String value, boolean secure) {
        setPropertyValue(name, new PropertyValue(value, secure));
    }
    
    public PropertyValue getPropertyValue(String name) {
        initProperties();
        PropertyValue result = name2property.get(name);
        
        return result;
    }

    /**
     * Returns a new, alphabetically sorted copy of the names.
     */
    public String[] getPropertyNames() {
        initProperties();
        Set<String> keySet = name2property.keySet();
        
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        
        return result;
    }
    
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }
    
    /**
     * Without PROJECT_EDIT on the project the delete fails with a translated message. A request
     * still delayed into the future is aborted through the build service. Otherwise, when a
     * workflow is set, DELETE_RUNTIME_HISTORY is also required. The job trace is deleted before
     * the request itself.
     */
    @Override
    public void delete() {
        if (!Authority.getInstance().hasPermission(getProject(), UBuildAction.PROJECT_EDIT)) {
            throw new UnableToDeleteException(TranslateMessage.translate("BuildRequestDeleteException", getProject().getName()));
        }
        
        if (getDelayUntilDate() != null && getDelayUntilDate().after(new Date())) {
            BuildService.getInstance().abortBuildRequest(this);
        }
        else {
            if (getWorkflow() != null) {
                Authority.getInstance().assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);  
            }
        }

        
        if (this.getJobTrace() != null) {
            this.getJobTrace().delete();

        }
        
        super.delete();
    }
    
    @Override
    public void preDelete() {}

    /**
     * Removes the request's log file. Only when that file existed is its per-request directory
     * also removed, and only if the directory is left empty.
     */
    @Override
    public void postDelete() {
        File logFile = LogNamingHelper.getInstance().createAbsoluteRequestLogFile(this.getId());
        if (logFile.exists()) {
            FileUtils.deleteFile(logFile);
            String logDirBasePath = LogNamingHelper.getInstance().getLogDirPath();
            if (logDirBasePath != null) {
                File logDir = new File(logDirBasePath, LogNamingHelper.getInstance().getRequestDir(this));
                if (logDir.list().length == 0) {
                    logDir.delete();
                }
            }
        }
    }

    @Override
    public void preStore() {}

    /**
     * Clears the cached build life so the next getBuildLife dereferences its handle again. The
     * queued status event is sent once and cleared, and then the buffered log is flushed.
     */
    @Override
    public void postStore() {
        buildLife = null;

        if (statusEvent != null) {
            EventService.getInstance().sendEvent(statusEvent);
            statusEvent = null;
        }
        writeLogs();
    }
    
    /**
     * The buffer is taken and replaced under the lock, and the file is written outside it, so
     * logMessage callers never wait on file I/O. If the request has no id yet, the taken text is
     * not written and is not put back. File errors are logged, not thrown.
     */
    public void writeLogs() {
        String message = null;
        synchronized(logMutex) {
            if (additionalLog.length() > 0) {
                message = additionalLog.toString();
                additionalLog = new StringBuilder();
            }
        }
        if (StringUtils.isNotBlank(message)) {
            try {
                Long requestId = this.getId();
                if (requestId != null && !StringUtil.isEmpty(message)) {
                    File logfile = LogNamingHelper.getInstance().createAbsoluteRequestLogFile(requestId);
                    try {
                        if (!logfile.getParentFile().exists()) {
                            if (!logfile.getParentFile().mkdirs()) {
                                throw new IOException("Unable to create parent directories for request log file '" 
                                        + logfile.getPath() + "'.");
                            }
                        }
                        // write the log message
                        FileOutputStream out = new FileOutputStream(logfile, true);
                        try {
                            out.write(message.getBytes("UTF8"));
                        }
                        finally {
                            try {
                                out.close();
                            }
                            catch (IOException e) {
                                log.warn("Unable to close request log file output writer: " + e.getMessage(), e);
                            }
                        }
                    }
                    catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            catch (Exception e) {
                log.error("Unable to send event for BuildRequest logging.");
            }
        }
    }

    @Override
    public void postRestore() {}
    
    /**
     * Multi-line dump for diagnostics; missing handles print as null.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("BuildRequest [");
        s.append("\n  id                : ").append(getId() != null ? getId().toString() : "null");
        s.append("\n  context-id        : ").append(String.valueOf(this.batchId));
        s.append("\n  profile-id        : ").append(this.buildProfileHandle != null ? this.buildProfileHandle.getId().toString() : "null");
        s.append("\n  user-id           : ").append(this.userHandle != null ? this.userHandle.getId().toString() : "null");
        s.append("\n  requester-class   : ").append(this.requesterHandle != null ? this.requesterHandle.getClass().getName() : "null");
        s.append("\n  requester-id      : ").append(this.requesterHandle != null ? String.valueOf(this.requesterHandle.getId()) : "null");
        s.append("\n  delay-until-date  : ").append(this.getDelayUntilDate());
        s.append("\n  workspace-date    : ").append(this.getWorkspaceDate());
        s.append("\n  quiet-period-date : ").append(this.getQuietPeriodDate());
        s.append("\n  start-date        : ").append(this.getStartDate());
        s.append("\n  is-forced         : ").append(this.isForced);
        s.append("\n  status            : ").append(this.status);
        s.append("\n  preflight         : ").append(this.preflight);
        s.append("\n]");
        
        return s.toString();
    }

    /**
     * Lists the related objects currently held in memory, skipping nulls and ones only known by
     * handle. The build life is reported in the post-commit list instead.
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(this.buildProfile);
        helper.addIfNotNull(this.requester);
        helper.addIfNotNull(this.user);
        helper.addIfNotNull(this.workflow);
        helper.addIfNotNull(buildConfiguration);
        
        return helper.getArray();
    }

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(this.buildLife);
        
        return helper.getArray();
    }

    /**
     * Ignores null, ensures a trailing newline and prefixes a timestamp. For example, "Starting"
     * becomes "<timestamp>: Starting\n". A new SimpleDateFormat is made on each call because
     * instances of that class are not thread-safe.
     */
    public void logMessage(String message) {
        if (message != null) {
            if (!message.endsWith("\n")) {
                message += "\n";
            }
            
            SimpleDateFormat logFormat = new SimpleDateFormat(LOG_DATE_FORMAT);
            
            synchronized(logMutex) {
                this.additionalLog.append(logFormat.format(new Date())).append(": ").append(message);    
            }
        }
    }

    public boolean isPreflight() {
        return this.preflight;
    }

    public WorkflowPriorityEnum getPriority() {
        return priority;
    }

    /**
     * Marks the request dirty only when the priority actually changes; null is compared safely.
     */
    public void setPriority(WorkflowPriorityEnum priority) {
        if (!ObjectUtils.equals(this.priority, priority)) {
            this.setDirty();
            this.priority = priority;
        }
    }

    /**
     * The workflow's priority script computes the priority from this request, and the result goes
     * through setPriority.
     */
    public void evaluatePriority() {
        setPriority(getWorkflow().getWorkflowPriorityScript().evaluatePriority(this));
    }
    
    /**
     * Reads the server setting on every call; if reading it fails for any reason, a warning is
     * logged and cascading is assumed.
     */
    protected boolean isCascadingProperties() {
        try {
            return ServerSettingsFactory.getInstance().restore()
                    .isCascadingPropertiesToDependencies();
        }
        catch (Exception e) {
            log.warn("Unable to read ServerSettings to determine if properties should be passed to "
                            + "dependencies. Assuming the default setting of passing them.");
            return true;
        }
    }

    /**
     * Both are required: a MERGED status without the merged-id property does not count as merged.
     */
    public boolean isMergedIntoAnotherRequest() {
        return BuildRequestStatusEnum.MERGED.equals(getStatus())
            && hasPropertyValue(PROP_MERGED_BUILD_REQUEST_ID);
    }
    
    /**
     * Returns null when the property is absent; a value that is not a number throws
     * NumberFormatException.
     */
    public Long getMergedRequestId() {
        Long mergedRequestId = null;
        PropertyValue mergedRequestIdValue = getPropertyValue(PROP_MERGED_BUILD_REQUEST_ID);
        if (mergedRequestIdValue != null) {
            mergedRequestId = Long.valueOf(mergedRequestIdValue.getValue());
        }
        return mergedRequestId;
    }
    
    /* 
     * Returns the build configuration associated with the request. This method 
     * gets loaded lazily from the handle stored with the request.
     */
    public BuildConfiguration getBuildConfiguration() {
        if (buildConfiguration == null) {
            if (buildConfigurationHandle != null) {
                buildConfiguration = 
                    (BuildConfiguration) buildConfigurationHandle.dereference();
            }
        }
        
        return buildConfiguration;
    }
    
    /*
     * Sets the build configuration associated with the request.
     * 
     * @param buildConfiguration The build configuration to set
     */
    private void setBuildConfiguration(BuildConfiguration buildConfiguration) {
        this.setDirty();
        this.buildConfiguration = buildConfiguration;
        this.buildConfigurationHandle = Handle.valueOf(this.buildConfiguration);
    }
    
    /**
     * Updates the state and the log to reflect the case we encounter when the passed in
     * build configuration parameters match an existing build configuration. Sets the 
     * build configuration and writes a log message.
     * @param buildConfig The build configuration that was found.
     */
    private void setExistingBuildConfiguration(BuildConfiguration buildConfig) {
        boolean inactive = false;
        // An inactive match is reactivated in memory, and the log line then says so.
        if (buildConfig.isInactive()) {
            inactive = true;
            buildConfig.setInactive(false);
        }
        setBuildConfiguration(buildConfig);
        
        logMessage(
            "Found an existing " 
                + (inactive ? "inactive " : "") 
                + "build configuration '" 
                + buildConfig.getName()
                + "' with the appropriate "
                + "property values."
                + (inactive ? " Reactivating the build configuration." : "")
        );
    }
    
    /**
     * Creates a new build configuration if one doesn't already exist with
     * property values matching any of the property values saved to the
     * build configuration. If a matching build configuration already exists,
     * return that existing build configuration, instead. 
     * @param propertyMap The property map from which property values should
     *  be extracted and applied to the build configuration.
     * @return A build configuration created from the property values stored 
     *  within this build request
     * @throws PersistenceException
     */
    private BuildConfiguration createBuildConfigIfNeeded(PropertyValueMap propertyMap) throws PersistenceException {
        // Only templates flagged save-to-build-config contribute, keyed by name, with the
        // displayed value from the map. Each such template must have a value in the map, since a
        // missing one leaves propValue null.
        BuildConfiguration buildConfig;
        Map<String, String> buildConfigProperties = new HashMap<String, String>();
        List<ProcessLevelPropertyTemplate> properties = workflow.getAllTemplateProperties();
        for (ProcessLevelPropertyTemplate property : properties) {
            // For the properties with save to build configuration set, extract 
            // displayed values from the propertyMap and add to the 
            // build configuration property map
            if (property.isSaveToBuildConfig()) {
                PropertyValue propValue = propertyMap.getPropertyValue(property.getName());
                buildConfigProperties.put(property.getName(), propValue.getDisplayedValue());
            }
        }
        
        buildConfig = null;
        // If no template is flagged, null is returned and the caller keeps the configuration it
        // was given.
        if (!buildConfigProperties.isEmpty()) { 
            // if a build configuration property with save to build configuration 
            // set was found, either find an existing build configuration with 
            // the appropriate property values, or create a new build 
            // configuration with the appropriate property values
            
            BuildProfile profile = workflow.getBuildProfile();
            
            // Searches the profile's configurations for ones with exactly these property values,
            // and uses the first match if there are several.
            List<BuildConfiguration> buildConfigurations = BuildConfigurationFactory.getInstance().restoreAllForBuildProfileAndProperties(profile.getId(), buildConfigProperties);                
            if (buildConfigurations.isEmpty()) {
                // no existing build configuration found with the given property 
                // values. Create a new one.
                String name = "";
                // The name is built as key=value; for each entry in HashMap iteration order, so
                // {branch=main} gives "branch=main;", and it is cut to 255 characters.
                for (Map.Entry<String, String> entry : buildConfigProperties.entrySet()) {
                    name += entry.getKey() + "=" + entry.getValue() + ";";
                }
                if (name.length() > 255) {
                    name = name.substring(0, 255);
                }
                String description = "Automatically generated build configuration.";
                
                // A second lookup by the generated name reuses an existing configuration with that
                // name even when its stored properties did not match.
                buildConfig = 
                    BuildConfigurationFactory.getInstance().restoreForBuildProfileAndName(
                        buildProfile, 
                        name
                    );
                if (buildConfig != null) {
                    // a build configuration with the same name exists
                    setExistingBuildConfiguration(buildConfig);
                }
                else {
                    // New configurations get a fixed description and the extracted properties, and
                    // are recorded on the request and in its log.
                    buildConfig = new BuildConfiguration(
                        name, 
                        description, 
                        profile, 
                        buildConfigProperties, 
                        null
                    );
                        
                    setBuildConfiguration(buildConfig);
                    logMessage(
                        "No build configuration found with the given "
                            + "property values. Creating a new one with name '"
                        + name + "'."
                    );
                }
            }
            else {
                // there are build configurations found, which have the 
                // property values that match the given property map. 
                // Choose the first in the list of build configuration that
                // match the property values, set it, and log it.
                buildConfig = buildConfigurations.get(0);
                setExistingBuildConfiguration(buildConfig);
                
            }
        }
        return buildConfig;
    }
    
    /*
     * Set all the properties in the property map to this build request
     * 
     * @param propertyMap The map from which to extract property values
     */
    private void setProperties(PropertyValueMap propertyMap) {
        // Copies every named value from the map through setPropertyValue, so equal values are
        // skipped and null ones remove the name.
        for (String propName : propertyMap.getPropertyNames()) {
            setPropertyValue(propName, propertyMap.getPropertyValue(propName));
        }
    }
    
    /*
     * Extract the property values of the given build configuration and add 
     * them as properties to this build request.
     * @param buildConfiguration The build configuration to extract 
     *  property values from.
     */
    private void applyBuildConfigurationProperties(BuildConfiguration buildConfiguration) {
        // Each stored string is wrapped with the configuration's secure flag for that name and
        // overwrites any request property with the same name.
        if (buildConfiguration != null) {
            Map<String, String> propname2value = buildConfiguration.getProperties();
            
            for (Map.Entry<String, String> entry : propname2value.entrySet()) {
                String propName = entry.getKey();
                String propValue = entry.getValue();
                setPropertyValue(propName, new PropertyValue(propValue, buildConfiguration.isPropSecure(propName)));
            }
        }
    }
}
