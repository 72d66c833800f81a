/*
 * Keeps an owned, ordered list of fixed recipients and returns all of them for any event, without
 * looking at the event. The add and remove methods set each recipient's owner to this generator
 * while it is in the list and back to null when it leaves. They mark the generator dirty only when
 * the list actually changes. The XML marshaller reads and writes the list field directly.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

public class FixedNotificationRecipientGenerator extends NotificationRecipientGenerator {

    private static final long serialVersionUID = 1L;

    /**
     * Package-visible so the XML marshaller can fill and fixate it directly, without going through
     * addRecipient and its dirty marking.
     */
    PersistentList<FixedNotificationRecipient> recipientList = new PersistentArrayList<FixedNotificationRecipient>();


    public FixedNotificationRecipientGenerator() {
        super(true);
    }

    /**
     * Constructor, primarily for use by the persistence framework.
     *
     * @param isNew
     */
    FixedNotificationRecipientGenerator(boolean isNew) {
        super(isNew);
    }


    public FixedNotificationRecipient[] getRecipients() {
        // A new array, sized to the list, is allocated here on each call.
        return recipientList.toArray(new FixedNotificationRecipient[recipientList.size()]);
    }

    /**
     * 
     * @param recipient {@link FixedNotificationRecipient}
     */
    public void addRecipient(FixedNotificationRecipient recipient) {
        // A recipient already in the list (by equals) is ignored, so adding it twice leaves one
        // entry and sets no dirty mark.
        if (!this.recipientList.contains(recipient)) {
            this.setDirty();
            this.recipientList.add(recipient);
            recipient.setOwner(this);
        }
    }

    /**
     * 
     * @param recipients Array of {@link FixedNotificationRecipient}
     */
    public void addAllRecipients(FixedNotificationRecipient[] recipients) {
        for (int i = 0; i < recipients.length; i++) {
            this.addRecipient(recipients[i]);
        }
    }

    /**
     * 
     * @param recipient {@link FixedNotificationRecipient}
     */
    public void removeRecipient(FixedNotificationRecipient recipient) {
        if (this.recipientList.remove(recipient)) {
            this.setDirty();
            recipient.setOwner(null);
        }
    }

    /**
     * 
     * @param index
     */
    public void removeRecipient(int index) {
        // remove(int) returns the element that was at the index; if that slot held null, the owner
        // reset and dirty mark are skipped.
        FixedNotificationRecipient recipient = this.recipientList.remove(index);
        if (recipient != null) {
            recipient.setOwner(null);
            this.setDirty();
        }
    }

    public void removeAllRecipients() {
        // An empty list is left alone, so clearing it does not mark the generator dirty.
        if (this.recipientList.size() > 0) {
            this.setDirty();
            for (FixedNotificationRecipient recipient : this.recipientList) {
                recipient.setOwner(null);
            }
            this.recipientList.clear();
        }
    }


    
    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationRecipientGenerator#determineRecipientArrayFor(NotificationEvent)
     */
    @Override
    public NotificationRecipient[] determineRecipientArrayFor(NotificationEvent event) {
        // The event is not consulted, so every event gets all configured recipients.
        return this.getRecipients();
    }
}
