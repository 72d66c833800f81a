package com.torrotix.ubuild.domain.notification;

import java.io.Serializable;

/**
 * Used to represent the object used to generate the notification recipient.
 */
public interface NotificationRecipient extends Serializable {

	/**
     * Get the medium value (i.e. contact info for the medium) for this recipient.
     * 
     * @return the medium value or null if not applicable
     */
    public String getNotificationMediumValue(NotificationMediumEnum mediumEnum);
}
