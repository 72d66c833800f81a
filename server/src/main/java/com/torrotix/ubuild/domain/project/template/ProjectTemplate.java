/*
 * A persisted, access-controlled template for projects, holding a trimmed name, a description, an
 * active flag, a pre-process config it owns and an ordered list of uniquely named properties.
 * setDirty(true) asserts the edit permission, so each mutator that marks the template dirty also
 * checks that the current user may edit it. Workflow and source config templates are loaded lazily
 * from their factories into transient caches on first access; each getter then filters the full
 * cache into a new list sorted by name. delete and isDeletable ask the project factory which
 * projects use this template, and duplicate copies the description, properties and security to a
 * new template.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class ProjectTemplate extends AbstractSecuredPersistent 
        implements Named, PropertyHolder<ProjectTemplateProperty> {

    private static final long serialVersionUID = 1L;

    /**
     * Used by duplicate() to keep the generated copy name within this length.
     */
    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 4000;

    private static final Logger log = Logger.getLogger(ProjectTemplate.class);

    protected String name;
    protected String description;
    protected boolean isActive = true;
    /**
     * Both constructors replace this null with a new config whose owner is this template.
     */
    protected PreProcessConfig preProcessConfig = null;

    /**
     * Property list.
     */
    protected PersistentList<ProjectTemplateProperty> propertyList = new PersistentArrayList<ProjectTemplateProperty>();

    /**
     * Neither cache is serialized; each stays null until its init method runs, and
     * getPostCommitPersistentArray passes whatever has been loaded to the commit helper.
     */
    private transient List<SourceConfigTemplate> sourceConfigTemplateList;
    private transient List<WorkflowTemplate> workflowTemplateList;

    /**
     * Default constructor--for serialization ONLY
     */
    protected ProjectTemplate() { 
        // This path skips the name and create-permission checks of the public constructor, but the
        // config still needs this template as its owner.
        preProcessConfig = new PreProcessConfig();
        preProcessConfig.setOwner(this);
    }

    /**
     * Constructor
     * 
     * @param name
     */
    public ProjectTemplate(String name) {
        // The superclass gets the raw name first; the permission check and validation follow, so
        // an unauthorized caller fails before any field of this class is set.
        super(name);

        // verify create permission
        Authority.getInstance().assertPermission(
                UBuildAction.PROJECT_TEMPLATE_CREATE);

        // setName rejects blank names and stores the trimmed text.
        setName(name);
        
        preProcessConfig = new PreProcessConfig();
        preProcessConfig.setOwner(this);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Named#setName(java.lang.String)
     */
    public void setName(String name) {
        // Validate.isTrue throws IllegalArgumentException for null, empty or whitespace-only
        // names; for example "  Nightly  " is stored as "Nightly".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();

        // Comparing the trimmed value means that setting " A" when the name is already "A" does
        // nothing: it neither marks the template dirty nor updates the resource name.
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
            updateResourceName();
        }
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        // Null is accepted and the text is stored as given; an equal value leaves the template
        // clean.
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return isActive;
    }

   
    public CleanupConfig getCleanupConfig() {
        return null;
    }

    /**
     * Initializes the workflow template list
     */
    private void initWorkflowTemplateCache() {
        // Built once. A template that is still new gets an empty list without querying the
        // factory, and later calls never reload the list, so factory changes made afterwards are
        // not seen by this instance.
        if (this.workflowTemplateList == null) {
            if (isNew()) {
                this.workflowTemplateList = new ArrayList<WorkflowTemplate>();
            }
            else {
                try {
                    WorkflowTemplateFactory factory = WorkflowTemplateFactory.getInstance();
                    WorkflowTemplate[] array = factory.restoreAll();
                    this.workflowTemplateList = new ArrayList<WorkflowTemplate>();
                    Collections.addAll(this.workflowTemplateList, array);
                }
                catch (PersistenceException e) {
                    // The checked exception is wrapped so that the public getters need no throws
                    // clause.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Sorts the workflow template list
     * 
     * @param workflowTemplateList
     */
    private void sortWorkflowTemplateList(List<WorkflowTemplate> workflowTemplateList) {
        // Sorts in place by name using the shared persistent comparator; callers pass their own
        // result lists, so the cache order is never changed.
        Collections.sort(workflowTemplateList,
                new Persistent.NameComparator());
    }

    /**
     * Retrieve the list of inactive workflow templates
     * 
     * @return the list
     */
    public List<WorkflowTemplate> getInactiveWorkflowTemplates() {
        initWorkflowTemplateCache();
        List<WorkflowTemplate> resultList = new ArrayList<WorkflowTemplate>();

        // Together with getBuildProcessTemplates and getSecondaryProcessTemplates, this splits the
        // cache: each template is either inactive, active and originating, or active and not
        // originating.
        for (WorkflowTemplate temp : this.workflowTemplateList) {
            if (!temp.isActive()) {
                resultList.add(temp);
            }
        }

        sortWorkflowTemplateList(resultList);

        return resultList;
    }

    /**
     * Retrieve the list of active workflow templates
     * 
     * @return the list
     */
    public List<WorkflowTemplate> getWorkflowTemplates() {
        initWorkflowTemplateCache();
        List<WorkflowTemplate> resultList = new ArrayList<WorkflowTemplate>();

        for (WorkflowTemplate temp : this.workflowTemplateList) {
            if (temp.isActive()) {
                resultList.add(temp);
            }
        }

        sortWorkflowTemplateList(resultList);

        return resultList;
    }

    /**
     * Retrieve a list of all workflow templates (active and inactive)
     * 
     * @return The list
     */
    public List<WorkflowTemplate> getAllWorkflowTemplates() {
        // The copy lets callers add, remove or reorder entries without touching the cached list.
        initWorkflowTemplateCache();
        List<WorkflowTemplate> resultList = new ArrayList<WorkflowTemplate>();

        for (WorkflowTemplate temp : this.workflowTemplateList) {
            resultList.add(temp);
        }

        sortWorkflowTemplateList(resultList);

        return resultList;
    }

    /**
     * Returns a list of active and originating workflow templates
     * 
     * @return Active and origination templates
     */
    public List<WorkflowTemplate> getBuildProcessTemplates() {
        // Build process templates are the active, originating ones; getSecondaryProcessTemplates
        // takes the active, non-originating rest.
        initWorkflowTemplateCache();
        List<WorkflowTemplate> resultList = new ArrayList<WorkflowTemplate>();

        for (WorkflowTemplate temp : this.workflowTemplateList) {
            if (temp.isActive() && temp.isOriginating()) {
                resultList.add(temp);
            }
        }

        sortWorkflowTemplateList(resultList);

        return resultList;
    }

    /**
     * Returns a list of active and non-originating templates
     * 
     * @return Active non-originating templates
     */
    public List<WorkflowTemplate> getSecondaryProcessTemplates() {
        initWorkflowTemplateCache();
        List<WorkflowTemplate> resultList = new ArrayList<WorkflowTemplate>();

        for (WorkflowTemplate temp : this.workflowTemplateList) {
            if (temp.isActive() && !temp.isOriginating()) {
                resultList.add(temp);
            }
        }

        sortWorkflowTemplateList(resultList);

        return resultList;
    }

    /**
     * Get a templates by name
     * 
     * @param name
     *            The template name to search for
     * @return The template or null if not found
     */
    public WorkflowTemplate getWorkflowTemplate(String name) {
        initWorkflowTemplateCache();
        WorkflowTemplate result = null;
        // Returns the first match in the unsorted cache order; StringUtils.equals treats two nulls
        // as equal, so a null name matches a template whose name is null.
        for (int i = 0; i < this.workflowTemplateList.size(); i++) {
            WorkflowTemplate workflowTemplate = this.workflowTemplateList.get(i);
            if (StringUtils.equals(workflowTemplate.getName(), name)) {
                result = workflowTemplate;
                break;
            }
        }
        return result;
    }

    public WorkflowTemplate getWorkflowTemplate(Long id) {
        initWorkflowTemplateCache();
        WorkflowTemplate result = null;

        for (int i = 0; i < this.workflowTemplateList.size(); i++) {
            WorkflowTemplate workflowTemplate = this.workflowTemplateList.get(i);
            Long workflowId = workflowTemplate.getId();
            // Templates without an id never match, and a null id argument matches nothing, because
            // equals(null) is false.
            if (workflowId != null && workflowId.equals(id)) {
                result = workflowTemplate;
                break;
            }
        }

        return result;
    }

    /**
     * Retrieve the list of source config templates
     * @return the list
     */
    public List<SourceConfigTemplate> getSourceConfigTemplates() {
        initSourceConfigTemplateCache();
        List<SourceConfigTemplate> resultList = new ArrayList<SourceConfigTemplate>();

        // Copied and then sorted, so the cached list keeps its load order.
        for (SourceConfigTemplate temp : this.sourceConfigTemplateList) {
           resultList.add(temp);
        }

        sortSourceConfigTemplateList(resultList);

        return resultList;
    }

    /**
     * Get a templates by name
     * 
     * @param name
     *            The template name to search for
     * @return The template or null if not found
     */
    public SourceConfigTemplate getSourceConfigTemplate(String name) {
        initSourceConfigTemplateCache();
        SourceConfigTemplate result = null;

        // First match in cache order, with the same null handling as the workflow lookup by name.
        for (int i = 0; i < this.sourceConfigTemplateList.size(); i++) {
            SourceConfigTemplate sourceConfigTemplate = this.sourceConfigTemplateList.get(i);
            if (StringUtils.equals(sourceConfigTemplate.getName(), name)) {
                result = sourceConfigTemplate;
                break;
            }
        }

        return result;
    }

    /**
     * @param id
     *            The id of the template
     * @return The template with that id or null if not found
     */
    public SourceConfigTemplate getSourceConfigTemplate(Long id) {
        initSourceConfigTemplateCache();
        SourceConfigTemplate result = null;

        for (int i = 0; i < this.sourceConfigTemplateList.size(); i++) {
            SourceConfigTemplate sourceConfigTemplate = this.sourceConfigTemplateList.get(i);
            Long workflowId = sourceConfigTemplate.getId();
            // An unsaved template with a null id is skipped rather than causing a
            // NullPointerException.
            if (workflowId != null && workflowId.equals(id)) {
                result = sourceConfigTemplate;
                break;
            }
        }

        return result;
    }

    /**
     * Initializes the source config template list
     */
    private void initSourceConfigTemplateCache() {
        if (this.sourceConfigTemplateList == null) {
            if (isNew()) {
                this.sourceConfigTemplateList = new ArrayList<SourceConfigTemplate>();
            }
            else {
                try {
                    SourceConfigTemplateFactory factory = SourceConfigTemplateFactory.getInstance();
                    SourceConfigTemplate[] array = factory.restoreAll();
                    this.sourceConfigTemplateList = new ArrayList<SourceConfigTemplate>();
                    Collections.addAll(this.sourceConfigTemplateList, array);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * @param sourceConfigTemplateList
     */
    private void sortSourceConfigTemplateList(List<SourceConfigTemplate> sourceConfigTemplateList) {
        Collections.sort(sourceConfigTemplateList,
                new Persistent.NameComparator());
    }

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#getInheritedPropertyHolderForProperty(java.lang.String)
     */
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(
            String name) {
        try {
            // Resolution goes to the server settings if they define the property themselves, and
            // otherwise to whatever holder the settings report; this template's own properties are
            // not checked here.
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

    /**
     * Return the property list
     * 
     * @return An array of properties
     */
    public synchronized ProjectTemplateProperty[] getPropertyArray() {
        // Taken under the lock, so getProperty can iterate a stable snapshot.
        return this.propertyList.toArray(new ProjectTemplateProperty[0]);
    }

    /**
     * @return the property list
     */
    public synchronized List<ProjectTemplateProperty> getPropertyList() {
        // A new list, so callers cannot add or remove entries on the persistent list directly; the
        // property objects themselves are shared.
        return new ArrayList<ProjectTemplateProperty>(this.propertyList);
    }

    /**
     * @return unmodifiable list of properties that are required
     */
    public List<ProjectTemplateProperty> getRequiredPropertyList() {
        // The returned view cannot be modified, but its entries are the live property objects.
        List<ProjectTemplateProperty> result = new ArrayList<ProjectTemplateProperty>(); 
        for (ProjectTemplateProperty p : propertyList) {
            if (p.isRequired()) {
                result.add(p);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#getProperty(java.lang.String)
     */
    public synchronized ProjectTemplateProperty getProperty(String name) {
        // name must not be null, since equals is called on it; the scan walks a snapshot array and
        // returns the first property with that name.
        ProjectTemplateProperty result = null;
        for (ProjectTemplateProperty prop : this.getPropertyArray()) {
            if (name.equals(prop.getName())) {
                result = prop;
                break; 
            }
        }
        return result;
    }

    /**
     * @param propertyNames
     * @return linked hash set set of project properties with those names
     */
    public Set<ProjectTemplateProperty> getPropertiesWithNames(Set<String> propertyNames) {
        // The LinkedHashSet keeps the iteration order of propertyNames; the first unknown name
        // throws, and no partial result is returned.
        Set<ProjectTemplateProperty> props = new LinkedHashSet<ProjectTemplateProperty>();
        for (String name : propertyNames) {
            ProjectTemplateProperty prop = getProperty(name);
            if (prop == null) {
                throw new IllegalArgumentException("Unknown property name " + name);
            }
            props.add(prop);
        }
        return props;
    }

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#hasProperty(java.lang.String)
     */
    public synchronized boolean hasProperty(String name) {
        return getProperty(name) != null;
    }
    public synchronized int getPropertyIndex(ProjectTemplateProperty property) {
        return propertyList.indexOf(property);
    }
    public synchronized void addProperty(int index, ProjectTemplateProperty property) {
        // A property already in the list (by equals) is silently ignored, and this check runs
        // before the name check so that adding the same object again does not throw; a different
        // object with a name already in use is rejected.
        if (property.getName() == null) {
            throw new IllegalArgumentException("A property without a name can not be added.");
        }
        if (!this.propertyList.contains(property)) {
            if (getProperty(property.getName()) != null) {
                throw new IllegalArgumentException("A property with that name already exists.");
            }
            // index follows List.add, from 0 to size inclusive; the added property becomes owned
            // by this template.
            this.propertyList.add(index, property);
            setDirty();
            property.setOwner(this);
        }
    }
    public synchronized void addProperty(ProjectTemplateProperty property) {
        // Appends at the end.
        addProperty(propertyList.size(), property);
    }
    public synchronized void removeProperty(String name) {
        ProjectTemplateProperty property = getProperty(name);
        if (property != null) {
            removeProperty(property);
        }
    }
    public synchronized void removeProperty(ProjectTemplateProperty prop) {
        // remove returns false when the property is not in the list, so its owner and the dirty
        // flag are left alone; otherwise its owner is cleared.
        if (this.propertyList.remove(prop)) {
            setDirty();
            prop.setOwner(null);
        }
    }

    public synchronized void moveProperty(int index, int toIndex) {
        // Out-of-range indices are ignored silently; for example, with [a, b, c], moveProperty(0,
        // 2) removes a to get [b, c] and then inserts it at 2, giving [b, c, a].
        if ((0 <= index) && (index < propertyList.size()) && (0 <= toIndex) && (toIndex < propertyList.size())) {
            propertyList.add(toIndex, propertyList.remove(index));
            setDirty();
        }
    }
    
    public String getHolderDescription() {
        return "Project Template - " + this.getName();
    }

    /**
     * @param isActive The isActive to set.
     */
    public void setActive(boolean isActive) {
        // Marks the template dirty only on an actual change.
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }

    /**
     * Creates a duplicate
     * @return The duplicated template
     */
    public ProjectTemplate duplicate() {
        // leave room for the translated copy suffix
        String name = StringUtils.abbreviate(getName(), 
                MAX_NAME_LENGTH 
                - TranslateMessage.translate("CopyParentheses").length());
        // StringUtils.abbreviate cuts longer names to the given width and ends them with "...";
        // for example, with a 10-character translated suffix the name is held to 245 characters
        // before it goes into the CopyNoun message.
        return duplicate(TranslateMessage.translate("CopyNoun", name));
    }

    /**
     * Creates a duplicate
     * @param name The name of the new template
     * @return The duplicated template
     */
    public ProjectTemplate duplicate(String name) {
        ProjectTemplate dupe;
        // This asserts PROCESS_TEMPLATE_CREATE, while the ProjectTemplate constructor below
        // asserts PROJECT_TEMPLATE_CREATE, so both are needed.
        Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);

        try {
            dupe = new ProjectTemplate(name);
            dupe.setDescription(this.getDescription());
            
            for (ProjectTemplateProperty property : this.getPropertyList()) {
                // Each property is duplicated, so the copy owns separate property objects; the new
                // template keeps its own fresh pre-process config and the default active flag.
                dupe.addProperty(property.duplicate());
            }
            
            try {
                // A security failure is rethrown unchecked, after the new template and its
                // properties have already been built.
                this.getSecurityResource().copySecurityToResource(
                        dupe.getSecurityResource());
            } catch (com.torrotix.security.SecurityException e) {
                throw new RuntimeException(
                        "Error copying security during project template copy.", e);
            }
            
        } finally {
            // Runs whether duplication succeeds or throws.
            if (log.isTraceEnabled()) {
                log.trace("End duplication for project template '" + getName() + "'");
            }
        }
        return dupe;
    }

    /**
     * @see com.torrotix.ubuild.domain.security.SecuredPersistent#getResourceType()
     */
    @Override
    public SecurityResourceType getResourceType() {
        SecurityResourceType resourceType = UBuildResourceType.TYPE_PROJECT_TEMPLATE
                .getResourceType();
        return resourceType;
    }

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper 
            = new MaterializedReferenceHelper();
        // The superclass's entries are combined with both template caches; a cache that was never
        // loaded is still null at this point.
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        
        helper.addIfNotNull(sourceConfigTemplateList);
        helper.addIfNotNull(workflowTemplateList);
        
        return helper.getArray();
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#setDirty(boolean)
     */
    @Override
    public void setDirty(boolean isDirty) {
        // fail fast
        if (isDirty) {
            // Only marking dirty is checked, so clearing the flag needs no permission.
            Authority.getInstance().assertPermission(this, 
                    UBuildAction.PROJECT_TEMPLATE_EDIT);
        }
        super.setDirty(isDirty);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // An unsaved template is deleted without the permission or usage checks.
        if (isNew()) {
            super.delete();
            return;
        }
        
        // Deletion is guarded by the edit permission, and a refusal is reported as an
        // UnableToDeleteException.
        if (!Authority.getInstance().hasPermission(this,
                UBuildAction.PROJECT_TEMPLATE_EDIT)) {
            throw new UnableToDeleteException("Security Exception: User not authorized to perform delete on this Project Template.");
        }
        try {
            Project[] projectArray = ProjectFactory.getInstance().restoreAllForTemplate(this);
            if (projectArray.length > 0) {
                String names[] = new String[projectArray.length];
                for (int i = 0; i < projectArray.length; i++) {
                    names[i] = projectArray[i].getName();
                }
                // Names are sorted and at most ten are listed, with ", ..." after them when there
                // are more; for example, 12 projects give the first ten names and then ", ...".
                // names[0] exists because the array is non-empty here.
                Arrays.sort(names);
                int max = 10;
                StringBuilder message = 
                    new StringBuilder(TranslateMessage.translate("UnableToDeleteException", this.getName())
                        + TranslateMessage.translate("InUseByProjects"));
                message.append(names[0]);
                int len = Math.min(max, names.length);
                for (int i = 1; i < len; i++) {
                    message.append(", ");
                    message.append(names[i]);
                }
                if (names.length > max) {
                    message.append(", ...");
                }
                
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // Only the message of the persistence failure is kept.
            throw new UnableToDeleteException(e.getMessage());
        }

        super.delete();
    }

    /**
     * Indicates if this project template can be deleted
     * @return True if it can, false if not
     */
    public boolean isDeletable() {
        if (isNew()) {
            return true;
        }
        
        try {
            // Asks the factory, through a usage filter, for projects that use this template by id;
            // the template is deletable only when none are returned.
            Project[] projects = ProjectFactory.getInstance().restoreAllForTemplateUsageWithFilter(
                    getId(), new ProjectTemplateUsageQueryFilter(1,1) );
            return (projects.length == 0);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Error restoring projects for this template", e);
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String result = "Project {";
        result += " id: " + getId();
        result += " name: " + this.name;
        result += "}";
        return result;
    }

    void addReferenceMapping(Map<Serializable, Serializable> updateReferenceMap,
            Persistent oldP, Persistent newP) {
        // Maps both the object and its Handle, so a lookup by either form finds the replacement.
        if (oldP == null) {
            throw new IllegalArgumentException("Can not map a null reference");
        }
        updateReferenceMap.put(oldP, newP);
        updateReferenceMap.put(Handle.valueOf(oldP), Handle.valueOf(newP));
    }

    /**
     * Returns the config object this template owns, not a copy.
     */
    public PreProcessConfig getPreProcessConfig() {
        return preProcessConfig;
    }
}
