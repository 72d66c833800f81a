/*
 * Runs a popup that creates, edits and saves one workflow priority script. The script being edited
 * is kept in the conversation attribute "script" between requests. newWorkflowPriorityScript
 * begins a conversation holding an empty script and forwards to edit. Edit marks the request as
 * edit mode and forwards to view, which renders the script-main JSP. Save validates the posted
 * fields, then stores and commits, and redirects to closePopup with the new id. Each step finds
 * the script through getWorkflowPriorityScript, and the URLs built by methodUrl carry the
 * conversation id as "cid" so later requests rejoin the same conversation.
 */
package com.torrotix.ubuild.web.admin.script.priority;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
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

public class WorkflowPriorityScriptPopup 
    extends PopupBase 
    implements SecureTask, ConversationLifecycleSupport {
    /**
     * Builds a JSP path under the popup snippet folder and its priority subfolder, adding ".jsp"
     * to the given name; for example "script-main" becomes the script-main.jsp file there.
     */
    private static String jspUrl(String jsp) {
        return StringUtil.join(
            new String[] { "/WEB-INF/snippets/popup/", "priority", jsp + ".jsp" }, "/");
    }
    
    /**
     * Same as the two-argument form with withConversation set to true, so the current conversation
     * id is attached when one is open.
     */
    public static String methodUrl(String method) {
        return methodUrl(method, true);
    }
    
    /**
     * The cid parameter is added only when asked for, when Conversation.get() returns a
     * conversation, and when that conversation is not marked for close. The separator depends on
     * whether a query already exists: "/x" becomes "/x?cid=5", while "/x?a=1" becomes
     * "/x?a=1&cid=5".
     */
    public static String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classMethodUrl(WorkflowPriorityScriptPopup.class, method);
        
        Conversation conversation = Conversation.get();
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            result += result.indexOf("?") == -1 ? "?" : "&";
            result += "cid=" + conversation.getCid();
        }
        
        return result;
    }
    
    /**
     * A "script_id" parameter wins over the cached script when their ids differ. For example, with
     * script 7 cached, script_id=9 restores script 9 and caches it, while script_id=7 keeps the
     * cached object. If there is no id and nothing is cached, AttributeMissingException is thrown.
     * A failed restore is rethrown as PersistenceRuntimeException.
     */
    public static WorkflowPriorityScript getWorkflowPriorityScript(HttpServletRequest request)
    throws AttributeMissingException, DynamicResponseException {
        WorkflowPriorityScript result = null;
        Conversation conversation = getConversation(request);
        Long id = Form.getId(request, "script_id");
        
        result = (WorkflowPriorityScript) conversation.getAttribute("script");
        
        // A cached new script has a null id, so any posted script_id differs from it and causes a
        // restore.
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = WorkflowPriorityScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(
                    TranslateMessage.translate("WorkflowPriorityScriptRestoreError"), e);
            }
            
            conversation.setAttribute("script", result);
        }
        
        // a workflow priority script is required
        if (result == null) {
            throw new AttributeMissingException(
                TranslateMessage.translate("ScriptIsMissing"));
        }
        
        return result;
    }
    
    public void assertPermission() {
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    public DynamicResponse newWorkflowPriorityScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // A new conversation is begun so the empty script does not replace a script cached in
        // another edit.
        Conversation conversation = ConversationRegistry.begin(request);
        conversation.setAttribute("script", new WorkflowPriorityScript());
        return new ForwardResponse(methodUrl("editWorkflowPriorityScript"));
    }
    
    public DynamicResponse editWorkflowPriorityScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The mode attribute lives on the request, which the forward keeps, so the view renders
        // the form as editable.
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewWorkflowPriorityScript"));
    }
    
    public DynamicResponse viewWorkflowPriorityScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The script is resolved before the JSP renders, so a missing script fails here instead of
        // inside the page.
        getOrBeginConversation(request);
        getWorkflowPriorityScript(request);
        return new ForwardResponse(jspUrl("script-main"));
    }

    public DynamicResponse saveWorkflowPriorityScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Every submitted value is set on the cached script before the checks. After an error, the
        // redisplayed form therefore shows what the user entered.
        Conversation conversation = getConversation(request);
        WorkflowPriorityScript script = getWorkflowPriorityScript(request);

        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        script.setName(name);

        String description = Form.get(request, "description");
        script.setDescription(description);
        
        String language = Form.get(request, "language");
        script.setLanguage(language);
        if (language == null) {
            errors.addFieldError("language",
                TranslateMessage.translate("LanguageSpecifiedError"));
        }
        else if (language.length() > 64) {
            errors.addFieldError("language",
                TranslateMessage.translate("LanguageLengthError"));
        }
        
        String scriptString = Form.get(request, "script");
        script.setBody(scriptString);
        if (scriptString == null) {
            errors.addFieldError("script", "A script must be specified");
        }
        
        // Parsing runs only when both the body and the language are present. Any parser exception
        // becomes a field error that carries its message.
        if (scriptString != null && language != null) {
            try {
                // check the script evaluator for errors
                ScriptEvaluator.parseScript(scriptString, language);
            }
            catch (Exception e) {
                errors.addFieldError("script",
                    TranslateMessage.translate("ScriptProblemEncounteredError", e.getMessage()));
            }
        }

        DynamicResponse result;
        // Storing and committing happen only when no field error was recorded. The redirect passes
        // script_id so that the closePopup request can find the stored script by id.
        if (errors.isEmpty()) {
            script.store();
            conversation.commit();

            result = new RedirectResponse(methodUrl("closePopup"))
                .addParam("script_id", script.getId());
        }
        else {
            // The errors go back through the edit step, so the form is shown again in edit mode
            // with its messages.
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editWorkflowPriorityScript"));
        }

        return result;
    }

    /**
     * @see com.torrotix.ubuild.web.util.PopupBase#closePopup(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public DynamicResponse closePopup(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Checks that the script can still be resolved before the base class closes the popup, and
        // throws if it is missing.
        getWorkflowPriorityScript(request);
        return super.closePopup(request, response);
    }
    
    /**
     * Supplies the script-respond page in the priority folder as the JSP that PopupBase uses.
     */
    protected String getRespondJspUrl() {
        return jspUrl("script-respond");
    }
}
