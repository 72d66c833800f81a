/*
 * Models a persisted, permission-checked project that owns a name, description, active flag, a
 * template reference, named properties, workflows and tags. Workflows and tags are loaded from
 * their factories on first use and kept in fields that later calls reuse and modify. Property
 * access is synchronized on the project. Duplication copies the project, its properties and its
 * visible, active workflows in dependency order while recording old-to-new mappings. It then
 * rewrites references in every new object and stores it. Deletion checks edit permission and
 * running jobs, removes dependent records, and deletes the project last.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.LazyPersistentList;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.subscription.NotificationSubscription;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTrigger;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowComparator;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Saved state lives in the name, description, flag, handle, property and tag fields; the template,
 * source config and workflow fields are transient caches that are filled on demand and handed to
 * the commit hooks below.
 */
public class Project extends AbstractSecuredPersistent implements Named, PropertyHolder<ProjectProperty> {
    private static final Logger log = Logger.getLogger(Project.class);

    private static final long serialVersionUID = 4272406632845321197L;

    /**
     * Also bounds the abbreviated name that the no-argument duplicate() builds, so the translated
     * copy label still fits.
     */
    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 999;

    protected String name = null;
    protected String description = null;

    protected boolean isActive = true;

    /**
     * Cached object behind templateHandle; it is filled lazily by getTemplate() and is not
     * serialized.
     */
    private transient ProjectTemplate template = null;
    /**
     * Persisted reference to the template; it is the value compared when the template changes.
     */
    protected Handle templateHandle = null;

    /**
     * Properties owned by this project; reads and writes go through the synchronized property
     * methods.
     */
    LazyPersistentList<ProjectProperty> propertyList = new LazyPersistentArrayList<ProjectProperty>();

    private transient List<SourceConfig> sourceConfigList = null;

    /**
     * Stays null until initWorkflowCache() loads it; createWorkflow and removeWorkflow change this
     * list, and getPostCommitPersistentArray hands it to the commit.
     */
    private transient List<Workflow> workflowList = null;
    
    /**
     * Stays null until initTags() either creates an empty set or restores the saved tags.
     */
    PersistentHashSet<String> tags = null;
    
    /**
     * Project creation permission is asserted before any state is set, so a caller without it
     * never gets a partly built project.
     */
    Project(String name, ProjectTemplate template) {
        super(name);

        Authority.getInstance().assertPermission(UBuildAction.PROJECT_CREATE);

        this.setName(name);

        setTemplate(template);
    }

    /**
     * Leaves every field at its default and makes no permission check.
     */
    protected Project() {
    }

