/*
 * Runs the admin pages for creating, editing, deleting and listing announcements. The announcement
 * being worked on is kept across requests in a conversation under the attribute "announcement".
 * newAnnouncement begins a conversation holding an unsaved Announcement and forwards to
 * editAnnouncement. saveAnnouncement then validates the form into that working copy and either
 * returns to the edit page with errors or stores it and commits. Storing a new announcement also
 * creates one UserAnnouncement per user from UserLookup.getAll(), and deleting commits or cancels
 * the conversation depending on whether the delete succeeds.
 */
package com.torrotix.ubuild.web.admin.announcements;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.announcements.Announcement;
import com.torrotix.ubuild.domain.announcements.AnnouncementFactory;
import com.torrotix.ubuild.domain.announcements.Priority;
import com.torrotix.ubuild.domain.announcements.UserAnnouncement;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.runtime.scripting.helpers.UserLookup;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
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
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Task for viewing Announcements
 */
public class AnnouncementTasks 
extends SystemAdminSecured 
implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    private static final Logger log = Logger.getLogger(AnnouncementTasks.class);
    /**
     * A single factory reference, taken once when the class loads, is shared by all instances.
     */
    private static AnnouncementFactory factory = AnnouncementFactory.getInstance();
    
    /**
     * @param request
     * @return the request parameter or request attribute Announcement
     */
    public Announcement getAnnouncement(HttpServletRequest request) 
    throws Exception {
        Announcement result = null;
        
        Conversation conversation = getConversation(request);
        
        Long id = Form.getId(request, "announcementId");
        // The conversation, not the request, is the cache. A working copy made by newAnnouncement
        // has no id yet and is found here without any announcementId parameter.
        result = (Announcement) conversation.getAttribute("announcement");
        if (id != null) {
            // Restores only when no copy is held or the held one has another id; the restored
            // announcement then replaces the held copy in the conversation.
            if ((result == null) || !id.equals(result.getId())) {
                result = factory.restore(id);
                conversation.setAttribute("announcement", result);
            }
        }
        
        // Thrown when the conversation holds no announcement and no announcementId was sent, or
        // when the restore returned null.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("EnvironmentIsMissing"));
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Announcements"), methodUrl("viewAnnouncementList", false)));
        return trail;
    }
    
    /*
     * Tasks
     */
    
    public DynamicResponse viewAnnouncementList(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        return new ForwardResponse(jspUrl("viewAnnouncementList"));
    }
    
    
    public DynamicResponse newAnnouncement(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Each new announcement gets a conversation begun here. The blank Announcement put in it
        // is what editAnnouncement and saveAnnouncement later find, since it has no id to look up.
        Conversation conversation = ConversationRegistry.begin(request);
        Announcement announcement = new Announcement();
        
        conversation.setAttribute("announcement", announcement);
        
        return new ForwardResponse(methodUrl("editAnnouncement"));
    }
    
    
    public DynamicResponse editAnnouncement(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        // make sure the announcement is present
        getAnnouncement(request);
        
        return new ForwardResponse(jspUrl("editAnnouncement"));
    }
    
    public DynamicResponse cancelAnnouncement(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // The conversation is cancelled before the list is shown; the JSP is forwarded to directly
        // rather than through viewAnnouncementList.
        getOrBeginConversation(request).cancel();
        return new ForwardResponse(jspUrl("viewAnnouncementList"));
    }
    
    public DynamicResponse deleteAnnouncement(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        Announcement announcement = getAnnouncement(request);
        
        DynamicResponse result;
        try {
            announcement.delete();
            result = new RedirectResponse(methodUrl("viewAnnouncementList", false));
            // The redirect is built first, but commitAndClose still runs before it is returned. An
            // UnableToDeleteException from delete skips both and goes to the catch block.
            conversation.commitAndClose();
        }
        catch (UnableToDeleteException e) {
            // On a refused delete the conversation is cancelled and closed, and the list is shown
            // again with an error message instead of a redirect.
            conversation.cancelAndClose();
            
            // The translation receives one string of the form message|reason. For example,
            // announcement "Downtime" refused with message "in use" gives "Downtime|in use"; when
            // the exception has no message, its toString() becomes the reason.
            String input = announcement.getMessage() + "|"
                    + (e.getMessage() != null ? e.getMessage() : e.toString());
            
            String errorMessage  = TranslateMessage.translate("AnnouncementDeleteError", input);
            result = new ForwardResponse(methodUrl("viewAnnouncementList", false))
                    .addAttr("errorMessage", errorMessage);
        }
        
        return result;
    }
    
    public DynamicResponse saveAnnouncement(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Unlike the view and edit tasks, this does not begin a conversation; it expects the one
        // begun by newAnnouncement, editAnnouncement or viewAnnouncementList.
        Conversation conversation = getConversation(request);
        Announcement announcement = getAnnouncement(request);
        
        FormErrors errors = new FormErrors();
        
        // update the values of the working copy
        // message
        String message = Form.get(request, "announcementMessage");
        // Null and empty messages are both rejected, and the 4000-character limit is inclusive.
        // When either check fails, the working copy keeps its previous message.
        if (StringUtils.isEmpty(message)) {
            errors.addFieldError("announcementMessage", TranslateMessage.translate("AnnouncementMessageEmptyError"));
        }
        else if (message.length() > 4000) {
            errors.addFieldError("announcementMessage", TranslateMessage.translate("AnnouncementMessageLengthError"));
        }
        else {
            announcement.setMessage(message);
        }
        
        // priority
        String priorityIdString = Form.get(request, "announcementPriority");
        // Any exception here is reported as the same priority field error. That includes a
        // NumberFormatException from a missing or non-numeric parameter and anything thrown by
        // Priority.getForId or setPriority.
        try {
            int priorityId = Integer.parseInt(priorityIdString);
            Priority priority = Priority.getForId(priorityId);
            announcement.setPriority(priority);
        }
        catch (Exception e) {
            errors.addFieldError("announcementPriority", TranslateMessage.translate("AnnouncementPriorityError"));
        }
        
        // verify the working copy and save it
        DynamicResponse result;
        // With errors the conversation stays open, so the edit page is shown again on the same
        // working copy, keeping the fields that did pass.
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editAnnouncement"));
        }
        else {
            // Whether the announcement is new is recorded before store(), so the check below
            // refers to its state before this save.
            boolean isNew = announcement.isNew();
            announcement.store();
            
            // for new announcements, create userannouncements
            if (isNew) {
                // One UserAnnouncement, constructed with true, is stored for each user in the
                // array; with no users none are created, and saving an existing announcement
                // creates none.
                UBuildUser[] users = UserLookup.getAll();
                for (int i = 0; i < users.length; i++) {
                    UserAnnouncement userAnnouncement = new UserAnnouncement(true);
                    userAnnouncement.setAnnouncement(announcement);
                    userAnnouncement.setUser(users[i]);
                    userAnnouncement.store();
                }
            }
            
            // The single commitAndClose runs only after the announcement and all its user records
            // have been stored.
            conversation.commitAndClose();
            result = new RedirectResponse(methodUrl("viewAnnouncementList"));
        }
        
        return result;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        // No persistent object is supplied for the inherited security check.
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        return methodUrl("viewAnnouncementList");
    }
}
