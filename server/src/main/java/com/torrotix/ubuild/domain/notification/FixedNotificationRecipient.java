package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A notification strategy for recipients with pre-configured addresses.
 * It maintains a member variable for each notification medium.
 */
public class FixedNotificationRecipient extends AbstractPersistentDependent implements NotificationRecipient {

    private static final long serialVersionUID = 1L;
    /**
     * The email address of this recipient
     */
    String emailAddress;

    /**
     * The xmpp im id of this recipient
     */
    String imId;



    /**
     * Constructor
     */
    public FixedNotificationRecipient() {
    }

    /**
     * Constructor
     * @param emailAddress
     * @param imId xmpp im id
     */
    public FixedNotificationRecipient(String emailAddress, String imId) {
        // Fields are assigned directly here, so a newly built recipient is never marked dirty by
        // its constructor.
        this.emailAddress = emailAddress;
        this.imId = imId;
    }


    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationRecipient#getNotificationMediumValue(NotificationMediumEnum)
     */
    public String getNotificationMediumValue(NotificationMediumEnum mediumEnum) {
        // Any medium other than EMAIL or IM, including null, gives null. getDistinctValues skips
        // null values, so this recipient simply drops out for that medium.
        if (NotificationMediumEnum.EMAIL.equals(mediumEnum)) {
            return getEmailAddress();
        }
        else if(NotificationMediumEnum.IM.equals(mediumEnum)) {
            return getImId();
        }
        return null;
    }

    /**
     * @return the emailAddress
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @param emailAddress the emailAddress to set
     */
    public void setEmailAddress(String emailAddress) {
        // The recipient is marked dirty only on a real change. ObjectUtils.equals treats two nulls
        // as equal, so setting null over null does nothing.
        if (!ObjectUtils.equals(this.emailAddress, emailAddress)) {
            this.emailAddress = emailAddress;
            this.setDirty();
        }
    }

    /**
     * @return the imId
     */
    public String getImId() {
        return imId;
    }

    /**
     * @param imId the imId to set
     */
    public void setImId(String imId) {
        // Same rule as setEmailAddress: dirty only when the value actually changes.
        if (!ObjectUtils.equals(this.imId, imId)) {
            this.imId = imId;
            this.setDirty();
        }
    }

}
