/*
 * Persistent configuration that links a build profile to a source plugin and to a property sheet
 * holding that plugin's settings. Only ids are stored for the plugin and sheet, and both are
 * looked up through PluginFactory and PropSheetFactoryRegistry on each use. The repository is
 * found through a sheet property and cached in a transient field. The build profile and work dir
 * script are kept as a persisted Handle plus a transient object resolved from it on first access.
 * Each setter marks the config dirty only when its value changes, and delete also detaches the
 * config from its profile and deletes its property sheet.
 */
package com.torrotix.ubuild.domain.source;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefValidator;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.workdir.WithWorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.step.plugin.UBuildPropSheetResolver;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents SourceConfig objects.
 */
@XMLSerializableElement(name = "source-config")
public class SourceConfig extends AbstractPersistent implements WithWorkDirScript {
    private static final long serialVersionUID = -8936536049637310143L;
    
    @XMLBasicElement(name = "name")
    String name;

    @XMLBasicElement(name = "description")
    String description;

    /**
     * Both exclude arrays are serialized as nested lists of strings, and duplicate gives the copy
     * its own arrays.
     */
    @XMLNestedCollectionElement(name = "user-exclude-list", nestedName = "user-filter", collectionType = String[].class, itemType = String.class)
    String[] userExcludeArray;

    @XMLNestedCollectionElement(name = "file-exclude-list", nestedName = "file-filter", collectionType = String[].class, itemType = String.class)
    String[] filepathExcludeArray;

    /**
     * Transient cache of the profile, resolved from buildProfileHandle on first access; only the
     * handle is persisted.
     */
    private transient BuildProfile buildProfile;

    Handle buildProfileHandle;

    /**
     * Returns a shallow copy, so the duplicate can replace entries without touching the original;
     * null passes through as null.
     */
    private static String[] clone(String[] array) {
        return array == null ? null : array.clone();
    }

    protected int sequence = 0;

    private transient Repository repository;

    /**
     * Resolved through PluginFactory on every getPlugin call and never cached.
     */
    UUID pluginId;

    /**
     * All sheet access goes through a factory lookup by this id; when it is null, getPropSheet
     * returns null.
     */
    protected UUID propSheetId;

    @XMLBasicElement(name = "ignoringRepositoryTrigger")
    boolean ignoringRepositoryTrigger;

    private transient WorkDirScript workDirConfig;

    Handle workDirConfigHandle;

    protected PersistentList<SourceConfigProperty> propertyList = new PersistentArrayList<>();

    /**
     * Creates a source config for the given plugin with a new property sheet holding the given properties.
     */
    public SourceConfig(BuildProfile buildProfile, String name, SourcePlugin plugin, Map<String, String> properties) {
        // Marks the config as new before anything else is set.
        this(true);

        // The profile may be null; plugin and properties may not, because both are dereferenced
        // below.
        if (buildProfile != null) {
            buildProfile.addSourceConfig(this);
        }

        pluginId = plugin.getId();
        PropSheetDef propSheetDef = plugin.getSourcePropSheetDef();

        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        PropSheet propSheet = factory.createPropSheet(null, name);
        propSheet.setPropSheetDef(propSheetDef);

        // Each map entry becomes one value on the new sheet, so duplicate copies settings by
        // passing the old sheet's map here.
        for (Map.Entry<String, String> propertyEntry : properties.entrySet()) {
            propSheet.setPropValue(propertyEntry.getKey(), propertyEntry.getValue());
        }
        propSheetId = propSheet.getId();

        // Runs after propSheetId is set, so setName also sets the already-created sheet's name;
        // since this.name is still null, the config is marked dirty.
        setName(name);
    }

