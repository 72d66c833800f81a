package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Base for processes owned by a Component or a ComponentTemplate. Both owner ids may be set; each
 * lookup, permission check and name check is skipped when its id is null. Most setters mark the
 * persistence data dirty so the change is saved.
 */
public abstract class AbstractComponentProcess extends AbstractPersistentProcess implements ComponentProcess {
    
    /**
     * The default working directory property template. This is the place where deployed files will be
     * placed. Default value is configured as ${p:resource/work.dir}/${p:component.name}.
     */
    public static final String DEFAULT_WORKING_DIR = "${p:resource/work.dir}/${p:component.name}";
    
    private static final Logger log = Logger.getLogger(ComponentProcess.class);

    String defaultWorkingDir = DEFAULT_WORKING_DIR;
    String requiredRoleId = null;
    UUID componentId;
    UUID componentTemplateId;
    
    protected AbstractComponentProcess(UUID id) {
        super(id);
    }
    
    protected AbstractComponentProcess() {
        super();
    }
    
    /**
     * Sets the Name of this process. This name must be unique for a given component or component
     * template. This method contains some validation.
     */
    @Override
    public void setName(String name) {
        // A name must be 1 to 255 characters with no control characters. All checks run before the
        // name is stored, so a rejected name leaves the current one in place.
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);
        
        // A duplicate on the component throws here. A collision on the template is handed to the
        // colliding object, which decides what happens.
        checkExistingComponentIDForName(name);
        checkExistingComponentTemplateIDForName(name);
        
