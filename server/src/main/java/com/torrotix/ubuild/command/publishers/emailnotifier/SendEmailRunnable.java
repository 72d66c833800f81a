package com.torrotix.ubuild.command.publishers.emailnotifier;

import com.torrotix.ubuild.services.email.EmailService;
import com.torrotix.ubuild.services.email.WrappedFileDataSource;
import com.torrotix.ubuild.services.template.TemplateApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A email-sender task packaged for execution in a separate thread.
 * 
 */
public class SendEmailRunnable implements Runnable {

    /**
     * Logging
     */
    private static final Logger log 
            = Logger.getLogger(SendEmailRunnable.class.getName());

    /**
     * Settings
     */
    private String[] toRecipientArray;
    private String[] ccRecipientArray;
    private String[] bccRecipientArray;
    private String subject;
    private TemplateApplication body;

    /**
     * Constructor
     * @param secureValues 
     * 
     */
    public SendEmailRunnable(Set<String> secureValues) {
    }

    
    /**
     * Sets the recipient-mail address array for newly submitted email delivery.
     * @param recipientArray the array of e-mail address strings to use.
     * @deprecated Use setToRecipientEmailArray instead.
     */
    @Deprecated
    public void setRecipientEmailArray(String[] recipientArray) {
        setToRecipientEmailArray(recipientArray);
    }


    /**
     * Sets the recipient-mail address array for newly submitted email delivery.
     * @param recipientArray the array of e-mail address strings to use.
     */
    public void setToRecipientEmailArray(String[] recipientArray) {
        // The array is cloned so later changes to the caller's array do not alter the recipients.
        // Null stays null.
        toRecipientArray = (recipientArray == null ? null : recipientArray.clone());
    }


    /**
     * Sets the cc-recipient-mail address array for newly submitted email delivery.
     * @param recipientArray the array of e-mail address strings to use.
     */
    public void setCcRecipientEmailArray(String[] recipientArray) {
        ccRecipientArray = (recipientArray == null ? null : recipientArray.clone());
    }


    /**
     * Sets the bcc-recipient-mail address array for newly submitted email delivery.
     * @param recipientArray the array of e-mail address strings to use.
     */
    public void setBccRecipientEmailArray(String[] recipientArray) {
        bccRecipientArray = (recipientArray == null ? null : recipientArray.clone());
    }

    
    /**
     * Converts a string-array of e-mail addresses to an internet-address array.
     * @param emailArray the Array to convert to an InternetAddress array.
     * @return an internet address array representing the addresses in the specified array.
     */
    private InternetAddress[] getInternetAddresses(String[] emailArray) {
        // Null input gives null, not an empty array. Addresses that fail to parse are logged and
        // dropped, so the result can be shorter than the input, or empty.
        InternetAddress result[] = null;
        
        if (emailArray != null) {
            // create the e-mail addresses
            List<InternetAddress> emailList = new ArrayList<InternetAddress>();
            
            for (int i = 0; i < emailArray.length; i++) {
                // parse away!
                try {
                    emailList.add(new InternetAddress(emailArray[i]));
                }
                catch (AddressException ae) {
                    log.error("Error parsing e-mail address: " + ae.getMessage());
                }
            }
            
            result = new InternetAddress[emailList.size()];
            result = emailList.toArray(result);
        }
        
        return result;
    }

