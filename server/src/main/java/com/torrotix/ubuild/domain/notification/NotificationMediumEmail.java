/*
 * Builds a runnable that sends one email notification. The recipient arrays are reduced to
 * distinct, non-blank email addresses, and a multi-section template supplies the subject and body,
 * both of which get the event as their property named event. The subject is rendered to a single
 * line here, but the body is given to the runnable as an unrendered template application. When To,
 * Cc and Bcc together yield no address, null is returned instead of a runnable. The shorter
 * overloads delegate here, passing null for the arrays they lack.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.command.CommandBuilderException;
import com.torrotix.ubuild.command.publishers.emailnotifier.SendEmailRunnable;
import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.template.MultiSectionTemplate;
import com.torrotix.ubuild.services.template.TemplateApplication;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Notification Medium
 */
public class NotificationMediumEmail extends NotificationMedium {

    private static Logger log = Logger.getLogger(NotificationMediumEmail.class);

	private static final long serialVersionUID = -1929772359027636377L;

    
    public NotificationMediumEmail() {
        super();
    }
    
    
    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationMedium#getName()
     */
    @Override
	public String getName() {
		return NotificationMediumEnum.EMAIL.getName();
	}
    
    
    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationMedium#buildRunnable(Template, NotificationRecipient[], NotificationEvent)
     */
    @Override
	public Runnable buildRunnable(Template domTemplate, NotificationRecipient[] toRecipients, NotificationEvent event)
    		throws CommandBuilderException {
    	// Null Cc and Bcc arrays are accepted because getDistinctValues returns an empty array for
    	// null input.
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
		// The runnable is created with the secure property values from ParameterResolver.
		SendEmailRunnable result = new SendEmailRunnable(ParameterResolver.getSecurePropertyValues());

        try {
            // Each array is deduplicated on its own, so an address that appears in both To and Cc
            // is kept in both.
            String[] toEmailArray = getDistinctValues(toRecipients, NotificationMediumEnum.EMAIL);
            toEmailArray = toEmailArray == null ? new String[0] : toEmailArray;
            String[] ccEmailArray = getDistinctValues(ccRecipients, NotificationMediumEnum.EMAIL);
            ccEmailArray = ccEmailArray == null ? new String[0] : ccEmailArray;
            String[] bccEmailArray = getDistinctValues(bccRecipients, NotificationMediumEnum.EMAIL);
            bccEmailArray = bccEmailArray == null ? new String[0] : bccEmailArray;

            // Return if we have no email addresses to send to
            if ((ccEmailArray.length + bccEmailArray.length + toEmailArray.length) == 0) {
            	// Reached only when the three arrays hold no address between them. For example,
            	// one To address with empty Cc and Bcc gives a total of 1, and building continues.
            	log.warn("No email addresses found for recipients, skipping email command");
                return null;
            }

            // The summary is built only when info logging is on. Each non-empty list is written as
            // a bracketed, comma-separated group followed by a newline.
            if (log.isInfoEnabled()) {
                StringBuilder msg = new StringBuilder("Medium Found ");
                msg.append(String.valueOf(toEmailArray.length + ccEmailArray.length + bccEmailArray.length)).append(" Email addresses:");
                if (toEmailArray.length > 0) {
	                msg.append("To: [");
	                for (int i = 0; i < toEmailArray.length; i++) {
	                	if (i > 0) {
	                		msg.append(",");
	                	}
	                    msg.append(toEmailArray[i]);
	                }
	                msg.append("]\n");
                }
                if (ccEmailArray.length > 0) {
	                msg.append("Cc: [");
	                for (int i = 0; i < ccEmailArray.length; i++) {
	                	if (i > 0) {
	                		msg.append(",");
	                	}
	                    msg.append(ccEmailArray[i]);
	                }
	                msg.append("]\n");
                }
                if (bccEmailArray.length > 0) {
	                msg.append("Bcc: [");
	                for (int i = 0; i < bccEmailArray.length; i++) {
	                	if (i > 0) {
	                		msg.append(",");
	                	}
	                    msg.append(bccEmailArray[i]);
	                }
	                msg.append("]\n");
                }
                log.info(msg.toString());
            }

            MultiSectionTemplate template = new MultiSectionTemplate(domTemplate);
            result.setToRecipientEmailArray(toEmailArray);
            result.setCcRecipientEmailArray(ccEmailArray);
            result.setBccRecipientEmailArray(bccEmailArray);

            // Pull out the subject from the template
            TemplateApplication subject = null;
            Template subjectTemplate = template.getTemplateSectionByName("Subject");
            // Used when the template has no Subject section.
            String subjectLine = "Notification from IBM TorroTix Build";
            if (subjectTemplate != null) {
    	        // The subject is rendered to a string right away with the US-ASCII argument,
    	        // whereas the body below gets null and is not rendered here.
    	        subject = new TemplateApplication(subjectTemplate, "US-ASCII");
        		subject.setProperty("event", event);
    	        subjectLine = subject.getString();
            }
            // Collapses each run of whitespace, including line breaks, into one space. For
            // example, Build 42, a line break and two spaces, then failed becomes Build 42 failed.
            subjectLine = compressWhitespace(subjectLine).trim();
            result.setSubject(subjectLine);

            // Pull out the body from the template
            Template bodyTemplate = template.getTemplateSectionByName("Body");
            if (bodyTemplate == null) {
                // Thrown inside the try block, so the catch below wraps it in a further
                // CommandBuilderException.
                throw new CommandBuilderException("The template text did not include a Body section marked by '## BEGIN SECTION Body' and '## END SECTION Body'.  Please add this section to your email notification template text.");
            }
	        TemplateApplication content = new TemplateApplication(bodyTemplate, null);
	        content.setProperty("event", event);
            // The TemplateApplication itself, not a rendered string, is stored on the runnable.
            result.setBody(content);
        }
        catch (Exception e) {
            // Any failure while reading the template or building the subject or body becomes a
            // CommandBuilderException.
            throw new CommandBuilderException(e);
        }
        
        return result;
	}
    
    
    /**
     * Compress whitespace (line feeds, carriage returns, tabs, etc.) within a string into a single space.
     *   Useful for building the subject line which cannot contain CR/LF.
     * @param s
     * @return
     */
    private String compressWhitespace(String s) {
        // StringTokenizer with its default delimiters splits on space, tab, newline, carriage
        // return and form feed. The tokens are rejoined with single spaces, and a blank input
        // yields an empty string.
        StringBuilder result = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(s);
        if (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.append(token);
        }
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.append(' ');
            result.append(token);
        }
        return result.toString();
    }
}
