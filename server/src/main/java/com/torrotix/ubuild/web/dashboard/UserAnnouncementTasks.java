/*
 * Handles one form post about the current user's announcements: it marks some as seen and deletes
 * others. Only announcements that restoreAllForUser returns for the session user can be changed.
 * Unless the post is flagged as single, every seen flag is cleared first, so the posted list
 * becomes the whole seen set. The action writes only a 200 status and builds no response object of
 * its own.
 */
package com.torrotix.ubuild.web.dashboard;

import com.torrotix.ubuild.domain.announcements.UserAnnouncement;
import com.torrotix.ubuild.domain.announcements.UserAnnouncementFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserAnnouncementTasks {

    /**
     * Returns the url for this method
     * @param method String
     * @return url
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(UserAnnouncementTasks.class) + 
            "/" + method;
    }
    
    /**
     * Save the seen state of announcements and delete the requested ones
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return dynamic response
     */
    public DynamicResponse saveUserAnnouncements(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {

        // Both arrays hold announcement ids as decimal strings; either one may be null when the
        // field was not posted.
        String[] seen = Form.getStringValues(request, "seen");
        String[] delete = Form.getStringValues(request, "delete");
        
        boolean singleAnnouncement = false;
        try {
            // Boolean.valueOf yields true only for "true" in any letter case; a missing or
            // different value gives false.
            singleAnnouncement = Boolean.valueOf(request.getParameter("single")); 
        }
        catch (Exception e) {
        }
        
        UserAnnouncementFactory factory = UserAnnouncementFactory.getInstance();

        // The user is read from the session attribute "key_current_user", not through LoginTasks.
        UBuildUser currentUser = (UBuildUser) 
            request.getSession().getAttribute("key_current_user");
        UserAnnouncement[] userAnnouncements = 
            factory.restoreAllForUser(currentUser);
        // Ids are matched against this map, so posted ids that do not belong to this user are
        // silently skipped.
        Map<Long, UserAnnouncement> announcementsById = new HashMap<Long, UserAnnouncement>();
        if (userAnnouncements != null) {
            for (int i = 0; i < userAnnouncements.length; i++) {
                announcementsById.put(userAnnouncements[i].getId(), userAnnouncements[i]);
            }
        }

        // In the default mode the posted seen list replaces the old state: if announcements 1, 2
        // and 3 were seen and only 2 is posted, then 1 and 3 become unseen. In single mode posted
        // ids are only added.
        if (!singleAnnouncement && userAnnouncements != null) {
            for (int i = 0; i < userAnnouncements.length; i++) {
                if (userAnnouncements[i].isSeen()) {
                    userAnnouncements[i].setSeen(false);
                    userAnnouncements[i].store();
                }
            }
        }
        
        if (seen != null) {
            for (int i = 0; i < seen.length; i++) {
                UserAnnouncement userAnnouncement = 
                    announcementsById.get(Long.valueOf(Long.parseLong(seen[i])));
                if (userAnnouncement != null) {
                    userAnnouncement.setSeen(true);
                    userAnnouncement.store();
                }
            }
        }
        
        // Deletions run after the seen updates, so an id posted in both lists ends up deleted.
        if (delete != null) {
            for (int i = 0; i < delete.length; i++) {
                UserAnnouncement userAnnouncement = 
                    announcementsById.get(Long.valueOf(Long.parseLong(delete[i])));
                if (userAnnouncement != null) {
                    userAnnouncement.delete();
                }
            }
        }

        // The status is set directly and null is returned, with no response object created here.
        response.setStatus(HttpServletResponse.SC_OK);

        return null;
    }
}
