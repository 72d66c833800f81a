/*
 * Lists the event kinds a subscription can name, each with a display label. The constant name is
 * what gets stored in the database and used as the JSON key. isSuccess groups the kinds that fire
 * on a successful outcome.
 */
package com.torrotix.ubuild.domain.subscription;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Defines the types of events for notification subscriptions.
 */
public enum SubscriptionEventEnum {
    /**
     * The helper treats DEFAULT on a process subscription as falling back to the project's event.
     */
    DEFAULT("Default"),
    FAILURE("Failure"),
    NONE("None"),
    STATUS_CHANGE("Status Change"),
    SUCCESS("Success"),
    SUCCESS_AND_FAILURE("Success and Failure");
    
    private String displayName;
    
    /**
     * Maps each constant name to its label in declaration order, for example "STATUS_CHANGE" to
     * "Status Change".
     */
    public static JSONObject getJson() throws JSONException {
        JSONObject subscriptionEventJson = new JSONObject();
        
        for (SubscriptionEventEnum event : SubscriptionEventEnum.values()) {
            subscriptionEventJson.put(event.getName(), event.getDisplayName());
        }
        
        return subscriptionEventJson;
    }
    
    SubscriptionEventEnum(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * Same as name(), so stored values round-trip through valueOf in the DAO.
     */
    public String getName() {
        return name();
    }
    
    public String getDisplayName() {
        return this.displayName;
    }
    
    /**
     * True only for SUCCESS and SUCCESS_AND_FAILURE; STATUS_CHANGE returns false.
     */
    public boolean isSuccess() {
        return equals(SUCCESS) || equals(SUCCESS_AND_FAILURE);
    }
}
