/*
 * Rewrites the stored processes that use a newly installed automation plugin so that their steps
 * point at that plugin's commands and carry renamed or defaulted property values. Upgrade data
 * (version migrations with command and property renames) is either passed in or read from the
 * plugin zip. upgradeProcesses finds every component and generic process using the plugin and runs
 * migrateProcess on each, which walks the activity graph and resolves each step's command through
 * getUpgradedCommand. Command and property renames are resolved by following rename chains across
 * the migrations between the old and new plugin versions. Changed processes are only flagged
 * dirty, not saved here.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ResourceDiscoveryActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class AutomationPluginMigrator {
    private final static Logger log = Logger.getLogger(AutomationPluginMigrator.class);

    /**
     * The installed plugin; commands are matched to it by plugin id and looked up in it by name.
     */
    private AutomationPlugin newPlugin;
    /**
     * Migrations between plugin versions; getCommandUpgradesForCommand queries it with the old and
     * new version.
     */
    private PluginUpgrade upgradeData;

    public AutomationPluginMigrator(AutomationPlugin newPlugin,
            PluginUpgrade upgradeData) {

        this.newPlugin = newPlugin;
        this.upgradeData = upgradeData;
    }

    /**
     * Reads the upgrade data from the plugin's own zip. The zip is closed even if reading fails,
     * and any failure becomes a RuntimeException naming the plugin.
     */
    public AutomationPluginMigrator(AutomationPlugin newPlugin) {
        this.newPlugin = newPlugin;

        try {
            File pluginFile = newPlugin.getPluginZip();
            AutomationPluginLoader loader = new AutomationPluginLoader(pluginFile);
            ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
            try {
                Document upgradeDocument = loader.getUpgradeDocument(pluginZip);
                upgradeData = loader.readUpgradeData(upgradeDocument);
            }
            finally {
                pluginZip.close();
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to create plugin migrator for " + newPlugin, e);
        }
    }

    /**
     * Runs as the system user so the process lookups and changes are made under that identity; the
     * caller's user is put back in the finally block even if a migration throws.
     */
    public void upgradeProcesses() {
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            List<ComponentProcess> processes = getComponentProcessFactory().getAllComponentProcessesUsingPlugin(newPlugin);
            List<SecuredPersistentProcess> genericProcs = getProcessFactory().getProcessesUsingPlugin(newPlugin);

            for (ComponentProcess process : processes) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking component process " + process.getPersistenceData().getPath() + " # " + process.getPersistenceData().getRelativeVersion());
                }
                migrateProcess(process);
            }
            for (PersistentProcess process : genericProcs) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking generic process " + process.getPersistenceData().getPath() + " # " + process.getPersistenceData().getRelativeVersion());
                }
                migrateProcess(process);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * A graph with no root activity is left alone. Two kinds of step are handled: plugin command
     * steps get a new command and migrated properties, and resource discovery steps only get the
     * new command id. The process is marked dirty only if at least one step was changed.
     */
    private void migrateProcess(PersistentProcess process) {
        ActivityGraph graph = process.getActivityGraph();
        Activity rootActivity = graph.getRootActivity();
        if (rootActivity != null) {
            boolean changed = false;

            List<Activity> rawPluginChildren = rootActivity.getDescendantsWithClass(new Class[] {PluginCommandActivity.class});

            for (Activity rawPluginChild : rawPluginChildren) {
                log.trace("Upgrading activity " + rawPluginChild.getName());
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;

                Command existingCommand = pluginChild.getPluginCommand();
                if (existingCommand != null) {
                    // The step is migrated first so the short-circuiting OR never skips it once
                    // changed is already true.
                    boolean stepChanged = migratePluginStep(pluginChild, existingCommand);
                    changed = changed || stepChanged;
                }
            }
            
            List<Activity> discActs = rootActivity.getDescendantsWithClass(new Class[] {ResourceDiscoveryActivity.class});
            for (Activity disc : discActs) {
                log.trace("Upgrading resource discovery activity : " + disc.getName());
                ResourceDiscoveryActivity act = (ResourceDiscoveryActivity) disc;
                Command existingCommand = act.getCommand();
                if (existingCommand != null) {

                    Command upgradedCommand = getUpgradedCommand(existingCommand);
                    if (upgradedCommand != null) {
                        act.setCommandId(upgradedCommand.getId());
                        changed = true;
                    }
                }
            }

            if (changed) {
                if (log.isTraceEnabled()) {
                    log.trace("Upgrading process " + process.getPersistenceData().getPath() + " # " + process.getPersistenceData().getRelativeVersion());
                }
                // Only flags the persistence data; the write itself happens elsewhere.
                process.getPersistenceData().setDirty(true);
            }
        }
    }

    /**
     * Returns true whenever the command belongs to the new plugin and a command with the resolved
     * name exists there, even if the name did not change; in that case properties are migrated
     * against the old command's definitions.
     */
    public boolean migratePluginStep(PluginCommandActivity pluginChild,
            Command existingCommand) {

        boolean changed = false;

        Command upgradedCommand = getUpgradedCommand(existingCommand);
        if (upgradedCommand != null) {
            changed = true;
            pluginChild.setPluginCommand(upgradedCommand);
            upgradeStepProperties(pluginChild, existingCommand, upgradedCommand);
        }
        return changed;
    }

    /**
     * Each old property is carried to its final name. If it still held the old default, it takes
     * the new command's default. Properties new to the command that have no value get their
     * default. Example: old "a" with default "1" and value "1", renamed a to b, new default for b
     * "2": a is cleared, b is set to "1", then replaced by "2".
     */
    public void upgradeStepProperties(PluginCommandActivity pluginChild,
            Command existingCommand, Command upgradedCommand) {

        Set<String> coveredPropertyNames = new HashSet<String>();
        
        PropSheetDef newPropSheetDef = upgradedCommand.getPropSheetDef();
        for (PropDef propDef : existingCommand.getPropSheetDef().getPropDefList()) {
            String propName = propDef.getName();

            String existingValue = pluginChild.getPluginPropertyValue(propName);
            if (existingValue == null) {
                // A missing value is treated as empty, so it counts as default only when the old
                // default is also empty, and a rename copies "" to the new name.
                existingValue = "";
            }

            boolean usingDefault = StringUtils.equals(existingValue, propDef.getDefaultValue());

            List<PropertyUpgrade> propertyUpgrades = getPropertyUpgrades(existingCommand, propName);
            if (!propertyUpgrades.isEmpty()) {
                // The last upgrade in the chain holds the final property name.
                PropertyUpgrade lastPropertyUpgrade = propertyUpgrades.get(propertyUpgrades.size() - 1);
                String newName = lastPropertyUpgrade.getName();
                if (!StringUtils.equals(newName, propName)) {
                    // The old name is cleared before the value is written under the new name so
                    // the step does not keep both.
                    pluginChild.setPluginPropertyValue(propName, null);
                    pluginChild.setPluginPropertyValue(newName, existingValue);
                    propName = newName;
                }
            }

            if (usingDefault) {
                // If the new command has no definition for the name, the value is kept as is.
                PropDef newPropDef = newPropSheetDef.getPropDef(propName);
                if (newPropDef != null) {
                    pluginChild.setPluginPropertyValue(propName, newPropDef.getDefaultValue());
                }
            }
            
            // Records the final name so the second loop does not overwrite a migrated value with a
            // default.
            coveredPropertyNames.add(propName);
        }
        
        for (PropDef propDef : newPropSheetDef.getPropDefList()) {
            String propDefName = propDef.getName();
            String existingValue = pluginChild.getPluginPropertyValue(propDefName);

            // Values already present under a new name, even from outside the old definitions, are
            // kept.
            if (!coveredPropertyNames.contains(propDefName) && existingValue == null) {
                pluginChild.setPluginPropertyValue(propDefName, propDef.getDefaultValue());
            }
        }
    }

    /**
     * Returns null for commands from other plugins and when the new plugin has no command with the
     * resolved name. With no upgrades the original name is looked up unchanged.
     */
    public Command getUpgradedCommand(Command command) {
        Command result = null;
        if (command.getPlugin().getPluginId().equals(newPlugin.getPluginId())) {
            String finalName = command.getName();

            List<CommandUpgrade> upgrades = getCommandUpgradesForCommand(command);
            if (!upgrades.isEmpty()) {
                finalName = upgrades.get(upgrades.size() - 1).getName();
            }
                
            result = newPlugin.getCommandByName(finalName);
        }
        
        return result;
    }

    /**
     * Walks the migrations in the order upgradeData returns them, tracking the command's current
     * name. In each migration, the first upgrade that either renames from the current name, or
     * names it without an old name, is taken, and the name moves on. Example: a migration renaming
     * A to B, then one listing B with no old name, gives both upgrades for command A. Other
     * plugins yield an empty list.
     */
    public List<CommandUpgrade> getCommandUpgradesForCommand(Command command) {
        List<CommandUpgrade> result = new ArrayList<CommandUpgrade>();

        AutomationPlugin existingPlugin = command.getPlugin();
        String commandName = command.getName();
        if (StringUtils.equals(existingPlugin.getPluginId(), newPlugin.getPluginId())) {

            List<PluginVersionMigration> pluginMigrations =
                    upgradeData.getMigrationsForVersions(existingPlugin.getPluginVersion(), newPlugin.getPluginVersion());
            
            for (PluginVersionMigration migration : pluginMigrations) {
                for (CommandUpgrade commandUpgrade : migration.getCommandUpgradeList()) {
                    if ((StringUtils.equals(commandUpgrade.getName(), commandName) && commandUpgrade.getOldName() == null)
                            || StringUtils.equals(commandUpgrade.getOldName(), commandName)) {

                        commandName = commandUpgrade.getName();
                        result.add(commandUpgrade);
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Follows the same chain for a property name through the command's upgrades, taking at most
     * one property upgrade per command upgrade and updating the tracked name as it goes.
     */
    public List<PropertyUpgrade> getPropertyUpgrades(Command command, String propertyName) {
        List<PropertyUpgrade> result = new ArrayList<PropertyUpgrade>();

        for (CommandUpgrade commandUpgrade : getCommandUpgradesForCommand(command)) {
            for (PropertyUpgrade propertyUpgrade : commandUpgrade.getPropertyUpgradeList()) {
                if ((StringUtils.equals(propertyUpgrade.getName(), propertyName) && propertyUpgrade.getOldName() == null)
                        || StringUtils.equals(propertyUpgrade.getOldName(), propertyName)) {

                    propertyName = propertyUpgrade.getName();
                    result.add(propertyUpgrade);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Factories are fetched from FactoryLookup on each call rather than cached.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
