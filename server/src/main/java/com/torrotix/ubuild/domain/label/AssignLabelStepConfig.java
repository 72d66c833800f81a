package com.torrotix.ubuild.domain.label;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.label.AssignLabelStep;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * StepConfig object for a label
 */
public class AssignLabelStepConfig extends StepConfig {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 2L;

    /**
     * Package-private so the XML marshaller can assign these directly without marking the config
     * dirty.
     */
    String labelName = null;
    Handle labelHandle = null;
    /**
     * Defaults to NONE, so imported data without a cascade element keeps this value.
     */
    AssignLabelCascadeMode cascadeMode = AssignLabelCascadeMode.NONE;

    /**
     * Reference to the label represented by the label handle/name.
     */
    transient private Label label = null;

    /**
     * Constructs a new instance.
     */
    public AssignLabelStepConfig() {
        super(null);
    }
    
    /**
     * @param isNew
     * True if the associated object is intended as a new object, whose
     * identifier is not known.
     * False if the associated object is not intended to be a new object,
     * whose identifier is known.
     */
    protected AssignLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Create the step based on this configuration.
     * @return an instance of the built step
     */
    @Override
    public AssignLabelStep buildStep() {
        AssignLabelStep result = null;

        // A non-empty label name wins over the handle; the handle is used only when the name is
        // null or empty.
        if (!StringUtil.isEmpty(getLabelName())) {
            result = new AssignLabelStep(getLabelName());
        } else {
            result = new AssignLabelStep(getLabelHandle());
        }
        // Must run after the step is built, because it sets the cascade mode on that step.
        copyCommonStepAttributes(result);

        return result;
    }

    public void setLabelName(String labelName) {
        if (!ObjectUtil.isEqual(this.labelName, labelName)) {
            setDirty();
            this.labelName = labelName;
        }
    }

    public String getLabelName() {
        return this.labelName;
    }

    protected Handle getLabelHandle() {
        return this.labelHandle;
    }

    /**
     * The cached label is replaced only when the handle differs. Passing another instance with the
     * same handle keeps the earlier cached object.
     */
    public void setLabel(Label label) {
        Handle labelHandle = Handle.valueOf(label);
        if (!ObjectUtil.isEqual(labelHandle, this.labelHandle)) {
            setDirty();
            this.labelHandle = labelHandle;
            this.label = label;
        }
    }

    public Label getLabel() {
        // Dereferences lazily and caches the result; a null handle leaves the result null.
        if (this.label == null && this.labelHandle != null) {
            this.label = (Label) this.labelHandle.dereference();
        }
        return this.label;
    }

    @Override
    public String getName() {
        // Falls back to "Assign Label" when no name has been set.
        return StringUtils.defaultString(super.getName(), "Assign Label");
    }

    public void setCascadeMode(AssignLabelCascadeMode cascadeMode) {
        // Null is rejected with an exception before any state changes.
        Validate.notNull(cascadeMode, "Cascade mode can not be null");
        if (!ObjectUtil.isEqual(this.cascadeMode, cascadeMode)) {
            setDirty();
            this.cascadeMode = cascadeMode;
        }
    }

    public AssignLabelCascadeMode getCascadeMode() {
        return this.cascadeMode;
    }

    @Override
    public AssignLabelStepConfig duplicate() {
        // Built with isNew true so the copy gets its own identity. It shares the handle and the
        // cached label object with the source.
        AssignLabelStepConfig dupe = new AssignLabelStepConfig(true);
        duplicateCommonAttributes(dupe);
        return dupe;
    }

    /**
     * @param stepConfig step configuration to copy attributes to
     */
    @Override
    protected void duplicateCommonAttributes(StepConfig stepConfig) {
        super.duplicateCommonAttributes(stepConfig);

        AssignLabelStepConfig sc = (AssignLabelStepConfig) stepConfig;
        // Fields are assigned directly, so the copy is not marked dirty by these writes.
        sc.labelName = this.labelName;
        sc.labelHandle = this.labelHandle;
        sc.label = this.label;
        sc.cascadeMode = this.cascadeMode;
    }

    /**
     * @param step step to copy attributes to
     */
    @Override
    protected void copyCommonStepAttributes(Step step) {
        super.copyCommonStepAttributes(step);
        AssignLabelStep labelStep = (AssignLabelStep) step;
        labelStep.setCascadeMode(getCascadeMode());
    }
}