    /**
     * Runs the mail task.
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Declared outside the try so the finally block can release them on every path.
        File tempFile = null;
        FileOutputStream fos = null;
        WrappedFileDataSource bodySource = null;
        
        try {
            // get the relevant parameters
            EmailService service = EmailService.getInstance();
            
            InternetAddress[] toAddressArray = getInternetAddresses(toRecipientArray);
            InternetAddress[] ccAddressArray = getInternetAddresses(ccRecipientArray);
            InternetAddress[] bccAddressArray = getInternetAddresses(bccRecipientArray);
            
            // copy content to temporary file
            tempFile = File.createTempFile("email", "mail");
            fos = new FileOutputStream(tempFile);
            // body must be set before run. A null body throws NullPointerException, which passes
            // through unwrapped, and the finally block still removes the temp file.
            body.writeTo(fos);
            // The stream is closed and nulled before the file is read back, so the finally block
            // does not close it a second time.
            fos.close();
            fos = null;
            
            // create data source and data handler for content
            bodySource = new WrappedFileDataSource(tempFile, body.getContentType(), body.getEncoding());
            DataHandler bodyHandler = new DataHandler(bodySource);
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(bodyHandler);
            
            // preserve the content-type and content-transfer-encoding properties from the original message
            ContentType contentType = bodySource.getContentTypeParam();
            
            // set the content-type header to the original one
            bodyPart.setHeader("Content-Type", contentType.toString());
            
            // modify the content-transfer-encoding header to 'auto-detect' 7-bit / quoted-printable
            String primaryType = contentType.getPrimaryType();
            String encoding = contentType.getParameter("charset");
            String contentTransferEncoding;
            // Only a text type with a US-ASCII charset is sent as 7bit. Any other type or charset,
            // including a missing charset (getParameter returns null), uses quoted-printable.
            if ("text".equals(primaryType) && "US-ASCII".equalsIgnoreCase(encoding)) {
                contentTransferEncoding = "7bit";
            }
            else {
                // encode content-transfer-encoding value to quoted-printable
                contentTransferEncoding = "quoted-printable";
            }
            bodyPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
            
            // pass template properties starting with "X-" on as mail headers
            Map<String, String> headerProperties = new HashMap<String, String>();
            Map propertyMap = body.getPropertyMap();
            Iterator elementIterator = propertyMap.entrySet().iterator();
            while (elementIterator.hasNext()) {
                Map.Entry element = (Entry) elementIterator.next();
                // Keys must be Strings, or the cast throws ClassCastException. They are trimmed
                // before matching and used trimmed as header names. The prefix match ignores case,
                // so "x-priority" qualifies. A null value throws NullPointerException.
                String key = ((String)element.getKey()).trim();
                Object value = element.getValue();
                
                if (StringUtils.startsWithIgnoreCase(key, "X-")) {
                    headerProperties.put(key, value.toString());
                }
            }
            
            // send the mail message
            MimeBodyPart[] attachmentPartArray = new MimeBodyPart[0];
            // No attachments are sent; an empty array is passed instead.
            service.sendEmail(toAddressArray, ccAddressArray, bccAddressArray, subject, bodyPart, attachmentPartArray, headerProperties);
        }
        catch (RuntimeException e) {
            // passthrough
            throw e;
        }
        catch (Exception e) {
            // wrap to runtime exception
            log.warn("Unable to send email: " + e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        finally {
            // close the streams and delete the temporary file
            try {
                // Each cleanup step has its own try, so one failure does not skip the rest. File
                // deletion runs last, after both streams are closed.
                if (fos != null) {
                    fos.close();
                }
            }
            catch (Exception e) {
                // ignored
                log.warn("Unable to close output stream: " + e.getMessage(), e);
            }
            try {
                if (bodySource != null) {
                    bodySource.getInputStream().close();
                }
            }
            catch (Exception e) {
                // ignored
                log.warn("Unable to close input stream: " + e.getMessage(), e);
            }
            // A failed delete is only logged, and the temporary file is left behind.
            if (tempFile != null && !tempFile.delete()) {
                log.warn("Unable to delete temporary file '" + tempFile.getPath() + "'.");
            }
        }
    }


    /**
     * Gets the body.
     * @return body The body to get.
     */
    public TemplateApplication getBody() {
        return body;
    }


    /**
     * Sets the body.
     * @param body The body to set.
     */
    public void setBody(TemplateApplication body) {
        this.body = body;
    }


    /**
     * Gets the subject.
     * @return subject The subject to get.
     */
    public String getSubject() {
        return subject;
    }


    /**
     * Sets the subject.
     * @param subject The subject to set.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
}
