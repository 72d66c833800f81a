/*
 * Saves the main tab of the label source step. The name is required and copied onto the step
 * config, the label string must be non-blank, and the message is optional. The shared generic
 * fields are saved last.
 */
package com.torrotix.ubuild.web.admin.project.source;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.source.plugin.LabelSourcePluginMetaStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class LabelSnippet extends SourceSnippetBase {
    public static final String LABEL_STRING_FIELD = "label-string";
    public static final String MESSAGE_FIELD = "message";
    
    public void saveMainTab(HttpServletRequest request) {
        LabelSourcePluginMetaStepConfig localStepConfig = (LabelSourcePluginMetaStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);
        
        String name = Form.get(request, "name");
        if (name != null) {
            localStepConfig.setName(name);
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        String labelStr = Form.get(request, LABEL_STRING_FIELD);
        // isBlank rejects null, "" and whitespace-only input such as "   ". In that case the
        // config keeps its previous label string.
        if (StringUtils.isBlank(labelStr)) {
            errors.addFieldError(LABEL_STRING_FIELD, TranslateMessage.translate("LabelEmptyError"));
        }
        else {
            localStepConfig.setLabelString(labelStr);
        }
        
        String message = Form.get(request, MESSAGE_FIELD);
        // No check is made here, so a null message overwrites any earlier one.
        localStepConfig.setMessage(message);
        
        // Save generic shared fields
        saveGenericData(request);
    }
    
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/source/label.jsp";
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("Label");
    }
}
