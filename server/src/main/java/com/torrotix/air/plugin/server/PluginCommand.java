/*
 * Stores one step-type of a plug-in version as a row that points to its owning Plugin.
 * PluginLoader builds each command from a step-type element with its position, name and optional
 * type. It then sets the description, a property sheet definition named after the command, and the
 * scripts. Saving the Plugin cascades to its commands.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A step type a plug-in offers: its properties, and the scripts the server runs on its result
 * (post-processing) and on its settings (validation). The agent runs the command itself from the
 * plug-in's zip.
 */
@Entity
@Table(name = "pl_plugin_command")
public class PluginCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = UUID.randomUUID();

    @ManyToOne
    @JoinColumn(name = "pl_plugin_id", nullable = false, updatable = false)
    private Plugin plugin;

    @Column(name = "seq")
    private int seq;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description", length = 4000)
    private String description;

    /**
     * Kept as the enum constant's name. It is null when the step-type has no type attribute, which
     * is the case for commands of non-source plug-ins.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "command_type")
    private PluginCommandType type;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    private PropSheetDef propSheetDef;

    /**
     * Large text; stores the script body with surrounding whitespace trimmed, or null when
     * plugin.xml has no post-processing element.
     */
    @Lob
    @Column(name = "post_processing_script")
    private String postProcessingScript;

    @Column(name = "validation_script_language")
    private String validationScriptLanguage;

    @Lob
    @Column(name = "validation_script_content")
    private String validationScriptContent;

    /**
     * JPA needs this to build commands read from the database. Hibernate then fills plugin from
     * the non-null foreign key column.
     */
    protected PluginCommand() {
    }

    PluginCommand(Plugin plugin, int seq, String name, PluginCommandType type) {
        this.plugin = plugin;
        this.seq = seq;
        this.name = name;
        this.type = type;
    }

    public UUID getId() {
        return id;
    }

    public Plugin getPlugin() {
        return plugin;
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

    public PluginCommandType getType() {
        return type;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    void setPropSheetDef(PropSheetDef propSheetDef) {
        this.propSheetDef = propSheetDef;
    }

    public String getPostProcessingScript() {
        return postProcessingScript;
    }

    void setPostProcessingScript(String postProcessingScript) {
        this.postProcessingScript = postProcessingScript;
    }

    public String getValidationScriptLanguage() {
        return validationScriptLanguage;
    }

    public String getValidationScriptContent() {
        return validationScriptContent;
    }

    /**
     * Language and content are set together, so a command has either both from one validation
     * element or neither.
     */
    void setValidationScript(String language, String content) {
        this.validationScriptLanguage = language;
        this.validationScriptContent = content;
    }

    /**
     * Relies on plugin being set, as it is for rows read back and for commands built by the
     * package constructor.
     */
    @Override
    public String toString() {
        return plugin.getName() + " / " + name;
    }
}
