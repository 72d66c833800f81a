/*
 * Base class for senders that deliver a TemplatedEmailMessage through an EmailService, which must
 * not be null; each subclass supplies send. It gives subclasses three helpers. One builds a log
 * line listing the to, cc and bcc addresses. One collapses whitespace. One turns address strings
 * into InternetAddress objects and skips any string that fails to parse.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public abstract class TemplatedEmailSender {
    private static Logger logger = Logger.getLogger(TemplatedEmailSender.class);
    
    private EmailService emailService = null;
    
    public TemplatedEmailSender(EmailService emailService) {
        this.emailService = emailService;
        
        // The field is assigned before this check, but a null service still makes construction
        // fail with NullPointerException.
        if (emailService == null) {
            throw new NullPointerException("EmailService can't be null");
        }
    }
    
    public EmailService getEmailService() {
        return emailService;
    }

    public abstract void send(TemplatedEmailMessage email) throws NotificationException;
    
    protected StringBuilder buildRecipientLogMessage(TemplatedEmailMessage email)
    {
        StringBuilder msg = new StringBuilder("Medium Found ");
        // The count is the sum of the three list sizes, so an address that appears in two lists is
        // counted twice. For example, two To addresses and one Cc address give "Medium Found 3
        // Email addresses:".
        msg.append(String.valueOf(email.getToList().size() + email.getCcList().size() + email.getBccList().size()));
        msg.append(" Email addresses:");
        // Each non-empty list adds a section such as "To: [a,b]" and a newline, and empty lists
        // are left out. The first section follows the colon directly, with no space.
        if (email.getToList().size() > 0)
        {
            msg.append("To: [");
            for (int i = 0; i < email.getToList().size(); i++)
            {
                if (i > 0)
                {
                    msg.append(",");
                }         
                msg.append(email.getToList().get(i));
            }
            msg.append ("]\n");
        }
        if (email.getCcList().size() > 0)
        {
            msg.append("Cc: [");
            for (int i = 0; i < email.getCcList().size(); i++)
            {
                if (i > 0)
                {
                    msg.append(",");
                }         
                msg.append(email.getCcList().get(i));
            }
            msg.append ("]\n");
        }
        if (email.getBccList().size() > 0)
        {
            msg.append("Bcc: [");
            for (int i = 0; i < email.getBccList().size(); i++)
            {
                if (i > 0)
                {
                    msg.append(",");
                }         
                msg.append(email.getBccList().get(i));
            }
            msg.append ("]\n");
        }
        
        return msg;
    }    
    
    /**
     * Compress all the whitespace (space, tab, newline)
     * 
     * @param s - text to compress
     * @return the text with each run of whitespace replaced by a single space
     */
    protected String compressWhitespace(String s) {
        StringBuilder result = new StringBuilder();
        // StringTokenizer with its default delimiters splits on space, tab, newline, carriage
        // return and form feed, and drops empty tokens, so leading and trailing whitespace also
        // disappears. For example, "  a\t\tb \n" becomes "a b", and input that is all whitespace
        // gives an empty string.
        StringTokenizer tokenizer = new StringTokenizer(s);
        
        // The first token is appended before the loop, so the separator goes only between tokens.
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
     * @param emailArray
     * @return InternetAddress[] of the parseable addresses, null if emailArray is null
     */
    protected InternetAddress[] getInternetAddresses(List<String> emailArray)
    {
        // The result is null only for a null list. An empty list, or one where every entry fails
        // to parse, gives an empty array.
        InternetAddress[] result = null;
        if (emailArray != null)
        {
            List<InternetAddress> emailList = new ArrayList<InternetAddress>();
            for (int i = 0; i < emailArray.size(); i++)
            {
                try
                {
                    emailList.add(new InternetAddress(emailArray.get(i)));
                }
                catch (AddressException ae)
                {
                    // An entry that fails to parse is logged and skipped, so the result can be
                    // shorter than the input and its positions may not match the input's.
                    logger.error("Error parsing e-mail address: " + ae.getMessage()); 
                }
            }
            
            result = new InternetAddress[emailList.size()];
            // toArray fills the presized array in place, keeping the parsed addresses in input
            // order.
            result = emailList.toArray(result);
        }
        
        return result;
    }    
}
