/*
 * Exposes two UrlHelper links, user profile and user subscriptions, through instance getters that
 * take no arguments.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;

public class ScriptHelper {
    public String getUserProfileUrl() {
        return UrlHelper.getUserProfileUrl();
    }
    
    public String getUserSubscriptionsUrl() {
        return UrlHelper.getUserSubscriptionsUrl();
    }
}
