/*
 * Stores the "source" variant of a Plugin as a JPA entity: two property sheet definitions, the
 * name of the source property that links them, and a repository trigger script with its language
 * and description. The setters are package-private, so only code in this package fills these
 * fields, and the three trigger fields are only set together. The command getters search the
 * inherited command list for one PluginCommandType each and return null when the plug-in defines
 * none.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * A plug-in for a kind of source repository: the properties of a repository and of a source
 * configuration, the commands for its source steps, and an optional script that turns a
 * repository trigger's request into the source configurations to build.
 */
@Entity
@DiscriminatorValue("source")
public class SourcePlugin extends Plugin {
    private static final long serialVersionUID = 1L;

    /**
     * Many-to-one, so several plug-ins may point at the same definition row; the link is the
     * foreign key column named here.
     */
    @ManyToOne
    @JoinColumn(name = "repository_prop_sheet_def_id")
    private PropSheetDef repositoryPropSheetDef;

    @ManyToOne
    @JoinColumn(name = "source_prop_sheet_def_id")
    private PropSheetDef sourcePropSheetDef;

    @Column(name = "repository_prop_sheet_prop_name")
    private String repositoryPropSheetPropName;

    /**
     * Mapped as a large object so a script is not limited by an ordinary column length.
     */
    @Lob
    @Column(name = "repository_trigger_script")
    private String repositoryTriggerScript;

    @Column(name = "repository_trigger_language")
    private String repositoryTriggerScriptLanguage;

    /**
     * The column holds at most 4000 characters, so a longer description may be refused when the
     * entity is saved.
     */
    @Column(name = "repository_trigger_description", length = 4000)
    private String repositoryTriggerDescription;

    /**
     * No-argument constructor for the persistence provider; other code uses the package
     * constructor below.
     */
    protected SourcePlugin() {
    }

    SourcePlugin(String pluginId, Long pluginVersion, String name) {
        super(pluginId, pluginVersion, name);
    }

    public PropSheetDef getRepositoryPropSheetDef() {
        return repositoryPropSheetDef;
    }

    void setRepositoryPropSheetDef(PropSheetDef repositoryPropSheetDef) {
        this.repositoryPropSheetDef = repositoryPropSheetDef;
    }

    public PropSheetDef getSourcePropSheetDef() {
        return sourcePropSheetDef;
    }

    void setSourcePropSheetDef(PropSheetDef sourcePropSheetDef) {
        this.sourcePropSheetDef = sourcePropSheetDef;
    }

    /**
     * @return the source property that refers to the repository's property sheet
     */
    public String getRepositoryPropSheetPropName() {
        return repositoryPropSheetPropName;
    }

    void setRepositoryPropSheetPropName(String repositoryPropSheetPropName) {
        this.repositoryPropSheetPropName = repositoryPropSheetPropName;
    }

    public String getRepositoryTriggerScript() {
        return repositoryTriggerScript;
    }

    public String getRepositoryTriggerScriptLanguage() {
        return repositoryTriggerScriptLanguage;
    }

    public String getRepositoryTriggerDescription() {
        return repositoryTriggerDescription;
    }

    /**
     * Replaces all three trigger fields at once, so passing nulls clears the trigger completely.
     */
    void setRepositoryTrigger(String language, String description, String script) {
        this.repositoryTriggerScriptLanguage = language;
        this.repositoryTriggerDescription = description;
        this.repositoryTriggerScript = script;
    }

    public PluginCommand getPopulateCommand() {
        return getCommandOfType(PluginCommandType.SCM_Populate);
    }

    public PluginCommand getChangelogCommand() {
        return getCommandOfType(PluginCommandType.SCM_Changelog);
    }

    public PluginCommand getLabelCommand() {
        return getCommandOfType(PluginCommandType.SCM_Label);
    }

    public PluginCommand getQuietPeriodCommand() {
        return getCommandOfType(PluginCommandType.SCM_QuietPeriod);
    }

    public PluginCommand getCleanupCommand() {
        return getCommandOfType(PluginCommandType.SCM_Cleanup);
    }

    /**
     * Returns the first command of the given type in the inherited list order, or null. Calling
     * equals on the type means a command whose type is null just fails to match.
     */
    private PluginCommand getCommandOfType(PluginCommandType type) {
        for (PluginCommand command : getCommands()) {
            if (type.equals(command.getType())) {
                return command;
            }
        }
        return null;
    }
}