    protected SourceConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Only when ObjectUtil.isEqual reports a difference does the config become dirty and the
        // sheet get renamed.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            PropSheet propSheet = getPropSheet();
            if (propSheet != null) { // if null, will be set in constructor
                propSheet.setName(name);
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    public boolean isIgnoringRepositoryTrigger() {
        return ignoringRepositoryTrigger;
    }

    public void setIgnoringRepositoryTrigger(boolean ignoringRepositoryTrigger) {
        if (this.ignoringRepositoryTrigger != ignoringRepositoryTrigger) {
            setDirty();
            this.ignoringRepositoryTrigger = ignoringRepositoryTrigger;
        }
    }

    public BuildProfile getBuildProfile() {
        // Resolves the handle only once; later calls return the cached object.
        if (buildProfile == null && buildProfileHandle != null) {
            buildProfile = (BuildProfile) buildProfileHandle.dereference();
        }

        return buildProfile;
    }

    public void setBuildProfile(BuildProfile buildProfile) {
        // Handles are compared, not objects, so passing another instance with an equal handle
        // changes nothing and keeps the cached object.
        Handle buildProfileHandle = Handle.valueOf(buildProfile);
        if (!ObjectUtil.isEqual(this.buildProfileHandle, buildProfileHandle)) {
            setDirty();
            this.buildProfile = buildProfile;
            this.buildProfileHandle = buildProfileHandle;
        }
    }

    protected Handle getBuildProfileHandle() {
        return buildProfileHandle;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        if (this.sequence != sequence) {
            setDirty();
            this.sequence = sequence;
        }
    }

    /**
     * @return The repository associated with this source configuration.
     */
    public Repository getRepository() {
        // A found repository is cached; when the sheet property is blank, the result stays null
        // and the lookup runs again on the next call. The sheet and the plugin must both resolve
        // here, because both are dereferenced.
        if (repository == null) {
            PropSheet propSheet = getPropSheet();
            SourcePlugin sourcePlugin = getPlugin();
            // The plugin names which sheet property holds the repository's own property sheet id.
            String repositoryPropSheetId = propSheet.getPropValue(sourcePlugin.getRepositoryPropSheetPropName());
            
            if (StringUtils.isNotBlank(repositoryPropSheetId)) {
                try {
                    // A malformed id makes UUID.fromString throw IllegalArgumentException, which
                    // is not caught here; only PersistenceException is wrapped below.
                    repository = RepositoryFactory.getInstance().restoreForPropSheetId(UUID.fromString(repositoryPropSheetId));
                }
                catch (PersistenceException e) {
                    // Rethrown unchecked so that callers of this getter need no throws clause.
                    throw new PersistenceRuntimeException("Error restoring Repository for Source by its property sheet id: " + repositoryPropSheetId, e);
                }
            }
        }
        
        return repository;
    }

    /**
     * Retrieves all of the Repositories that correspond to this source object. In
     * effect, this retrieves all of the Repositories with the same source plugin.
     * 
     * @return the repositories using this config's source plugin
     * @throws PersistenceException if the repositories cannot be restored
     */
    public Repository[] getAllRepositoriesOfMatchingType() throws PersistenceException {
        // Matches by plugin only, so every repository of the same plugin is returned, not just
        // this config's repository.
        SourcePlugin plugin = getPlugin();
        return RepositoryFactory.getInstance().restoreAllForPlugin(plugin);
    }

    @Override
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        Handle workDirConfigHandle = Handle.valueOf(workDirConfig);
        // Same handle comparison as setBuildProfile.
        if (!ObjectUtil.isEqual(this.workDirConfigHandle, workDirConfigHandle)) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    @Override
    public WorkDirScript getWorkDirScript() {
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }

        return workDirConfig;
    }

    public String getLatestChangeTimePropertyName() {
        // The result is "latest.change.time." followed by the sheet's UUID string, so each config
        // with its own sheet gets a distinct name; it requires a non-null propSheetId.
        return "latest.change.time." + getPropSheetId().toString();
    }

    public SourcePlugin getPlugin() {
        return (SourcePlugin) PluginFactory.getInstance().getPluginForId(pluginId);
    }

    public UUID getPropSheetId() {
        return propSheetId;
    }

    public PropSheet getPropSheet() {
        PropSheet propSheet = null;
        // A null id gives a null sheet, which callers such as getRepository and
        // getFlatDereferencedPropMap dereference without checking.
        if (propSheetId != null) {
            propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetId);
        }
        return propSheet;
    }

    public Map<String, String> getFlatDereferencedPropMap() {
        PropSheet propSheet = getPropSheet();
        UBuildPropSheetResolver resolver = new UBuildPropSheetResolver();
        return propSheet.getFlatDereferencedPropMap(resolver);
    }

    public Map<String, String> validate() {
        PropSheetDefValidator validator = new PropSheetDefValidator();
        return validator.validate(getPropSheet());
    }

    /**
     * Constructs a duplicate of this source config and returns it. The name of the new source config is identical, but will
     * have "(copy)" appended to it.
     * @return A duplicate of this config.
     */
    public SourceConfig duplicate() {
        // A config named "Main" gives "Main (copy)"; a null name gives "null" followed by "
        // (copy)" through string concatenation.
        String dupeName = getName() + " (copy)";
        return duplicate(dupeName);
    }

    /**
     * Constructs a duplicate of this source config, assigns it to the given name, and returns it.
     * @param name The name of the duplicate
     * @return A duplicate of this config with the given name.
     */
    public SourceConfig duplicate(String name) {
        // The constructor registers the copy with the same profile and gives it a new property
        // sheet filled with the original's values. sequence is not copied and stays 0, and the
        // work dir script handle is shared, so both configs refer to the same script.
        SourceConfig dupe = new SourceConfig(getBuildProfile(), name, getPlugin(), getPropSheet().getPropMap());
        dupe.description = description;
        dupe.userExcludeArray = clone(userExcludeArray);
        dupe.filepathExcludeArray = clone(filepathExcludeArray);
        dupe.ignoringRepositoryTrigger = ignoringRepositoryTrigger;
        dupe.workDirConfigHandle = workDirConfigHandle;
        return dupe;
    }

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Only objects already resolved or set in this instance are included; a handle that was
        // never dereferenced adds nothing.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(buildProfile);
        helper.addIfNotNull(repository);
        helper.addIfNotNull(workDirConfig);

        return helper.getArray();
    }

    @Override
    public void delete() {
        // The guard makes repeated calls do nothing once the config is marked deleted.
        if (!isDeleted()) {
            super.delete();
            
            BuildProfile buildProfile = getBuildProfile();
            if (buildProfile != null) {
                buildProfile.removeSourceConfig(this);
            }
            
            PropSheet propSheet = getPropSheet();
            // By this point the config is already marked deleted and removed from its profile
            // before the missing sheet is reported.
            if (propSheet == null) {
                throw new UnableToDeleteException(TranslateMessage.translate("SourceConfigDeleteException") + " " + propSheetId);
            }
            PropSheetFactoryRegistry.getFactory().deletePropSheet(propSheet);
        }
    }
}
