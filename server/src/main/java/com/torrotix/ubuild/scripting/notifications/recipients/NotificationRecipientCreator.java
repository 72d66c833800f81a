/*
 * Gives notification scripts, under the "recipients" binding, a way to turn plain address strings
 * into fixed recipients. Each address is passed as both arguments of FixedNotificationRecipient,
 * in input order, and an empty call yields an empty array.
 */
package com.torrotix.ubuild.scripting.notifications.recipients;

import com.torrotix.ubuild.domain.notification.FixedNotificationRecipient;
import com.torrotix.ubuild.domain.notification.NotificationRecipient;

public class NotificationRecipientCreator {

    public NotificationRecipient[] forAddresses(String... addresses) {
        NotificationRecipient[] recipients = new NotificationRecipient[addresses.length];
        for (int i = 0; i < addresses.length; ++i) {
            recipients[i] = new FixedNotificationRecipient(addresses[i], addresses[i]);
        }

        return recipients;
    }

}
