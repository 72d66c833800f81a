/*
 * Handles the admin web actions for a notification recipient generator that holds a fixed list of
 * email and IM recipients. The generator being edited lives in the conversation under
 * "notificationRecipientGenerator". Lookup is delegated to NotificationRecipientGeneratorTasks,
 * which resolves the generator from the conversation or from a request id, and the result is cast
 * to the fixed type. Edit actions forward to viewGenerator with a "mode" attribute. Mutating
 * actions change the generator, store it, commit the conversation and redirect to the shared view
 * action, or forward back to the shared edit action with errors.
 */
package com.torrotix.ubuild.web.admin.notification.recipientgenerator;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.notification.FixedNotificationRecipient;
import com.torrotix.ubuild.domain.notification.FixedNotificationRecipientGenerator;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGenerator;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGeneratorFactory;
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
 * For a new generator, newGenerator must run before the other actions, because without a request
 * id the shared lookup only finds what newGenerator put into the conversation.
 */
public class FixedNotificationRecipientGeneratorTasks
    extends NotificationAdminSecured
    implements SecureTask, ConversationLifecycleSupport {
    
    public FixedNotificationRecipientGeneratorTasks() {
        super();
    }

    /**
     * Resolves the generator through a fresh shared-tasks instance and casts it. If the
     * conversation or request points at a generator of another type, the cast throws
     * ClassCastException. If none is found, the delegate throws AttributeMissingException.
     */
    public FixedNotificationRecipientGenerator getNotificationRecipientGenerator(
        HttpServletRequest request) throws AttributeMissingException, DynamicResponseException {
        Conversation conversation = getConversation(request);
        
        FixedNotificationRecipientGenerator result = (FixedNotificationRecipientGenerator) 
        new NotificationRecipientGeneratorTasks().getNotificationRecipientGenerator(request);
        
        return result;
    }
    
    public DynamicResponse newGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        // The unsaved generator goes under the same key the shared lookup reads, so the edit page
        // that follows finds it without any id in the request.
        FixedNotificationRecipientGenerator fnrg = new FixedNotificationRecipientGenerator();
        conversation.setAttribute("notificationRecipientGenerator", fnrg);
        
        // Forwards to the shared edit action, which chooses the edit page configured for this
        // generator's class.
        DynamicResponse result =
            new ForwardResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("editNotificationRecipientGenerator"));
        
        return result;
    }
    
    public DynamicResponse viewGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // Called only for its side effects: it throws when no generator can be resolved, so the
        // page never renders without one, and it caches the resolved generator in the
        // conversation.
        getNotificationRecipientGenerator(request);
        
        DynamicResponse result =
            new ForwardResponse(jspUrl("viewFixedRecipientGenerator"));
        
        return result;
    }
    
    public DynamicResponse editGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        getNotificationRecipientGenerator(request);
        
        // Reuses the view page, and the "edit" mode tells that page to show the generator's form.
        return new ForwardResponse(
            methodUrl("viewGenerator")).addAttr("mode", "edit");
    }
    
    public DynamicResponse saveGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        FixedNotificationRecipientGenerator fnrg = getNotificationRecipientGenerator(request);
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        // An empty or missing name records an error and leaves the generator's current name
        // unchanged.
        if (StringUtils.isEmpty(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsEmptyError"));
        }
        else {
            NotificationRecipientGenerator conflict =
                NotificationRecipientGeneratorFactory.getInstance().restoreForName(name);
            // A generator found under the name counts as a conflict only if it is not this one, so
            // re-saving under its own name passes. Example: renaming A to "Ops" while B holds
            // "Ops" records NameAlreadyInUseError and A keeps its old name.
            if ((conflict != null) && !conflict.equals(fnrg)) {
                errors.addFieldError("name",
                    TranslateMessage.translate("NameAlreadyInUseError", name));
            }
            else {
                fnrg.setName(name);
            }
        }
        
        String description = Form.get(request, "description");
        // The description is applied even when the name failed, so the copy held in the
        // conversation shows the typed value when the form is redisplayed.
        fnrg.setDescription(description);
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            // Store comes before commit so the conversation commits the stored change. The
            // redirect, rather than a forward, keeps a browser refresh from resubmitting the form.
            fnrg.store();
            conversation.commit();
            result = new RedirectResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("viewNotificationRecipientGenerator"));
        }
        else {
            // Errors travel as a request attribute, so the forward, not a redirect, is needed for
            // the edit page to see them.
            request.setAttribute("errors", errors);
            result = new ForwardResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("editNotificationRecipientGenerator"));
        }
        
        return result;
    }
    
    public DynamicResponse addFixedRecipient(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        FixedNotificationRecipientGenerator fnrg = getNotificationRecipientGenerator(request);
        FormErrors errors = new FormErrors();
        
        // Builds the recipient from the "email" and "xmpp" fields as submitted. Nothing here adds
        // to errors, so this method always adds, stores, commits and redirects.
        FixedNotificationRecipient recipient = new FixedNotificationRecipient();
        
        String email = Form.get(request, "email");
        recipient.setEmailAddress(email);
        String im = Form.get(request, "xmpp");
        recipient.setImId(im);
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            fnrg.addRecipient(recipient);
            fnrg.store();
            conversation.commit();
            result = new RedirectResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("viewNotificationRecipientGenerator"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("editNotificationRecipientGenerator"));
        }
        
        return result;
    }
    
    public DynamicResponse removeFixedRecipient(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        FixedNotificationRecipientGenerator fnrg = getNotificationRecipientGenerator(request);
        FormErrors errors = new FormErrors();
        
        Integer index = Form.getInteger(request, "index");
        // When the "index" parameter gives no value, nothing is removed, but the generator is
        // still stored and the conversation committed.
        if (index != null) {
            fnrg.removeRecipient(index);
        }
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            fnrg.store();
            conversation.commit();
            result = new RedirectResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("viewNotificationRecipientGenerator"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("editNotificationRecipientGenerator"));
        }
        
        return result;

    }
    
    public DynamicResponse editFixedRecipients(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        getNotificationRecipientGenerator(request);
        
        // Same view page as editGenerator, but the "editRecipients" mode shows the per-recipient
        // fields read by saveFixedRecipients.
        return new ForwardResponse(
            methodUrl("viewGenerator")).addAttr("mode", "editRecipients");
    }
    
    public DynamicResponse saveFixedRecipients(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        FixedNotificationRecipientGenerator fnrg = getNotificationRecipientGenerator(request);
        FormErrors errors = new FormErrors();
        FixedNotificationRecipient[] recipients = fnrg.getRecipients();
        // Fields are matched to recipients by position. Example: with two recipients, email0/xmpp0
        // go to the first and email1/xmpp1 to the second, and any email2 is ignored. The form must
        // number its fields in getRecipients order.
        for (int r = 0; r < recipients.length; r++) {
            String email = Form.get(request, "email" + r);
            recipients[r].setEmailAddress(email);
            String im = Form.get(request, "xmpp" + r);
            recipients[r].setImId(im);
        }
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            fnrg.store();
            conversation.commit();
            result = new RedirectResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("viewNotificationRecipientGenerator"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(
                new NotificationRecipientGeneratorTasks().methodUrl("editNotificationRecipientGenerator"));
        }
        
        return result;
    }

    /**
     * @see com.torrotix.ubuild.web.util.ConversationLifecycleSupport#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user to the shared list page.
        return new NotificationRecipientGeneratorTasks().getConversationNotFoundUrl();
    }

    /**
     * @see com.torrotix.ubuild.web.admin.notification.NotificationAdminSecured#getSecuredPersistent(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
        HttpServletRequest request) throws Exception {
        return null;
    }
}
