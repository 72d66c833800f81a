/*
 * Handles the web requests that create, show, edit and save a scripted recipient generator held in
 * the current conversation. newGenerator places a blank generator under the
 * "notificationRecipientGenerator" conversation attribute and forwards to the editor of the
 * general NotificationRecipientGeneratorTasks. The view and edit requests read the generator back
 * through that same helper. saveGenerator checks the form fields, then either stores the generator
 * and commits or forwards back to the editor with the errors. When the conversation is missing,
 * the user goes to the not-found URL of the general generator tasks, so both kinds of generator
 * fall back to the same page.
 */
package com.torrotix.ubuild.web.admin.notification.recipientgenerator;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGenerator;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGeneratorFactory;
import com.torrotix.ubuild.domain.notification.ScriptedNotificationRecipientGenerator;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.web.admin.notification.NotificationAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Tasks for creating, viewing and editing scripted notification recipient generators.
 */
public class ScriptedNotificationRecipientGeneratorTasks 
    extends NotificationAdminSecured implements SecureTask, ConversationLifecycleSupport {
    
    /**
     * Delegate that reads the generator from the conversation and builds the editor and view URLs,
     * so this class and the general generator pages share one conversation attribute.
     */
    NotificationRecipientGeneratorTasks tasks = new NotificationRecipientGeneratorTasks();

    /**
     * @return the scripted generator held by the current conversation
     */
    public ScriptedNotificationRecipientGenerator getNotificationRecipientGenerator(
            HttpServletRequest request) 
            throws AttributeMissingException, DynamicResponseException {
        
        // The conversation is looked up before the delegate reads from it. The returned object is
        // not used here.
        getConversation(request);
        
        // The cast throws ClassCastException if the conversation holds a generator of a different
        // subtype.
        ScriptedNotificationRecipientGenerator result = 
            (ScriptedNotificationRecipientGenerator) tasks
                .getNotificationRecipientGenerator(request);
        
        return result;
    }
    
    public DynamicResponse newGenerator(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        ScriptedNotificationRecipientGenerator fnrg =
            new ScriptedNotificationRecipientGenerator();
        // The attribute name must match what the delegate reads; under any other key the editor
        // would not find this new object.
        conversation.setAttribute("notificationRecipientGenerator", fnrg);
        
        // go to default page in editor state
        DynamicResponse result = 
            new ForwardResponse(tasks.methodUrl("editNotificationRecipientGenerator"));
        
        return result;
    }

    public DynamicResponse viewGenerator(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // The result is discarded. The call is made only for its lookup and any exception it
        // raises before the view is forwarded.
        getNotificationRecipientGenerator(request);
        
        DynamicResponse result = 
            new ForwardResponse(jspUrl("viewScriptedRecipientGenerator"));
        
        return result;
    }
    
    public DynamicResponse editGenerator(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        getNotificationRecipientGenerator(request);
        
        // Editing reuses the view request, with a "mode" attribute of "edit" telling the page to
        // render its editable form.
        return new ForwardResponse(methodUrl("viewGenerator")).addAttr("mode", "edit");
    }
    
    public DynamicResponse saveGenerator(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        ScriptedNotificationRecipientGenerator snrg =
            getNotificationRecipientGenerator(request);
        
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        // A null or empty name is rejected before any lookup. Otherwise another generator with the
        // same name is a conflict, unless it equals the one being edited, so re-saving under an
        // unchanged name passes.
        if (StringUtils.isEmpty(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsEmptyError"));
        }
        else {
            NotificationRecipientGenerator conflict = 
                NotificationRecipientGeneratorFactory.getInstance().restoreForName(name);
            
            if (conflict != null && !conflict.equals(snrg)) {
                errors.addFieldError("name", 
                    TranslateMessage.translate("NameAlreadyInUseError", name));
            }
            else {
                // The name is assigned only when it is valid, so a rejected name leaves the
                // previous name on the object.
                snrg.setName(name);
            }
        }
        
        
        String description = Form.get(request, "description");
        // The description has no check and is set even when other fields fail, so the change stays
        // on the conversation's object across the error round trip.
        snrg.setDescription(description);
        
        String script = Form.get(request, "script");
        // An empty script is reported and leaves the old script in place.
        if (StringUtils.isEmpty(script)) {
            errors.addFieldError("script", 
                TranslateMessage.translate("ScriptIsEmptyError"));
        }
        else {
            snrg.setScript(script);
        }

        DynamicResponse result;
        // The generator is stored only when there are no field errors. Errors go into a request
        // attribute, and the response is a forward rather than a redirect so that attribute
        // reaches the editor.
        if (errors.isEmpty()) {
            snrg.store();
            conversation.commit();
            result = new RedirectResponse(tasks.methodUrl("viewNotificationRecipientGenerator"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(tasks.methodUrl("editNotificationRecipientGenerator"));
        }
        
        return result;
    }
    
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) 
            throws Exception {
        return null;
    }
    
    @Override
    public String getConversationNotFoundUrl() {
        // Delegates to the general generator tasks so a lost conversation lands on the same page
        // as for other generator types.
        return new NotificationRecipientGeneratorTasks().getConversationNotFoundUrl();
    }
}
