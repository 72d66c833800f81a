/*
 * Represents a source config bound to a SourceConfigTemplate. Its plugin and work-dir script come
 * from the template's own source config, while this object keeps its own prop sheet, templated on
 * the template's sheet, and a list of named override properties. The template is stored as a
 * persistent Handle and loaded lazily into a transient cache; once loaded, it is added to the
 * pre-commit array so it is committed with this config. isInTemplateCompliance checks the property
 * list against the template's rules and the repository's plugin. After a restore, postRestore
 * swaps in a lazily loaded property list, and postStore calls fixate on that list once the config
 * has been stored.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigProperty;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.step.plugin.UBuildPropSheetResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@XMLSerializableElement(name="source-config")
public class TemplatedSourceConfig  
        extends SourceConfig 
        implements LifecycleStoreRestore, PropertyHolder<SourceConfigProperty> {

    private static final long serialVersionUID = 1L;

    /**
     * The persistent reference to the template; unlike the cached object below, it survives
     * serialization.
     */
    protected Handle templateHandle;
    
    /**
     * Cache that getTemplate fills from templateHandle; being transient, it is null after
     * deserialization until first access.
     */
    private transient SourceConfigTemplate template;
    
    /**
     * Passes isNew to the superclass without any validation or prop sheet setup; the public
     * constructor calls it with true.
     */
    protected TemplatedSourceConfig(boolean isNew) {
        super(isNew);
    }
    
    public TemplatedSourceConfig(BuildProfile buildProfile, String name, 
            SourceConfigTemplate template) {
        this(true);
        
        // All three arguments are checked before any side effect, so a failed check leaves the
        // build profile untouched.
        if (buildProfile == null) {
            throw new IllegalArgumentException("Build profile is required");
        }
        
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Source name is required");
        }
        
        if (template == null) {
            throw new IllegalArgumentException("Source template is required");
        }
        
        // Registers this config with the build profile before the template and name are set.
        buildProfile.addSourceConfig(this);
        setTemplate(template);
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        // The new sheet's template is the template source config's sheet, and this config keeps
        // only the sheet's id in propSheetId.
        PropSheet propSheet = factory.createPropSheet(null, name);
        propSheet.setTemplate(template.getSourceConfig().getPropSheet());
        propSheetId = propSheet.getId();
        setName(name);
    }
    
    public SourceConfig getSourceConfig() {
        // If neither the cached template nor the handle is set, getTemplate returns null and this
        // call throws NullPointerException.
        return getTemplate().getSourceConfig();
    }
    
    @Override
    public SourcePlugin getPlugin() {
        return getTemplate().getPlugin();
    }
    
    @Override
    public Map<String, String> getFlatDereferencedPropMap() {
        // Template sheet values go in first and this config's own map second; putAll overwrites,
        // so on a shared key this config wins. For example, template repo=5 and own repo=9 give
        // repo=9.
        Map<String, String> properties = new HashMap<String, String>();
        SourceConfig templateSourceConfig = getSourceConfig();
        PropSheet templatePropSheet = templateSourceConfig.getPropSheet();
        
        UBuildPropSheetResolver resolver = new UBuildPropSheetResolver();
        properties.putAll(templatePropSheet.getFlatDereferencedPropMap(resolver));
        properties.putAll(super.getFlatDereferencedPropMap());
        
        return properties;
    }

    /**
     * Returns the source config template.
     * @return sourceConfigTemplate The source config template.
     */
    public SourceConfigTemplate getTemplate() {
        // The handle is dereferenced at most once; later calls reuse the cached object. With no
        // handle, the result is null.
        if ((template == null) && (templateHandle != null)) {
            template = (SourceConfigTemplate) templateHandle.dereference();
        }
        
        return template;
    }
    
    protected void setTemplate(SourceConfigTemplate template) {
        Handle templateHandle = Handle.valueOf(template);
        // Handles are compared rather than objects, so setting the same template again does not
        // mark the config dirty; ObjectUtils.equals also accepts a null current handle.
        if (!ObjectUtils.equals(this.templateHandle, templateHandle)) {
            setDirty();
            this.templateHandle = templateHandle;
            this.template = template;
        }
    }

    @Override
    public TemplatedSourceConfig duplicate() {
        // Create the dupe
        String dupeName = getName() + " (copy)";
        // For example, a config named "Main" yields "Main (copy)". The constructor registers the
        // duplicate with the same build profile and template.
        TemplatedSourceConfig dupe = new TemplatedSourceConfig(getBuildProfile(), dupeName, getTemplate());
        
        // Set the description and trigger settings
        dupe.setDescription(getDescription());
        dupe.setIgnoringRepositoryTrigger(isIgnoringRepositoryTrigger());
        
        // Set the repository
        Repository repository = getRepository();
        // setRepository dereferences its argument, so a config without a repository leaves the
        // duplicate without one.
        if (repository != null) {
            dupe.setRepository(repository);
        }
        
        // Set the dupe's properties to the (nonshared) values of this
        for (SourceConfigProperty property : getPropertyList()) {
            dupe.addProperty(new SourceConfigProperty(
                    property.getName(), property.getDescription(), 
                    property.getValue(), property.isSecure()));
        }
        
        return dupe;
    }
    
    /**
     * Add the template to the list.
     * @see com.torrotix.ubuild.domain.persistent.Persistent#getPreCommitPersistentArray
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // This reads the template field rather than calling getTemplate, so a template that was
        // never loaded is not dereferenced just to be committed.
        helper.addIfNotNull(template);

        return helper.getArray();
    }
    
    @Override
    public String getHolderDescription() {
        return getDescription();
    }
    
    /**
     * @see PropertyHolder#getPropertyList()
     */
    @Override
    public synchronized List<SourceConfigProperty> getPropertyList() {
        // Returns a copy, so callers such as delete can remove properties while iterating over the
        // result.
        return new ArrayList<SourceConfigProperty>((List<SourceConfigProperty>) propertyList);
    }

    /**
     * @see PropertyHolder#getPropertyArray()
     */
    @Override
    public synchronized SourceConfigProperty[] getPropertyArray() {
        return propertyList.toArray(
                new SourceConfigProperty[0]);
    }

    /**
     * @see PropertyHolder#getProperty(String)
     */
    @Override
    public synchronized SourceConfigProperty getProperty(String name) {
        SourceConfigProperty result = null;
        // Performs a linear, case-sensitive scan of a snapshot and returns the first match, or
        // null if there is none. A null name throws NullPointerException on the first element.
        for (SourceConfigProperty prop : getPropertyArray()) {
            if (name.equals(prop.getName())) {
                result = prop;
                break;
            }
        }
        
        return result;
    }

    /**
     * @see PropertyHolder#hasProperty(String)
     */
    @Override
    public synchronized boolean hasProperty(String name) {
        return getProperty(name) != null;
    }

    /**
     * @see PropertyHolder#addProperty(Property)
     */
    @Override
    public synchronized void addProperty(SourceConfigProperty property) {
        // Properties with blank names are rejected outright.
        if (StringUtils.isBlank(property.getName())) {
            throw new IllegalArgumentException(
                    "A property without a name can not be added.");
        }
        
        // Adding an element equal to one already in the list does nothing. A different property
        // with a taken name throws; for example, a second "branch" is refused.
        if (!propertyList.contains(property)) {
            if (getProperty(property.getName()) != null) {
                throw new IllegalArgumentException(
                        "A property with that name already exists.");
            }
            
            setDirty();
            property.setOwner(this);
            propertyList.add(property);
        }
    }

    /**
     * @see PropertyHolder#removeProperty(String)
     */
    @Override
    public synchronized void removeProperty(String name) {
        for (SourceConfigProperty property : propertyList) {
            // StringUtils.equals lets a null name match a property whose name is null. Only the
            // first match is removed, and the break ends the loop right after the list is
            // modified.
            if (StringUtils.equals(name, property.getName())) {
                removeProperty(property);
                break;
            }
        }
    }

    @Override
    public synchronized void removeProperty(SourceConfigProperty prop) {
        // The owner is cleared and the dirty flag set only when the property is actually in the
        // list.
        if (propertyList.contains(prop)) {
            setDirty();
            prop.setOwner(null);
            propertyList.remove(prop);
        }
    }
    
    /**
     * @see PropertyHolder#getInheritedPropertyHolderForProperty(String)
     */
    @Override
    public synchronized PropertyHolder<? extends Property>
            getInheritedPropertyHolderForProperty(String name) {
        // the project is always the greatest source of inheritance
        return getBuildProfile().getProject();
    }
    
    /**
     * The repository must be non-null and use the same plugin as the template; otherwise
     * IllegalArgumentException is thrown and the sheet stays unchanged. The link is stored as the
     * repository sheet's id under the "repo" key of this config's sheet.
     */
    public void setRepository(Repository repository) {
        PropSheet sourcePropSheet = getPropSheet();
        PropSheet repositoryPropSheet = repository.getPropSheet();
        SourcePlugin requiredPlugin = getPlugin();
        SourcePlugin repositoryPlugin = repository.getPlugin();
        
        if (!requiredPlugin.equals(repositoryPlugin)) {
            throw new IllegalArgumentException("Repository " + repository.getName() + " of type " + repositoryPlugin.getName()
                    + " is not of the required type " + requiredPlugin.getName());
        }
                
        String repositoryPropSheetId = repositoryPropSheet.getId().toString();
        sourcePropSheet.setPropValue("repo", repositoryPropSheetId);
    }
    
    /**
     * Check the source config against the requirements of the templatized 
     * source config.
     * 
     * @return true if this source config is compliant and up-to-date, false otherwise.
     */
    public boolean isInTemplateCompliance() {
        // Each template property is checked in turn, and the first failure ends the loop with
        // false.
        boolean compliant = true;
        
        SourceConfigTemplate template = getTemplate();
        for (SourceConfigTemplateProperty templateProperty : template.getPropertyList()) {
            SourceConfigProperty property = getProperty(templateProperty.getName());
            
            if (templateProperty.isRequired()) {
                // A required property that is missing or has an empty value fails.
                if ((property == null) || StringUtils.isEmpty(property.getValue())) {
                    compliant = false;
                    break;
                }
            }
            
            if (templateProperty.getInterfaceType().isMultiValued()) {
                // Multi-valued properties are checked only when they are required or have a
                // non-empty value.
                if (templateProperty.isRequired() || ((property != null) && !StringUtils.isEmpty(property.getValue()))) {
                    
                    if (!hasProperty(templateProperty.getName())) {
                        compliant = false;
                        break;
                    }
                    else {
                        // Values of scripted or job-execution properties are not checked against
                        // the allowed-value list.
                        if (!templateProperty.isScriptedValue() && !templateProperty.isJobExecutionValue()) {
                            Set<String> allowedValues = new HashSet<String>();
                            Collections.addAll(allowedValues, templateProperty.getAllowedValues());
                            boolean matchedAllowedValue = true;
                            
                            if (templateProperty.getInterfaceType().isMultiSelect()) {
                                // The value is split on commas without trimming. With allowed
                                // values {a,b}, "a,b" passes but "a, b" fails because " b" is not
                                // in the set.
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
                    }
                }
            }
        }
        
        // The repository check runs only if every property passed: a repository must be set and
        // its plugin must equal the template's.
        if (compliant) {
            SourcePlugin requiredPlugin = getPlugin();
            Repository repository = getRepository();
            compliant = (repository != null) && requiredPlugin.equals(repository.getPlugin());
        }
        
        return compliant;
    }
    
    @Override
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // Always throws; the script can only come from the template's source config.
        throw new UnsupportedOperationException("Working directory script can not be set on a source config that uses a template. The working directory script is defined by the template source config.");
    }
    /**
     * @return Returns the workDirScript inherited from the template SourceConfig. 
     */
    @Override
    public WorkDirScript getWorkDirScript() {
        return getSourceConfig().getWorkDirScript();
    }
    
    @Override
    public void delete() {
        // Does nothing once the config is deleted. Otherwise it removes each property, clearing
        // its owner, while iterating over a copy before the superclass deletes the config.
        if (!isDeleted()) {
            for (SourceConfigProperty property : getPropertyList()) {
                removeProperty(property);
            }
            
            super.delete();
        }
    }

    @Override
    public void preStore() { }
    
    @Override
    public void postStore() {
        propertyList.fixate();
    }
    
    @Override
    @SuppressWarnings("serial")
    public void postRestore() {
        // Replaces the property list with a lazy list whose loading calls
        // SourceConfig.restoreAllProperties with this config as the argument.
        propertyList = new LazyPersistentArrayList<SourceConfigProperty>
                (new GenericNonPersistentDelegate(SourceConfig.class, 
                        "restoreAllProperties", new Class[] {SourceConfig.class}, 
                        this), this); 
    }
}
