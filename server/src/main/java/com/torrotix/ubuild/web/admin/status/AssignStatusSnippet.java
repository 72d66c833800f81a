/*
 * Handles the main tab of the assign-status step form. saveMainTab reads the step name and the
 * chosen status id from the request and writes them onto the request's step config. It records a
 * field error for each value that is missing or cannot be restored, then passes the rest of the
 * form to the shared saveGenericData. The other methods supply the translated labels and the JSP
 * path that renders the form.
 */
package com.torrotix.ubuild.web.admin.status;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.status.AssignStatusStepConfig;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

import javax.servlet.http.HttpServletRequest;

public class AssignStatusSnippet 
        extends StepConfigSnippetBase {

    public static final String NAME_FIELD = "name";
    public static final String STATUS_SCRIPT_FIELD = "stamp-style-script";
    public static final String STATUS_FIELD = "statusId";
    public static final String STATUS_ARRAY = "statusList";
    
    /**
     * Errors are only recorded on the request's FormErrors, not thrown. saveGenericData runs
     * whether or not any errors were added, so the caller decides what a failed form leads to.
     */
    public void saveMainTab(HttpServletRequest request) {
        AssignStatusStepConfig stepConfig 
            = (AssignStatusStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);
        String name = Form.get(request, NAME_FIELD);
        if (name != null) {
            stepConfig.setName(name);
        }
        else {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsRequiredError"));
        }
        
        Long statusId = Form.getId(request, STATUS_FIELD);
        if (statusId != null) {
            try {
                Status status = StatusFactory.getInstance().restore(statusId);
                stepConfig.setStatus(status);
            }
            catch (Exception e) {
                // Any failure while restoring, such as an unknown id, appears as the exception's
                // own message on the status field.
                errors.addFieldError(STATUS_FIELD, e.getMessage());
            }
        }
        else {
            errors.addFieldError(STATUS_FIELD, TranslateMessage.translate("StatusRequiredError"));
        }
        saveGenericData(request);
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("Assign Status");
    }

    public String getFriendlyName() {
        return TranslateMessage.translate("AssignStatusStep");
    }

    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/status/assign-status.jsp";
    }

}
