package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.RoleLimitedProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Defines a process belonging to a Component or ComponentTemplate.
 */
public interface ComponentProcess extends RoleLimitedProcess, PersistentProcess, GenericProcessContainer {
    
    /**
     * Deprecated. In AbstractComponentProcess a null stored flag reads as true, so a process
     * counts as active unless it has been explicitly set inactive.
     */
    @Deprecated
    public abstract Boolean isActive();
    
    /**
     * Deprecated. In AbstractComponentProcess any value other than Boolean.TRUE, including null,
     * stores false, and the persistence data is marked dirty so the change is saved with the
     * process.
     */
    @Deprecated
    public abstract void setActive(Boolean active);
    
    /** Whether this process has been deleted. */
    public boolean isDeleted();
    
    /**
     * Gets the default working directory property template for deployed files.
     */
    public abstract String getDefaultWorkingDir();
    
    /**
     * Sets the property template for where deployed files are placed, for example
     * ${p:resource/work.dir}/${p:component.name}. In AbstractComponentProcess null is accepted
     * here; getDefaultWorkingDir then returns DEFAULT_WORKING_DIR and stores it back into the
     * field, so callers reading it never see null.
     */
    public abstract void setDefaultWorkingDir(String defaultWorkingDir);
    
    /**
     * Specifies whether this process requires or takes a version.
     */
    public abstract Boolean isTakesVersion();
    
    /**
     * Set specifies whether this process requires or takes a version.
     */
    public abstract void setTakesVersion(Boolean takesVersion);
    
    /**
     * The Component associated with this process.
     */
    public abstract Component getComponent();
    
    /**
     * The id of the Component associated with this process.
     */
    public abstract UUID getComponentId();
    
    /**
     * The ComponentTemplate associated with this process.
     */
    public abstract ComponentTemplate getComponentTemplate();
    
    /**
     * The ComponentTemplate associated with this process as Admin.
     */
    public abstract ComponentTemplate getComponentTemplateAsAdmin();
    
    /**
     * The id of the ComponentTemplate associated with this process.
     */
    public abstract UUID getComponentTemplateId();

    /**
     * Gets the Role that is required to run this Process.
     */
    @Override
    public abstract String getRequiredRoleId();

    /**
     * Sets the Role required to run this Process.
     */
    public abstract void setRequiredRoleId(String roleName);
    
    /**
     * Get the inventory change type of this process. If null this process is ignored by the inventory 
     * calculation. 
     */
    public abstract InventoryChange.ChangeType getInventoryActionType();
    
    /**
     * Set the inventory change type of this process. If null this process is ignored by the inventory
     * calculation. 
     */
    public abstract void setInventoryActionType(InventoryChange.ChangeType type);
    
    /**
     * Get the configuration change type of this process. If null this process is ignored by the 
     * inventory calculation. 
     */
    public abstract InventoryChange.ChangeType getConfigActionType();
    
    /**
     * Set the configuration change type of this process. If null this process is ignored by the 
     * inventory calculation. 
     */
    public abstract void setConfigActionType(InventoryChange.ChangeType type);
    
    /**
     * Get the name of the status tied to this process (may be null).
     */
    public abstract String getStatus();
    
    /**
     * Set the name of the status tied to this process (may be null).
     */
    public abstract void setStatus(String status);
    
    /**
     * Get the property definitions for this process including all unfilled properties for 
     * plugins used by the process
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix);
    
    /**
     * Get the property definitions for this process including all unfilled properties for plugins 
     * used by the process, skipping activities whose ids are already in filledActivities.
     */
    public PropSheetDefTree getUnfilledProperties(String prefix, 
                                                  Snapshot snapshot, 
                                                  Set<UUID> filledActivities);
    
    /** Return the resource inventory changes for this process. */
    public List<ResourceInventoryChange> getResourceInventoryChanges(Resource resource, Version version);
    
    /**
     * The path through an activity graph to this process.
     */
    public String getProcessPath();
    
    /** Whether the user is a member of the role required to run this Process. */
    boolean userCanExecute(Component component);
    
    /** Asserts that the current user can read this ComponentProcess. */
    public void assertRead() throws SecurityException;
    
    /** Returns whether the current user can read this ComponentProcess. */
    public boolean userHasRead();
    
    /**
     * Validates the root activity of this Process as if it was newly created. This is used to test
     * if a process will be valid when pasted.
     */
    public void validateCopy() throws TranslatableException;
}
