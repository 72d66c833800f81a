/*
 * Supplies the current user's time zone from UBuildUserFactory as a bean property.
 */
package com.torrotix.ubuild.web.components;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;

import java.util.TimeZone;

public class UserInfo {

    public TimeZone getTimeZone() {
        TimeZone timeZone;
        try {
            timeZone = UBuildUserFactory.getTimeZone();
        }
        catch (PersistenceException e) {
            timeZone = TimeZone.getDefault();
        }
        return timeZone;
    }
}
