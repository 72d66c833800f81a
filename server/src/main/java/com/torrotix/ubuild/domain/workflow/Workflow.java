/*
 * Workflow is a persisted domain object. It holds its own settings, such as name, description,
 * flags and report settings, and it points to a project, a notification scheme, a build profile, a
 * priority script and a workflow template. Each of these references is stored as a Handle. The
 * real object is cached in a transient field and resolved on the first getter call. Setters
 * compare handles and call setDirty only when something changes. Property definitions live in an
 * ordered list, and property values live in a name-keyed map whose cascade flag is taken from the
 * template when read. Copying, deletion, commit ordering and search indexing all work from these
 * same cached references.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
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
import com.torrotix.ubuild.domain.project.ProjectComponent;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.subscription.NotificationSubscription;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.TriggerFactory;
import com.torrotix.ubuild.domain.workflow.template.LockableResourceRef;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.services.csindex.CodestationIndexService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * The Workflow POJO.  Used to represent and contain data about a Process.
 */
public class Workflow extends AbstractSecuredPersistent 
    implements ProjectComponent, LifecycleStoreRestore, LifecycleDelete,
        PropertyHolder<WorkflowProperty>, PropertyValueHolder<CascadablePropertyValue> {
        
    private static final Logger log = Logger.getLogger(Workflow.class.getName());
    
    public static final String SEC_PERM_EXEC = "execute";
    public static final String SEC_PERM_TASK_EXEC = "task execute";
    
    private static final long serialVersionUID = -6262477115708003357L;
    
    /**
     * Used by duplicateForCopy(Project) to shorten the source name, so that the generated copy
     * name stays within this length.
     */
    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 4000;
    
    /**
     * Transient cache of the project behind projectHandle. Only the handle survives serialization,
     * so after a restore this is null until getProject dereferences the handle.
     */
    private transient Project project = null;
    Handle projectHandle = null;
    
    private transient NotificationScheme notificationScheme = null;
    Handle notificationSchemeHandle = null;
    
    private transient BuildProfile profile = null;
    Handle profileHandle = null;
    
    String name = null;
    String description = null;
    boolean hidden = false;
    boolean isActive = true;
    boolean skippingQuietPeriod = false;
    
    /**
     * The constructor sets this to the normal-priority handle. getWorkflowPriorityScript fills
     * priorityScript from it on first use.
     */
    Handle priorityScriptHandle;
    WorkflowPriorityScript priorityScript;
    
    /**
     * Defaults to 5. setMaxUserPreflightBuilds accepts any int, including zero or negative values,
     * without a range check.
     */
    int maxUserPreflightBuilds = 5;
    
    /**
     * Together with successReportTimeType, this defaults to 1 and ALL_HISTORY. Each setter marks
     * the object dirty only on a real change.
     */
    int successReportTimeNum = 1;
    ProcessSuccessReportTimeTypeEnum successReportTimeType = ProcessSuccessReportTimeTypeEnum.ALL_HISTORY;
    
    /**
     * Property definitions owned by this workflow. Their order is kept and can be changed by
     * addProperty(index, ...) and moveProperty.
     */
    PersistentList<WorkflowProperty> propertyList = new PersistentArrayList<WorkflowProperty>();
    /**
     * Property values keyed by name. setPropertyValue removes a key rather than store a null
     * value, so every entry here has a non-null value.
     */
    PersistentMap<String, CascadablePropertyValue> name2property = new PersistentHashMap<String, CascadablePropertyValue>();
    
    /**
     * Null means triggers have not been loaded yet. getTriggerArray fills it from TriggerFactory,
     * while duplicateForCopy fills it directly with new copies.
     */
    transient List<Trigger> triggerList = null;
    
    private transient WorkflowTemplate template = null;
    protected Handle templateHandle = null;
    
    
    /**
     * Order matters. setName runs first, so the name exists when setProject calls
     * updateResourceName. While no project is set, getNameWithProject renders the project part as
     * "(none)".
     */
    public Workflow(String name, Project project, WorkflowTemplate template) {
        super(name);
        
        setName(name);
        setProject(project);
        setTemplate(template);

        // Assigned directly rather than through the setter, so the script is not loaded here; it
        // is only dereferenced later by getWorkflowPriorityScript.
        priorityScriptHandle = WorkflowPriorityScriptFactory.NORMAL_PRIORITY_SCRIPT_HANDLE;
    }
    
    
    /**
     * No-arg constructor.
     */
    protected Workflow() {
    }

    
    @Override
    public Project getProject() {
        // Lazy load: the handle is dereferenced once, and later calls return the cached object.
        if ((project == null) && (projectHandle != null)) {
            project = (Project) projectHandle.dereference();
        }
        return project;
    }

    
    @Override
    public void setProject(Project project) {
        // A null project is rejected up front. This means projectHandle is never cleared through
        // this setter.
        if (project == null) {
            throw new IllegalArgumentException("Workflow must have a Project");
        }
        
        Handle projectHandle = Handle.valueOf(project);
        
        // Equal handles mean the same project. Nothing is marked dirty and the profile is left
        // alone.
        if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
            setDirty();
            this.project = project;
            this.projectHandle = projectHandle;
            updateResourceName();
            
            // Moves the build profile along with the workflow, so both always name the same
            // project.
            BuildProfile profile = getBuildProfile();
            if (profile != null) {
                profile.setProject(project);
            }
        }
    }
    
    
    /**
     * @return the projectHandle
     */
    protected Handle getProjectHandle() {
        return projectHandle;
    }
    
    /**
     * Returns false at the first required property that is missing, empty or outside its allowed
     * values. For a multi-select property with allowed values {a,b}, "a,b" passes, but "a,c" fails
     * because the split on commas yields "c".
     */
    public boolean isInTemplateCompliance() {
        boolean compliant = true;
        
        // Check that all required properties are defined
        WorkflowTemplate template = getTemplate();
        // getTemplate must return a template here; a null template would raise a
        // NullPointerException on this line.
        for (WorkflowTemplateProperty templateProperty : template.getRequiredPropertyList()) {
            CascadablePropertyValue property = getPropertyValue(templateProperty.getName());
            if (property == null || StringUtils.isEmpty(property.getValue())) {
                compliant = false;
                break;
            }
            
            // Do a sanity check to make sure we're not using a disallowed value.
            if (!templateProperty.getInterfaceType().isMultiValued()
                || templateProperty.isScriptedValue()
                || templateProperty.isJobExecutionValue()) {
                continue;
            }
            
            // The allowed values go into a set, so each element of a multi-select value is checked
            // with a single lookup.
            Set<String> allowedValues = new HashSet<String>();
            Collections.addAll(allowedValues, templateProperty.getAllowedValues());
            
            boolean matchedAllowedValue = true;
            if (templateProperty.getInterfaceType().isMultiSelect()) {
                for (String value : property.getValue().split(",")) {
                    if (!allowedValues.contains(value)) {
                        matchedAllowedValue = false;
                        break;
                    }
                }
            }
            else {
                if (!allowedValues.contains(property.getValue())) {
                    matchedAllowedValue = false;
                }
            }
            if (!matchedAllowedValue) {
                compliant = false;
                break;
            }
        }
        
        return compliant;
    }
    

    /**
     * Never returns false. It either returns true or throws with a translated message. A template
     * without source vertices fails first, and then a profile with no source configs fails. A
     * workflow with no profile passes the second check.
     */
    public boolean isBuildable() throws WorkflowBuildException, PersistenceException {
        boolean buildable = false;
        BuildProfile buildProfile = getBuildProfile();
        WorkflowDefinition workflowDefinition = null;
        
        workflowDefinition = getWorkflowDefinition();
        if (workflowDefinition.getSourceVertexArray().length > 0) {
            if (buildProfile == null || !buildProfile.getSourceConfigs().isEmpty()) {
                buildable = true;
            }
            else {
                throw new WorkflowBuildException(
                        TranslateMessage.translate("ProcessNeedsSourceConfigAssignedError"));
            }
        }
        else {
            throw new WorkflowBuildException(
                    TranslateMessage.translate("ProcessTemplateNeedsJobAssignedError"));
        }
        
        return buildable;
    }
    

    public WorkflowTemplate getTemplate() {
        if ((template == null) && (templateHandle != null)) {
            template = (WorkflowTemplate) templateHandle.dereference();
        }
        return template;
    }
    
    
    protected void setTemplate(WorkflowTemplate template) {
        Handle templateHandle = Handle.valueOf(template);
        if (!ObjectUtils.equals(this.templateHandle, templateHandle)) {
            setDirty();
            this.templateHandle = templateHandle;
            this.template = template;
        }
    }
    
    
    /**
     * Loads triggers once and caches them in triggerList. Each call returns a new array, so
     * changing the returned array does not change the cache.
     */
    public Trigger[] getTriggerArray() {
        if (triggerList == null) {
            try {
                triggerList = new ArrayList<Trigger>();
                Collections.addAll(triggerList, TriggerFactory.getInstance().restoreAllForWorkflow(this)); 
            }
            catch (PersistenceException e){
                // Resetting to null on failure stops an empty list from being cached, so the next
                // call tries to load again.
                triggerList = null;
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return triggerList.toArray(new Trigger[0]);
    }
    
    
    public NotificationScheme getNotificationScheme() {
        if ((notificationScheme == null) && (notificationSchemeHandle != null)) {
            notificationScheme = (NotificationScheme) notificationSchemeHandle.dereference();
        }
        return notificationScheme;
    }
    
    
    /**
     * Get the notification scheme handle.
     *
     * @return notification scheme handle
     */
    public Handle getNotificationSchemeHandle() {
        return notificationSchemeHandle;
    }
    
    
    /**
     * A changed handle replaces both the cached scheme and its handle. An unchanged handle leaves
     * the object clean.
     */
    public void setNotificationScheme(NotificationScheme notificationScheme) {
        Handle notificationSchemeHandle = Handle.valueOf(notificationScheme);
        if (!ObjectUtil.isEqual(this.notificationSchemeHandle, notificationSchemeHandle)) {
            setDirty();
            this.notificationScheme = notificationScheme;
            this.notificationSchemeHandle = notificationSchemeHandle;
        }
    }
    
    
    /**
     * Validate.isTrue throws IllegalArgumentException for a null or blank name. Otherwise the name
     * is trimmed, so " Nightly " is stored as "Nightly".
     */
    public void setName(String name) {
        Validate.isTrue(!StringUtils.isBlank(name), "Blank name not allowed");
        
        name = name.trim();
        
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            
            // automatically update name on profile for UI utility
            BuildProfile bp = getBuildProfile();
            if (bp != null) {
                bp.setName(name);
            }
        }
        
        // Runs even when the name is unchanged, so the resource name is refreshed on every call.
        updateResourceName();
    }
    

    @Override
    public String getName() {
        return name;
    }
    
    
    /**
     * Get the Process name with Project namespace.
     * 
     * @return process name with project namespace
     */
    public String getNameWithProject() {
        // Builds "ProjectName - WorkflowName", for example "Core - Nightly". The project part is
        // "(none)" while no project is set.
        Project project = getProject();
        
        String result = (project == null ? "(none)" : project.getName())
                        + " - " + getName();
        
        return result;
    }
    
    
    public void setSuccessReportTimeNum(int successReportTimeNum) {
        if (this.successReportTimeNum != successReportTimeNum) {
            setDirty();
            this.successReportTimeNum = successReportTimeNum;
        }
    }
    
    
    public int getSuccessReportTimeNum() {
        return successReportTimeNum;
    }
    
    
    public void setSuccessReportTimeType(ProcessSuccessReportTimeTypeEnum successReportTimeType) {
        if (this.successReportTimeType != successReportTimeType) {
            setDirty();
            this.successReportTimeType = successReportTimeType;
        }
    }
    
    
    public ProcessSuccessReportTimeTypeEnum getSuccessReportTimeType() {
        return successReportTimeType;
    }
    

    /**
     * Any value, including null, is stored as given. No length check is made here.
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }
    
    
    public String getDescription() {
        return description;
    }
    
    
    /**
     * @param profile the profile to set
     */
    public void setBuildProfile(BuildProfile profile) {
        // Only records the profile and its handle. The profile's own project, name and workflow
        // are not updated here.
        Handle profileHandle = Handle.valueOf(profile);
        if (!ObjectUtil.isEqual(this.profileHandle, profileHandle)) {
            setDirty();
            this.profile = profile;
            this.profileHandle = profileHandle;
        }
    }

    
    /**
     * @return the profile
     */
    public BuildProfile getBuildProfile() {
        // Lazy load of the profile from its handle. Returns null when neither the field nor the
        // handle is set.
        if ((profile == null) && (profileHandle != null)) {
            profile = (BuildProfile) profileHandle.dereference();
        }
        return profile;
    }
    
    
    /**
     * True if there is a profile which indicates that sourceConfigs should be
     * assigned that will be checked out and SCM polled for changes.
     *
     * @return true if originating with a UBuild profile
     */
    public boolean isOriginating() {
        // Checks both the cached field and the handle. After a restore only the handle is set, so
        // it still counts.
        return (profileHandle != null || profile != null);
    }
    
    
    /**
     * Delegates to the template, so the template must be set before calling this; isBuildable
     * depends on it too.
     */
    public WorkflowDefinition getWorkflowDefinition() {
        return getTemplate().getWorkflowDefinition();
    }
    
    
    /**
     * @return the skippingQuietPeriod
     */
    public boolean isSkippingQuietPeriod() {
        return skippingQuietPeriod;
    }

    
    /**
     * @param skippingQuietPeriod the skippingQuietPeriod to set
     */
    public void setSkippingQuietPeriod(boolean skippingQuietPeriod) {
        if (this.skippingQuietPeriod != skippingQuietPeriod) {
            setDirty();
            this.skippingQuietPeriod = skippingQuietPeriod;
        }
    }
    
    
    /**
     * @return the isActive
     */
    public boolean isActive() {
        return isActive;
    }


    /**
     * @param isActive the isActive to set
     */
    public void setActive(boolean isActive) {
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }


    /**
     * @return the workflow priority script
     */
    public WorkflowPriorityScript getWorkflowPriorityScript() {
        // Lazily dereferences the script from its handle, which by default is the normal-priority
        // script set in the constructor.
        if ((priorityScript == null) && (priorityScriptHandle != null)) {
            priorityScript = (WorkflowPriorityScript) priorityScriptHandle.dereference();
        }
        return priorityScript;
    }


    /**
     * @param priorityScript the workflow priority script to set
     */
    public void setWorkflowPriorityScript(WorkflowPriorityScript priorityScript) {
        Handle priorityScriptHandle = Handle.valueOf(priorityScript);
        if (!ObjectUtil.isEqual(this.priorityScriptHandle, priorityScriptHandle)) {
            setDirty();
            this.priorityScript = priorityScript;
            this.priorityScriptHandle = priorityScriptHandle;
        }
    }


    /**
     * @return the hidden
     */
    public boolean isHidden() {
        return hidden;
    }


    /**
     * @param hidden the hidden to set
     */
    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            setDirty();
            this.hidden = hidden;
        }
    }
    
    
    /**
     * The three lockable-resource lookups all delegate to the workflow template; this workflow
     * keeps no lock data of its own.
     */
    public List<LockableResourceRef> getLockableResourceRefs() {
        return getTemplate().getLockableResourceRefs();
    }
    
    
    public List<LockableResource> getStaticLockableResources() {
        return getTemplate().getStaticLockableResources();
    }
    
    
    public List<LockableResource> getAvailableLockableResources() {
        return getTemplate().getAvailableLockableResources();
    }
    
    
    /**
     * Builds the whole request property list just to test whether it is empty. It is true when the
     * template or this workflow has any overrideable property.
     */
    public boolean isOverriddenProperties() {
        return getRequestPropertyList().isEmpty() == false;
    }

    
    /**
     * Gets a list of all of the properties on this workflow that a user may
     * override at execution time. This includes both the properties on the
     * Workflow Template and the Workflow.
     * 
     * @return  List of properties; never null
     * @see #getNonDynamicRequestPropertyList()
     */
    public synchronized List<ProcessLevelPropertyTemplate> getRequestPropertyList() {
        // Template request properties come first, followed by this workflow's own properties that
        // the user may override. The result is a new list each time.
        List<ProcessLevelPropertyTemplate> requestProperties =
            new ArrayList<ProcessLevelPropertyTemplate>();

        WorkflowTemplate template = getTemplate();
        requestProperties.addAll(template.getRequestPropertyList());

        for (WorkflowProperty workflowProperty : getPropertyList()) {
            if (workflowProperty.isUserMayOverride()) {
                requestProperties.add(workflowProperty);
            }
        }

        return requestProperties;
    }
    
    
    /**
     * Gets a list of all of the properties on this workflow that a user may
     * override at execution time. This differs from getRequestPropertyList()
     * by omitting dynamic properties.
     * 
     * @return  List of properties; never null
     */
    public synchronized List<ProcessLevelPropertyTemplate> getNonDynamicRequestPropertyList() {
        // Same order as getRequestPropertyList. On this workflow's side, scripted and
        // job-execution properties are left out, and the template supplies its own non-dynamic
        // list.
        List<ProcessLevelPropertyTemplate> requestProperties =
            new ArrayList<ProcessLevelPropertyTemplate>();

        WorkflowTemplate template = getTemplate();
        requestProperties.addAll(template.getNonDynamicRequestPropertyList());

        // Only add available (static) overrideable properties
        for (WorkflowProperty workflowProperty : getPropertyList()) {
            if (workflowProperty.isUserMayOverride() 
                    && !workflowProperty.isScriptedValue()
                    && !workflowProperty.isJobExecutionValue()) {
                requestProperties.add(workflowProperty);
            }
        }

        return requestProperties;
    }
    
    
    /**
     * Whether or not the user be presented with properties that they choose and
     * can populate whenever they request a Workflow execution. The main
     * difference here is that these are set dynamically at execution time via
     * job execution.
     *
     * @return true if there are overrideable dynamic build-time properties
     */
    public synchronized boolean isUsingOverrideableDynamicProperties() {
        // Returns true at the first request property, from either the template or this workflow,
        // whose value is scripted or comes from job execution.
        for (ProcessLevelPropertyTemplate pt : getRequestPropertyList()) {
            if (pt.isScriptedValue() || pt.isJobExecutionValue()) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * @return  A duplicate of this Workflow; NOT null
     */
    public Workflow duplicateForCopy(
            String newName,
            Project project,
            Map<Serializable, Serializable> updateReferenceMap) {
        // Duplicate the Workflow definition, profile, triggers and properties
        Workflow dupe = new Workflow(newName, project, getTemplate());
        // Settings are copied through setters on the new object. The new object starts from its
        // own defaults, so only values that differ mark it dirty.
        dupe.setNotificationScheme(getNotificationScheme());
        dupe.setDescription(getDescription());
        // The same priority script handle is shared with the copy, without loading the script.
        dupe.priorityScriptHandle = priorityScriptHandle;
        dupe.setSkippingQuietPeriod(isSkippingQuietPeriod());
        dupe.setSuccessReportTimeType(getSuccessReportTimeType());
        dupe.setSuccessReportTimeNum(getSuccessReportTimeNum());
        
        // The profile is duplicated, renamed to the copy's name, moved to the target project and
        // linked to the copy through profile.setWorkflow.
        if (getBuildProfile() != null) {
            BuildProfile profile = getBuildProfile().duplicate();
            profile.setName(dupe.getName());
            profile.setProject(project);
            profile.setWorkflow(dupe);
        }
        // triggerList is set directly, so the copy never asks TriggerFactory for triggers.
        // getPostCommitPersistentArray then includes these new trigger copies.
        dupe.triggerList = new ArrayList<Trigger>();
        for (Trigger trigger : getTriggerArray()) {
            Trigger trig = trigger.duplicate();
            trig.setWorkflow(dupe);
            dupe.triggerList.add(trig);
        }
        
        // Values are read through getPropertyValue, so each copied value carries the cascade flag
        // of the template property.
        for (String propName : getPropertyNames()) {
            dupe.setPropertyValue(propName, getPropertyValue(propName));
        }
        // addProperty checks names against the copy's template and project. If the target
        // project's template already defines one of these names, an IllegalArgumentException is
        // thrown.
        for (WorkflowProperty property : getPropertyList()) {
            dupe.addProperty(property.duplicate());
        }
        
        // Both the object and its handle are mapped to the copy, so callers can rewrite references
        // in either form.
        updateReferenceMap.put(this, dupe);
        updateReferenceMap.put(Handle.valueOf(this), Handle.valueOf(dupe));

        try {
            // Copies security settings to the copy's resource. The checked SecurityException is
            // wrapped in an unchecked exception.
            getSecurityResource().copySecurityToResource(dupe.getSecurityResource());
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new RuntimeException("Error copying security during workflow copy.", e);
        }
        return dupe;
    }
    
    
    public Workflow duplicateForCopy(Project project) {
        // Shortens the name so that, once the translated copy wording is added, it fits
        // MAX_NAME_LENGTH. For example, if the "CopyParentheses" text has 7 characters, names
        // longer than 248 are abbreviated.
        String templateName = StringUtils.abbreviate(
                getName(), MAX_NAME_LENGTH - TranslateMessage.translate("CopyParentheses").length());
        String copyName = TranslateMessage.translate("CopyNoun", templateName);
        return duplicateForCopy(copyName, project, new HashMap<Serializable, Serializable>());
    }
    
    
    /**
     * Uses a new, discarded reference map; callers needing old-to-new mappings must use the
     * three-argument form.
     */
    public Workflow duplicateForCopy(String name, Project project) {
        return duplicateForCopy(name, project, new HashMap<Serializable, Serializable>());
    }
    
    
    /**
     * Returns the maximum number of user preflight builds allowed.
     *
     * @return maximum user preflight builds
     */
    public int getMaxUserPreflightBuilds() {
        return maxUserPreflightBuilds;
    }
    
    
    /**
     * Sets the maximum number of user preflight builds allowed.
     *
     * @param maxUserPreflightBuilds
     *            the maximum number of user preflight builds allowed
     */
    public void setMaxUserPreflightBuilds(int maxUserPreflightBuilds) {
        if (this.maxUserPreflightBuilds != maxUserPreflightBuilds) {
            setDirty();
            this.maxUserPreflightBuilds = maxUserPreflightBuilds;
        }
    }
    
    
    @Override
    public void setPropertyValue(String name, CascadablePropertyValue value) {
        // Null, empty or whitespace-only names are rejected before any lookup.
        if ((name == null) || (name.trim().length() == 0)) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }

        // The comparison uses the value as getPropertyValue returns it, with the template's
        // cascade flag applied, not the raw map entry.
        PropertyValue oldValue = getPropertyValue(name);
        boolean isModified = !ObjectUtil.isEqual(value, oldValue);

        if (isModified) {
            setDirty();

            // Setting a null value, or a value whose inner string is null, removes the entry
            // instead of storing it.
            if ((value == null) || (value.getValue() == null)) {
                getPropertyMap().remove(name);
            }
            else {
                getPropertyMap().put(name, value);
            }
        }
    }

    private Map<String, CascadablePropertyValue> getPropertyMap() {
        return this.name2property;
    }

    
    @Override
    public void removePropertyValue(String name) {
        // Removal goes through setPropertyValue with null, so it marks the object dirty only when
        // a value existed.
        setPropertyValue(name, (CascadablePropertyValue) null);
    }

    
    @Override
    public void setPropertyValue(String name, String value, boolean secure) {
        // The new value is stored with cascade false. When read back, getPropertyValue replaces
        // that flag with the template's flag if the template defines this name.
        setPropertyValue(name, new CascadablePropertyValue(value, secure, false));
    }
    
    
    @Override
    public CascadablePropertyValue getPropertyValue(String name) {
        // Returns a new CascadablePropertyValue whenever the template defines the name, so changes
        // to the returned object never reach the stored entry.
        CascadablePropertyValue result = name2property.get(name);
        
        // Make sure that the isCascade value is from the Property
        // Template and not a possibly stale copy
        if (result != null) {
            WorkflowTemplateProperty templateProp = getTemplate().getProperty(name);
            if (templateProp != null) {
                result = new CascadablePropertyValue(result.getValue(), result.isSecure(), 
                        templateProp.isCascaded());
            }
        }
        
        return result;
    }

    
    @Override
    public String[] getPropertyNames() {
        // A snapshot of the value keys. The order follows the hash map and is not the definition
        // order.
        Set<String> keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        return result;
    }

    
    /**
     * @param name
     *            the name of the property to check
     */
    @Override
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }
    
    
    @Override
    public String toString() {
        return "Workflow: " + getName();
    }
    
    
    /**
     * Deletes dependents in this order: preflight build lives, build profile, triggers, then
     * notification subscriptions. The workflow itself is deleted last. A PersistenceException from
     * any step is rethrown unchecked.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        try {
            BuildLifeFactory factory = BuildLifeFactory.getInstance();
            // Deleting a workflow should delete all associated preflight builds
            for (BuildLife bl : factory.restoreAllPreflightForWorkflow(this)) {
                bl.delete();
            }
            
            BuildProfile buildProfile = getBuildProfile();
            if (buildProfile != null) {
                buildProfile.delete();
            }
            
            // This may load triggers from the factory if they were not loaded yet.
            Trigger[] triggers = getTriggerArray();
            for (Trigger trigger : triggers) {
                trigger.delete();
            }
            
            List<NotificationSubscription> subscriptionsList = 
                NotificationSubscriptionFactory.getInstance().restoreAllForProcess(this);
            for (NotificationSubscription subscription : subscriptionsList) {
                subscription.delete();
            }
            
            super.delete();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Lists referenced objects to commit before this one. Only references already loaded into
        // their transient fields are added; unloaded ones are skipped.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(super.getPreCommitPersistentArray());
        
        helper.addIfNotNull(notificationScheme);
        helper.addIfNotNull(priorityScript);
        helper.addIfNotNull(project);
        helper.addIfNotNull(template);
        
        return helper.getArray();
    }
    
    
    @Override
    public Persistent[] getPostCommitPersistentArray() {
        // The profile and triggers are committed after this workflow. triggerList is null, and so
        // skipped, unless it was loaded or set by duplicateForCopy.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        helper.addIfNotNull(profile);
        helper.addIfNotNull(triggerList);
        
        return helper.getArray();
    }

    
    @Override
    public void postRestore() {
        // Loading of references is handled explicitly
    }
    
    
    @Override
    public void postStore() {
        // Only when indexing is enabled and a profile exists: an active workflow is indexed and an
        // inactive one is removed from the index.
        if (CodestationIndexService.isEnabled() && isOriginating()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            if (isActive()) {
                indexService.indexWorkflow(this);
            }
            else {
                indexService.deleteWorkflow(this);
            }
        }
    }
    
    
    @Override
    public void preStore() {
        // Nothing to do here - loading of references is handled explicitly
    }

    
    @Override
    public void postDelete() {
        // Removes the workflow from the index after deletion, under the same enabled and
        // originating conditions as postStore.
        if (CodestationIndexService.isEnabled() && isOriginating()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.deleteWorkflow(this);
        }
    }

    
    @Override
    public void preDelete() {
        // Nothing to do here - loading of references is handled explicitly
    }

    
    @Override
    public SecurityResourceType getResourceType() {
        return UBuildResourceType.TYPE_WORKFLOW.getResourceType();
    }
    
    
    /**
     * Security is inherited from the project's resource. With no project there is no parent, and
     * null is returned.
     */
    public SecurityResource getParentResource() {
        Project project = getProject();
        return (project == null ? null : project.getSecurityResource());
    }
    
    
    @Override
    public String getResourceName() {
        // The resource name matches getNameWithProject, so it changes with both the workflow name
        // and the project.
        return getNameWithProject();
    }
    

    /**
     * Any failure while reading server settings is logged, and true is returned, so property
     * cascading stays on.
     */
    protected boolean isCascadingProperties() {
        try {
            return ServerSettingsFactory.getInstance().restore().isCascadingPropertiesToDependencies();
        }
        catch (Exception e) {
            log.warn("Unable to read ServerSettings to determine if properties"
                    + " should be passed to dependencies. Assuming the"
                    + " default setting of passing them.");
            return true;
        }
    }
    
    
    @Override
    public String getHolderDescription() {
        return "Process - " + getName();
    }
    
    
    @Override
    public synchronized WorkflowProperty[] getPropertyArray() {
        // Returns an array snapshot taken under the lock; changing it does not change
        // propertyList.
        return propertyList.toArray(new WorkflowProperty[0]);
    }


    @Override
    public synchronized List<WorkflowProperty> getPropertyList() {
        // Defensive copy is used to encourage use of add/remove properties
        return new ArrayList<WorkflowProperty>(propertyList);
    }


    /**
     * Linear scan over a copy of the list that returns the first definition with that name. A null
     * name throws NullPointerException.
     */
    @Override
    public synchronized WorkflowProperty getProperty(String name) {
        WorkflowProperty result = null;

        for (WorkflowProperty prop : getPropertyList()) {
            if (name.equals(prop.getName())) {
                result = prop;
                break;
            }
        }

        return result;
    }
    
    
    /**
     * @param propertyNames
     *            a set of property names to get
     * @return a set of properties
     */
    public Set<WorkflowProperty> getPropertiesWithNames(Set<String> propertyNames) {
        // Keeps the iteration order of the given names. One unknown name throws and nothing is
        // returned.
        Set<WorkflowProperty> props = new LinkedHashSet<WorkflowProperty>();
        
        for (String name : propertyNames) {
            WorkflowProperty prop = getProperty(name);
            if (prop == null) {
                throw new IllegalArgumentException("Unknown property name " + name);
            }
            
            props.add(prop);
        }
        
        return props;
    }


    @Override
    public synchronized boolean hasProperty(String name) {
        return getProperty(name) != null;
    }
    

    @Override
    public synchronized void addProperty(WorkflowProperty property) {
        // Appends at the end by passing the current size as the index.
        addProperty(propertyList.size(), property);
    }
    
    
    /**
     * Adding an object already in the list does nothing. A different object with the same name, or
     * a name defined by the workflow template, project template or its source config templates, is
     * rejected. Ownership is set only after the add succeeds.
     */
    public synchronized void addProperty(int index, WorkflowProperty property) {
        if (property.getName() == null) {
            throw new IllegalArgumentException("A property without a name can not be added.");
        }
        
        if (!propertyList.contains(property)) {
            if (getProperty(property.getName()) != null) {
                throw new IllegalArgumentException("A property with that name already exists.");
            }
            if (isPropertyNameAlreadyDefined(property.getName())) {
                throw new IllegalArgumentException("Property name is already defined by a template "
                        + "and can not be redefined.");
            }
            
            propertyList.add(index, property);
            setDirty();
            property.setOwner(this);
        }
    }
    
    
    @Override
    public synchronized void removeProperty(String name) {
        WorkflowProperty property = getProperty(name);
        if (property != null) {
            removeProperty(property);
        }
    }


    @Override
    public synchronized void removeProperty(WorkflowProperty prop) {
        // The owner is cleared before removal. The property's name is then also removed from every
        // build configuration of the profile that contains it.
        if (propertyList.contains(prop)) {
            setDirty();
            prop.setOwner(null);
            if (propertyList.remove(prop)) {
                // Remove references to the prop from Build Configurations
                BuildProfile profile = getBuildProfile();
                if (profile != null) {
                    for (BuildConfiguration buildConfig : profile.getBuildConfigurations()) {
                        if (buildConfig.isContainsProperty(prop.getName())) {
                            buildConfig.removeProperty(prop.getName());
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Both indexes must be in range, or the call silently does nothing. For [A,B,C],
     * moveProperty(0,2) removes A to give [B,C] and reinserts it at 2, giving [B,C,A].
     */
    public synchronized void moveProperty(int index, int toIndex) {
        if ((0 <= index && index < propertyList.size())
                && (toIndex >= 0 && toIndex < propertyList.size())) {
            propertyList.add(toIndex, propertyList.remove(index));
            setDirty();
        }
    }
    
    
    @Override
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String name) {
        // The name is ignored; the workflow template is always the inherited holder.
        return getTemplate();
    }
    
    
    /**
     * Get all of the Process Template level properties: Workflow Template
     * properties and Workflow properties. The Workflow Template will be the
     * first elements in the list and the Workflow properties will come after.
     *
     * @return the list of Workflow Template/Workflow properties
     */
    public synchronized List<ProcessLevelPropertyTemplate> getAllTemplateProperties() {
        // The template's properties come first and this workflow's properties follow, each as a
        // new list.
        WorkflowTemplate template = getTemplate();
        List<ProcessLevelPropertyTemplate> properties = new ArrayList<ProcessLevelPropertyTemplate>();
        
        properties.addAll(template.getPropertyList());
        properties.addAll(getPropertyList());
        
        return properties;
    }
    
    
    /**
     * Checks the workflow template, then the project template, then each of that template's source
     * config templates. It needs a non-null project and project template.
     */
    boolean isPropertyNameAlreadyDefined(String name) {
        WorkflowTemplate processTemplate = getTemplate();
        if (processTemplate.hasProperty(name)) {
            return true;
        }
        
        Project project = getProject();
        ProjectTemplate projectTemplate = project.getTemplate();
        if (projectTemplate.hasProperty(name)) {
            return true;
        }
        
        for (SourceConfigTemplate sourceTemplate : projectTemplate.getSourceConfigTemplates()) {
            if (sourceTemplate.hasProperty(name)) {
                return true;
            }
        }
        
        return false;
    }
}
