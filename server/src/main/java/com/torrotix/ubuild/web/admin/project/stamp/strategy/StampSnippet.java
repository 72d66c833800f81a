/*
 * Reads the stamp step's main-tab form into the request's StampStepConfig, recording a field error
 * for each missing input, and supplies the translated title and the JSP used to render it. Errors
 * do not stop the save: saveGenericData runs in every case.
 */
package com.torrotix.ubuild.web.admin.project.stamp.strategy;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Create stamp snippet controller.
 */
public class StampSnippet extends StepConfigSnippetBase {

    /**
     * Request parameter names, also used as the keys for field errors so that each message
     * attaches to the matching input.
     */
    public static final String NAME_FIELD = "name";
    public static final String STAMP_VALUE_FIELD= "stampValue";

    /**
     * {@inheritDoc}
     */
    public void saveMainTab(HttpServletRequest request) {
        StampStepConfig stepConfig = (StampStepConfig) getStepConfig(request);

        FormErrors errors = getErrors(request);

        String name = Form.get(request, NAME_FIELD);
        if (name != null) {
            stepConfig.setName(name);
        }
        else {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsRequiredError"));
        }

        String rawValue = Form.get(request, STAMP_VALUE_FIELD);
        // isBlank rejects whitespace-only input such as "  ", while the name above is only checked
        // for null.
        if (!StringUtils.isBlank(rawValue)) {
            stepConfig.setValue(rawValue);
        } else {
            errors.addFieldError(STAMP_VALUE_FIELD, TranslateMessage.translate("PleaseSpecifyAStamp"));
        }
        
        // Runs even when errors were added, so any valid field set above stays on the config.
        saveGenericData(request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return TranslateMessage.translate("Create Stamp");
    }

    /**
     * {@inheritDoc}
     */
    public String getFriendlyName() {
        return TranslateMessage.translate("StampingStrategyStep");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/stamping/create-stamp.jsp";
    }
}
