package com.torrotix.air.notification.email;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public abstract class EmailSender {
    
    private static Logger logger = Logger.getLogger(EmailSender.class);

    /**
     * The email service.
     */
    private EmailService emailService = null;

    /**
     * Constructor.
     * 
     * @param emailService
     *            the email service; can't be null.
     */
    public EmailSender(EmailService emailService) {
        // The field is assigned and then checked, so the constructor throws a NullPointerException
        // for null and getEmailService never returns null afterwards.
        this.emailService = emailService;
        if (this.emailService == null) {
            throw new NullPointerException("EmailService can't be null");
        }
    }

    /**
     * Get the email service used by this email sender.
     * 
     * @return the email service; can't be null.
     */
    public EmailService getEmailService() {
        return emailService;
    }
    
    /**
     * Builds a log message listing the recipients of the email.
     * @param email
     *            the email message.
     * @return the log message.
     */
    protected StringBuilder buildRecipientLogMessage(TemplatedEmailMessage email) {
        // Example output: "Medium Found 2 Email addresses:To: [a@x]\nCc: [b@y]\n". There is no
        // space after the colon, and Bcc addresses are logged too. The lists must be non-null.
        StringBuilder msg = new StringBuilder("Medium Found ");
        msg.append((String.valueOf(email.getToList().size()
                + email.getCcList().size() + email.getBccList().size())));
        msg.append(" Email addresses:");
        if (email.getToList().size() > 0) {
            msg.append("To: [");
            for (int i = 0; i < email.getToList().size(); i++) {
                if (i > 0) {
                    msg.append(",");
                }
                msg.append(email.getToList().get(i));
            }
            msg.append("]\n");
        }
        if (email.getCcList().size() > 0) {
            msg.append("Cc: [");
            for (int i = 0; i < email.getCcList().size(); i++) {
                if (i > 0) {
                    msg.append(",");
                }
                msg.append(email.getCcList().get(i));
            }
            msg.append("]\n");
        }
        if (email.getBccList().size() > 0) {
            msg.append("Bcc: [");
            for (int i = 0; i < email.getBccList().size(); i++) {
                if (i > 0) {
                    msg.append(",");
                }
                msg.append(email.getBccList().get(i));
            }
            msg.append("]\n");
        }
        return msg;
    }
    
    /**
     * Builds a log message listing the recipients of the email.
     * @param email
     *            the email message.
     * @return the log message.
     */
    protected StringBuilder buildRecipientLogMessage(BasicEmailMessage email) {
        // This builds the same text as the TemplatedEmailMessage overload and must stay in step
        // with it.
        StringBuilder msg = new StringBuilder("Medium Found ");
        msg.append((String.valueOf(email.getToList().size()
                + email.getCcList().size() + email.getBccList().size())));
        msg.append(" Email addresses:");
        if (email.getToList().size() > 0) {
            msg.append("To: [");
            for (int i = 0; i < email.getToList().size(); i++) {
                if (i > 0) {
                    msg.append(",");
                }
                msg.append(email.getToList().get(i));
            }
            msg.append("]\n");
        }
        if (email.getCcList().size() > 0) {
            msg.append("Cc: [");
            for (int i = 0; i < email.getCcList().size(); i++) {
                if (i > 0) {
                    msg.append(",");
                }
                msg.append(email.getCcList().get(i));
            }
            msg.append("]\n");
        }
        if (email.getBccList().size() > 0) {
            msg.append("Bcc: [");
            for (int i = 0; i < email.getBccList().size(); i++) {
                if (i > 0) {
                    msg.append(",");
                }
                msg.append(email.getBccList().get(i));
            }
            msg.append("]\n");
        }
        return msg;
    }
    
    /**
     * Compresses whitespace in a string.
     * 
     * @param s
     *            the string to compress; can't be null.
     * @return the compressed string.
     */
    protected String compressWhitespace(String s) {
        // The default delimiters are space, tab, newline, carriage return and form feed. For
        // example, " Build \t 42\n failed " becomes "Build 42 failed". A null argument throws a
        // NullPointerException.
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
    
    /**
     * Get an array of InternetAddress objects based on a list of email address
     * strings. Addresses that can't be parsed are logged and skipped.
     * 
     * @param emailArray
     *            the list of email addresses.
     * @return the array of InternetAddress objects, or null if the list is null.
     */
    protected InternetAddress[] getInternetAddresses(
            List<String> emailArray) {
        // A null list gives null, and an empty list gives an empty array.
        InternetAddress[] result = null;
        if (emailArray != null) {
            List<InternetAddress> emailList = new ArrayList<InternetAddress>();
            for (int i = 0; i < emailArray.size(); i++) {
                try {
                    emailList.add(new InternetAddress(emailArray
                            .get(i)));
                }
                catch (AddressException ae) {
                    // Only the message is logged and the entry is dropped, so the result can be
                    // shorter than the input, even empty.
                    logger.error("Error parsing e-mail address: "
                            + ae.getMessage());
                }
            }
            result = new InternetAddress[emailList.size()];
            result = emailList.toArray(result);
        }
        return result;
    }

}
