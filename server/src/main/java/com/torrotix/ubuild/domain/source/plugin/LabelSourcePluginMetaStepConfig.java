/*
 * Holds the label string and message for a label step that spans several sources. It never runs by
 * itself; buildStep throws. Instead, createChildStepConfig produces one
 * LabelSourcePluginStepConfig per source configuration. Each child copies the common attributes,
 * label, message and sequence, and gets a name made from this config's name and the source's name.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.source.LabelStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;

/**
 * Both instances and their per-source children are serialized under the same step-config element
 * name.
 */
@XMLSerializableElement(name = "step-config")
public class LabelSourcePluginMetaStepConfig
        extends StepConfig
        implements LabelStepConfig, SourcePluginMetaStepConfig {
    private static final long serialVersionUID = 1L;

    //✭✭✭✭✭✭✭✭✭✭✭✭ PERSISTENT FIELDS ✭✭✭✭✭✭✭✭✭✭✭✭

    @XMLBasicElement(name = "label-string")
    private String labelStr = null;

    @XMLBasicElement(name = "message")
    private String message = null;

    //✭✭✭✭✭✭✭✭✭✭✭✭ CONSTRUCTORS ✭✭✭✭✭✭✭✭✭✭✭✭

    public LabelSourcePluginMetaStepConfig() {
        // The public constructor always creates a new config; the protected one lets subclasses
        // choose whether it counts as new.
        this(true);
    }

    protected LabelSourcePluginMetaStepConfig(boolean isNew) {
        super(isNew);
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ ACCESSORS ✭✭✭✭✭✭✭✭✭✭✭✭

    @Override
    public String getName() {
        String result = super.getName();
        if (result == null) {
            result = "Label Source";
        }
        return result;
    }

    @Override
    public String getLabelString() {
        return labelStr;
    }

    @Override
    public void setLabelString(String labelStr) {
        setDirty();
        this.labelStr = labelStr;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        setDirty();
        this.message = message;
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ COMMANDS ✭✭✭✭✭✭✭✭✭✭✭✭

    @Override
    public Step buildStep() {
        // Only the children from createChildStepConfig are meant to be run.
        throw new UnsupportedOperationException(
                "This step should never run, it should generate other steps to run.");
    }

    @Override
    public LabelSourcePluginMetaStepConfig duplicate() {
        // Common attributes, the label string and the message are copied to the duplicate.
        LabelSourcePluginMetaStepConfig dupe =
                new LabelSourcePluginMetaStepConfig();
        // The duplicate is a new instance, so the label and message are copied through setters,
        // which also mark it dirty.
        this.duplicateCommonAttributes(dupe);
        dupe.setLabelString(this.getLabelString());
        dupe.setMessage(this.getMessage());
        return dupe;
    }

    @Override
    public SourcePluginStepConfig createChildStepConfig(SourceConfig sourceConfig) {
        LabelSourcePluginStepConfig childStepConfig =
                new LabelSourcePluginStepConfig(sourceConfig);

        this.duplicateCommonAttributes(childStepConfig);
        // For example, the default name "Label Source" and a source named "core" give the child
        // the name "Label Source - core".
        childStepConfig.setName(this.getName() + " - " + sourceConfig.getName());
        childStepConfig.setLabelString(this.getLabelString());
        childStepConfig.setMessage(this.getMessage());
        // The child takes the meta step's sequence so that it runs at the meta step's position.
        childStepConfig.setSeq(this.getSeq());

        return childStepConfig;
    }
}
