package com.torrotix.ubuild.domain.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * This class is designed to help avoid sending duplicate notifications to
 * recipients.
 */
public class NotificationRecipientTracker {
    /**
     * Membership depends on NotificationRecipient equals and hashCode, so equal recipients count
     * as one.
     */
    private HashSet<NotificationRecipient> notifiedRecipients;

    /**
     * Package-private, so only code in this package creates trackers.
     */
    NotificationRecipientTracker() {
        notifiedRecipients = new HashSet<NotificationRecipient>();
    }

    /**
     * Adds recipients to be filtered.
     * @param recipients An array of NotificationRecipients. May be null.
     */
    public void addNotifiedRecipients(NotificationRecipient[] recipients) {
        if (recipients != null) {
            Collections.addAll(notifiedRecipients, recipients);
        }
    }

    /**
     * Returns an array of recipients filtered through the notified recipients.
     * @param recipients The recipients to be filtered.
     * @return An array of NotificationRecipients. May be empty but will not be
     * null.
     */
    public NotificationRecipient[] filterRecipients(
            NotificationRecipient[] recipients) {
        List<NotificationRecipient> userList =
            new ArrayList<NotificationRecipient>();

        if (recipients != null) {
            for (int i = 0; i < recipients.length; i++) {
                // Filtering does not record anything. Call addNotifiedRecipients afterwards or the
                // same recipients pass again. Duplicates within the input array are kept.
                if (!notifiedRecipients.contains(recipients[i])) {
                    userList.add(recipients[i]);
                }
            }
        }

        return userList.toArray(new NotificationRecipient[userList.size()]);
    }

    /**
     * @return An array of notified (filtered) recipients. Will not be null.
     */
    public NotificationRecipient[] getNotifiedRecipients() {
        // Order is unspecified because the values come from a HashSet.
        return notifiedRecipients.toArray(
            new NotificationRecipient[notifiedRecipients.size()]);
    }
}
