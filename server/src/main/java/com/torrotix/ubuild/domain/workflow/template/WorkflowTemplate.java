/*
 * Holds a stored, access-controlled process template: a name, a description, an active flag, a
 * reference to one workflow definition, an ordered list of properties, references to lockable
 * resources and artifact delivery patterns. Each setter calls setDirty only when the value really
 * changes, so persistence sees only actual edits. The definition is persisted as a handle and
 * loaded into the transient field on first use. duplicate builds a new template carrying copies of
 * the definition, properties, artifact patterns and security settings. delete refuses while any
 * workflow is still built on the template, and the commit arrays place the definition before the
 * template and the artifact patterns after it.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowPropertyTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Property methods never cascade to another holder, and the store, restore and delete lifecycle
 * hooks below have empty bodies.
 */
public class WorkflowTemplate
        extends AbstractSecuredPersistent
        implements PropertyHolder<WorkflowTemplateProperty>, LifecycleStoreRestore, LifecycleDelete {

    private static final Logger log = Logger.getLogger(WorkflowTemplate.class.getName());
    private static final long serialVersionUID = 1L;
    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 4000;
    /**
     * Fixed at construction in both constructors; the auditor reads it to choose between the build
     * and the secondary template wording.
     */
    final boolean isOriginating;
    String name = null;
    String description = null;
    boolean isActive = true;
    transient WorkflowDefinition workflowDef;  // only materialize consistent with the handle
    /**
     * The handle, not the object, is what setWorkflowDefinition compares and what the auditor
     * checks for a change of definition.
     */
    Handle workflowDefHandle;
    /**
     * All three lists are persistent collections owned by this template; properties and lock
     * references get this template as owner when added.
     */
    PersistentList<LockableResourceRef> lockResRefList = new PersistentArrayList<>();
    PersistentList<WorkflowTemplateProperty> propertyList = new PersistentArrayList<>();
    PersistentList<ArtifactDeliverPatterns> artifactDeliverList = new PersistentArrayList<>();


    /**
     * The create permission is checked before anything else, so an unauthorised caller fails
     * before the security resource is set up. setName then trims the name and rejects a blank one.
     */
    public WorkflowTemplate(String name, boolean isOriginating) {
        super(name);
        Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);
        initSecurityResource(name);
        this.isOriginating = isOriginating;

        setName(name);
    }


    /**
     * Does no permission check and no security setup, and leaves the name null.
     */
    WorkflowTemplate(boolean isOriginating) {
        this.isOriginating = isOriginating;
    }


    public void setName(String name) {
        // StringUtils.isNotBlank returns false for null, empty and whitespace-only names, so
        // Validate throws IllegalArgumentException for all three.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();
        // The comparison uses the trimmed name, so setting " Build " when the name is already
        // "Build" marks nothing dirty and leaves the security resource name alone.
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
            // Keeps the security resource name in step with the template name.
            updateResourceName();
        }
    }


    @Override
    public String getName() {
        return name;
    }


    public void setDescription(String description) {
        // Accepts null and applies no trimming or length check here.
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }


    public String getDescription() {
        return description;
    }


    public boolean isOriginating() {
        return isOriginating;
    }


    public WorkflowDefinition getWorkflowDefinition() {
        // Loads the definition on first call. The result stays null while no handle is set.
        if (workflowDef == null && workflowDefHandle != null) {
            workflowDef = (WorkflowDefinition) workflowDefHandle.dereference();
        }
        return workflowDef;
    }


    protected Handle getWorkflowDefinitionHandle() {
        return workflowDefHandle;
    }


    public void setWorkflowDefinition(WorkflowDefinition workflowDef) {
        Handle workflowDefHandle = Handle.valueOf(workflowDef);
        if (workflowDef == null) {
            throw new IllegalArgumentException("Workflow Definition can not be set null");
        }
        // Equality is judged on handles, so passing a different in-memory instance whose handle
        // equals the current one keeps the cached object and marks nothing dirty.
        if (!ObjectUtil.isEqual(this.workflowDefHandle, workflowDefHandle)) {
            setDirty();
            this.workflowDef = workflowDef;
            this.workflowDefHandle  = workflowDefHandle;
        }
    }


    public boolean isActive() {
        return isActive;
    }


    public void setActive(boolean isActive) {
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }


    /**
     * @see PropertyHolder#getInheritedPropertyHolderForProperty(String)
     */
    @Override
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String name) {
        // no cascading
        return null;
    }


    @Override
    public synchronized WorkflowTemplateProperty[] getPropertyArray() {
        // Returns an array snapshot taken under the template lock, so callers can iterate while
        // others edit the list.
        return propertyList.toArray(new WorkflowTemplateProperty[0]);
    }


    @Override
    public synchronized List<WorkflowTemplateProperty> getPropertyList() {
        // Returns a copy, so adding to or removing from the result does not change the template.
        return new ArrayList<>(propertyList);
    }
    
    
    /**
     * These are properties that a user may not override.
     */
    public synchronized List<WorkflowTemplateProperty> getConfigurationPropertyList() {
        // This list and getRequestPropertyList split the properties by the isUserMayOverride flag,
        // so each property lands in exactly one of the two.
        List<WorkflowTemplateProperty> result = new ArrayList<>();
        for (WorkflowTemplateProperty p : propertyList) {
            if (!p.isUserMayOverride()) {
                result.add(p);
            }
        }

        return Collections.unmodifiableList(result);
    }
    
    
    /**
     * These are properties that a user may not override and which are required.
     */
    public synchronized List<WorkflowTemplateProperty> getRequiredPropertyList() {
        List<WorkflowTemplateProperty> result = new ArrayList<>();
        for (WorkflowTemplateProperty p : propertyList) {
            // The result is a subset of getConfigurationPropertyList.
            if (!p.isUserMayOverride() && p.isRequired()) {
                result.add(p);
            }
        }

        return Collections.unmodifiableList(result);
    }
    
    
    /**
     * These are properties that a user may override.
     */
    public synchronized List<WorkflowTemplateProperty> getRequestPropertyList() {
        List<WorkflowTemplateProperty> result = new ArrayList<>();
        for (WorkflowTemplateProperty p : propertyList) {
            if (p.isUserMayOverride()) {
                result.add(p);
            }
        }

        return Collections.unmodifiableList(result);
    }
    
    
    /**
     * These are properties that a user may override. The returned list excludes dynamic (scripted) and
     * job execution request properties.
     * @see WorkflowTemplateProperty#isScriptedValue()
     */
    public synchronized List<WorkflowTemplateProperty> getNonDynamicRequestPropertyList() {
        List<WorkflowTemplateProperty> result = new ArrayList<>();
        for (WorkflowTemplateProperty prop : propertyList) {
            // Scripted properties and job execution properties are left out, even when the user
            // may override them.
            if (prop.isUserMayOverride() && !prop.isScriptedValue() && !prop.isJobExecutionValue()) {
                result.add(prop);
            }
        }
        return Collections.unmodifiableList(result);
    }


    @Override
    public synchronized WorkflowTemplateProperty getProperty(String name) {
        WorkflowTemplateProperty result = null;

        // Scans a snapshot in list order and returns the first property whose name matches, or
        // null. A null name throws NullPointerException.
        for (WorkflowTemplateProperty prop : getPropertyArray()) {
            if (name.equals(prop.getName())) {
                result = prop;
                break;
            }
        }

        return result;
    }
    
    
    /**
     * Each getProperty call takes the lock separately. The LinkedHashSet keeps the order of the
     * given names, and one unknown name throws before anything is returned.
     */
    public Set<WorkflowTemplateProperty> getPropertiesWithNames(Set<String> propertyNames) {
        Set<WorkflowTemplateProperty> props = new LinkedHashSet<>();
        for (String name : propertyNames) {
            WorkflowTemplateProperty prop = getProperty(name);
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


    public synchronized int getPropertyIndex(WorkflowTemplateProperty property) {
        // Returns -1 when the property is not in the list.
        return propertyList.indexOf(property);
    }


    public synchronized void addProperty(int index, WorkflowTemplateProperty property) {
        if (StringUtils.isBlank(property.getName())) {
            throw new IllegalArgumentException("A property without a name can not be added.");
        }

        // Adding a property object that is already present does nothing. A different object with
        // the same name as an existing property throws, which keeps names unique within the list.
        if (!propertyList.contains(property)) {
            if (getProperty(property.getName()) != null) {
                throw new IllegalArgumentException("A property with that name already exists.");
            }
            
            propertyList.add(index, property);
            setDirty();
            // The owner is set only after the property is in the list.
            property.setOwner(this);
        }
    }


    @Override
    public synchronized void addProperty(WorkflowTemplateProperty property) {
        // Appends at the end.
        addProperty(propertyList.size(), property);
    }


    @Override
    public synchronized void removeProperty(String name) {
        WorkflowTemplateProperty property = getProperty(name);

        if (property != null) {
            removeProperty(property);
        }
    }


    @Override
    public synchronized void removeProperty(WorkflowTemplateProperty prop) {
        // The owner is cleared and the template dirtied only if the property was actually in the
        // list.
        if (propertyList.remove(prop)) {
            setDirty();
            prop.setOwner(null);
        }
    }


    public synchronized void moveProperty(int index, int toIndex) {
        // Both indices must lie in [0, size), or the call silently does nothing. toIndex is the
        // position in the final list: with [a, b, c], moveProperty(0, 2) removes a to give [b, c],
        // then inserts it to give [b, c, a].
        if ((0 <= index && index < propertyList.size())
                && (toIndex >= 0 && toIndex < propertyList.size())) {
            propertyList.add(toIndex, propertyList.remove(index));
            setDirty();
        }
    }


    @Override
    public String getHolderDescription() {
        return "Process Template - " + getName();
    }


    public ArtifactDeliverPatterns createArtifactDeliverPattern(ArtifactSet artifactSet) {
        // The pattern is built with this template as owner. Every call appends a new entry, with
        // no check against an existing pattern for the same artifact set.
        ArtifactDeliverPatterns artifactDeliver = new ArtifactDeliverPatterns(this, artifactSet);
        setDirty();
        artifactDeliverList.add(artifactDeliver);
        return artifactDeliver;
    }


    public void removeArtifactDeliverPattern(ArtifactDeliverPatterns artifactConfig) {
        if (artifactDeliverList.contains(artifactConfig)) {
            setDirty();
            artifactDeliverList.remove(artifactConfig);
            // Besides leaving the list, the removed pattern is deleted.
            artifactConfig.delete();
        }
    }


    public List<ArtifactDeliverPatterns> getArtifactDeliverPatterns() {
        return new ArrayList<>(artifactDeliverList);
    }


    public WorkflowTemplate duplicate() {
        // we only get to a 255 character name length
        String name = StringUtils.abbreviate(getName(), MAX_NAME_LENGTH - TranslateMessage.translate("CopyParentheses").length());

        return duplicate(TranslateMessage.translate("CopyNoun", name));
    }


    public WorkflowTemplate duplicate(String newName) {
        // Checked here as well as in the constructor, so the copy fails early without permission.
        Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);

        WorkflowTemplate result;
            try {
            result = new WorkflowTemplate(newName, isOriginating());
            result.setDescription(getDescription());
            // The definition is deep-copied through its own duplicate, so the two templates never
            // share one. A template with no definition throws NullPointerException here.
            final WorkflowDefinition newWorkflowDef = getWorkflowDefinition().duplicate();
            result.setWorkflowDefinition(newWorkflowDef);

            for (WorkflowTemplateProperty property : getPropertyArray()) {
                // Properties are copied one by one and appended in the original order.
                result.addProperty(property.duplicate());
            }

            for (LockableResourceRef ref : lockResRefList) {
                result.addLockableResourceRef(ref);
            }

            for (ArtifactDeliverPatterns config : getArtifactDeliverPatterns()){
                // Each pattern is recreated against the same artifact set, with its base directory
                // and include and exclude patterns copied over.
                ArtifactDeliverPatterns temp = result.createArtifactDeliverPattern(config.getArtifactSet()) ;
                temp.setBaseDirectory(config.getBaseDirectory()) ;
                temp.setArtifactPatterns(config.getArtifactPatternsString()) ;
                temp.setArtifactExcludePatterns(config.getArtifactExcludePatternsString()) ;
            }

            try {
                // The checked security exception is wrapped, so callers see an unchecked
                // RuntimeException.
                getSecurityResource().copySecurityToResource(result.getSecurityResource());
            }
            catch (com.torrotix.security.SecurityException e) {
                throw new RuntimeException("Error copying security during process template copy.", e);
            }
        }
        finally {
            // The finally block only logs at trace level; any exception from the copy still
            // reaches the caller.
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }

        return result;
    }


    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "Workflow: " + getName();
    }


    @Override
    public void delete() throws UnableToDeleteException {
        // A template that was never stored skips the permission check and the dependent-workflow
        // check, deleting its definition and then itself.
        if (isNew()) {
            getWorkflowDefinition().delete();
            super.delete();
            return;
        }

        // Doing a global Process Template Delete
        if (!Authority.getInstance().hasPermission(this, UBuildAction.PROCESS_TEMPLATE_EDIT)) {
            throw new UnableToDeleteException(
                    "Security Exception: User not authorized to perform delete on this Process Template.");
        }

        Workflow[] workflows;
        try {
            // A failure to look up dependent workflows aborts the delete with a translated
            // message.
            workflows = WorkflowFactory.getInstance().restoreAllForWorkflowTemplate(this);
        }
        catch (PersistenceException e) {
            throw new UnableToDeleteException(TranslateMessage.translate("WorkflowTemplateFailure"), e);
        }

        // The message ends with a comma-separated list of every dependent workflow, such as "P1
        // W1, P2 W2".
        if (workflows != null && workflows.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(TranslateMessage.translate("WorkflowTemplateDependentError"));
            boolean first = true;
            for (Workflow workflow : workflows) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(workflow.getNameWithProject());
                first = false;
            }
            throw new UnableToDeleteException(sb.toString());
        }

        // The definition is deleted before the template itself.
        getWorkflowDefinition().delete();
        super.delete();
    }


    public boolean isDeletable() {
        // Reports only whether no workflow depends on the template, with no permission check. A
        // lookup failure is rethrown unchecked.
        boolean result = false;

        Workflow[] workflows;
        try {
            workflows = WorkflowFactory.getInstance().restoreAllForWorkflowTemplate(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Error restoring processes for this template", e);
        }

        if (workflows.length == 0) {
            result = true;
        }

        return result;
    }


    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // Reads the field rather than the getter, so a definition that was never loaded is not
        // loaded just to commit it.
        helper.addIfNotNull(this.workflowDef);

        return helper.getArray();
    }


    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(super.getPostCommitPersistentArray());
        // The artifact delivery patterns are committed after the template.
        helper.addIfNotNull(this.artifactDeliverList);

        return helper.getArray();
    }


    public String[] getPropertyNames() {
        // The names come back in the same order as the property list.
        WorkflowTemplateProperty[] runtimeProperties = this.getPropertyArray();

        String[] names = new String[runtimeProperties.length];

        for (int i = 0; i < runtimeProperties.length; i++) {
            names[i] = runtimeProperties[i].getName();
        }

        return names;
    }


    public boolean hasPropertyValue(String name) {
        return hasProperty(name);
    }


    public boolean hasLockableResourceRefs() {
        // Returns true when at least one stored lockable resource is not yet statically
        // referenced. It queries the resource factory on every call and does not look at
        // lockResRefList directly.
        return !getAvailableLockableResources().isEmpty();
    }
    
    
    public void removePropertyValue(String name) {
        WorkflowTemplateProperty prop = getProperty(name);
        if (prop != null) {
            removeProperty(prop);
        }
    }


    public void setPropertyValue(String name, PropertyValue value) {
        // A missing property is created as TEXT_SECURE or TEXT according to the value's secure
        // flag, and takes the value's cascade flag. An existing property keeps its type and
        // cascade setting and only gets the new value.
        WorkflowTemplateProperty prop = getProperty(name);
        if (prop == null) {
            if (value.isSecure()) {
                prop = new WorkflowTemplateProperty(name, WorkflowPropertyTypeEnum.TEXT_SECURE);
            }
            else {
                prop = new WorkflowTemplateProperty(name, WorkflowPropertyTypeEnum.TEXT);
            }
            prop.setCascaded(value.isCascaded());
            addProperty(prop);
        }

        prop.setPropertyValue(value);
    }


    public void setPropertyValue(String name, String value, boolean secure) {
        // The cascade flag comes from the server setting read by isCascadingProperties.
        PropertyValue propValue = new CascadablePropertyValue(value, secure, isCascadingProperties());

        setPropertyValue(name, propValue);
    }


    public void setPropertyValue(String name, String value, boolean secure, boolean cascaded) {
        PropertyValue propValue = new CascadablePropertyValue(value, secure, cascaded);

        setPropertyValue(name, propValue);
    }


    public void addLockableResourceRef(LockableResourceRef lockResRef) {
        // The duplicate check uses equals. The owner is set before the reference is added.
        if (!lockResRefList.contains(lockResRef)) {
            setDirty();
            lockResRef.setOwner(this);
            lockResRefList.add(lockResRef);
        }
    }


    public void removeLockableResourceRef(LockableResourceRef lockResRef) {
        if (lockResRefList.contains(lockResRef)) {
            setDirty();
            lockResRefList.remove(lockResRef);
        }
    }


    public void removeAllLockableResourceRefs() {
        // Clearing an already empty list marks nothing dirty.
        if (lockResRefList.size() > 0) {
            setDirty();
            lockResRefList.clear();
        }
    }


    public List<LockableResourceRef> getLockableResourceRefs() {
        // A read-only view that reflects later additions and removals.
        return Collections.unmodifiableList(lockResRefList);
    }
    
    
    /**
     * Returns the lockable resources of all non-scripted resource references.
     */
    public List<LockableResource> getStaticLockableResources() {
        // Skips scripted references and returns a new list of the resources from the rest.
        List<LockableResource> lockResList = new ArrayList<>();
        
        for (LockableResourceRef lockResRef : lockResRefList) {
            if (!lockResRef.isScripted()) {
                lockResList.add(lockResRef.getLockableResource());
            }
        }
        
        return lockResList;
    }
    

    public List<LockableResource> getAvailableLockableResources() {
        List<LockableResource> result;
        try {
            List<LockableResource> currentList = getStaticLockableResources();
            // Takes every stored resource and removes one matching entry, found with equals, for
            // each statically referenced resource. A persistence failure is rethrown as
            // PersistenceRuntimeException.
            LockableResource[] allResources = LockableResourceFactory.getInstance().restoreAll();
            List<LockableResource> lockResList = new ArrayList<>();
            Collections.addAll(lockResList, allResources);
            for (LockableResource lockRes: currentList) {
                lockResList.remove(lockRes);
            }

            result = lockResList;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

        return result;
    }


    @Override
    public void postRestore() {
    }


    @Override
    public void postStore() {
    }


    @Override
    public void preStore() {
    }


    @Override
    public void postDelete() {
    }


    @Override
    public void preDelete() {
    }


    @Override
    public SecurityResourceType getResourceType() {
        return UBuildResourceType.TYPE_PROCESS_TEMPLATE.getResourceType();
    }


    /**
     * Returns whether properties should be passed to dependencies by default, per the server settings.
     */
    protected boolean isCascadingProperties() {
        try {
            // Any failure to read the server settings logs a warning and returns true.
            return ServerSettingsFactory.getInstance().restore().isCascadingPropertiesToDependencies();
        }
        catch (Exception e) {
            log.warn("Unable to read ServerSettings to determine if properties should be passed to dependencies."
                             + " Assuming the default setting of passing them.");
            return true;
        }
    }
}
