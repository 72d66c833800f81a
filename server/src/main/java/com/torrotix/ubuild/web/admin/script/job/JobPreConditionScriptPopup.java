/*
 * Drives a popup for creating and editing a job pre-condition script, with the script under edit
 * held in the conversation as "script". A new request begins a conversation and seeds an empty
 * script; edit sets edit mode and forwards to view, which renders the main popup page. Save
 * requires a name and a body, fixes the language to javascript, and on success stores and commits
 * before redirecting to closePopup with the saved id. That step reloads the script by id before
 * the popup base class builds its response page. Access is checked against the system tab
 * permission.
 */
package com.torrotix.ubuild.web.admin.script.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.PopupBase;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JobPreConditionScriptPopup extends PopupBase
        implements SecureTask, ConversationLifecycleSupport {

    /**
     * Builds a page path by joining the popup snippet folder, the "job" folder and the page name
     * plus ".jsp" with slashes.
     */
    private static String jspUrl(String jsp) {
        return StringUtil.join(new String[]
            {   "/WEB-INF/snippets/popup/",
                "job",
                jsp + ".jsp"
            }, "/");
    }

    /**
     * Includes the conversation id by default.
     */
    public static String methodUrl(String method) {
        return methodUrl(method, true);
    }
    
    public static String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classMethodUrl(JobPreConditionScriptPopup.class, method);
        Conversation conversation = Conversation.get();
        
        // don't add a cid to the URL if there is no conversation propagated in the session
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            // The cid goes on as a further parameter when the URL already has a query string and
            // starts one otherwise; for example, a URL with no "?" gains "?cid=42" and one with
            // "?" gains "&cid=42".
            result += (result.indexOf("?") == -1) ? "?" : "&";
            result += "cid=" + conversation.getCid();
        }
        
        return result;
    }

    /**
     * Reuses the conversation's cached script unless the request names a different one by
     * script_id. For example, with script 5 cached and script_id=9 sent, script 9 is restored and
     * replaces the cache. With no script_id, the cached script is used even if it is new and
     * unsaved.
     */
    public static JobPreConditionScript getJobPreConditionScript(HttpServletRequest request)
            throws AttributeMissingException, DynamicResponseException {
        JobPreConditionScript result = null;
        
        Conversation conversation = getConversation(request);
        
        Long id = Form.getId(request, "script_id");

        result = (JobPreConditionScript)conversation.getAttribute("script");
        if ((id != null) && ((result == null) || (!id.equals(result.getId())))) {
            try {
                result = JobPreConditionScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // Restore failures are rethrown unchecked with a translated message rather than
                // treated as a missing script.
                throw new PersistenceRuntimeException(
                    TranslateMessage.translate("JobPreScriptRestoreError"), e);
            }
            conversation.setAttribute("script", result);
        }
        
        if (result == null) {
            // Reached when neither the conversation nor script_id supplies a script.
            throw new AttributeMissingException(TranslateMessage.translate("ScriptIsMissing"));
        }
        
        return result;
    }
    
    @Override
    public void assertPermission() {
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }

    // **********************************************************************//
    // Command Tasks                                                         //
    // **********************************************************************//
    
    public DynamicResponse newJobPreConditionScript(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Starts a fresh conversation so a new script does not replace one being edited in another
        // conversation.
        Conversation conversation = ConversationRegistry.begin(request);
        conversation.setAttribute("script", new JobPreConditionScript());
        return new ForwardResponse(methodUrl("editJobPreConditionScript"));
    }
    
    public DynamicResponse editJobPreConditionScript(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Sets the mode on the request, so it survives only the forward to the view page.
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewJobPreConditionScript"));
    }
    
    public DynamicResponse viewJobPreConditionScript(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        getJobPreConditionScript(request);
        
        return new ForwardResponse(jspUrl("script-main"));
    }
    
    public DynamicResponse saveJobPreConditionScript(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        JobPreConditionScript script = getJobPreConditionScript(request);
        
        FormErrors errors = new FormErrors();
        
        // The name is written to the script even when missing, so a redisplayed form shows what
        // the user entered.
        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        script.setName(name);
        
        String description = Form.get(request, "description");
        script.setDescription(description);
        
        // The language is not taken from the form; every save sets javascript.
        script.setLanguage("javascript");

        String scriptString = Form.get(request, "script");
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        script.setBody(scriptString);
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            script.store();
            conversation.commit();
            // The id is passed on because closePopup reloads the script through script_id.
            result = new RedirectResponse(methodUrl("closePopup")).addParam("script_id", script.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // A forward keeps the "errors" request attribute for the edit page, which a redirect
            // would drop.
            result = new ForwardResponse(methodUrl("editJobPreConditionScript"));
        }
        
        return result;
    }
    
    @Override
    public DynamicResponse closePopup(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Loads the script named by script_id into the conversation, or fails with
        // AttributeMissingException, before the base class closes the popup.
        getJobPreConditionScript(request);
        return super.closePopup(request, response);
    }

    @Override
    protected String getRespondJspUrl() {
        return jspUrl("script-respond");
    }
}
