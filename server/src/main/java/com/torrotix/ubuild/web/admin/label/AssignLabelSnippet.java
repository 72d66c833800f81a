/*
 * Copies the assign-label step's main tab from a submitted form into the step config provided by
 * the snippet base, recording validation failures in the shared FormErrors instead of throwing.
 * The step targets a label either by name, in scripted mode, or by a chosen label record, and
 * saveMainTab clears whichever of the two is not used. The cascade mode is parsed from its enum
 * constant name, and the generic step data is saved last.
 */
package com.torrotix.ubuild.web.admin.label;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.label.AssignLabelCascadeMode;
import com.torrotix.ubuild.domain.label.AssignLabelStepConfig;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.label.LabelFactory;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

import javax.servlet.http.HttpServletRequest;

public class AssignLabelSnippet extends StepConfigSnippetBase {
    public static final String LABEL_NAME_FIELD = "labelName";
    public static final String CASCADE_MODE_FIELD = "cascadeMode";

    /**
     * Each field is validated independently, so one error does not stop the remaining fields from
     * being read.
     */
    public void saveMainTab(HttpServletRequest request) {
        AssignLabelStepConfig stepConfig = (AssignLabelStepConfig)getStepConfig(request);
        FormErrors errors = getErrors(request);

        String name = Form.get(request, "name");
        if (name != null) {
            stepConfig.setName(name);
        }
        else {
            errors.addFieldError("name",
                TranslateMessage.translate("NameIsRequiredError"));
        }

        // scripted mode or not
        if (Form.getBoolean(request, "scripted")) {
            // Clearing the label here means that only one way of choosing a label is ever set on
            // the config.
            stepConfig.setLabel(null);

            // retrieve and validate label name
            String labelName = Form.get(request, LABEL_NAME_FIELD);
            if (labelName != null) {
                stepConfig.setLabelName(labelName);
            }
            else {
                errors.addFieldError(LABEL_NAME_FIELD,
                    TranslateMessage.translate("LabelNameError"));
            }
        }
        else {
            // Likewise, clearing the name leaves only the selected label record in non-scripted
            // mode.
            stepConfig.setLabelName(null);

            // retrieve and validate label
            Long labelId = Form.getId(request, "labelId");
            if (labelId != null) {
                try {
                    Label label = LabelFactory.getInstance().restore(labelId);
                    stepConfig.setLabel(label);
                }
                catch (Exception e) {
                    errors.addFieldError("labelId",
                        TranslateMessage.translate("LabelSelectedNotFoundError"));
                }
            }
            else {
                errors.addFieldError("labelId",
                    TranslateMessage.translate("LabelMustSelectError"));
            }
        }

        // A missing cascadeMode parameter sets the mode to null. A name that is not an
        // AssignLabelCascadeMode constant makes valueOf throw IllegalArgumentException, which is
        // reported as a field error, and the previous mode is kept.
        String cascadeModeName = Form.get(request, CASCADE_MODE_FIELD);
        try {
            AssignLabelCascadeMode cascadeMode = null;
            if (cascadeModeName != null) {
                cascadeMode = AssignLabelCascadeMode.valueOf(cascadeModeName);
            }
            stepConfig.setCascadeMode(cascadeMode);
        }
        catch (IllegalArgumentException e) {
            errors.addFieldError(CASCADE_MODE_FIELD, TranslateMessage.translate("LabelInvalidCascadeError"));
        }

        // The generic data is saved even when errors were recorded above.
        saveGenericData(request);
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("Assign Label");
    }

    public String getFriendlyName() {
        return TranslateMessage.translate("AssignLabelStep");
    }

    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/label/assign-label.jsp";
    }
}
