/*
 * Shared admin controller for every notification recipient generator type: list, create, view,
 * edit, cancel, save and delete. It picks type-specific pages from the domain-implementation
 * properties "create", "view", "edit" and "save" of the generator's type or class. The current
 * generator lives in the conversation under "notificationRecipientGenerator".
 * getNotificationRecipientGenerator reconciles that cached generator with any id in the request,
 * and the type-specific task classes rely on it as well. viewList commits and closes the
 * conversation, new and view begin one if needed, and edit, cancel and save use the existing one.
 */
package com.torrotix.ubuild.web.admin.notification.recipientgenerator;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGenerator;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGeneratorFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.web.admin.notification.NotificationAdminSecured;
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
import com.torrotix.ubuild.web.util.DomainImpl;
import com.torrotix.ubuild.web.util.DomainUtil;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NotificationRecipientGeneratorTasks
    extends NotificationAdminSecured
    implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    /**
     * Per-instance logger, used at debug level for restore and delete failures.
     */
    Logger log = Logger.getLogger(NotificationRecipientGeneratorTasks.class);
    
    /**
     * The factory and DomainUtil singletons are fetched once when the class loads and shared by
     * all instances.
     */
    private static NotificationRecipientGeneratorFactory factory =
        NotificationRecipientGeneratorFactory.getInstance();
    private static DomainUtil util = DomainUtil.getInstance();
    
    public NotificationRecipientGeneratorTasks() {
        super();
    }

    public NotificationRecipientGenerator getNotificationRecipientGenerator(
        HttpServletRequest request) throws AttributeMissingException, DynamicResponseException {
        NotificationRecipientGenerator result = null;
        Conversation conversation = getConversation(request);
        Long generatorId = Form.getId(request, "notificationRecipientGeneratorId");
        result =
            (NotificationRecipientGenerator) conversation.getAttribute("notificationRecipientGenerator");
        
        // the generator in the conversation does not match the one in the form
        if ((generatorId != null) &&
            ((result == null) || !generatorId.equals(result.getId()))) {
            try {
                result = factory.restore(generatorId);
            }
            catch (PersistenceException e) {
                log.debug(e, e);
                throw new AttributeMissingException(
                    TranslateMessage.translate("NotificationRecipientGeneratorIsMissing"));
            }
            conversation.setAttribute("notificationRecipientGenerator", result);
        }
        
        // Covers no id with nothing cached, and a restore that returned null.
        if (result == null) {
            throw new AttributeMissingException(
                TranslateMessage.translate("NotificationRecipientGeneratorIsMissing"));
        }
        
        return result;
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The trail is system crumbs, then the list link, then the current generator. The
        // generator crumb shows "NewRecipientGenerator" while the name is null, and its URL gets
        // an id only once the generator has one; otherwise that link relies on the conversation.
        // Any failure resolving the generator is swallowed, leaving the trail at the list crumb.
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("RecipientGenerators"), methodUrl("viewList")));
        
        try {
            NotificationRecipientGenerator nrg = getNotificationRecipientGenerator(request);
            String generatorName = nrg.getName();
            if (generatorName == null) {
                generatorName = TranslateMessage.translate("NewRecipientGenerator");
            }
            String url = methodUrl("viewNotificationRecipientGenerator");
            if (nrg.getId() != null) {
                url += "&notificationRecipientGeneratorId=" + nrg.getId();
            }
            trail.add(new BreadCrumb(generatorName, url));
        }
        catch (Exception e) {
        }
        
        return trail;
    }

    public DynamicResponse viewList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Commits and closes the current conversation, beginning one if none exists, so returning
        // to the list ends any edit session.
        getOrBeginConversation(request).commitAndClose();

        request.setAttribute("notificationRecipientGeneratorList",
            factory.restoreAll());
        
        return new ForwardResponse(jspUrl("viewList"));
    }
    
    public DynamicResponse newNotificationRecipientGenerator(
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        DomainImpl[] generatorTypeArray = util.getDomainImplsForType("NotificationRecipientGenerator");
        Map<String, String> type2forward = new HashMap<String, String>();
        // Maps each configured implementation's "type-name" to its "create" URL. The requested
        // type selects one, and an unmatched type falls back to the generic creation page that
        // lets the user choose a type.
        for (int i = 0; i < generatorTypeArray.length; i++) {
            type2forward.put(generatorTypeArray[i].getProperty("type-name"), generatorTypeArray[i].getProperty("create"));
        }
        String generatorType = request.getParameter("notificationRecipientGeneratorType");
        String forward = type2forward.get(generatorType);
        if (forward == null) {
            forward = jspUrl("createNotificationRecipientGenerator");
        }
        
        return new ForwardResponse(forward);
    }
    
    public DynamicResponse viewNotificationRecipientGenerator(
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        NotificationRecipientGenerator nrg = getNotificationRecipientGenerator(request);
        // The view page is chosen by the generator's concrete class, so each type gets its own
        // page.
        return new ForwardResponse(
            util.getDomainImplProperty("NotificationRecipientGenerator", nrg.getClass(), "view"));
    }
    
    public DynamicResponse editNotificationRecipientGenerator(
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        getConversation(request);
        NotificationRecipientGenerator nrg = getNotificationRecipientGenerator(request);
        return new ForwardResponse(
            util.getDomainImplProperty("NotificationRecipientGenerator", nrg.getClass(), "edit"));
    }
    
    public DynamicResponse cancelNotificationRecipientGenerator(
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        
        // Resolved before cancel so that isNew can still be checked. A new generator is also
        // removed from the conversation so the abandoned instance is not found again, while an
        // existing one returns to its view page.
        NotificationRecipientGenerator nrg = getNotificationRecipientGenerator(request);
        conversation.cancel();
        
        DynamicResponse result;
        if (nrg.isNew()) {
            conversation.removeAttribute("notificationRecipientGenerator");
            result = new RedirectResponse(methodUrl("viewList"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewNotificationRecipientGenerator"));
        }
        
        return result;
    }
    
    public DynamicResponse saveNotificationRecipientGenerator(
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        getConversation(request);
        NotificationRecipientGenerator nrg = getNotificationRecipientGenerator(request);
        // Saving is dispatched to the type-specific save action configured for the generator's
        // class.
        return new ForwardResponse(
            util.getDomainImplProperty("NotificationRecipientGenerator", nrg.getClass(), "save"));
    }
    
    public DynamicResponse deleteNotificationRecipientGenerator(
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Conversation conversation = ConversationRegistry.begin(request);
        NotificationRecipientGenerator nrg = getNotificationRecipientGenerator(request);
        // Removed before the delete so the conversation no longer holds the generator whether
        // deletion succeeds or fails.
        conversation.removeAttribute("notificationRecipientGenerator");
        
        DynamicResponse dr;
        try {
            nrg.delete();
            conversation.commitAndClose();
            dr = new RedirectResponse(methodUrl("viewList", false));
        }
        catch (UnableToDeleteException e) {
            log.debug(e, e);
            // On failure, the conversation is cancelled and closed, and the list is rendered
            // directly with an error.
            conversation.cancelAndClose();
            
            // Name and reason are joined with "|" into one translation argument. Example: name
            // "Ops" with message "in use" gives "Ops|in use".
            String input = nrg.getName() + "|" + e.getMessage();
            request.setAttribute("error", TranslateMessage.translate("UnableToDeleteMessage", input));
            request.setAttribute("notificationRecipientGeneratorList", factory.restoreAll());
            // A forward, not a redirect, so the "error" and list request attributes reach the
            // page.
            dr = new ForwardResponse(jspUrl("viewList"));
        }
        
        return dr;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the list, and the type-specific task classes
        // reuse this URL.
        return methodUrl("viewList");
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
