/*
 * Serves the script administration pages for post process scripts: the list, a create/edit popup,
 * copy, save and delete. The script being worked on is kept in the conversation attribute
 * "script". getScript finds the script and checks script administration permission before handing
 * it to any task. The edit path runs from newScriptPopup, which holds an empty script, through
 * viewScriptPopup to either saveScriptPopup, which commits and closes, or cancelScriptPopup. Copy
 * and delete end on the list route, and that route closes whatever conversation is open.
 */
package com.torrotix.ubuild.web.admin.script.postprocess;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.PostProcessScriptFactory;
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

public class PostProcessScriptTasks extends ScriptAdminSecured implements
    SecureTask, Trailable, ConversationLifecycleSupport {

    /** 
     * log
     */
    private static final Logger log = Logger.getLogger(PostProcessScriptTasks.class);
    
    /**
     * Uses the same lookup as the popup, with two differences. A failed restore by id stores null
     * in the conversation and surfaces as a missing-script error. The permission check runs only
     * after a script is found, so a missing script is reported before any permission failure.
     */
    public PostProcessScript getScript(HttpServletRequest request)
        throws AttributeMissingException, DynamicResponseException {
        
        PostProcessScript result = null;
        Conversation conversation = getConversation(request);
        

        final Long id = Form.getId(request, "script_id");

        result = (PostProcessScript) conversation.getAttribute("script");
        if ((id != null) 
            && ((result == null) || !id.equals(result.getId()))) {
            try {
                result = PostProcessScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // Swallowed: result is null, and that null replaces the held script below.
                log.debug(e, e);
                result = null;
            }
            
            // put the script in the conversation
            conversation.setAttribute("script", result);
        }
        
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ScriptIsMissing"));
        }
        
        // assert permission
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
        
        return result;
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The trail is the same for every request.
        return BreadCrumbTrail.createPostProcessingScriptListCrumbTrail();
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }
    
    /**
     * Opening the list begins a conversation if none exists and then closes it, so any held script
     * is dropped before the list renders.
     */
    public DynamicResponse viewScriptList(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // close the conversation
        getOrBeginConversation(request).close();
        
        return new ForwardResponse(jspUrl("viewScriptList"));
    }

    public DynamicResponse newScriptPopup(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The unsaved script has no id, so getScript keeps it unless a request supplies a
        // "script_id".
        Conversation conversation = ConversationRegistry.begin(request);
        
        conversation.setAttribute("script", new PostProcessScript());
        
        return new ForwardResponse(methodUrl("viewScriptPopup"));
    }
    
    public DynamicResponse viewScriptPopup(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // getScript reads the conversation, so one is ensured first.
        getOrBeginConversation(request);
        
        // ensure that there is a script to be created/edited in the conversation
        getScript(request);

        return new ForwardResponse(jspUrl("script-popup"));
    }
    
    public DynamicResponse cancelScriptPopup(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        Conversation conversation = getConversation(request);
        // Uncommitted changes to the script are discarded and the conversation ends before the
        // popup closes.
        conversation.cancelAndClose();
        
        return new ClosePopupResponse();
    }
    
    public DynamicResponse copyScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
    
        Conversation conversation = getOrBeginConversation(request);
        
        // A missing script throws here, before anything is duplicated.
        PostProcessScript script = getScript(request);
        
        DynamicResponse dr;
        try {
            // The copy is named with the translated "CopyNoun" message built from the original
            // name. An IllegalArgumentException from duplicating or storing becomes a "conflict"
            // field error. In that case the list is reached by forward, so the request carrying
            // the errors reaches it; otherwise the list is reached by redirect.
            PostProcessScript dupe = script.duplicate(
                TranslateMessage.translate("CopyNoun", script.getName()));
            dupe.store();
            
            dr = new RedirectResponse(methodUrl("viewScriptList"));
        }
        catch (IllegalArgumentException e) {
            FormErrors errors = new FormErrors();
            errors.addFieldError("conflict", e.getMessage());
            request.setAttribute("errors", errors);
            
            dr = new ForwardResponse(methodUrl("viewScriptList"));
        }

        // In both outcomes the held script is dropped and the unit of work is committed, while the
        // conversation itself stays open.
        conversation.removeAttribute("script");
        conversation.getUow().commit();

        return dr;
    }
    
    public DynamicResponse saveScriptPopup(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        Conversation conversation = getConversation(request);

        PostProcessScript script = getScript(request);
        PostProcessScript conflict = null;

        // Retrieve the form contents.
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            // check for name conflict
            conflict = PostProcessScriptFactory.getInstance().restoreForName(name);
            if (conflict != null && !conflict.equals(script)) {
                errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }
        
        String description = Form.get(request, "description");
        // The language is fixed, so the check below reduces to a missing body, which gets two
        // messages.
        String language = "javascript";
        String scriptString = Form.get(request, "script");
        
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptBodySpecifiedError"));
        }
        if (scriptString == null || language == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        
        // build the response
        DynamicResponse result;
        // Fields are copied onto the script only when the form is valid, so the held script is
        // left unchanged when errors are shown.
        if (errors.isEmpty() ) {
            // update PostProcessScript
            script.setName(name);
            script.setDescription(description);
            script.setLanguage(language);
            script.setBody(scriptString);
            script.store();
            
            // commit the conversation 
            conversation.commitAndClose();
            
            // close the popup
            result = new ClosePopupResponse();
        }
        else {
            // display edit page with errors
            request.setAttribute("errors", errors);
            // The forward keeps the errors on the request for the popup view to display.
            result = new ForwardResponse(methodUrl("viewScriptPopup"));
        }
        
        return result;
    }
    
    public DynamicResponse deleteScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Conversation conversation = ConversationRegistry.begin(request);
        
        DynamicResponse dr;
        // Delete and commit happen together; if deletion is refused, the message is placed on the
        // request as "error" for the forwarded list view.
        try {
            // delete the script
            getScript(request).delete();
            conversation.commitAndClose();
            
            // set the redirect
            dr = new RedirectResponse(methodUrl("viewScriptList"));
        }
        catch (UnableToDeleteException e) {
            // set the error message 
            request.setAttribute("error", e.getMessage());
            
            dr = new ForwardResponse(methodUrl("viewScriptList"));
        }

        // This runs after either outcome, dropping the held script and closing the conversation.
        conversation.removeAttribute("script");
        conversation.close();

        return dr;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // A request whose conversation cannot be found is sent to the script list.
        return methodUrl("viewScriptList");
    }
}
