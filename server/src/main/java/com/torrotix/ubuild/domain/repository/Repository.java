package com.torrotix.ubuild.domain.repository;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefValidator;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Parent class for SCM repositories.
 *
 */
public class Repository
    extends AbstractSecuredPersistent
    implements Named {
    /*
     * Constants
     */
    public static final String INTERFACE_NAME = "Repository";

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -3441903329329339817L;

    /**
     * Constant used for interaction with the plugin system.
     */
    public static final String TYPE_NAME = "type-name";

    /**
     * Plugin property key to get the view jsp
     */
    public static final String VIEW_JSP = "view-jsp";

    /**
     * Plugin property key to get the save jsp
     */
    public static final String SAVE_JSP = "save-jsp";

    /**
     * Plugin property key to get the create jsp
     */
    public static final String CREATE_JSP = "create-jsp";

    /**
     * Plugin property key to get the delete jsp
     */
    public static final String DELETE_JSP = "delete-jsp";

    /**
     * Plugin property key to get the module list page path
     */
    public static final String MODULE_LIST_PATH_NAME = "module-list-path";

    /**
     * Plugin property key to get the module create page path
     */
    public static final String MODULE_CREATE_PATH_NAME = "module-create-path";

    /**
     * Plugin property key to get the module view path
     */
    public static final String MODULE_VIEW_PATH_NAME = "module-view-path";

    /**
     * Plugin property key to get the repo view page path
     */
    public static final String REPO_VIEW_PATH_NAME = "repo-view-path";

    /**
     * Plugin property key to get the repo save page path
     */
    public static final String REPO_SAVE_PATH_NAME = "repo-save-path";

    /**
     * Plugin property key to get the repo create page path
     */
    public static final String REPO_CREATE_PATH_NAME = "repo-create-path";

    /**
     * Plugin property key to get the repo delete page path
     */
    public static final String REPO_DELETE_PATH_NAME = "repo-delete-path";

    /**
     * Plugin property key to get the repo's edit repository permission path
     */
    public static final String REPO_EDIT_PATH_NAME = "repo-edit-path";

    /**
     * Plugin property key to get the repo's manage repository security path
     */
    public static final String REPO_SECURITY_PATH_NAME = "repo-security-path";

    /**
     * Upper bound for a repository name, also applied by delete() when it appends the deleted
     * suffix.
     */
    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 4000;

    /*
     * Persistent fields
     */
    String name;
    String description;
    UUID pluginId;
    UUID propSheetId;

    RepositoryTrigger trigger;

    /**
     * Constructor
     * @param name String unique descriptive name of the repository
     * @param properties Map of Strings property values
     */
    public Repository(SourcePlugin plugin, String name,
            Map<String, String> properties) {
        // The PROJECT_CREATE check runs before the prop sheet is created, so a caller without that
        // permission leaves no prop sheet behind.
        super(name);
        Authority.getInstance().assertPermission(UBuildAction.PROJECT_CREATE);

        this.pluginId = plugin.getId();


        // The prop sheet is built from the plugin's repository definition and the given property
        // values, and is named after the repository.
        PropSheetDef propSheetDef = plugin.getRepositoryPropSheetDef();
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        PropSheet propSheet = factory.createPropSheet(null, propSheetDef, properties);
        propSheet.setName(name);
        // propSheetId must be set before setName below, because setName calls
        // getPropSheet().setName(), and getPropSheet() returns null while propSheetId is null.
        this.propSheetId = propSheet.getId();
        this.setName(name);
    }

    /**
     * Empty default constructor for database access
     */
    protected Repository() {
    }

    /**
     * Returns the description.
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description
     * @param description new description
     */
    public void setDescription(String description) {
        // The field is marked dirty and changed only when the value really differs, so setting the
        // same value needs no REPO_EDIT permission. setDirty runs first, so a permission failure
        // leaves the old value in place.
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * Returns the name.
     * @return String name of the repository.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // A change goes through setDirty (REPO_EDIT check) before anything is assigned. It then
        // renames the prop sheet and the security resource, so all three names stay equal.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            getPropSheet().setName(name);

            // keep the security resource name in sync
            this.updateResourceName();
        }
    }

    /**
     * @return the Trigger set on this Repository
     * @throws PersistenceRuntimeException
     */
    public RepositoryTrigger getRepositoryTrigger() {
        // The trigger is loaded lazily and cached. If the restore yields null, the next call
        // queries again. The checked PersistenceException is rethrown unchecked.
        if (trigger == null) {
            try {
                trigger = RepositoryTriggerFactory.getInstance().restoreForRepository(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }

        return trigger;
    }

    /**
     * @param trigger the RepositoryTrigger to set
     */
    public void setRepositoryTrigger(RepositoryTrigger trigger) {
        // The back-reference is set before caching, so the trigger always points at this
        // repository. A null argument throws NullPointerException.
        trigger.setRepository(this);
        this.trigger = trigger;
    }

    /**
     * Returns true if this Repository has a SourceViewer set.
     */
    public boolean hasSourceViewer() {
        // In this class getSourceViewer() always returns null, so this is false unless a subclass
        // returns a viewer.
        boolean result = false;
        if (getSourceViewer() != null) {
            result = true;
        }
        return result;
    }

    public SourceViewer getSourceViewer() {
        return null;
    }

    public SourceViewerTypeEnum getSourceViewerTypeEnum() {
        return null;
    }

    public void setSourceViewer(String libPath) {
    }

    public SourcePlugin getPlugin() {
        return (SourcePlugin) PluginFactory.getInstance().getPluginForId(pluginId);
    }

    public PropSheet getPropSheet() {
        PropSheet propSheet = null;
        // Returns null when no prop sheet id is set, as with a repository built by the default
        // constructor and not yet restored.
        if (propSheetId != null) {
            propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetId);
        }
        return propSheet;
    }

    public Object getPropSheetId() {
        return this.propSheetId;
    }

    /**
     * Returns what PropSheetDefValidator reports for the current prop sheet.
     */
    public Map<String, String> validate() {
        PropSheetDefValidator validator = new PropSheetDefValidator();
        return validator.validate(getPropSheet());
    }

    /**
     * A trigger is supported only when the plugin supplies a repository trigger script.
     */
    public boolean supportsTrigger() {
        SourcePlugin sourcePlugin = getPlugin();
        return sourcePlugin.getRepositoryTriggerScript() != null;
    }
    
    /**
     * Verifies edit permission before marking this repository dirty.
     */
    @Override
    public void setDirty() {
        // Every change made through a setter is checked here, so editing any field requires
        // REPO_EDIT on this repository.
        Authority.getInstance().assertPermission(this, UBuildAction.REPO_EDIT);
        super.setDirty();
    }

    /**
     * Mark the object when it is "deleted" to disable or hide it
     * 
     * If the Repository is used by one or more active projects
     * then it is considered to still be in use and will not delete.  
     * @throws UnableToDeleteException
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // Verify edit permissions
        try {
            // The unchecked authorization failure is turned into UnableToDeleteException, so
            // callers handle every refusal the same way.
            Authority.getInstance().assertPermission(this, UBuildAction.REPO_EDIT);
        } catch (AuthorizationRuntimeException e) {
            throw new UnableToDeleteException(TranslateMessage.translate("RepositoryDeleteException")+" - "+e.getMessage(), e);
        }
        
        // Verify not in use
        try {
            String[] projectNames = RepositoryFactory.getInstance().getActiveProjectNamesForRepository(this);
            
            // Lists every active project in the message, for example "... - A, B, C". Any active
            // project blocks the delete.
            if (projectNames.length > 0) {
                StringBuilder message = new StringBuilder(TranslateMessage.translate("InUseByProjects")+" - ");
                message.append(projectNames[0]);

                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }
                
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            throw new UnableToDeleteException(e.getMessage(), e);            
        }
        
        // Append a unique suffix to the name, keeping it within the maximum length
        String toAppend = "_DELETED" + UUID.randomUUID().toString().substring(0, 8);
        String newName = this.getName() + toAppend;
        
        newName = StringUtils.abbreviateMiddle(newName, "", MAX_NAME_LENGTH);
        // The rename goes through setName, so it needs REPO_EDIT and also renames the prop sheet
        // and the security resource before the base delete runs.
        this.setName(newName);

        super.delete();
    }

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        // A trigger is committed with the repository only if it was loaded or set. An unloaded
        // (null) trigger is skipped.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        helper.addIfNotNull(this.trigger);

        return helper.getArray();
    }
    
    /*
     * Security Methods
     */

    @Override
    public SecurityResourceType getResourceType() {
        return UBuildResourceType.TYPE_REPOSITORY.getResourceType();
    }

    /**
     * Repositories have no parent resource.
     */
    public SecurityResource getParentResource() {
        return null;
    }
}