        super.restoreName(name);
    }
    
    Boolean active = true;
    @Override
    public Boolean isActive() {
        // A null stored flag reads as active and is replaced by true.
        if (active == null) {
            active = true;
        }
        return active;
    }

    @Override
    public void setActive(Boolean active) {
        // Null and FALSE both store false, whereas the getter treats a null field as true.
        this.active = Boolean.TRUE.equals(active);
        getPersistenceData().setDirty(true);
    }
    
    @Override
    public boolean isDeleted() {
        return getPersistenceData().isDeleted();
    }

    @Override
    public String getDefaultWorkingDir() {
        // A null value, including one set through the setter, falls back to DEFAULT_WORKING_DIR.
        if (defaultWorkingDir == null) {
            defaultWorkingDir = DEFAULT_WORKING_DIR;
        }
        return defaultWorkingDir;
    }

    @Override
    public void setDefaultWorkingDir(String defaultWorkingDir) {
        this.defaultWorkingDir = defaultWorkingDir;
        getPersistenceData().setDirty(true);
    }
    
    Boolean takesVersion = false;
    
    /**
     * Specifies whether this process requires or takes a version.
     */
    @Override
    public Boolean isTakesVersion() {
        // A null flag reads as false.
        return Boolean.TRUE.equals(takesVersion);
    }

    /**
     * Set specifies whether this process requires or takes a version.
     */
    @Override
    public void setTakesVersion(Boolean takesVersion) {
        this.takesVersion = Boolean.TRUE.equals(takesVersion);
        getPersistenceData().setDirty(true);
    }
    
    /**
     * The Component associated with this process.
     */
    @Override
    public Component getComponent() {
        Component result = null;
        if (componentId != null) {
            result = getComponentFactory().getComponentForId(componentId);
        }
        return result;
    }
    
    /**
     * The id of the Component associated with this process.
     */
    @Override
    public UUID getComponentId() {
        return componentId;
    }
    
    /**
     * The ComponentTemplate associated with this process.
     */
    @Override
    public ComponentTemplate getComponentTemplate() {
        ComponentTemplate result = null;
        if (componentTemplateId != null) {
            result = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
        }
        return result;
    }
    
    /**
     * The ComponentTemplate associated with this process, looked up as the system user.
     */
    @Override
    public ComponentTemplate getComponentTemplateAsAdmin() {
        // Read access is checked as the current user before switching users, so a caller without
        // read access gets the SecurityException and never reaches the elevated lookup.
        assertRead();
        ComponentTemplate template = null;
        
        // The caller's user is saved and restored in finally, so it comes back even if the lookup
        // throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            template = getComponentTemplate();
        }
        finally {
            UserLookup.setUser(user);
        }
        
        return template;
    }
    
    /**
     * The id of the ComponentTemplate associated with this process.
     */
    @Override
    public UUID getComponentTemplateId() {
        return componentTemplateId;
    }
    
    @Override
    public String getRequiredRoleId() {
        return requiredRoleId;
    }

    @Override
    public void setRequiredRoleId(String requiredRoleId) {
        this.requiredRoleId = requiredRoleId;
        getPersistenceData().setDirty(true);
    }
    
    InventoryChange.ChangeType versionChangeType;
    
    /** 
     * Get the inventory change type of this process. If null this process is ignored by the inventory calculation. 
     */
    @Override
    public InventoryChange.ChangeType getInventoryActionType() {
        return versionChangeType;
    }
    
    /** Set the inventory change type of this process. If null this process is ignored by the inventory calculation. */
    @Override
    public void setInventoryActionType(InventoryChange.ChangeType type) {
        versionChangeType = type;
        getPersistenceData().setDirty(true);
    }
    
    InventoryChange.ChangeType configChangeType;
    
    /** 
     * Get the configuration change type of this process. If null this process is ignored by the 
     *  inventory calculation. 
     */
    @Override
    public InventoryChange.ChangeType getConfigActionType() {
        return configChangeType;
    }
    
    /** 
     * Set the configuration change type of this process. If null this process is ignored by the 
     * inventory calculation. 
     */
    @Override
    public void setConfigActionType(InventoryChange.ChangeType type) {
        configChangeType = type;
        getPersistenceData().setDirty(true);
    }
    
    String statusName;
    
    /**
     * Gets the name of the status tied to this process.
     */
    @Override
    public String getStatus() {
        return statusName;
    }

    /**
     * Sets the name of the status tied to this process.
     */
    @Override
    public void setStatus(String status) {
        statusName = status;
        getPersistenceData().setDirty(true);
    }
    
    @Override
    public void delete() {
        Component component = getComponent();
        if (component != null) {
            // Deletion needs "Manage Processes" on every owner that is set. It only flags the
            // persistence data as deleted.
            component.assertAction("Manage Processes");
        }
        
        ComponentTemplate componentTemplate = getComponentTemplate();
        if (componentTemplate != null) {
            componentTemplate.assertAction("Manage Processes");
        }
        
        getPersistenceData().setDeleted(true);
    }
    
    /**
     * Returns a property sheet for this process including all unfilled properties for plugins 
     * used by the process.
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix) {
        // A fresh set means no activity is skipped at the top level.
        return getUnfilledProperties(prefix, null, new HashSet<UUID>());
    }
    
    /**
     * Checks whether a process with the same name exists among other processes on the Component. If
     * so, throws a TranslatableException.
     */
    private void checkExistingComponentIDForName(String name) {
        if (componentId != null) {
            Component component = getComponent();
            ComponentProcess duplicateProcess = 
                getComponentProcessFactory().getComponentProcessForName(component, name);
            // Matching itself is allowed, so a process can be saved again under its current name.
            if (duplicateProcess != null && !duplicateProcess.equals(this)) {
                throw new TranslatableException(
                        "A component process named %s already exists for component %s.",
                        name, component.getName());
            }
        }
    }
    
    /**
     * Returns a property sheet for this process including all unfilled properties for plugins 
     * used by the process. Activities whose ids are already in filledActivities are skipped;
     * the ids of visited activities are added to it.
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(
            String prefix, Snapshot snapshot, Set<UUID> filledActivities) {
        
        PropSheetDefTree result = new PropSheetDefTree(prefix, getPropSheetDef());

        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List<Activity> rawPluginChildren = 
                    rootActivity.getDescendantsWithClass(PluginCommandActivity.class);
            for (Activity rawPluginChild : rawPluginChildren) {
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                // Set.add returns false for an id already seen. Each plugin step therefore
                // contributes its properties once, even when reached through several nested
                // processes.
                if (filledActivities.add(pluginChild.getId())) {
                    result.addPropSheetDefTree(pluginChild.getUnfilledProperties());
                }
            }

            List<Activity> rawRunChildren = 
                    rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class);
            for (Activity rawRunChild : rawRunChildren) {
                RunComponentProcessActivity runChild = (RunComponentProcessActivity) rawRunChild;
                // The step's id is recorded before recursing and the same set is passed down. The
                // same Run Component Process step is never expanded twice.
                if (filledActivities.add(runChild.getId())) {
                    result.addPropSheetDefTree(
                            runChild.getUnfilledProperties(null, snapshot, filledActivities));
                }
            }
        }

        return result;
    }
    
    /**
     * Returns the resource inventory changes for this process.
     */
    @Override
    public List<ResourceInventoryChange> getResourceInventoryChanges(Resource resource, Version version) {
        List<ResourceInventoryChange> result = new ArrayList<ResourceInventoryChange>();
        
        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List<Activity> inventoryChildren = 
                    rootActivity.getDescendantsWithClass(AddResourceInventoryActivity.class, RemoveResourceInventoryActivity.class);
    
            for (Activity rawChild : inventoryChildren) {
                String activityStatusName;
                InventoryChange.ChangeType changeType;
                
                // Anything that is not an Add step is treated as Remove. This holds only because
                // the descendant query asks for just those two classes.
                if (rawChild instanceof AddResourceInventoryActivity) {
                    AddResourceInventoryActivity inventoryChild = (AddResourceInventoryActivity) rawChild;
                    activityStatusName = inventoryChild.getStatusName();
                    changeType = InventoryChange.ChangeType.ADD;
                }
                else {
                    RemoveResourceInventoryActivity inventoryChild = (RemoveResourceInventoryActivity) rawChild;
                    activityStatusName = inventoryChild.getStatusName();
                    changeType = InventoryChange.ChangeType.REMOVE;
                }
                    

                // Each step uses its own status name, not the process-level statusName.
                Status status = getStatusFactory().getInventoryStatus(activityStatusName);
                result.add(
                        new ResourceInventoryChange(
                            resource, this, version.getComponent(), status, version, changeType));
            }
        }
        
        // One process-level entry is always appended, with null status and type when no inventory
        // action is set. For example, two Add steps and one Remove step give four entries. version
        // must be non-null because version.getComponent() is called for every entry.
        if (versionChangeType != null) {
            Status status = getStatusFactory().getInventoryStatus(statusName);
            result.add(
                    new ResourceInventoryChange(
                        resource, this, version.getComponent(), status, version, versionChangeType));
        }
        else {
            result.add(
                    new ResourceInventoryChange(
                        resource, this, version.getComponent(), null, version, null));
        }
        
        return result;
    }
    
    /** 
     * Whether the user is a member of the role required to run this Process. If no role is
     * required, returns true. 
     */
    @Override
    public boolean userCanExecute(Component component) {
        boolean result = false;
        // With a required role, the user must hold that role in at least one team that includes
        // the component's security resource. No such team means false. component must be non-null
        // on this path.
        if (requiredRoleId != null) {
            SecurityUser user = UserLookup.getUser();
            Role userRole = SecurityConfiguration.getRoleFactory().getRoleById(requiredRoleId);

            List<TeamSpace> teams =
                    SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(component.getSecurityResource());
            for (TeamSpace team : teams) {
                List<Role> roles =
                        SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, user);
                if (roles.contains(userRole)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            // no role required means that everyone can execute.
            result = true;
        }
        
        return result;
    }
    
    /**
     * Asserts that the current user can read this process.
     */
    @Override
    public void assertRead() {
        // The lookup is made only for the permission checks it performs. Its result is ignored.
        if (componentId != null) {
            getComponent();
        }
        
        if (componentTemplateId != null) {
            try {
                getComponentTemplate();
            }
            catch (SecurityException e) {
                ComponentTemplate template = null;
                
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    template = getComponentTemplate();
                }
                finally {
                    UserLookup.setUser(user);
                }
                
                List<Component> componentsForTemplate = 
                    getComponentFactory().getAllComponentsForTemplate(template);
                if (componentsForTemplate.isEmpty()) {
                    // With no components, the original SecurityException is rethrown unchanged.
                    throw e;
                }
            }
        }
    }
    
    /**
     * Tests whether the current user can read this process.
     */
    @Override
    public boolean userHasRead() {
        // Only SecurityException is turned into false. Any other exception from assertRead
        // propagates.
        try {
            assertRead();
            return true;
        }
        catch (SecurityException e) {
            return false;
        }
    }
    
    @Override
    public void validateCopy() {
        // Checks run in order: the root must exist, then no Run Component Process steps, then
        // structure, then subprocess permissions. The cheaper rejections come before the validator
        // is built.
        Activity root = getActivityGraph().getRootActivity();
        if (root == null) {
            throw new TranslatableException(
                    "A component process must have activity before it can be copied.");
        }
        
        if (!root.getDescendantsWithClass(RunComponentProcessActivity.class).isEmpty()) {
            throw new TranslatableException(
                    "Cannot paste processes that use a 'Run Component Process' Step.");
        }
        
        RootActivityValidator validator = new RootActivityValidator(root);
        validator.assertValid();
        
        validator.assertPermissionToSubprocessesForNewProcess();
    }
    
    /** 
     * Checks whether a process with the same name exists among other processes on the 
     * ComponentTemplate. If so, the colliding object handles the collision.
     */
    private void checkExistingComponentTemplateIDForName(String processName) {
        if (componentTemplateId != null) {
            ComponentTemplate componentTemplate = getComponentTemplate();
            HasComponentProcess collidingObject = getComponentProcessFactory()
                    .findObjectWithCollidingProcess(componentTemplate, this, processName, true);
            if (collidingObject != null) {
                collidingObject.handleProcessCollision(processName, componentTemplate.getName());
            }
        }
    }
    
    /**
     * Retrieves the ComponentFactory.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    /**
     * Retrieves the ComponentProcessFactory.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    /**
     * Retrieves the ComponentTemplateFactory.
     */
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    /**
     * Retrieves the StatusFactory.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
