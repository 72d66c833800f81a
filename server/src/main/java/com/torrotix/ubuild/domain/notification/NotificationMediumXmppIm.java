/*
 * Builds a runnable that sends one IM notification. Because an IM message has no copy fields, To,
 * Cc and Bcc recipients are merged into one list and reduced to distinct, non-blank IM ids in
 * first-seen order. When no id is found, null is returned instead of a runnable. The Body section
 * of the multi-section template is passed to the runnable unrendered, with the event set as its
 * event property.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.command.CommandBuilderException;
import com.torrotix.ubuild.command.publishers.xmppimnotifier.SendXmppImRunnable;
import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.template.MultiSectionTemplate;
import com.torrotix.ubuild.services.template.TemplateApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Notification Medium
 */
public class NotificationMediumXmppIm extends NotificationMedium {
    private static Logger log = Logger.getLogger(NotificationMediumXmppIm.class);

	private static final long serialVersionUID = -1929772359027636377L;

    
    public NotificationMediumXmppIm() {
        super();
    }
    
    
    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationMedium#getName()
     */
    @Override
	public String getName() {
		return NotificationMediumEnum.IM.getName();
	}
    
    
    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationMedium#buildRunnable(Template, NotificationRecipient[], NotificationEvent)
     */
    @Override
	public Runnable buildRunnable(Template domTemplate, NotificationRecipient[] toRecipients, NotificationEvent event) 
    		throws CommandBuilderException {
    	return buildRunnable(domTemplate, toRecipients, null, null, event);
    }

    
    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationMedium#buildRunnable(Template, NotificationRecipient[], NotificationRecipient[], NotificationEvent)
     */
    @Override
	public Runnable buildRunnable(Template domTemplate, NotificationRecipient[] toRecipients, NotificationRecipient[] ccRecipients, NotificationEvent event) 
    		throws CommandBuilderException {
    	return buildRunnable(domTemplate, toRecipients, ccRecipients, null, event);
    }
    
    
    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationMedium#buildRunnable(Template, NotificationRecipient[], NotificationRecipient[], NotificationRecipient[], NotificationEvent)
     */
    @Override
	public Runnable buildRunnable(Template domTemplate, NotificationRecipient[] toRecipients, NotificationRecipient[] ccRecipients, NotificationRecipient[] bccRecipients, NotificationEvent event) 
    		throws CommandBuilderException {
		// The secure property values come from the protected getSecureProperties, which a subclass
		// may override.
		SendXmppImRunnable result = new SendXmppImRunnable(getSecureProperties());
    	
        try {
        	// Null arrays become empty ones so the merge loops below need no null checks. Null
        	// elements inside an array are still copied and are later skipped by
        	// getDistinctValues.
        	toRecipients = toRecipients == null ? new NotificationRecipient[0] : toRecipients;
        	ccRecipients = ccRecipients == null ? new NotificationRecipient[0] : ccRecipients;
        	bccRecipients = bccRecipients == null ? new NotificationRecipient[0] : bccRecipients;
        	
            List<NotificationRecipient> recipientList = new ArrayList<NotificationRecipient>();
            for (int i = 0; i < toRecipients.length; i++) {
            	recipientList.add(toRecipients[i]);
            }
            for (int i = 0; i < ccRecipients.length; i++) {
            	recipientList.add(ccRecipients[i]);
            }
            for (int i = 0; i < bccRecipients.length; i++) {
            	recipientList.add(bccRecipients[i]);
            }
            NotificationRecipient[] recipients = new NotificationRecipient[recipientList.size()];
            recipients = recipientList.toArray(recipients);
            
            // For example, if To holds ids a and b and Bcc holds b and a blank id, the result is a
            // then b, with the repeat and the blank dropped.
            String[] idArray = getDistinctValues(recipients, NotificationMediumEnum.IM);

            // Return if we have no IM ids to send to
            if (idArray.length == 0) {
            	log.warn("No IM ids found for recipients, skipping IM command");
                return null;
            }

            // The id summary is built only when info logging is on.
            if (log.isInfoEnabled()) {
	            StringBuilder msg = new StringBuilder("Medium Found ");
	            msg.append(idArray.length).append(" IM ids: ");
	            if (idArray.length > 0) {
		            msg.append(idArray[0]);
	            }
            	// Starts at one because the first id was written above without a leading
            	// separator.
            	for (int i = 1; i < idArray.length; i++) {
            		msg.append(", ");
            		msg.append(idArray[i]);
            	}
	            log.info(msg.toString());
            }

            MultiSectionTemplate template = new MultiSectionTemplate(domTemplate);
            // Only the id array reaches the runnable; the recipient objects are not passed on.
            result.setRecipientArray(idArray);

            // Pull out the body from the template
            Template bodyTemplate = template.getTemplateSectionByName("Body");
	        // Created without the second argument the email medium passes, and not rendered here.
	        TemplateApplication content = new TemplateApplication(bodyTemplate);
	        content.setProperty("event", event);
	        result.setBody(content);
        }
        catch (Exception e) {
            // Any failure in merging, template parsing or body setup is wrapped as a
            // CommandBuilderException.
            throw new CommandBuilderException(e);
        }
        
        return result;
	}
    
    
    /**
     * 
     * @return the set of secure property values
     */
    protected Set<String> getSecureProperties() {
    	// Delegates to ParameterResolver, the same source the email medium calls directly.
    	return ParameterResolver.getSecurePropertyValues();
    }
}