    /**
     * Set the name.
     */
    @Override
    public void setName(String name) {
        // The blank check runs before trimming, so null, "" and "   " are all rejected, while "
        // Core " is stored as "Core".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        String trimmedName = name.trim();
        // The comparison uses the trimmed value, so setting " Core " on a project already named
        // "Core" changes nothing and does not mark it dirty.
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
            updateResourceName();

            // re-apply each process name so the processes pick up the renamed project
            try {
                // Reads the workflows from the factory rather than the cache. A persistence
                // failure here is only logged, so the rename itself still stands.
                Workflow[] workflows = WorkflowFactory.getInstance().restoreAllForProject(this);
                for (Workflow workflow : workflows) {
                    workflow.setName(workflow.getName());
                }
            }
            catch (PersistenceException e) {
                log.error("Error restoring processes for project '" + this.getName() + "'");
            }
        }
    }

    /**
     * Get the name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the description.
     */
    public void setDescription(String description) {
        // The value is stored as given, with no trimming, and null is accepted; only a real change
        // marks the project dirty.
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * Get the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Determines if the project is in compliance with its template. This includes all required properties being defined and all property values being appropriate (values from
     * allowed value list, etc).
     */
    public boolean isInTemplateCompliance() {
        // Walks the template properties in order and stops at the first failure, so the result is
        // false as soon as any property fails a check.
        boolean compliant = true;

        // check required properties
        ProjectTemplate template = this.getTemplate();
        // A required property that this project lacks fails compliance at once, whatever its
        // interface type.
        for (ProjectTemplateProperty templateProperty : template.getPropertyList()) {
            if (templateProperty.isRequired() && !hasProperty(templateProperty.getName())) {
                compliant = false;
                break;
            }

            if (!templateProperty.getInterfaceType().isMultiValued()) {
                continue;
                // Only the multi-value interface types (those with the allowed
                // value list) are validated further.
            }

            ProjectProperty property = getProperty(templateProperty.getName());
            // An optional property that is absent or has an empty value is compliant without any
            // value checks.
            if (!templateProperty.isRequired() && (property == null || StringUtils.isEmpty(property.getValue()))) {
                continue;
            }

            if (!hasProperty(templateProperty.getName())) {
                compliant = false;
                break;
            }

            // Scripted and job-execution values are skipped because their value can change after
            // the check.
            if (templateProperty.isScriptedValue() || templateProperty.isJobExecutionValue()) {
                continue;
                // The property is scripted or pulled from job execution
                // info, value is subject to change so skip additional checks.
            }

            // Check values against allowed values list.
            Set<String> allowedValues = new HashSet<String>();
            // Copying the allowed values into a set makes each membership test a hash lookup.
            Collections.addAll(allowedValues, templateProperty.getAllowedValues());

            boolean matchedAllowedValue = true;
            // Multi-select values are split on commas with no trimming. With allowed values {a, b,
            // c}, "a,b" passes, while "a,d" and "a, b" fail, because " b" keeps its space.
            if (templateProperty.getInterfaceType().isMultiSelect()) {
                for (String value : property.getValue().split(",")) {
                    if (!allowedValues.contains(value)) {
                        matchedAllowedValue = false;
                        break;
                    }
                }
            }
            else if (!allowedValues.contains(property.getValue())) {
                matchedAllowedValue = false;
            }

            if (!matchedAllowedValue) {
                compliant = false;
                break;
            }
        }

        return compliant;
    }

    /**
     * Get this project's template
     * 
     * @return the project template for this project
     */
    public ProjectTemplate getTemplate() {
        // The handle is dereferenced once; later calls return the cached object until setTemplate
        // replaces it.
        if (template == null && templateHandle != null) {
            template = (ProjectTemplate) templateHandle.dereference();
        }

        return template;
    }

    /**
     * Set this project's template
     * 
     * @param template the project template for this project
     */
    protected void setTemplate(ProjectTemplate template) {
        // Changes are detected by comparing handles, so passing another instance of the same
        // stored template does not mark the project dirty.
        Handle templateHandle = Handle.valueOf(template);
        if (!ObjectUtils.equals(this.templateHandle, templateHandle)) {
            setDirty();

            this.templateHandle = templateHandle;
            // The handle and the cached object are updated together, so getTemplate() never
            // returns a template different from the saved reference.
            this.template = template;
        }
    }

    /**
     * @return True if active
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Return the project's template's cleanup settings.
     */
    public CleanupConfig getCleanupConfig() {
        // A project has no cleanup settings of its own; the result always comes from the template.
        return getTemplate().getCleanupConfig();
    }

    /**
     * Loads the workflows only on the first call. Later calls reuse the same list, so workflows
     * stored through other paths after that are not seen here. A persistence failure is rethrown
     * unchecked.
     */
    private void initWorkflowCache() {
        if (workflowList == null) {
            WorkflowFactory factory = WorkflowFactory.getInstance();
            try {
                Workflow[] array = factory.restoreAllForProject(this);
                workflowList = new ArrayList<Workflow>();
                for (Workflow element : array) {
                    workflowList.add(element);
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * Create a new workflow in this project.
     * 
     * @return the new workflow.
     */
    public Workflow createWorkflow(String name, WorkflowTemplate template) {
        // The cache must be loaded before the new workflow is appended; otherwise the list would
        // be null, or a later load would drop the new entry.
        initWorkflowCache();

        Workflow result = new Workflow(name, this, template);

        // Adding to the cache makes the workflow appear in the array getters and in the
        // post-commit objects.
        workflowList.add(result);

        return result;
    }

    /**
     * Remove a workflow from this project.
     */
    public void removeWorkflow(Workflow workflow) {
        // Removes the workflow only from the in-memory list; the workflow itself is not deleted
        // here.
        initWorkflowCache();

        workflowList.remove(workflow);
    }

    /**
     * Sorts a copy with WorkflowComparator, so every array getter returns the same order while the
     * cached list keeps its insertion order.
     */
    private Workflow[] toSortedWorkflowArray(List<Workflow> workflowList) {
        Workflow[] result = workflowList.toArray(new Workflow[0]);
        Arrays.sort(result, new WorkflowComparator());

        return result;
    }

    /**
     * @return the hidden workflows in this project
     */
    public Workflow[] getHiddenWorkflowArray() {
        // Collects hidden workflows whatever their active state.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            if (temp.isHidden()) {
                resultList.add(temp);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * @return the inactive workflows in this project
     */
    public Workflow[] getInactiveWorkflowArray() {
        // Collects inactive workflows, including hidden ones.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            if (!temp.isActive()) {
                resultList.add(temp);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * @return the visible, active workflows in this project
     */
    public Workflow[] getWorkflowArray() {
        // Collects only workflows that are visible and active; duplicate() and
        // updatePostProcessTriggers rely on this set.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            if (!temp.isHidden() && temp.isActive()) {
                resultList.add(temp);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * @return all workflows in this project, including hidden and inactive ones
     */
    public Workflow[] getCompleteWorkflowArray() {
        // Collects every cached workflow with no filter; delete() uses it so hidden and inactive
        // workflows are removed as well.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            resultList.add(temp);
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * @return the active build profiles (processes) for this project
     */
    public Workflow[] getBuildProcessArray() {
        // A build process is a visible, active workflow that has a build profile.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            if (!temp.isHidden() && temp.isActive() && temp.getBuildProfile() != null) {
                resultList.add(temp);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * @return the inactive build profiles (processes) for this project
     */
    public Workflow[] getInactiveBuildProcessArray() {
        // Same test as getBuildProcessArray but for inactive workflows; hidden ones are still left
        // out.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            if (!temp.isHidden() && !temp.isActive() && temp.getBuildProfile() != null) {
                resultList.add(temp);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * @return the active secondary processes for this project
     */
    public Workflow[] getSecondaryProcessArray() {
        // A secondary process is a visible, active workflow without a build profile; post-process
        // triggers are matched against this set.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            if (!temp.isHidden() && temp.isActive() && temp.getBuildProfile() == null) {
                resultList.add(temp);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * @return the inactive secondary processes for this project
     */
    public Workflow[] getInactiveSecondaryProcessArray() {
        // Inactive counterpart of getSecondaryProcessArray; hidden workflows are still left out.
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow temp : workflowList) {
            if (!temp.isHidden() && !temp.isActive() && temp.getBuildProfile() == null) {
                resultList.add(temp);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * Get a workflow by name.
     * 
     * @param name the name of the workflow.
     * @return the workflow, or null if no such workflow exists.
     */
    public Workflow getWorkflow(String name) {
        // A linear scan of the cache that returns the first name match; a null name matches a
        // workflow whose name is null.
        initWorkflowCache();

        Workflow result = null;
        for (int i = 0; i < workflowList.size(); i++) {
            Workflow workflow = workflowList.get(i);
            if (StringUtils.equals(workflow.getName(), name)) {
                result = workflow;
                break;
            }
        }

        return result;
    }

    /**
     * Workflows that have no id yet are skipped, so a null id argument never matches anything.
     */
    public Workflow getWorkflow(Long id) {
        initWorkflowCache();

        Workflow result = null;
        for (int i = 0; i < workflowList.size(); i++) {
            Workflow workflow = workflowList.get(i);
            Long workflowId = workflow.getId();
            if (workflowId != null && workflowId.equals(id)) {
                result = workflow;
                break;
            }
        }

        return result;
    }

    @Override
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String name) {
        // Server settings act as the parent holder. If they define the name they are returned;
        // otherwise the lookup moves on to their own parent. Settings are restored on every call.
        try {
            ServerSettings ss = ServerSettingsFactory.getInstance().restore();
            PropertyHolder<? extends Property> result;
            if (ss.hasProperty(name)) {
                result = ss;
            }
            else {
                result = ss.getInheritedPropertyHolderForProperty(name);
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public synchronized ProjectProperty[] getPropertyArray() {
        // Returns a snapshot array, so callers can iterate it without holding the lock.
        return propertyList.toArray(new ProjectProperty[0]);
    }

    @Override
    public List<ProjectProperty> getPropertyList() {
        // The view wraps a snapshot, so later additions and removals do not show in a list that
        // was already returned.
        return Collections.unmodifiableList(Arrays.asList(getPropertyArray()));
    }

    @Override
    public synchronized ProjectProperty getProperty(String name) {
        ProjectProperty result = null;

        for (ProjectProperty prop : getPropertyArray()) {
            if (name.equals(prop.getName())) {
                result = prop;
                break;
            }
        }

        return result;
    }

    @Override
    public synchronized boolean hasProperty(String name) {
        return (getProperty(name) != null);
    }

    @Override
    public synchronized void addProperty(ProjectProperty prop) {
        // we don't allow properties without names
        if (StringUtils.isBlank(prop.getName())) {
            throw new IllegalArgumentException("A ProjectProperty without a name can not be added.");
        }

        // Adding the same instance again does nothing. A different instance with an existing name
        // is rejected, which keeps names unique within the project.
        if (!propertyList.contains(prop)) {
            if (this.getProperty(prop.getName()) != null) {
                throw new IllegalArgumentException("A property with that name already exists in this project.");
            }
            setDirty();

            // Ownership is set before the property joins the list; removeProperty clears it again.
            prop.setOwner(this);

            propertyList.add(prop);
        }
    }

    @Override
    public synchronized void removeProperty(String name) {
        // Only the first property with a matching name is removed. The loop stops right after the
        // removal, so it never continues over the list it just changed.
        for (ProjectProperty property : propertyList) {
            if (StringUtils.equals(name, property.getName())) {
                this.removeProperty(property);
                break;
            }
        }
    }

    @Override
    public synchronized void removeProperty(ProjectProperty prop) {
        // An unknown property is ignored and does not mark the project dirty.
        if (propertyList.contains(prop)) {
            setDirty();

            prop.setOwner(null);

            propertyList.remove(prop);
        }
    }

    @Override
    public String getHolderDescription() {
        return "Project - " + getName();
    }

    public Project duplicate() {
        // abbreviate the orig project name so we fit within the character limit (255) for a name

        String name = StringUtils.abbreviate(getName(), MAX_NAME_LENGTH - TranslateMessage.translate("CopyParentheses").length());
        return this.duplicate(TranslateMessage.translate("CopyNoun", name), new HashMap<Serializable, Serializable>());
    }

    public Project duplicate(String name) {
        return duplicate(name, new HashMap<Serializable, Serializable>());
    }

    /**
     * Entries already in updateReferenceMap are reused rather than duplicated, so a caller can
     * pre-map objects or share one map across several copies.
     */
    public Project duplicate(String name, Map<Serializable, Serializable> updateReferenceMap) {
        // A linked set keeps insertion order for the final store pass and drops repeats, such as
        // the build profile that is added twice below.
        Set<Serializable> newObjectList = new LinkedHashSet<Serializable>();

        // Replace Project
        Project newProject = new Project(name, this.getTemplate());
        newProject.setName(name);
        newProject.setDescription(this.getDescription());
        newProject.setActive(this.isActive());

        for (ProjectProperty element : this.getPropertyArray()) {
            // Each property is duplicated, so the copy never shares property objects with this
            // project.
            newProject.addProperty((ProjectProperty) element.duplicate());
        }

        newObjectList.add(newProject);

        // Replace the project reference before anything else
        addReferenceMapping(updateReferenceMap, this, newProject);

        // Replace security for the copied project
        try {
            // A security copy failure ends the duplicate with an unchecked exception, after the
            // new project and its properties already exist in memory.
            this.getSecurityResource().copySecurityToResource(newProject.getSecurityResource());
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new RuntimeException("Error copying security during project copy.", e);
        }

        // Only visible, active workflows are copied. Ordering them by inner dependencies
        // duplicates and maps each dependency workflow before the workflows that depend on it.
        List<Workflow> workflowList = reorderWorkflowsByInnerProjectDependencies(this.getWorkflowArray());
        // Assigning a fresh list directly means the new project never loads its workflow cache
        // from the factory.
        newProject.workflowList = new ArrayList<Workflow>();

        // Replace Workflow
        for (Workflow oldWork : workflowList) {
            Workflow newWork = (Workflow) updateReferenceMap.get(oldWork);
            if (newWork == null) {
                // Both the workflow and its definition are mapped, so any reference to either in
                // the copied objects can be redirected.
                newWork = oldWork.duplicateForCopy(oldWork.getName(), newProject, updateReferenceMap);
                addReferenceMapping(updateReferenceMap, oldWork, newWork);
                if (oldWork.getWorkflowDefinition() != null) {
                    addReferenceMapping(updateReferenceMap, oldWork.getWorkflowDefinition(), newWork.getWorkflowDefinition());
                }
            }
            newProject.workflowList.add(newWork);
            newObjectList.add(newWork);

            BuildProfile oldProf = oldWork.getBuildProfile();
            if (oldProf != null) {
                // Replace Profile
                BuildProfile newProf = newWork.getBuildProfile(); // the
                // default
                // build
                // profile
                // has
                // been
                // created
                newObjectList.add(newProf);
                addReferenceMapping(updateReferenceMap, oldProf, newProf);
                // The profile is also mapped through AnthillProject wrappers, so references held
                // in that form can be replaced as well.
                addReferenceMapping(updateReferenceMap, new AnthillProject(oldProf), new AnthillProject(
                        newProf));

                for (Dependency dependency : newProf.getAnthillDependencyArray()) {
                    newObjectList.add(dependency);
                }

                for (SourceConfig oldSC : oldProf.getSourceConfigs()) {
                    // Source configs are paired by sequence number between the old and new
                    // profile.
                    SourceConfig newSC = newProf.getSourceConfig(oldSC.getSequence());

                    addReferenceMapping(updateReferenceMap, oldSC, newSC);
                    newObjectList.add(newSC);
                }

                newObjectList.add(newProf);
            }
        }

        // Update trigger dependencies
        updatePostProcessTriggers(newProject);

        // Actually update any internal references that need updating
        // according to the update reference map
        Iterator iterator = newObjectList.iterator();
        // Runs in insertion order: references in each new object are rewritten through the map,
        // unsaved objects are stored, and saved ones are marked dirty.
        while (iterator.hasNext()) {
            Serializable newObject = (Serializable) iterator.next();

            ClassMetaData.replaceValues(newObject, updateReferenceMap);

            if (newObject instanceof Persistent) {
                Persistent persistent = (Persistent) newObject;
                if (persistent.isNew()) {
                    persistent.store();
                }
                else {
                    persistent.setDirty();
                }
            }
        }

        return newProject;
    }

    /**
     * Points each post-process trigger in the copy at the copied secondary process that compares
     * equal under WorkflowComparator to its current target.
     */
    private void updatePostProcessTriggers(Project newProject) {
        Workflow[] newSecondaryProcesses = newProject.getSecondaryProcessArray();
        // Binary search needs the array sorted with the same comparator that the search uses.
        Arrays.sort(newSecondaryProcesses, new WorkflowComparator());

        Workflow[] newProcesses = newProject.getWorkflowArray();
        for (Workflow process : newProcesses) {
            Trigger[] triggers = process.getTriggerArray();
            for (Trigger trigger : triggers) {
                if (trigger instanceof PostProcessTrigger) {
                    PostProcessTrigger postProcessTrigger = (PostProcessTrigger) trigger;
                    Workflow triggerSecondaryProcess = postProcessTrigger.getSecondaryProcess();
                    int index = Arrays.binarySearch(newSecondaryProcesses, triggerSecondaryProcess, new WorkflowComparator());
                    // A negative index means no match was found; the trigger then keeps its old
                    // target and only an error is logged.
                    if (index >= 0) {
                        postProcessTrigger.setSecondaryProcess(newSecondaryProcesses[index]);
                    }
                    else {
                        log.error("Unable to find '" + triggerSecondaryProcess.getName() + "' in the project '" + newProject.getName()
                                + "'. Unable to update the post-process trigger on '" + process.getName() + "'");
                    }
                }
            }
        }
    }

    /**
     * Reorder workflow list so that each originating workflow comes after the workflows of this project it depends on through
     * anthill project dependencies. Other relationships within workflows are not considered.
     * 
     * @param workflows the workflows to reorder
     */
    protected List<Workflow> reorderWorkflowsByInnerProjectDependencies(Workflow[] workflows) {
        // Non-originating workflows, and originating ones with no dependency inside this project,
        // go into the result first, in input order. Only originating workflows are checked, and
        // each is assumed to have a build profile.
        List<Workflow> result = new ArrayList<Workflow>();
        Map<Workflow, List<Workflow>> workflow2DependencyWorkflowList = new HashMap<Workflow, List<Workflow>>();

        for (Workflow workflow : workflows) {
            if (workflow.isOriginating()) {
                BuildProfile buildProfile = workflow.getBuildProfile();
                Dependency[] dependencies = buildProfile.getAnthillDependencyArray();
                for (Dependency dependency : dependencies) {
                    CodestationCompatibleProject dependencyProject = dependency.getDependency();
                    if (dependencyProject != null && dependencyProject instanceof AnthillProject) {
                        AnthillProject anthillProject = (AnthillProject) dependencyProject;
                        BuildProfile dependencyBuildProfile = anthillProject.getBuildProfile();
                        // Only dependencies whose build profile belongs to this project create an
                        // ordering constraint; outside projects are ignored.
                        if (dependencyBuildProfile != null && this.equals(dependencyBuildProfile.getProject())) {
                            Workflow dependencyWorkflow = dependencyBuildProfile.getWorkflow();
                            if (!workflow2DependencyWorkflowList.containsKey(workflow)) {
                                List<Workflow> dependencyWorkflowList = new ArrayList<Workflow>();
                                dependencyWorkflowList.add(dependencyWorkflow);
                                workflow2DependencyWorkflowList.put(workflow, dependencyWorkflowList);
                            }
                            else {
                                List<Workflow> dependencyWorkflowList = workflow2DependencyWorkflowList.get(workflow);
                                dependencyWorkflowList.add(dependencyWorkflow);
                            }

                        }
                    }
                }

                if (!workflow2DependencyWorkflowList.containsKey(workflow)) {
                    result.add(workflow);
                }
            }
            else {
                result.add(workflow);
            }
        }

        // Each pass moves the first waiting workflow whose dependencies are all in the result
        // already, then breaks so iteration restarts on the changed map. A workflow is placed
        // after all of its inner dependencies where possible; workflows whose dependencies can
        // never be placed are appended at the end.
        while (!workflow2DependencyWorkflowList.isEmpty()) {
            // Example: if A depends on B and B has no inner dependencies, B is placed in the first
            // loop and A on the first pass. If A and B depend on each other, no pass places
            // either, so both are appended. A dependency left out of the input is never placed,
            // and its dependents are appended at the end as well.
            boolean placed = false;
            // The map is a HashMap, so when several workflows are ready at once, the one placed
            // first is not fixed by input order.
            Iterator<Map.Entry<Workflow, List<Workflow>>> itr = workflow2DependencyWorkflowList.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Workflow, List<Workflow>> entry = itr.next();
                Workflow workflow = entry.getKey();
                List<Workflow> dependencyWorkflowList = entry.getValue();

                boolean lackingDependency = false;
                for (int i = 0; i < dependencyWorkflowList.size() && !lackingDependency; i++) {
                    Workflow dependencyWorkflow = dependencyWorkflowList.get(i);
                    if (!result.contains(dependencyWorkflow)) {
                        lackingDependency = true;
                    }
                }

                if (!lackingDependency) {
                    itr.remove();
                    result.add(workflow);
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                result.addAll(workflow2DependencyWorkflowList.keySet());
                workflow2DependencyWorkflowList.clear();
            }
        }

        return result;
    }

    /**
     * Sets the active state of this project.
     * 
     * @param isActive the new active state
     */
    public void setActive(boolean isActive) {
        // Only a real change marks the project dirty.
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }

    @Override
    public SecurityResourceType getResourceType() {
        SecurityResourceType resourceType = UBuildResourceType.TYPE_PROJECT.getResourceType();

        return resourceType;
    }

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // The template is included only if it has been loaded in this session, so it is committed
        // ahead of the project.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        helper.addIfNotNull(template);

        return helper.getArray();
    }

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        // The cached lists are committed after the project, and only if they were loaded.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        helper.addIfNotNull(sourceConfigList);
        helper.addIfNotNull(workflowList);

        return helper.getArray();
    }

    @Override
    public void setDirty(boolean dirty) {
        // Only marking the project dirty requires edit permission; clearing the flag is always
        // allowed.
        if (dirty) {
            Authority.getInstance().assertPermission(this, UBuildAction.PROJECT_EDIT);
        }

        super.setDirty(dirty);
    }
    
    /**
     * Tags already present are ignored, and the project is marked dirty only if the set actually
     * grew.
     */
    public void addTags(List<String> tags) {
        initTags();

        boolean addedTag = false;
        addedTag = this.tags.addAll(tags);
        if (addedTag) {
            setDirty();
        }
    }

    /**
     * Marks the project dirty only when at least one tag was actually removed.
     */
    public void removeTags(List<String> tags) {
        initTags();

        boolean removedTag = false;
        removedTag = this.tags.removeAll(tags);
        if (removedTag) {
            setDirty();
        }
    }

    /**
     * Makes the tags equal to the given list by removing and adding only the difference. With
     * current {a, b} and a given [b, c], a is removed and c is added.
     */
    public void setTags(List<String> tags) {
        initTags();

        if (this.tags.isEmpty()) {
            this.addTags(tags);
        }
        else {
            List<String> existingTags = new ArrayList<String>(this.tags);
            existingTags.removeAll(tags);
            
            if (!existingTags.isEmpty()) {
                this.removeTags(existingTags);
            }
            
            existingTags = new ArrayList<String>(this.tags);
            List<String> newTags = new ArrayList<String>(tags);
            newTags.removeAll(existingTags);
            if (!newTags.isEmpty()) {
                this.addTags(newTags);
            }
        }
    }

    /**
     * Returns a sorted copy, so changing the result does not affect the project's tags.
     */
    public List<String> getTags() {
        initTags();
        List<String> tagList = new ArrayList<String>(tags);
        Collections.sort(tagList);
        
        return tagList;
    }
    
    private void initTags() {
        if (tags == null) {
            // An unsaved project has no stored tags to restore, so it starts with an empty set.
            if (this.isNew()) {
                // when it is a new we should not try to restore it from the database 
                tags = new PersistentHashSet<String>();
            } else {
                try {
                    tags = ProjectFactory.getInstance().restoreAllTagsForProject(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    @Override
    public void delete() throws UnableToDeleteException {
        // a new project is deleted directly, skipping the permission and job checks
        if (this.isNew()) {
            super.delete();
            return;
        }

        try {
            // Lacking edit permission is reported as an UnableToDeleteException rather than
            // through the assert used in setDirty.
            if (!Authority.getInstance().hasPermission(this, UBuildAction.PROJECT_EDIT)) {
                throw new UnableToDeleteException(TranslateMessage.translate("ProjectDeleteSecurityException"));
            }

            // Deletion is refused while any matching job ids exist. The message lists the lowest
            // ten ids after sorting; with 12 ids it shows the first ten followed by ", ...".
            long[] jids = VanillaJobTraceFactory.getInstance().getIdsMiscForProject(this);
            if (jids.length > 0) {
                Arrays.sort(jids);
                int max = 10;
                StringBuilder message = new StringBuilder(
                        TranslateMessage.translate("ProjectDeleteMiscJobException") + " - [");
                message.append(jids[0]);
                int len = Math.min(max, jids.length);
                for (int i = 1; i < len; i++) {
                    message.append(", ");
                    message.append(jids[i]);
                }
                if (jids.length > max) {
                    message.append(", ...");
                }
                message.append("]");

                throw new UnableToDeleteException(message.toString());
            }
            // delete project related items
            BuildLife[] lives = BuildLifeFactory.getInstance().restoreAllPreflightForProject(this);
            for (BuildLife bl : lives) {
                bl.delete();
            }

            BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAll(this.getId());
            for (BuildRequest request : requests) {
                request.delete();
            }

            // get the complete list of workflows to delete
            Workflow[] workflows = this.getCompleteWorkflowArray();
            for (Workflow workflow : workflows) {
                workflow.delete();
            }
            
            List<NotificationSubscription> subscriptionsList = NotificationSubscriptionFactory.getInstance().restoreAllForProject(this);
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
    public String toString() {
        // Shows only the id and name, leaving the lazily loaded collections untouched.
        String result = "Project {";

        result += " id: " + getId();
        result += " name: " + name;

        result += "}";

        return result;
    }

    /**
     * Records each pair both as objects and as handles, so references stored in either form are
     * rewritten by ClassMetaData.replaceValues. A null source is rejected.
     */
    void addReferenceMapping(Map<Serializable, Serializable> updateReferenceMap, Persistent oldP, Persistent newP) {
        if (oldP == null) {
            throw new IllegalArgumentException("Can not map a null reference");
        }
        updateReferenceMap.put(oldP, newP);
        updateReferenceMap.put(Handle.valueOf(oldP), Handle.valueOf(newP));
    }

}
