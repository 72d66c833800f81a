/*
 * Runs the admin tasks for step pre-condition scripts: listing, creating, editing, copying, saving
 * and deleting, with the script being edited cached in the conversation attribute "script".
 * getScript reuses or restores that script and then asserts SCRIPT_ADMINISTRATION, and the view,
 * copy, save and delete tasks all go through it. Creating begins a conversation with a blank
 * script and forwards through edit to view. Saving validates the fields, including name
 * uniqueness, then stores, commits, clears the cached script and closes the popup. Copy and delete
 * redirect to the list on success or forward to it with an error, and opening the list commits and
 * closes the conversation.
 */
package com.torrotix.ubuild.web.admin.script.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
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

public class StepPreConditionScriptTasks extends ScriptAdminSecured implements 
    SecureTask, Trailable, ConversationLifecycleSupport {
    
    private static final Logger log = Logger.getLogger(StepPreConditionScriptTasks.class);
    
    public StepPreConditionScript getScript(HttpServletRequest request) 
    throws AttributeMissingException, DynamicResponseException {
        StepPreConditionScript result = null;
        Conversation conversation = getConversation(request);
        
        Long id = Form.getId(request, "script_id");
        result = (StepPreConditionScript) conversation.getAttribute("script");
        
        // A request "script_id" that differs from the cached script triggers a restore. If the
        // restore finds no script, null is cached and the check below throws AttributeMissingException.
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = StepPreConditionScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(
                    TranslateMessage.translate("StepPreConditionScriptRestoreError"), e);
            }
            conversation.setAttribute("script", result);
        }
        
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ScriptIsMissing"));
        }
        
        // Permission is checked only after a script is found, so a missing script reports
        // ScriptIsMissing before any permission failure.
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
        
        return result;
    }
    
    /**
     * @param request the request.
     * @return the breadcrumb trail for the step pre-condition script list.
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The same list trail is returned for every request.
        return BreadCrumbTrail.createStepPreConditionScriptListCrumbTrail();
    }
    
    /**
     * List the scripts.
     */
    public DynamicResponse viewScriptList(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // Opening the list ends any open conversation, committing its pending work before the list
        // renders.
        getOrBeginConversation(request).commitAndClose();
        return(new ForwardResponse(jspUrl("viewScriptList")));
    }
    
    /**
     * Begin a new conversation and create a step pre-condition script. 
     */
    public DynamicResponse newScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // The blank script has no id, so getScript keeps returning it as long as the request sends
        // no script_id.
        Conversation conversation = ConversationRegistry.begin(request);
        
        conversation.setAttribute("script", new StepPreConditionScript());
        
        return new ForwardResponse(methodUrl("editScript"));
    }
    
    /**
     * Edit the specified script. 
     */
    public DynamicResponse editScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Edit and view share one view task; only this request attribute marks edit mode.
        request.setAttribute("mode", "edit");
        return(new ForwardResponse(methodUrl("viewScript")));
    }
    
    /**
     * View the specified script. 
     */
    public DynamicResponse viewScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Starting a conversation when none exists lets a link carrying only script_id open the
        // popup.
        getOrBeginConversation(request);
        getScript(request);
        return(new ForwardResponse(jspUrl("viewScriptPopup")));
    }
    
    /**
     * Cancel changes made by the user and close the popup.
     */
    public DynamicResponse cancelScript(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        // After the conversation is cancelled the cached script is dropped, so a later request
        // with a script_id restores it again instead of reusing edited values.
        conversation.cancel();
        conversation.removeAttribute("script");
        
        return(new ClosePopupResponse());
    }
    
    
    /**
     * Copy the selected script.
     */
    public DynamicResponse copyScript(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        StepPreConditionScript script = getScript(request);
        DynamicResponse dr;
        
        try {
            // The copy's name comes from the translated CopyNoun message built around the source
            // name, for example from a script named "Check".
            StepPreConditionScript dupe = script.duplicate(TranslateMessage.translate("CopyNoun", 
                    script.getName()));
            dupe.store();
            dr = new RedirectResponse(methodUrl("viewScriptList"));
        }
        catch (IllegalArgumentException e) {
            FormErrors errors = new FormErrors();
            errors.addFieldError("conflict", e.getMessage());
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl("viewScriptList"));
        }
        // In both cases the cached script is cleared and the conversation's unit of work is
        // committed.
        conversation.removeAttribute("script");
        conversation.getUow().commit();
        
        return(dr);
    }
    
    
    
    /**
     * Save the script. 
     */
    public DynamicResponse saveScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        StepPreConditionScript script = getScript(request);
        StepPreConditionScript conflict = null;
        FormErrors errors = new FormErrors();
        DynamicResponse result;
        
        String name = Form.get(request, "name");
        // As in the other fields, the submitted value is set before validation so the edit view
        // can show it.
        script.setName(name);
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 256) {
            errors.addFieldError("name", TranslateMessage.translate("NameLengthError"));
        }
        else {
            // A clash counts only when another script holds the name, so renaming a script to its
            // own current name passes, while a new script named after an existing one fails.
            conflict = StepPreConditionScriptFactory.getInstance().restoreForName(name);
            if (conflict != null && !conflict.equals(script)) {
                errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }
        String description = Form.get(request, "description");
        script.setDescription(description);
        if (description != null && description.length() > 256) {
            // The description is optional; only its length is limited, to 256 characters.
            errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError"));
        }
        
        // The language is always javascript, whatever the form sends.
        script.setLanguage("javascript");
        
        String scriptString = Form.get(request, "script");
        script.setBody(scriptString);
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        
        if (errors.isEmpty()) {
            script.store();
            conversation.commit();
            // Both attributes are cleared after the commit so the next popup starts without a
            // cached script.
            conversation.removeAttribute("script");
            conversation.removeAttribute("script_id");
            
            result = new ClosePopupResponse();
        }
        else {
            request.setAttribute("errors", errors);
            // Forwarding keeps the errors request attribute and returns to the edit view with the
            // submitted values.
            result = new ForwardResponse(methodUrl("editScript"));
        }

        return(result);
    }
    
    /**
     * Delete the script. 
     */
    public DynamicResponse deleteScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DynamicResponse dr = null;
        // Delete always starts a new conversation, so the script comes from the request's
        // script_id and not from an earlier edit.
        Conversation conversation = ConversationRegistry.begin(request);
        
        try {
            getScript(request).delete();
            // The conversation is committed and closed only when the delete succeeds.
            conversation.commitAndClose();
            dr = new RedirectResponse(methodUrl("viewScriptList"));
        }
        catch (UnableToDeleteException e) {
            // The delete failure message is passed to the list view as the "error" attribute, and
            // a forward keeps it on the request.
            request.setAttribute("error", e.getMessage());
            dr = new ForwardResponse(methodUrl("viewScriptList"));
        }
        
        // clean the conversation no matter the outcome
        conversation.removeAttribute("script");
        
        return(dr);
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        // This class supplies no secured persistent object for per-object checks.
        return(null);
    }

    @Override
    public String getConversationNotFoundUrl() {
        // A request whose conversation cannot be found is sent to the script list.
        return methodUrl("viewScriptList");
    }
}
