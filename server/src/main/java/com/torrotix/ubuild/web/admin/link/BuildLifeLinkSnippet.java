/*
 * Saves the main tab of the build-life link step form by copying the request's name, link name,
 * description and URL script onto the step config held for the request, recording a field error
 * for each required field that is missing.
 */
package com.torrotix.ubuild.web.admin.link;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLinkStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

import javax.servlet.http.HttpServletRequest;

public class BuildLifeLinkSnippet extends StepConfigSnippetBase {

    public static final String NAME_FIELD = "name";

    public static final String LINK_NAME_FIELD = "linkName";

    public static final String LINK_DESC_FIELD = "linkDesc";

    public static final String LINK_URL_SCRIPT_FIELD = "linkUrlScript";

    public BuildLifeLinkSnippet() {
        // do nothing
    }

    /**
     * A missing required field keeps the config's earlier value and adds a field error; the
     * generic step data is still saved afterwards whether or not errors were recorded.
     */
    public void saveMainTab(HttpServletRequest request) {
        BuildLifeLinkStepConfig config = (BuildLifeLinkStepConfig)getStepConfig(request);
        FormErrors errors = getErrors(request);

        String name = Form.get(request, NAME_FIELD);
        if (name != null) {
            config.setName(name);
        }
        else {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsRequiredError"));
        }

        String linkName = Form.get(request, LINK_NAME_FIELD);
        if (linkName != null) {
            config.setLinkName(linkName);
        }
        else {
            errors.addFieldError(LINK_NAME_FIELD, TranslateMessage.translate("LinkNameRequired"));
        }

        String linkDesc = Form.get(request, LINK_DESC_FIELD);
        // Description is optional and is assigned even when absent, so a missing field overwrites
        // any earlier description with null.
        config.setLinkDescription(linkDesc);

        String linkUrlScript = Form.get(request, LINK_URL_SCRIPT_FIELD);
        if (linkUrlScript != null) {
            config.setLinkUrlScript(linkUrlScript);
        }
        else {
            errors.addFieldError(LINK_URL_SCRIPT_FIELD, TranslateMessage.translate("URLRequired"));
        }

        saveGenericData(request);
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("Add Build Link");
    }

    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/link/add-link.jsp";
    }
}
