/*
 * Email message whose subject and body are plain strings supplied at construction, with
 * recipients, attachments and context kept by the EmailMessage base class.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BasicEmailMessage extends EmailMessage {

    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(BasicEmailMessage.class);

    private static final long serialVersionUID = -1929772359027636377L;

    private String subject = null;
    private String body = null;

    public BasicEmailMessage(String subject, String body,
            List<String> toList, List<String> ccList,
            List<String> bccList, List<Attachment> attachmentList,
            Map<String, Object> context) throws NotificationException {

        // The subject and body are stored exactly as given. BasicEmailSender trims the subject and
        // collapses its whitespace when sending.
        super(context, toList, ccList, bccList, attachmentList);

        this.subject = subject;
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

}
