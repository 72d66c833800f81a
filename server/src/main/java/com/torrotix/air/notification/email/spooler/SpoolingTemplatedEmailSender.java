/*
 * Spools a templated email to disk instead of sending it. Each call renders the subject and body,
 * builds a multipart MIME message with the body first and any attachments after it, and writes
 * that message into a fresh mail-<UUID> directory under the spool manager's working directory. The
 * body is first rendered into a body.temp file there and wrapped in a WrappedFileDataSource, so
 * the MIME body part reads it back when the message is written to the file named message. A _ready
 * file is written only after that, and body.temp is removed in the finally block whether or not
 * the call succeeds.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.Attachment;
import com.torrotix.air.notification.email.EmailSender;
import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.email.WrappedFileDataSource;
import com.torrotix.air.notification.template.TemplateApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class 
SpoolingTemplatedEmailSender 
extends EmailSender {
    private static Logger logger = Logger.getLogger(SpoolingTemplatedEmailSender.class);

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final long serialVersionUID = -1929772359027636377L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * The spool manager.
     */
    private EmailSpoolManager spoolManager = null;

    //----------------------------------------------------------------------------------------------
    public 
    SpoolingTemplatedEmailSender(EmailSpoolManager spoolManager) {
    	// The spool manager must be non-null, because its email service is read for the superclass
    	// before the field is assigned; a null argument fails with a NullPointerException.
    	super(spoolManager.getEmailService());
    	
        this.spoolManager = spoolManager;
    }
        
    //----------------------------------------------------------------------------------------------
    /**
     * Writes the email into the spool directory so that it can be sent later.
     *
     * @exception   NotificationException  if there is a problem while spooling the email.
     */
    public void 
    send(TemplatedEmailMessage email)
    throws NotificationException {
        StringBuilder msg = buildRecipientLogMessage(email);
        logger.debug(msg.toString());

        // This check runs before any directory or file is created, so an email with no To, Cc or
        // Bcc address leaves nothing in the spool.
        if (email.getToList().size() + email.getCcList().size() + email.getBccList().size() == 0) {
            throw new NotificationException("No email addresses found for recipients");
        }

        File tempFile = null;
        FileOutputStream fos = null;
        WrappedFileDataSource bodySource = null;
        try {
        	// A random UUID gives each call its own directory, so separate sends never share a
        	// body.temp or message file.
        	UUID dirSuffix = UUID.randomUUID();
        	File currentSpooledMailDir = new File(spoolManager.getWorkingDir(), "mail-" + dirSuffix);
			currentSpooledMailDir.mkdir();
			
            // Subject
            TemplateApplication subject = email.getSubject();
            String subjectLine = subject.getString();
            // The rendered subject goes through the inherited compressWhitespace helper and is
            // then trimmed before it becomes the Subject header.
            subjectLine = compressWhitespace(subjectLine).trim();
            
            // Recipients (convert the list of recipients to an array).
            InternetAddress[] toAddressArray = getInternetAddresses(email.getToList());

            InternetAddress[] ccAddressArray = getInternetAddresses(email.getCcList());

            InternetAddress[] bccAddressArray = getInternetAddresses(email.getBccList());

            // Create the body part template application.
            TemplateApplication body = email.getBody();
            
            tempFile = new File(currentSpooledMailDir + "/" + "body.temp");
            fos = new FileOutputStream(tempFile);
            body.writeTo(fos);
            // The stream is nulled after closing so the finally block does not close it a second
            // time.
            fos.close();
            fos = null;
            
            bodySource = new WrappedFileDataSource(
            		tempFile, 
					body.getContentType(),
					body.getEncoding());
            
            DataHandler bodyHandler = new DataHandler(bodySource);

            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(bodyHandler);
            // The Content-Type header is parsed from the data source's content type, which comes
            // from the body template.
            ContentType contentType = new ContentType(bodySource.getContentType());
            bodyPart.setHeader("Content-Type", contentType.toString());
            
            String[] propNameArray = body.getPropertyNameArray();
            
            Map<String, String> headerProperties = new HashMap<String, String>();

            for (int i = 0; i < propNameArray.length; i++) {
                // Only body properties whose trimmed, upper-cased name starts with X- become
                // message headers, and the map key keeps the name's original spelling. For
                // example, X-Priority is copied, while a property named subject is not.
                if (propNameArray[i].trim().toUpperCase().startsWith("X-")) {
                    headerProperties.put(
                            propNameArray[i], 
                            body.getProperty(propNameArray[i]).toString());
                }
            }
            
            String primaryType = contentType.getPrimaryType();
            String encoding = contentType.getParameter("charset");
            String contentTransferEncoding;
            // For example, text/plain; charset=us-ascii gives 7bit because the charset comparison
            // ignores case. Either text/html; charset=UTF-8 or a text type with no charset
            // parameter gives base64.
            if ("text".equals(primaryType) 
                    && "US-ASCII".equalsIgnoreCase(encoding)) {
                contentTransferEncoding = "7bit";
            }
            else {
                contentTransferEncoding = "base64";
            }
            bodyPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);



            // Create the attachment body parts.
            List<MimeBodyPart> attachmentList = new ArrayList<MimeBodyPart>();
            for (   Iterator<Attachment> i = email.getAttachmentList().iterator();
                    i.hasNext(); ) {
                Attachment attachment = i.next();

                MimeBodyPart messageBodyPart = new MimeBodyPart();
                
                DataSource source = attachment.createDataSource();
                messageBodyPart.setDataHandler(new DataHandler(source));
                
                // Each of these headers is set only when the attachment supplies a value;
                // otherwise it is left to JavaMail's defaults.
                if (attachment.getContentType() != null) {
                    messageBodyPart.setHeader(
                            "Content-Type", 
                            attachment.getContentType());
                }
                
                if (attachment.getContentTransferEncoding() != null) {
                    messageBodyPart.setHeader(
                            "Content-Transfer-Encoding", 
                            attachment.getContentTransferEncoding());
                }
                
                messageBodyPart.setFileName(attachment.getFileName());
                // When no disposition is given, the part is marked as an attachment.
                if (attachment.getDisposition() != null) {
                    messageBodyPart.setDisposition(attachment.getDisposition());
                }
                else {
                    messageBodyPart.setDisposition(Part.ATTACHMENT);
                }
                if (attachment.getContentId() != null) {
                    messageBodyPart.setContentID(attachment.getContentId());
                }

                attachmentList.add(messageBodyPart);
            }
            MimeBodyPart[] attachmentPartArray = new MimeBodyPart[attachmentList.size()];
            attachmentList.toArray(attachmentPartArray);

            // Create the message and write it to the spool directory.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));

            // A null address array skips that recipient type. The count check above guarantees
            // that at least one list was non-empty, not that every array is non-null.
            if (toAddressArray != null) {
                logger.debug("sendEmail() to: " + Arrays.asList(toAddressArray));
                message.addRecipients(Message.RecipientType.TO, toAddressArray);
            }
            
            if (ccAddressArray != null) {
                logger.debug("sendEmail() cc: " + Arrays.asList(ccAddressArray));
                message.addRecipients(Message.RecipientType.CC, ccAddressArray);
            }

            if (bccAddressArray != null) {
                logger.debug("sendEmail() bcc: " + Arrays.asList(bccAddressArray));
                message.addRecipients(Message.RecipientType.BCC, bccAddressArray);
            }
            // The subject is encoded as UTF-8 whatever the body's charset is.
            message.setSubject(subjectLine, "UTF-8");
            message.setHeader("X-Mailer", "Anthill3");
            message.setSentDate(new Date());

            // These headers are applied after the fixed X-Mailer header, and setHeader replaces an
            // existing value, so a body property named X-Mailer overrides it.
            Set<Map.Entry<String, String>> entrySet = headerProperties.entrySet();
            Iterator<Map.Entry<String, String>> it = entrySet.iterator();
            
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String propName = entry.getKey();
                String propValue = entry.getValue();
                message.setHeader(propName, propValue);
            }

            // The body part goes first, then the attachments in the order the email lists them.
            MimeMultipart multipart = new MimeMultipart();
            // Add the part for the email body.
            multipart.addBodyPart(bodyPart);
            // Add the attachment parts.
            for (   Iterator<MimeBodyPart> i = attachmentList.iterator();
                    i.hasNext(); ) {
                MimeBodyPart messageBodyPart = i.next();
                multipart.addBodyPart(messageBodyPart);
            }
            // Add the multipart to the message.
            message.setContent(multipart);
            
            File messageTempFile = new File(currentSpooledMailDir, "message");
            
            fos = new FileOutputStream(messageTempFile);
            // Writing the message reads the body back from body.temp through its data source, so
            // that file must still exist at this point; it is deleted only in the finally block.
            message.writeTo(fos);
            fos.close();
            fos = null;
            
            // Marker file signalling that the spooled message is complete.
            File readyTempFile = new File(currentSpooledMailDir, "_ready");
            
            // The marker is written only after the message file has been closed, so if any earlier
            // step throws, the directory has no _ready file.
            BufferedWriter bufferedWriter = 
            		new BufferedWriter(new FileWriter(readyTempFile));
            bufferedWriter.write("_ready");
            bufferedWriter.flush();
            bufferedWriter.close();
        }
        catch (IOException e) {
            // I/O failures are wrapped without logging, while any other exception is logged as a
            // warning and then wrapped with its message.
            throw new NotificationException(e);        
        }
        catch (Exception e) {
            logger.warn("Unable to send email: " + e.getMessage(), e);
            throw new NotificationException(e.getMessage(), e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                    logger.warn("Unable to close output stream: " 
                            + e.getMessage(), e);
                }
            }
			// This calls getInputStream on the body source and closes the result before the
			// temporary file is deleted. A failure here is only logged, so it does not replace the
			// outcome of the send.
			if (bodySource != null) {
				try {
					bodySource.getInputStream().close();
				}
				catch (Exception e) {
					logger.warn("Unable to close input stream: " 
							+ e.getMessage(), e);
				}
			}
			// This runs on success and on failure alike, and a failed delete is logged rather than
			// thrown.
			if (tempFile != null && tempFile.exists()) {
			    if (!tempFile.delete()) {
			        logger.warn("Unable to delete temporary file '" 
						+ tempFile.getPath() + "'.");
	        	}
			}
        }
    }
}
