package com.torrotix.ubuild.domain.property;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Handle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Serialized as a "property-template" element. The job execution job config is transient, so only
 * its handle is stored and the config is reloaded from it when first needed.
 */
@XMLSerializableElement(name = "property-template")
public class PropertyTemplate
extends Property {
    private static final Logger log = Logger.getLogger(PropertyTemplate.class);
    private static final long serialVersionUID = 1422840942948656803L;
    
    /**
     * Secondary name.  
     */
    protected String label;
    
    /**
     * Whether this property requires a value.
     */
    protected boolean required;
    
    /**
     * The list of allowed values.
     */
    @XMLNestedCollectionElement(name = "allowed-value-list", nestedName = "allowed-value",
        collectionType = PersistentArrayList.class, itemType = String.class)
    protected PersistentList<String> allowedValues = new PersistentArrayList<String>();
    
    /**
     * Script to be executed for allowed values lists.
     */
    @XMLBasicElement(name = "allowed-values-script")
    protected String allowedValuesScript;

    /**
     * Type of property.
     */
    @XMLBasicElement(name = "type-name", itemStrategy = PropertyInterfaceTypeEnum.WorkflowPropertyTypeEnumItemMarshallingStrategy.class)
    protected PropertyInterfaceTypeEnum type;
    
    /**
     * List of properties for which the value might be passed into this property's script.
     */
    @XMLNestedCollectionElement(
        name = "input-property-list", nestedName = "property-name",
        collectionType = ArrayList.class, itemType = String.class)
    protected List<String> inputProperties = new ArrayList<String>();
    
    /**
     * Script to be executed for the dynamic value. 
     */
    @XMLBasicElement(name = "value-script")
    protected String valueScript;
    
    /**
     * The execution agent filter for use with job execution scripting.
     */
    @XMLBasicElement(name = "job-exec-agent-filter", hasSuperfluousContainer = true)
    protected AgentFilter jobExecutionAgentFilter;
    
    /**
     * The handle to job execution dynamic value job config.
     */
    @XMLBasicElement(name = "job-exec-job-config", hasSuperfluousContainer = true)
    protected Handle jobExecutionJobConfigHandle;
    
    /**
     * The job execution dynamic value job config.
     */
    protected transient JobConfig jobExecutionJobConfig;
    
    /**
     * The plugin type this property is associated with.
     */
    @XMLBasicElement(name = "plugin-type")
    protected String pluginType;
    
    /**
     * Nullary constructor strictly for serialization and subclasses. 
     */
    protected PropertyTemplate() {
    }
    
    /**
     * Constructor. 
     * 
     * @param type The type for this property.
     */
    protected PropertyTemplate(PropertyInterfaceTypeEnum type) {
        // The type must be non-null, because setInterfaceType calls equals on it.
        setInterfaceType(type);
    }
    
    /**
     * Constructor. 
     * @param name
     * @param type 
     */
    public PropertyTemplate(String name, PropertyInterfaceTypeEnum type) {
        super(name);
        setInterfaceType(type);
    }
    
    /**
     * @see com.torrotix.ubuild.domain.property.Property#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        super.setName(name);
    }
    
    /** 
     * @return The label, or null if there is no label.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Sets the label.
     * 
     * @param label The label, or null to remove the label.
     */
    public void setLabel(String label) {
        // Blank labels are stored as null, so null, "" and "  " count as the same label and
        // switching between them does not mark the object dirty.
        label = StringUtils.isBlank(label) ? null : label;
        if (!StringUtils.equals(this.label, label)) {
            setDirty();
            this.label = label;
        }
    }
    
    /**
     * @return True if and only if this property requires a value.
     */
    public boolean isRequired() {
        return required;
    }
    
    /**
     * Sets whether this property requires a value.
     * 
     * @param isRequired True if and only if this property requires a value.
     */
    public void setRequired(boolean isRequired) {
        if (isRequired != required) {
            setDirty();
            required = isRequired;
        }
    }
    
    /**
     * Returns a read-only view; changes must go through setInputProperties.
     */
    public List<String> getInputProperties() {
        return Collections.unmodifiableList(inputProperties);
    }
    
    public void setInputProperties(Collection<String> inputProperties) {
        // ArrayList.equals(null) is false, so a null argument always marks the object dirty and
        // resets the list to empty. A non-null argument is copied, so later changes to the
        // caller's collection have no effect here.
        if (!this.inputProperties.equals(inputProperties)) {
            setDirty();
            
            if (inputProperties == null) {
                this.inputProperties = new ArrayList<String>();
            }
            else {
                this.inputProperties = new ArrayList<String>(inputProperties);
            }
        }
    }
    
    /** 
     * @return The allowed values; may be empty but never null.
     */
    public String[] getAllowedValues() {
        // Returns a fresh copy, so callers cannot change the stored list through the array.
        String[] result = new String[allowedValues.size()];
        allowedValues.toArray(result);
        return result;
    }
    
    /** 
     * Sets the allowed values.
     * 
     * @param allowedValues The allowed values.
     */
    public void setAllowedValues(String[] allowedValues) {
        // Works on a copy, so the caller's array is never modified.
        List<String> newAllowedValues = new ArrayList<String>();
        
        if (allowedValues != null) {
            Collections.addAll(newAllowedValues, allowedValues);
        }
        
        // List.remove(Object) drops only the first matching entry, so each of these two calls
        // removes at most one element.
        newAllowedValues.remove(""); //$NON-NLS-1$
        newAllowedValues.remove(null);
        
        // The list is replaced whenever the new list differs from the current one in its values
        // or their order.
        if (!newAllowedValues.equals(this.allowedValues)) {
            setDirty();
            // The persistent list is updated in place rather than swapped for a new one. This
            // keeps the instance whose getOriginal() snapshot PropertyTemplateAuditor compares
            // against.
            this.allowedValues.clear();
            this.allowedValues.addAll(newAllowedValues);
        }
    }
    
    public String getAllowedValuesScript() {
        return allowedValuesScript;
    }
    
    public void setAllowedValuesScript(String allowedValuesScript) {
        if (!StringUtils.equals(this.allowedValuesScript, allowedValuesScript)) {
            this.allowedValuesScript = allowedValuesScript;
            setDirty();
        }
    }
    
    
    /** 
     * @return The type. 
     */
    public PropertyInterfaceTypeEnum getInterfaceType() {
        return type;
    }
    
    /**
     * Sets the type.
     * 
     * @param type The type.
     */
    public void setInterfaceType(PropertyInterfaceTypeEnum type) {
        // A null type throws NullPointerException. Switching to a text-secure type forces secure
        // on; switching away later leaves secure as it was.
        if (!type.equals(this.type)) {
            this.type = type;
            setDirty();
            
            if (type.isTextSecure()) {
                super.setSecure(true);
            }
        }
    }

    /**
     * @return The property-value represented. 
     */
    public PropertyValue getPropertyValue() {
        // Builds a new value object on every call, pairing the raw value with the secure flag.
        return new PropertyValue(super.getValue(), isSecure());
    }
    
    /** 
     * @param value The new property value to set. May be null. 
     */
    public void setPropertyValue(PropertyValue value) {
        // The value and the secure flag are compared together. A null argument clears the value
        // and sets secure to false.
        if (!ObjectUtil.isEqual(getPropertyValue(), value)) {
            setDirty();
            super.setValue(value == null ? null : value.getValue());
            setSecure(value == null ? false : value.isSecure());
        }
    }
    
    /** 
     * @param value The new property value to set. May be null. 
     * @param secure 
     */
    public void setPropertyValue(String value, boolean secure) {
        setPropertyValue(new PropertyValue(value, secure));
    }
    
    /**
     * Used to determine the current scripted state of property template field.
     * @return boolean True if property template field is using script.
     */
    public boolean isScriptedValue() {
        // A script counts as set whenever it is non-null, including an empty string.
        return (getValueScript() != null || getAllowedValuesScript() != null);
    }
    
    /**
     * @return The dynamic value script.
     */
    public String getValueScript() {
        return valueScript;
    }
    
    /**
     * Set the dynamic value script.
     * 
     * @param valueScript The script.
     */
    public void setValueScript(String valueScript) {
        if (!ObjectUtil.isEqual(this.valueScript, valueScript)) {
            setDirty();
            this.valueScript = valueScript;
        }
    }
    
    /**
     * @return The plugin type
     */
    public String getPluginType() {
        return pluginType;
    }
    
    /**
     * Set the plugin type
     * @param pluginType
     */
    public void setPluginType(String pluginType) {
        if (!ObjectUtil.isEqual(this.pluginType, pluginType)) {
            setDirty();
            this.pluginType = pluginType;
        }
    }
    
    /**
     * @see com.torrotix.ubuild.domain.property.Property#duplicate()
     */
    @Override
    public PropertyTemplate duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate"); //$NON-NLS-1$
        }
        
        PropertyTemplate result;
        try {
            // The constructor sets the name and type; everything else is copied by
            // copyCommonAttributes.
            result = new PropertyTemplate(getName(), getInterfaceType());
            
            copyCommonAttributes(result);
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate"); //$NON-NLS-1$
            }
        }
        
        return result;
    }
    
    /**
     * Copies all common property attributes to a destination
     * @param prop The destination property to copy common attributes to.
     */
    protected void copyCommonAttributes(PropertyTemplate prop) {
        // The base attributes are copied first. Setting the interface type again is a no-op here,
        // because the constructor already set the same type.
        super.copyCommonAttributes(prop);
        prop.setInterfaceType(getInterfaceType());
        prop.setLabel(getLabel());
        prop.setRequired(isRequired()); 
        prop.setAllowedValues(getAllowedValues());
        prop.setValueScript(getValueScript());
        // The getter returns an unmodifiable view, and the setter copies it, so the duplicate gets
        // its own list.
        prop.setInputProperties(getInputProperties());
        prop.setAllowedValuesScript(getAllowedValuesScript());
        prop.setJobExecutionAgentFilter(getJobExecutionAgentFilter());
        // The same JobConfig instance is shared with the duplicate, and the setter derives the
        // duplicate's handle from it.
        prop.setJobExecutionJobConfig(getJobExecutionJobConfig());
        prop.setPluginType(getPluginType());
    }
    
    /**
     * @see com.torrotix.ubuild.domain.property.Property#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals (type, label, required, allowed values, value script).
        // The scripts for allowed values, input properties, job execution settings and plugin type
        // affect neither method.
        int hash = super.hashCode();
        hash = 43 * hash + (this.getInterfaceType() != null ? this.getInterfaceType().hashCode() : 0);
        hash = 43 * hash + (this.label != null ? this.label.hashCode() : 0);
        hash = 43 * hash + (this.required ? 1 : 0);
        hash = 43 * hash + (this.allowedValues != null ? this.allowedValues.hashCode() : 0);
        hash = 43 * hash + (this.valueScript != null ? this.valueScript.hashCode() : 0);
        return hash;
    }

    /**
     * @see com.torrotix.ubuild.domain.property.Property#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        if (!(o instanceof PropertyTemplate)) {
            return false;
        }
        
        PropertyTemplate that = (PropertyTemplate) o;
        
        // Requires a non-null interface type on this object, as the type-taking constructors
        // ensure.
        if (!this.getInterfaceType().equals(that.getInterfaceType())) {
            return false;
        }
       
        if (this.required != that.required) {
            return false;
        }

        if (!ObjectUtil.isEqual(this.label, that.label)) {
            return false;
        }
        
        // List equality, so the same allowed values in a different order are not equal.
        if (!ObjectUtil.isEqual(this.allowedValues, that.allowedValues)) {
            return false;
        }
        
        if (!ObjectUtil.isEqual(this.valueScript, that.valueScript)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Always true for this class.
     */
    public boolean isDynamicValueEnabled() {
        return true;
    }
    
    /**
     * Both the agent filter and the job config are needed. The getter may load the config from its
     * handle.
     */
    public boolean isJobExecutionValue() {
        return getJobExecutionAgentFilter() != null
                && getJobExecutionJobConfig() != null;
    }
    
    public AgentFilter getJobExecutionAgentFilter() {
        return jobExecutionAgentFilter;
    }
    
    public void setJobExecutionAgentFilter(AgentFilter agentFilter) {
        if (!ObjectUtil.isEqual(this.jobExecutionAgentFilter, agentFilter)) {
            setDirty();
            this.jobExecutionAgentFilter = agentFilter;
        }
    }
    
    /**
     * Loads the transient config from the stored handle at most once, and only while the config is
     * unset.
     */
    protected void initJobExecutionJobConfig() {
        if (jobExecutionJobConfig == null && jobExecutionJobConfigHandle != null) {
            jobExecutionJobConfig = (JobConfig) jobExecutionJobConfigHandle.dereference();
        }
    }
    
    public JobConfig getJobExecutionJobConfig() {
        initJobExecutionJobConfig();
        return jobExecutionJobConfig;
    }
    
    public void setJobExecutionJobConfig(JobConfig jobConfig) {
        // Loads any stored config before comparing, so that setting the config already referenced
        // by the handle does not mark the object dirty.
        initJobExecutionJobConfig();
        
        if (!ObjectUtil.isEqual(this.jobExecutionJobConfig, jobConfig)) {
            setDirty();
            this.jobExecutionJobConfig = jobConfig;
            // The handle is kept in step with the config because only the handle is serialized.
            this.jobExecutionJobConfigHandle = Handle.valueOf(this.jobExecutionJobConfig);
        }
    }
    
    /**
     * Used to determine the current defined value state of property template field.
     * @return boolean True if property template field is using a defined value
     */
    public boolean isDefinedValue() {
        // A defined value is one with neither a script nor a job execution source.
        return !isScriptedValue() && !isJobExecutionValue();
    }
}
