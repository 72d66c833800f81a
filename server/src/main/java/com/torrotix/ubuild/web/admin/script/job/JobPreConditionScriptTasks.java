/*
 * Administers job pre-condition scripts from the script list page: listing, creating, editing,
 * copying, saving, cancelling and deleting. Every task that needs a script gets it through
 * getScript, which reuses the conversation's "script" attribute or restores the one named by
 * script_id, then checks script administration permission. Saving requires a name of at most 256
 * characters that no other script uses, allows a description of at most 256 characters, and
 * requires a body. A successful save closes the popup and clears the script from the conversation.
 * Copy and delete return to the list, forwarding with error attributes when the operation is
 * refused.
 */
package com.torrotix.ubuild.web.admin.script.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.admin.script.ScriptAdminSecured;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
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

public class JobPreConditionScriptTasks extends ScriptAdminSecured
        implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    private static final Logger log = Logger.getLogger(JobPreConditionScriptTasks.class);
    
    /**
     * Loading works as in the popup, except a persistence failure is logged at debug level and
     * treated as a missing script. The permission check runs only after a script has been found.
     */
    public JobPreConditionScript getScript(HttpServletRequest request)
        throws AttributeMissingException, DynamicResponseException {
        
        JobPreConditionScript result = null;
        Conversation conversation = getConversation(request);
        Long id = Form.getId(request, "script_id");
        result = (JobPreConditionScript) conversation.getAttribute("script");
        if ((id != null) && ((result == null) || (!id.equals(result.getId())))) {
            try {
                result = JobPreConditionScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                log.debug(e, e);
                result = null;
            }
            // A failed restore stores null, so the previously cached script is cleared rather than
            // left in place.
            conversation.setAttribute("script", result);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ScriptIsMissing"));
        }
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
        return result;
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        return BreadCrumbTrail.createJobPreConditionScriptListCrumbTrail();
    }
    
    public DynamicResponse viewScriptList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The list page closes any open conversation, so later edits start from fresh conversation
        // state.
        getOrBeginConversation(request).commitAndClose();
        return new ForwardResponse(jspUrl("viewScriptList"));
    }
    
    public DynamicResponse newScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // A new conversation keeps the blank script apart from any other edit in progress.
        Conversation conversation = ConversationRegistry.begin(request);
        conversation.setAttribute("script", new JobPreConditionScript());
        return new ForwardResponse(this.methodUrl("editScript"));
    }
    
    public DynamicResponse editScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        request.setAttribute("mode", "edit");
        return new ForwardResponse(this.methodUrl("viewScript"));
    }
    
    public DynamicResponse viewScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        getScript(request);
        return new ForwardResponse(jspUrl("viewScriptPopup"));
    }

    public DynamicResponse cancelScript(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        
        // Cancelling drops the conversation's pending changes before the cached script is removed.
        conversation.cancel();
        
        conversation.removeAttribute("script");
        
        return new ClosePopupResponse();
    }
    
    public DynamicResponse copyScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DynamicResponse dr;
        // The conversation may be begun here, so a copy can be started straight from the list
        // page.
        Conversation conversation = getOrBeginConversation(request);

        JobPreConditionScript script = getScript(request);
        
        try {
            JobPreConditionScript dupe =
                script.duplicate(TranslateMessage.translate("CopyNoun", script.getName()));
            dupe.store();
            dr = new RedirectResponse(this.methodUrl("viewScriptList"));
        }
        catch (IllegalArgumentException e) {
            FormErrors errors = new FormErrors();
            errors.addFieldError("conflict", e.getMessage());
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(this.methodUrl("viewScriptList"));
        }
        
        // Runs on both success and failure, so the cached script is cleared and the unit of work
        // committed either way.
        conversation.removeAttribute("script");
        conversation.getUow().commit();
        return dr;
    }
    
    public DynamicResponse saveScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);
        JobPreConditionScript script = getScript(request);
        JobPreConditionScript conflict;
        FormErrors errors = new FormErrors();
        String name = Form.get(request, "name");
        script.setName(name);
        // Name checks are exclusive: the length check runs only for a present name, and the name
        // lookup only for one of at most 256 characters.
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 256) {
            errors.addFieldError("name", TranslateMessage.translate("NameLengthError"));
        }
        else {
            conflict = JobPreConditionScriptFactory.getInstance().restoreForName(name);
            // A match that equals the script being saved is that script keeping its own name, so
            // it is not a conflict. For example, saving "Nightly" unchanged finds itself and
            // passes.
            if (conflict != null && !conflict.equals(script)) {
                errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }
        String description = Form.get(request, "description");
        script.setDescription(description);
        // The description is optional; only one longer than 256 characters is an error.
        if (description != null && description.length() > 256) {
            errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError"));
        }
        script.setLanguage("javascript");
        String scriptString = Form.get(request, "script");
        script.setBody(scriptString);
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        DynamicResponse result;
        if (errors.isEmpty()) {
            script.store();
            // The commit comes before the attributes are removed, so the stored script is
            // committed before the conversation forgets it.
            conversation.commit(); 
            conversation.removeAttribute("script");
            conversation.removeAttribute("script_id");
            result = new ClosePopupResponse();
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editScript"));
        }
        return result;
    }
    
    public DynamicResponse deleteScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DynamicResponse dr = null;
        // Delete runs in a conversation begun here, and the script comes from script_id or that
        // conversation's cache.
        Conversation conversation = ConversationRegistry.begin(request);
        
        try {
            JobPreConditionScript script = getScript(request);
            script.delete();
            // The conversation is committed and closed only when the delete succeeds.
            conversation.commitAndClose();
            dr = new RedirectResponse(methodUrl("viewScriptList"));
        }
        catch (UnableToDeleteException e) {
            // A refused delete is reported through a single "error" attribute, which the forward
            // keeps for the list page.
            request.setAttribute("error", e.getMessage());
            dr = new ForwardResponse(methodUrl("viewScriptList"));
        }
        // Runs whether or not the delete succeeded, so no deleted or undeletable script stays
        // cached.
        conversation.removeAttribute("script");
        
        return dr;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        // not implemented
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // A missing conversation sends the user back to the script list.
        return methodUrl("viewScriptList");
    }
}
