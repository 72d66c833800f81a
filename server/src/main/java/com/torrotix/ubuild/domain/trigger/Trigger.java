package com.torrotix.ubuild.domain.trigger;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTrigger;
import com.torrotix.ubuild.domain.triggercode.Triggerable;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Fields marked for XML are stored in the serialized data. The workflow handle, priority and
 * enabled flag are also written to their own columns by TriggerDaoSql and are set from those
 * columns after loading.
 */
public abstract class Trigger extends AbstractPersistent
implements Named, Triggerable {

    /**
     * Private fields
     */
    private static final Logger log = Logger.getLogger(Trigger.class);

    
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = -6262477115708003357L;

    
    @XMLBasicElement(name = "name")
    protected String name = null;

    /**
     * Transient cache, resolved lazily from workflowHandle. The handle is what gets persisted.
     */
    private transient Workflow workflow = null;
    protected Handle workflowHandle = null;
    
    /**
     * Not marked for XML. It is stored in its own column and set back by TriggerDaoSql on restore.
     */
    WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;
    
    @XMLNestedMapElement(name = "property-map", entryName = "name-2-value", 
        keyName = "name", valueName = "Value", keyType = java.lang.String.class, 
        valueType = java.lang.String.class, mapType = PersistentHashMap.class)
    protected PersistentMap<String, String> propertyname2value
        = new PersistentHashMap<String, String>();
    
    @XMLBasicElement(name = "forced")
    protected boolean forced = false;
    
    @XMLBasicElement(name = "enabled")
    protected boolean enabled = true;
    
    
    /**
     * Constructor.
     */
    public Trigger() {
        super();
    }
    
    
    /**
     * Constructor.
     */
    public Trigger(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * Test if this trigger is triggerable. A trigger is triggerable
     * if its project and workflow are active and the trigger is enabled.
     * @return True if trigger is triggerable, False otherwise.
     */
    @Override
    public boolean isTriggerable() {
        // Requires a workflow. With no workflow handle, getProject and getWorkflow return null and
        // this throws NullPointerException.
        return getProject().isActive()
                && getWorkflow().isActive()
                && isEnabled();
    }
    
    
    /**
     * Sets the name.
     * @param name - name.
     */
    @Override
    public void setName(String name) {
        // Marks dirty only on an actual change, so setting the same name again causes no write.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }


    /**
     * Gets the name.
     * @return the name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Get project object.
     * 
     * @return Project project object, null if there is no workflow object.
     */
    public Project getProject() {
        Project project = null;
        if (getWorkflow() != null) {
            project = getWorkflow().getProject();
        }
        return project;
    }

    
    /**
     * Gets the workflow.
     * @return Workflow object, dereferenced from the workflow handle if needed.
     *         May be null if there is no workflow handle.
     */
    public Workflow getWorkflow() {
        // Dereferenced once and then cached. setWorkflowHandle clears the cache.
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        return workflow;
    }
    
    
    /**
     * Sets the value of workflow.
     * @param workflow the value of workflow.
     */
    public void setWorkflow(Workflow workflow) {
        if (workflow == null) {
            // A null workflow is rejected here. setWorkflowHandle is the only way to change the
            // handle without an object.
            throw new NullPointerException("Build Profile parameter is null");
        }
        setDirty();
        this.workflow = workflow;
        // The cache and the handle are set together so both refer to the same workflow.
        this.workflowHandle = new Handle(workflow);
    }

    
    /**
     * Sets the workflowHandle.
     * @param workflowHandle the value of workflowHandle.
     */
    public void setWorkflowHandle(Handle workflowHandle) {
        setDirty();
        // Clears the cached object so the next getWorkflow dereferences the new handle.
        workflow = null;
        this.workflowHandle = workflowHandle;
    }
    
    
    /**
     * Sets the value of Property value.
     * If the value is null, the property value entry is removed.
     * 
     * @param name name of property.
     * @param value value of Property.
     */
    public void setProperty(String name, String value) {
        // Unlike the other setters, this marks dirty even when the value is unchanged.
        setDirty();
        if (value == null) {
            // A null value removes the entry, so this method never stores null values.
            propertyname2value.remove(name);
        } else {
            propertyname2value.put(name, value);
        }
    }

    
    /**
     * Removes all configured properties.
     */
    public void clearProperties() {
        // Skips the dirty mark when there is nothing to remove.
        if (!propertyname2value.isEmpty()) {
            setDirty();
            propertyname2value.clear();
        }
    }
    
    
    /**
     * Gets the value of Property.
     * @param name name of property.
     * @return Property value.
     */
    public String getProperty(String name) {
        return propertyname2value.get(name);
    }

    
    /**
     * Gets property names.
     * @return sorted array of property names (Strings).
     */
    public String[] getPropertyNames() {
        Set<String> keySet = propertyname2value.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        // Sorted so callers get a stable order regardless of the map's iteration order.
        Arrays.sort(result);
        return result;
    }
    

    /**
     * @return map of property names to values.
     */
    public Map<String, String> getProperties() {
        // Returns a copy, so changes to it do not affect the trigger.
        return new HashMap<String, String>(propertyname2value);
    }


    /**
     * Sets the forced.
     * @param forced the value of forced.
     */
    public void setForced(boolean forced) {
        if (this.forced != forced) {
            setDirty();
            this.forced = forced;
        }
    }


    /**
     * Gets the forced.
     * @return the value of forced.
     */
    public boolean isForced() {
        return forced;
    }
        
        
    /**
     * Gets the enabled.
     * @return the value of enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    
    /**
     * Sets the enabled.
     * @param enabled the value of enabled.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            setDirty();
            this.enabled = enabled;
        }
    }
    
    
    public WorkflowPriorityEnum getPriority() {
        return priority;
    }
    
    
    public void setPriority(WorkflowPriorityEnum priority) {
        // Null-safe comparison, so a null priority is accepted.
        if(!ObjectUtils.equals(this.priority,priority)){
            setDirty();
            this.priority = priority;
        }
    }
    
    
    public abstract Trigger duplicate();

    
    /**
     * Copies the shared state into a copy created by a subclass duplicate(). The cached workflow
     * is cleared so the copy resolves its own from the shared handle. The property map is merged
     * with putAll, so entries already in the target stay unless they are overwritten.
     */
    protected void copyCommonAttributes(final Trigger target) {
        target.name = name;
        target.workflow = null;
        target.workflowHandle = workflowHandle;
        target.propertyname2value.putAll(propertyname2value);
        target.forced = forced;
        target.enabled = enabled;
        target.priority = priority;
        // Marks the copy dirty so it gets written.
        target.setDirty();
    }
    
    
    /**
     * Insert Trigger-specific User-specified 
     * Property value into the Run Properties.
     * 
     * Every request property of the process is set, using the
     * trigger's value for it (which may be null).
     * 
     * @param properties property map.
     */
    protected void applyUserOverriddenPropertyValues(PropertyValueMap properties) {
        // Post-process triggers take their properties from the secondary process.
        Workflow process = null;
        // Post-process triggers apply the request properties of their secondary process, not their
        // own workflow.
        if (this instanceof PostProcessTrigger) {
            process = ((PostProcessTrigger) this).getSecondaryProcess();
        }
        else {
            // Get properties from process.
            process = getWorkflow();
        }
        
        // The process must be non-null. Only names in the request list are applied. A listed name
        // with no trigger value is set to null, and trigger properties not in the list are
        // ignored.
        for (ProcessLevelPropertyTemplate property 
                : process.getRequestPropertyList()) {
            String name = property.getName();
            String value = getProperty(name);
            boolean secure = property.isSecure();
            if (log.isDebugEnabled()) {
                // Logs the name and secure flag only, never the value.
                log.debug("Adding property " + name + ", secure=" + secure);
            }
            properties.setPropertyValue(name, value, secure);
        }
    }

    
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // The workflow is added only if it has already been loaded or set. A bare handle adds
        // nothing.
        helper.addIfNotNull(this.workflow);
        return helper.getArray();
    }
}
