/*
 * Holds the workspace-date script and the prior-lock setting for a populate-workspace step that
 * spans several sources. It never runs by itself. createChildStepConfig produces a
 * PopulateWorkspaceSourcePluginStepConfig for each source configuration, copying the common
 * attributes, name, sequence, lock flag and date script. The default date script evaluates
 * WorkspaceDate.get(), so without a change every source is populated as of the same workspace
 * date.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;

@XMLSerializableElement(name = "step-config")
public class PopulateWorkspaceSourcePluginMetaStepConfig
extends StepConfig
implements PopulateWorkspaceStepConfig, SourcePluginMetaStepConfig {
    private static final long serialVersionUID = 1L;

    //✭✭✭✭✭✭✭✭✭✭✭✭ PERSISTENT FIELDS ✭✭✭✭✭✭✭✭✭✭✭✭

    @XMLBasicElement(name = "date-string")
    protected String dateScript = "${bsh:WorkspaceDate.get()}";

    @XMLBasicElement(name = "release-prior-locks")
    protected boolean releasePriorLocks = false;

    //✭✭✭✭✭✭✭✭✭✭✭✭ CONSTRUCTORS ✭✭✭✭✭✭✭✭✭✭✭✭

    public PopulateWorkspaceSourcePluginMetaStepConfig() {
        // Creates the config as new; the protected constructor lets subclasses pass false instead.
        this(true);
    }

    protected PopulateWorkspaceSourcePluginMetaStepConfig(boolean isNew) {
        super(isNew);
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ ACCESSORS ✭✭✭✭✭✭✭✭✭✭✭✭

    @Override
    public String getName() {
        String result = super.getName();
        if (result == null) {
            result = "Populate Workspace";
        }
        return result;
    }

    @Override
    public void setWorkspaceDateScript(String dateScript) {
        setDirty();
        this.dateScript = dateScript;
    }

    @Override
    public String getWorkspaceDateScript() {
        return dateScript;
    }

    @Override
    public boolean isReleasingPriorLocks() {
        return releasePriorLocks;
    }

    @Override
    public void setReleasingPriorLocks(boolean releasePriorLocks) {
        // Marks the config dirty only when the flag really changes.
        if (releasePriorLocks != this.releasePriorLocks) {
            setDirty();
            this.releasePriorLocks = releasePriorLocks;
        }
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ COMMANDS ✭✭✭✭✭✭✭✭✭✭✭✭

    @Override
    public Step buildStep() {
        // Only the per-source children from createChildStepConfig are meant to be run.
        throw new UnsupportedOperationException(
                "This step should never run, it should generate other steps to run.");
    }

    @Override
    public StepConfig duplicate() {
        // Common attributes are copied along with the date script and prior-lock release.
        PopulateWorkspaceSourcePluginMetaStepConfig dupe =
                new PopulateWorkspaceSourcePluginMetaStepConfig();
        this.duplicateCommonAttributes(dupe);
        // Fields are copied directly, so the duplicate is not marked dirty through these two
        // setters.
        dupe.dateScript = this.dateScript;
        dupe.releasePriorLocks = this.releasePriorLocks;
        return dupe;
    }

    @Override
    public SourcePluginStepConfig createChildStepConfig(SourceConfig sourceConfig) {
        PopulateWorkspaceSourcePluginStepConfig childStepConfig =
                new PopulateWorkspaceSourcePluginStepConfig(sourceConfig);

        this.duplicateCommonAttributes(childStepConfig);
        // For example, the default name with a source named "core" gives "Populate Workspace -
        // core".
        childStepConfig.setName(this.getName() + " - " + sourceConfig.getName());
        childStepConfig.setReleasingPriorLocks(this.isReleasingPriorLocks());
        // The sequence is copied so the child runs where the meta step sits.
        childStepConfig.setSeq(this.getSeq());
        childStepConfig.setWorkspaceDateScript(this.getWorkspaceDateScript());

        return childStepConfig;
    }
}
