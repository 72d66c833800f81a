/*
 * Configures labelling of a single source configuration and builds the step that runs the source
 * plugin's label command. It holds the label string and message that the step uses. Its
 * constructor is package-private, and LabelSourcePluginMetaStepConfig creates instances of it, one
 * per source, through createChildStepConfig.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.ubuild.domain.plugin.GeneratedPluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.LabelStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.source.LabelSourcePluginStep;

public class LabelSourcePluginStepConfig
        extends SourcePluginStepConfig
        implements LabelStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    //✭✭✭✭✭✭✭✭✭✭✭✭ PERSISTENT FIELDS ✭✭✭✭✭✭✭✭✭✭✭✭

    @XMLBasicElement(name = "label-string")
    private String labelStr = null;

    @XMLBasicElement(name = "message")
    private String message = null;

    //✭✭✭✭✭✭✭✭✭✭✭✭ CONSTRUCTORS ✭✭✭✭✭✭✭✭✭✭✭✭

    LabelSourcePluginStepConfig(final SourceConfig sourceConfig) {
        super(sourceConfig);
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ ACCESSORS ✭✭✭✭✭✭✭✭✭✭✭✭

    @Override
    public String getName() {
        String result = super.getName();
        if (result == null) {
            // This is the same default name the meta config uses, so children built from an
            // unnamed meta step read "Label Source - <source>".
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
        // lookup/build components
        final SourceConfig sourceConfig = getSourceConfig();
        final SourcePlugin sourcePlugin = sourceConfig.getPlugin();
        // The label command comes from the plugin attached to this source config.
        final PluginCommand labelCommand = sourcePlugin.getLabelCommand();

        // build command props
        PropSheet propSheet = createPropSheetForSourceConfig(sourceConfig);

        // create the child step config
        final GeneratedPluginCommandStepConfig childStepConfig =
                new GeneratedPluginCommandStepConfig(labelCommand, propSheet);

        // The step keeps both the generated command config and this config, so it can read the
        // label string and message when it runs.
        final LabelSourcePluginStep step =
                new LabelSourcePluginStep(childStepConfig, this);

        // Copies the shared step attributes from this config onto the new step.
        copyCommonStepAttributes(step);

        return step;
    }

    @Override
    public StepConfig duplicate() {
        return null;
    }
}
