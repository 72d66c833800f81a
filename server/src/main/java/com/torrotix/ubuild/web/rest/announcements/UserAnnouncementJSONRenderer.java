/*
 * Turns user announcements into JSON, either one object for a single announcement or an array for
 * several. Each object combines the per-user id and seen flag with the shared announcement's
 * priority name, message and creation time. The time is given both as epoch milliseconds and as
 * text in the DateHelper long date-time format.
 */
package com.torrotix.ubuild.web.rest.announcements;

import com.torrotix.ubuild.domain.announcements.UserAnnouncement;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.Date;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class UserAnnouncementJSONRenderer extends BaseJSONRenderer {
    
    // Fields ----------------------------------------------------------------
    
    private final DateHelper dateHelper;
    
    
    // Constructors ----------------------------------------------------------
    
    public UserAnnouncementJSONRenderer() {
        this.dateHelper = DateHelper.getInstance();
    }
    
    
    // Business methods ------------------------------------------------------
    
    public JSONObject toJSON(UserAnnouncement userAnnouncement) 
            throws Exception {

        JSONObject json = new JSONObject();
        // A null created time makes createdTime.getTime() below throw a NullPointerException.
        Date createdTime = userAnnouncement.getAnnouncement().getCreatedTime();
        String formattedCreatedTime = dateHelper.getLongDateTimeFormat().format(
                createdTime);
        put(json, "id", userAnnouncement.getId());
        put(json, "priority", 
                userAnnouncement.getAnnouncement().getPriority().getName());
        put(json, "message", userAnnouncement.getAnnouncement().getMessage());
        // createdTimeMillis is Date.getTime(), the milliseconds since the epoch, e.g. 1000 for one
        // second after it, while createdTime holds the same instant as formatted text.
        put(json, "createdTimeMillis", createdTime.getTime());
        put(json, "createdTime", formattedCreatedTime);
        json.put("seen", userAnnouncement.isSeen());
        
        return json;
    }

    public JSONArray toJSON(UserAnnouncement[] userAnnouncements) 
            throws Exception {

        JSONArray jsonArray = new JSONArray();
        // Array order follows the input array, and an empty input yields [].
        for (UserAnnouncement userAnnouncement : userAnnouncements) {
            jsonArray.put(toJSON(userAnnouncement));
        }
        
        return jsonArray;
    }
}
