package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import javax.mail.Address;

/**
 * Filters the recipients of an email.
 */
public interface EmailFilter {

    /**
     * Changes an array of addresses, to remove addresses that shouldn't
     * get an email.
     * @param recipients the array of recipients.
     * @return the filtered array.
     */
    public Address[] filter(Address[] recipients);
    
    /**
     * Apply the configuration of this email filter.
     * @param key the kind of information; this is implementation defined.
     * @param value the value of the configuration.
     * @throws NotificationException 
     */
    public void configure(String key, String value) 
            throws NotificationException;
    
}
