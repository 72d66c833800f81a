package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.command.CommandBuilderException;
import com.torrotix.ubuild.domain.template.Template;

import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Notification Medium
 */
public abstract class NotificationMedium {

    public abstract Runnable buildRunnable(Template domTemplate, NotificationRecipient[] toRecipients, NotificationEvent event)
    		throws CommandBuilderException;

    public abstract Runnable buildRunnable(Template domTemplate, NotificationRecipient[] toRecipients, NotificationRecipient[] ccRecipients, NotificationEvent event)
    		throws CommandBuilderException;

    public abstract Runnable buildRunnable(Template domTemplate, NotificationRecipient[] toRecipients, NotificationRecipient[] ccRecipients, NotificationRecipient[] bccRecipients, NotificationEvent event)
    		throws CommandBuilderException;

    /**
     * @return the name of the medium
     */
    public abstract String getName();

    /**
     * Extract the distinct notification values for this medium type from the list of NotificationRecipient objects.
     *
     * @param recipients array of NotificationRecipient objects
     * @param medium medium type to search for of the recipients
     * @return Array of String objects
     */
    protected String[] getDistinctValues(NotificationRecipient[] recipients, NotificationMediumEnum medium) {

        // A LinkedHashSet drops repeated values but keeps first-seen order. For example, a, b, a
        // gives a, b.
        LinkedHashSet<String> valueSet = new LinkedHashSet<String>();

        // Pull the values from the recipients
        if (recipients != null) {
	        // A null array and null entries are skipped, so the result is never null. Empty input
	        // gives an empty array.
	        for (int i = 0; i < recipients.length; i++) {
	        	if (recipients[i] != null) {
			        String value = recipients[i].getNotificationMediumValue(medium);
			
			        // Blank values (null, empty, or whitespace only) are dropped, so recipients
			        // with no contact for this medium add nothing.
			        if (!StringUtils.isBlank(value)) {
			            valueSet.add(value);
			        }
	        	}
	        }
        }

        // Create and return the array of values
        String[] result = new String[valueSet.size()];
        valueSet.toArray(result);

        return result;
    }
}
