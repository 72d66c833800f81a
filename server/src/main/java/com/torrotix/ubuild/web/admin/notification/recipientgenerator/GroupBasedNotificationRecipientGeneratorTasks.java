/*
 * Handles the admin web actions for a notification recipient generator whose recipients come from
 * security groups. It follows the same pattern as the fixed-recipient actions: the generator lives
 * in the conversation under "notificationRecipientGenerator" and is resolved and cast through one
 * shared NotificationRecipientGeneratorTasks instance. The view page gets the full group list, and
 * saving rebuilds the generator's groups from submitted "group" fields before it validates, stores
 * and commits.
 */
package com.torrotix.ubuild.web.admin.notification.recipientgenerator;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.notification.GroupBasedNotificationRecipientGenerator;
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

public class GroupBasedNotificationRecipientGeneratorTasks
    extends NotificationAdminSecured
    implements SecureTask, ConversationLifecycleSupport {

    /**
     * One delegate per instance serves both generator lookup and the URLs of the shared list, view
     * and edit actions.
     */
    NotificationRecipientGeneratorTasks tasks = new NotificationRecipientGeneratorTasks();
    
    public GroupBasedNotificationRecipientGeneratorTasks() {
        super();
    }

    public GroupBasedNotificationRecipientGenerator getNotificationRecipientGenerator(
        HttpServletRequest request) throws AttributeMissingException, DynamicResponseException {
        getConversation(request); // set the active conversation
        
        // The cast throws ClassCastException if the conversation or request resolves to a
        // generator of another type.
        GroupBasedNotificationRecipientGenerator result =
            (GroupBasedNotificationRecipientGenerator) tasks.getNotificationRecipientGenerator(request);
        
        return result;
    }
    
    public DynamicResponse newGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        GroupBasedNotificationRecipientGenerator generator = new GroupBasedNotificationRecipientGenerator();
        // Stored under the key the shared lookup reads, so the edit page that follows finds this
        // unsaved generator without a request id.
        conversation.setAttribute("notificationRecipientGenerator", generator);
        
        DynamicResponse result =
            new ForwardResponse(tasks.methodUrl("editNotificationRecipientGenerator"));
        
        return result;
    }
    
    public DynamicResponse viewGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        getNotificationRecipientGenerator(request); // set the active conversation
        
        // Every group is loaded on each view so the page can offer all of them for selection, not
        // only the ones already chosen.
        request.setAttribute("groupList", SecurityConfiguration.getGroupFactory().getAllGroups());
        
        DynamicResponse result =
            new ForwardResponse(jspUrl("viewGroupBasedRecipientGenerator"));
        
        return result;
    }
    
    public DynamicResponse editGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        getNotificationRecipientGenerator(request); // set the active conversation
        
        // Reuses the view page, and the "edit" mode switches it to the form.
        return new ForwardResponse(
            methodUrl("viewGenerator")).addAttr("mode", "edit");
    }
    
    public DynamicResponse saveGenerator(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        GroupBasedNotificationRecipientGenerator generator = getNotificationRecipientGenerator(request);
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        if (StringUtils.isEmpty(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsEmptyError"));
        }
        else {
            NotificationRecipientGenerator conflict =
                NotificationRecipientGeneratorFactory.getInstance().restoreForName(name);
            // Only a different generator holding the name is a conflict, so saving under the
            // current name passes, and on a conflict the old name is kept.
            if ((conflict != null) && !conflict.equals(generator)) {
                errors.addFieldError("name", 
                    TranslateMessage.translate("NameAlreadyInUseError", name));
            }
            else {
                generator.setName(name);
            }
        }
        
        String description = Form.get(request, "description");
        generator.setDescription(description);
        
        // Groups are cleared first so that unchecked groups drop out. Example: a generator with
        // groups X and Y whose form submits only Y ends with just Y. This runs even when the name
        // failed, so a redisplayed form shows the new selection.
        generator.removeAllGroups();
        String[] groupIds = Form.getStringValuesStartingWith(request, "group");
        for (int g = 0; g < groupIds.length; g++) {
            // Null entries from the form are skipped, and each remaining id is looked up and added
            // as returned.
            if (groupIds[g] != null) {
                Group group = SecurityConfiguration.getGroupFactory().getGroupById(groupIds[g]);
                generator.addGroup(group);
            }
        }
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            // Store before commit, then redirect so a refresh does not resubmit. On errors, the
            // forward keeps the "errors" request attribute for the edit page.
            generator.store();
            conversation.commit();
            result = new RedirectResponse(
                tasks.methodUrl("viewNotificationRecipientGenerator"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(
                tasks.methodUrl("editNotificationRecipientGenerator"));
        }
        
        return result;
    }

    /**
     * @see com.torrotix.ubuild.web.util.ConversationLifecycleSupport#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // Uses a fresh shared instance rather than the field. Either way, a lost conversation
        // leads to the generator list.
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
