/*
 * Describes a secured, persistent template for source configurations. It has a name, a
 * description, the id of the source plugin it is for, a linked SourceConfig and an ordered list of
 * template properties. Changes mark it dirty for the current unit of work. Creating, duplicating
 * and deleting it check permissions through Authority, and deletion is refused while any source
 * configuration still uses it. The linked configuration is kept as a handle and is loaded lazily,
 * and it is included in the pre-commit persistents once it has been loaded.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class SourceConfigTemplate extends AbstractSecuredPersistent
    implements PropertyHolder<SourceConfigTemplateProperty> {
    
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String description;
    /**
     * Only the plugin id is stored; getPlugin looks up the plugin through PluginFactory on each
     * call.
     */
    protected UUID pluginId;
    
    /**
     * The transient cached configuration; the handle below is the persisted reference and the
     * source of truth.
     */
    private transient SourceConfig sourceConfig;
    protected Handle sourceConfigHandle;
    
    /**
     * Order matters: addProperty inserts at a given index, and moveProperty reorders items in
     * place.
     */
    protected PersistentList<SourceConfigTemplateProperty> propertyList = 
        new PersistentArrayList<SourceConfigTemplateProperty>();
    
    protected SourceConfigTemplate() {
    }
    
    public SourceConfigTemplate(String name, SourcePlugin sourcePlugin) {
        super(name);
        
        // The permission check runs before any state is set, so a caller without create rights
        // gets nothing built.
        Authority.getInstance().assertPermission(UBuildAction.SOURCE_TEMPLATE_CREATE);
        // The security resource is set up before setName, because setName calls updateResourceName
        // when the name changes.
        initSecurityResource(name);
        
        setName(name);
        
        pluginId = sourcePlugin.getId();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Blank names fail with an IllegalArgumentException from Validate; others are trimmed, so
        // "  Svn  " is stored as "Svn".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();
        
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
            updateResourceName();
        }
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
	        this.description = description;
        }
    }
    
    public String getDescription() {
        return description;
    }

    public SourceConfig getSourceConfig() {
        if (sourceConfig == null && sourceConfigHandle != null) {
            sourceConfig = (SourceConfig) sourceConfigHandle.dereference();
        }
        return sourceConfig;
    }

    public void setSourceConfig(SourceConfig sourceConfig) {
        Handle sourceConfigHandle = Handle.valueOf(sourceConfig);
        // Compares handles, not objects, so passing another instance of the same persisted
        // configuration changes nothing.
        if (!ObjectUtil.isEqual(this.sourceConfigHandle, sourceConfigHandle)) {
            setDirty();
            this.sourceConfigHandle = sourceConfigHandle;
            this.sourceConfig = sourceConfig;
        }
    }

    public SourcePlugin getPlugin() {
        return (SourcePlugin) PluginFactory.getInstance().getPluginForId(pluginId);
    }

    @Override
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String name) {
        // Template properties never inherit from another holder.
        return null;
    }

    @Override
    public synchronized SourceConfigTemplateProperty[] getPropertyArray() {
        // Returns a copy, so callers can iterate it while the list changes.
        return propertyList.toArray(new SourceConfigTemplateProperty[0]);
    }

    @Override
    public List<SourceConfigTemplateProperty> getPropertyList() {
        // A read-only view that still shows later additions and removals.
        return Collections.unmodifiableList(propertyList);
    }

    /**
     * @return all the required properties.
     */
    public List<SourceConfigTemplateProperty> getRequiredPropertyList() {
        // Holds the required properties in list order, as a new read-only list.
        List<SourceConfigTemplateProperty> result = new ArrayList<>();
        
        for (SourceConfigTemplateProperty p : propertyList) {
            if (p.isRequired()) {
                result.add(p);
            }
        }
        
        return Collections.unmodifiableList(result);
    }

    @Override
    public synchronized SourceConfigTemplateProperty getProperty(String name) {
        SourceConfigTemplateProperty result = null;

        // Returns the first property with a matching name; a null name argument throws a
        // NullPointerException.
        for (SourceConfigTemplateProperty prop: getPropertyArray()) {
            if (name.equals(prop.getName())) {
                result = prop;
                break;
            }
        }

        return result;
    }
    
    public Set<SourceConfigTemplateProperty> getPropertiesWithNames(Set<String> propertyNames) {
        // A LinkedHashSet keeps the order of the given names, and two names that find the same
        // property add it only once.
        Set<SourceConfigTemplateProperty> props = new LinkedHashSet<>();
        for (String name : propertyNames) {
            SourceConfigTemplateProperty prop = this.getProperty(name);
            
            if (prop == null) {
                // Fails on the first unknown name, so nothing partial is returned.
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
    
    public synchronized int getPropertyIndex(SourceConfigTemplateProperty property) {
        return propertyList.indexOf(property);
    }

    public synchronized void addProperty(int index, SourceConfigTemplateProperty property) {
        if (StringUtils.isBlank(property.getName())) {
            throw new IllegalArgumentException("A SourceConfigTemplateProperty without a name can not be added.");
        }
        // Adding the same instance again is silently ignored, while a different instance with a
        // name already in use is rejected.
        if (!propertyList.contains(property)) { 
            if (getProperty(property.getName()) != null) {
                throw new IllegalArgumentException("A property with that name already exists in this project.");
            }
            // An index outside 0 to size makes the list's add throw before any dirty mark or owner
            // change.
            propertyList.add(index, property);
            setDirty();
            // The owner is set only after the property is in the list.
            property.setOwner(this);
        }
    }

    @Override
    public synchronized void addProperty(SourceConfigTemplateProperty property) {
        // Appends at the end of the list.
        addProperty(propertyList.size(), property);
    }

    @Override
    public synchronized void removeProperty(String name) {
        SourceConfigTemplateProperty property = getProperty(name);
        if (property != null) {
            removeProperty(property);
        }
    }

    @Override
    public synchronized void removeProperty(SourceConfigTemplateProperty prop) {
        // Dirty mark and owner reset happen only when the property was really in the list.
        if (propertyList.remove(prop)) {
            setDirty();
            prop.setOwner(null);
        }
    }

    public synchronized void moveProperty(int index, int toIndex) {
        // Out-of-range indexes are ignored silently, with no exception and no dirty mark.
        if (index < 0 || index >= propertyList.size()) {
            return;
        }
        if (toIndex < 0 || toIndex >= propertyList.size()) {
            return ;
        }

        // Removing first and then inserting moves the item, for example moving index 0 to index 2
        // in [a, b, c] gives [b, c, a].
        propertyList.add(toIndex, propertyList.remove(index));
        setDirty();
    }

    @Override
    public String getHolderDescription() {
        return "Source Template" + " - " + getName();
    }


    @Override
    public SecurityResourceType getResourceType() {
        SecurityResourceType resourceType = UBuildResourceType
            .TYPE_SOURCE_TEMPLATE.getResourceType();
        return resourceType;
    }
    

    /**
     * @see Persistent#getPreCommitPersistentArray()
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // Reads the field, not the getter, so a configuration that was never loaded is left out.
        helper.addIfNotNull(sourceConfig);
        
        return helper.getArray();
    }
    
    /**
     * @see Persistent#getPostCommitPersistentArray()
     */
    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        return helper.getArray();
    }
    
    /**
     * Checks to see if this Source Template is in use by any Source Configs.
     * @return True if this Source Template is deletable. False otherwise (if any source configs refer to it.)
     */
    public boolean isDeletable() {
        boolean result = false;
        
        SourceConfig[] configs;
        try {
            // Usage is decided by the configurations the factory restores for this template; any
            // persistence failure becomes a runtime exception.
            configs = SourceConfigFactory.getInstance().restoreAllForTemplate(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Error restoring source configs for a template", e);
        }
        if (configs.length == 0) {
            result = true;
        }
        
        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() {
        // A template that was never stored is deleted without permission or usage checks.
        if (isNew()) {
            super.delete();
            return;
        }
        if (!Authority.getInstance().hasPermission(this,
                UBuildAction.SOURCE_TEMPLATE_EDIT)) {
            throw new UnableToDeleteException("Security Exception: "
                    + "User not authorized to perform delete on this Source Template.");
        }
        
        if (!isDeletable()) {
            SourceConfig[] configs;
            try {
                // Configurations are restored again here only to list their names in the error
                // message, for example "...: Build A, Build B".
                configs = SourceConfigFactory.getInstance().restoreAllForTemplate(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(TranslateMessage.translate("ErrorRestoreSourceConfig"), e);
            }
            
            String[] configNames = new String[configs.length];
            for (int i = 0; i < configs.length; i++) {
                configNames[i] = configs[i].getName();
            }
            String message = TranslateMessage.translate("InUseBySourceConfig", getName()) + ": ";
            message += StringUtils.join(configNames, ", ");
            throw new UnableToDeleteException(message);
        }
       
        super.delete();
    }

    public SourceConfigTemplate duplicate() {
        // Ensure name fits in the allocated length
        String name = StringUtils.abbreviate(getName(), 255 - TranslateMessage.translate("CopyParentheses").length());

        return this.duplicate(TranslateMessage.translate("CopyNoun", name));
    }

    public SourceConfigTemplate duplicate(String newName) {
        // Checked before the configuration is copied, so a caller without rights leaves no stored
        // copy behind.
        Authority.getInstance().assertPermission(UBuildAction.SOURCE_TEMPLATE_CREATE);
        
        SourceConfig sourceConfig = getSourceConfig().duplicate(newName);
        // The copied configuration is stored and committed in the current unit of work before the
        // new template refers to it.
        sourceConfig.store();
        try {
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Unable to duplicate Source Template's Configuration.");
        }

        // The constructor checks the create permission again and sets up a fresh security resource
        // for the new name.
        SourceConfigTemplate result = new SourceConfigTemplate(newName, getPlugin());
        result.setDescription(this.description);
        result.setSourceConfig(sourceConfig);
        
        for (SourceConfigTemplateProperty prop : getPropertyArray()) {
            // Each property is duplicated, so the copies belong to the new template and the
            // originals keep their owner.
            result.addProperty(prop.duplicate());
        }
        
        try {
            // Security settings are copied last, onto the new template's resource, and a security
            // failure is wrapped in a RuntimeException.
            getSecurityResource().copySecurityToResource(result.getSecurityResource());
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new RuntimeException("Error copying security during source template copy.", e);
        }
        
        return result;
    }
}
