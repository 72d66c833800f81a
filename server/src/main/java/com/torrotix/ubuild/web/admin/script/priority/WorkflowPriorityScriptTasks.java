/*
 * Admin tasks for listing, creating, editing, saving, cancelling and deleting workflow priority
 * scripts. The script under edit is held in the conversation attribute "script". getScript
 * resolves that script from the cache or from the "script_id" parameter, then asserts
 * script-administration permission. Viewing, saving, deleting and the breadcrumb trail all go
 * through getScript. A new script starts a fresh conversation and passes through edit to view,
 * which renders the viewScriptPopup JSP. A successful save commits, clears the cached script and
 * closes the popup. Cancel discards the conversation's pending work, and delete reports failures
 * back to the list page.
 */
package com.torrotix.ubuild.web.admin.script.priority;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.web.admin.script.ScriptAdminSecured;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WorkflowPriorityScriptTasks extends ScriptAdminSecured 
    implements SecureTask, Trailable, ConversationLifecycleSupport {
    /**
     * Used only by getScript, to log failed restores at debug level.
     */
    static private final Logger log = Logger.getLogger(WorkflowPriorityScriptTasks.class);
    
    /**
     * Resolves the script the same way the popup does: a differing script_id replaces the cached
     * script with the restored one. A missing script is reported before permission is checked. The
     * SCRIPT_ADMINISTRATION assertion therefore runs only once a script is in hand.
     */
    public WorkflowPriorityScript getScript(HttpServletRequest request)
    throws AttributeMissingException, DynamicResponseException {
        WorkflowPriorityScript result = null;
        Conversation conversation = getConversation(request);
        Long id = Form.getId(request, "script_id");
        
        result = (WorkflowPriorityScript) conversation.getAttribute("script");
        
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = WorkflowPriorityScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // A restore failure is only logged. The result is null, is stored over the
                // cached script, and is then reported as a missing script.
                log.debug(e, e);
                result = null;
            }
            
            conversation.setAttribute("script", result);
        }
        
        // a workflow priority script is required
        if (result == null) {
            throw new AttributeMissingException(
                TranslateMessage.translate("ScriptIsMissing"));
        }
        
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The trail always starts with the system crumbs and the script-list crumb. A script crumb
        // is added only when getScript succeeds, and any exception, including a permission
        // failure, leaves just those first crumbs. A script with a null or empty name, such as a
        // new one, is shown under the translated "NewScript" label.
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        trail.add(new BreadCrumb(
            TranslateMessage.translate("WorkflowPriorityScripts"),
            methodUrl("viewScriptList", false)));
        
        String name = null;
        
        try {
            name = getScript(request).getName();
            if (name == null || name.length() == 0) { 
                name = TranslateMessage.translate("NewScript");
            }
            trail.add(new BreadCrumb(name, methodUrl("viewScript", false)));
        }
        catch (Exception e) { /* ignore */ }
        
        return trail;
    }
    
    /**
     * Always returns null; for this task, authority is asserted inside getScript instead.
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
    throws Exception {
       return null;
    }
    
    public DynamicResponse viewScriptList(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Commits and closes the request's conversation, beginning one first if none exists, so an
        // edit left open ends when the list is shown.
        getOrBeginConversation(request).commitAndClose();
        return new ForwardResponse(jspUrl("viewScriptList"));
    }
    
    public DynamicResponse newScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Starts a separate conversation for the empty script, so an edit already cached elsewhere
        // is not overwritten.
        Conversation conversation = ConversationRegistry.begin(request);
        conversation.setAttribute("script", new WorkflowPriorityScript());
        return new ForwardResponse(methodUrl("editScript"));
    }
    
    public DynamicResponse editScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The mode attribute stays on the forwarded request, so the popup renders as an editable
        // form.
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewScript"));
    }

    public DynamicResponse viewScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Resolving the script here enforces both its presence and the admin permission before the
        // page renders.
        getOrBeginConversation(request);
        getScript(request);
        return new ForwardResponse(jspUrl("viewScriptPopup"));
    }
    
    public DynamicResponse cancelScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        // cancel discards the conversation's pending work. The cached script is then dropped, so a
        // later request restores it by id.
        conversation.cancel();
        
        conversation.removeAttribute("script");
        return new ClosePopupResponse();
    }
    
    public DynamicResponse saveScript(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Every value is applied to the cached script before validation so a redisplayed form
        // keeps the input. The limits are: name required and at most 256 characters, description
        // optional but at most 256, language required and at most 64, and body required. For
        // example, a 300-character name is set on the script and also raises NameLengthError.
        Conversation conversation = getConversation(request);
        WorkflowPriorityScript script = getScript(request);

        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        script.setName(name);
        if (name == null) {
            errors.addFieldError("name",
                TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 256) {
            errors.addFieldError("name",
                TranslateMessage.translate("NameLengthError"));
        }
        
        String description = Form.get(request, "description");
        script.setDescription(description);
        if (description != null && description.length() > 256) {
            errors.addFieldError("description",
                TranslateMessage.translate("DescriptionLengthError"));
        }
            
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
            errors.addFieldError("script",
                TranslateMessage.translate("ScriptSpecifiedError"));
        }
        
        // Parsing runs only when both the body and the language are present. A parser exception is
        // turned into a field error that shows its message.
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
        // Store and commit run only when there are no errors. Both cached attributes are then
        // removed, so the next new or edit request does not pick up this script.
        if (errors.isEmpty()) {
            script.store();
            conversation.commit();
            conversation.removeAttribute("script");
            conversation.removeAttribute("script_id");

            result = new ClosePopupResponse();
        }
        else {
            // The request-scoped errors are shown again through the edit step, which keeps the
            // form in edit mode.
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editScript"));
        }

        return result;
    }
    
    public DynamicResponse deleteScript(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        DynamicResponse dr = null;
        // The conversation comes from ConversationRegistry.begin, and getScript then resolves the
        // script and checks permission. Only UnableToDeleteException is caught: its message is
        // forwarded to the list as the "error" attribute, and success redirects to the list. Any
        // other exception, such as a missing script or denied permission, propagates.
        Conversation conversation = ConversationRegistry.begin(request);
        
        try {
            getScript(request).delete();
            conversation.commitAndClose();
            dr = new RedirectResponse(methodUrl("viewScriptList"));
        }
        catch (UnableToDeleteException e) {
            request.setAttribute("error", e.getMessage());
            dr = new ForwardResponse(methodUrl("viewScriptList"));
        }

        // Runs after both handled outcomes, so the cached script is dropped whether the delete
        // succeeded or was refused.
        conversation.removeAttribute("script");
        return dr;
    }

    /**
     * Returns the script list URL as the conversation-not-found page required by
     * ConversationLifecycleSupport.
     */
    public String getConversationNotFoundUrl() {
        return methodUrl("viewScriptList");
    }
}
