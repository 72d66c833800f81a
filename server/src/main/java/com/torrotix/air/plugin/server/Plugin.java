package com.torrotix.air.plugin.server;

import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One version of a loaded plug-in: what its plugin.xml declares, and the digest of its zip. Each
 * version is kept, so steps stay tied to the commands of the version they were made with. The
 * property definitions of the plug-in (one per command, and the plug-in's own) belong to one
 * property sheet group.
 */
@Entity
@Table(name = "pl_plugin")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "plugin_type")
@DiscriminatorValue("plugin")
public class Plugin implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = UUID.randomUUID();

    @Column(name = "plugin_id", nullable = false, updatable = false)
    private String pluginId;

    @Column(name = "plugin_version", nullable = false, updatable = false)
    private Long pluginVersion;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description", length = 4000)
    private String description;

    @Column(name = "tag")
    private String tag;

    @Column(name = "release_version")
    private String releaseVersion;

    @Column(name = "plugin_hash")
    private String pluginHash;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_group_id")
    private PropSheetGroup propSheetGroup;

    @OneToMany(mappedBy = "plugin", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("seq")
    private List<PluginCommand> commands = new ArrayList<PluginCommand>();

    protected Plugin() {
    }

    Plugin(String pluginId, Long pluginVersion, String name) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    /**
     * @return the plug-in's own identifier, the same for all of its versions
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * @return the version of the plug-in's interface, which orders its versions
     */
    public Long getPluginVersion() {
        return pluginVersion;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return where the plug-in's steps are listed, e.g. "Source/Git"
     */
    public String getTag() {
        return tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the version its makers gave the release
     */
    public String getReleaseVersion() {
        return releaseVersion;
    }

    void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    /**
     * @return the Base64 SHA-256 digest of the plug-in's zip
     */
    public String getPluginHash() {
        return pluginHash;
    }

    void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }

    public PropSheetGroup getPropSheetGroup() {
        return propSheetGroup;
    }

    void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        this.propSheetGroup = propSheetGroup;
    }

    public List<PluginCommand> getCommands() {
        return new ArrayList<PluginCommand>(commands);
    }

    void addCommand(PluginCommand command) {
        commands.add(command);
    }

    /**
     * @return the command of that name, or null
     */
    public PluginCommand getCommandByName(String commandName) {
        for (PluginCommand command : commands) {
            if (command.getName().equals(commandName)) {
                return command;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name + " (" + pluginId + " version " + pluginVersion + ")";
    }
}
