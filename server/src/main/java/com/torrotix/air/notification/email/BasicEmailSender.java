/*
 * Turns a BasicEmailMessage into MIME parts and hands them to the EmailService. send logs the
 * recipients and rejects a message with no to, cc or bcc entries. It then normalises the subject,
 * parses addresses, writes the body to a temporary UTF-8 file wrapped as a data source, picks the
 * body's transfer encoding, builds one part per attachment, and calls sendEmail with no extra
 * headers. The temporary file and its streams are released in the finally block whether or not
 * sending succeeds.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.apache.log4j.Logger;

public class BasicEmailSender extends EmailSender {
    
    private static Logger logger = Logger.getLogger(BasicEmailSender.class);

    private static final long serialVersionUID = -1929772359027636378L;

    public BasicEmailSender(EmailService emailService) {
        super(emailService);
    }

    public void send(BasicEmailMessage email) throws NotificationException {
        StringBuilder msg = buildRecipientLogMessage(email);
        logger.debug(msg.toString());
        // The check uses the raw list sizes and runs before any temporary file exists, so a
        // message with no recipients leaves nothing to clean up.
        if ((email.getToList().size() + email.getCcList().size() + email
                .getBccList().size()) == 0) {
            throw new NotificationException(
                    "No email addresses found for recipients");
        }
        File tempFile = null;
        FileOutputStream fos = null;
        WrappedFileDataSource bodySource = null;
        try {
            // Get the email subject.
            String subjectLine = email.getSubject();
            // Collapse runs of whitespace and trim the subject line.
            subjectLine = compressWhitespace(subjectLine).trim();
            // Define the receivers of the e-mail.
            InternetAddress[] toAddressArray = getInternetAddresses(email
                    .getToList());
            InternetAddress[] ccAddressArray = getInternetAddresses(email
                    .getCcList());
            InternetAddress[] bccAddressArray = getInternetAddresses(email
                    .getBccList());
            // Generate the body part.
            String body = email.getBody();
            // The body goes through a temporary file rather than memory. deleteOnExit is a
            // fallback in case the delete in the finally block fails.
            tempFile = File.createTempFile("email", "temp");
            tempFile.deleteOnExit();
            fos = new FileOutputStream(tempFile);
            fos.write(body.getBytes("UTF-8"));
            // Closing the stream here and setting fos to null tells the finally block the stream
            // is already closed, so the finally block closes it only if writing failed.
            fos.close();
            fos = null;
            bodySource = new WrappedFileDataSource(tempFile, "text/plain",
                    "UTF-8");
            DataHandler bodyHandler = new DataHandler(bodySource);
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(bodyHandler);
            ContentType contentType = new ContentType(bodySource
                    .getContentType());
            // Explicitly set the Content-Type header of the body part.
            bodyPart.setHeader("Content-Type", contentType.toString());
            String primaryType = contentType.getPrimaryType();
            String encoding = contentType.getParameter("charset");
            String contentTransferEncoding;
            // Only a text type with a US-ASCII charset is sent as 7bit. Anything else, for example
            // text/plain with charset UTF-8, is base64-encoded so that non-ASCII bytes survive
            // transport.
            if ("text".equals(primaryType)
                    && "US-ASCII".equalsIgnoreCase(encoding)) {
                contentTransferEncoding = "7bit";
            }
            else {
                contentTransferEncoding = "base64";
            }
            bodyPart.setHeader("Content-Transfer-Encoding",
                    contentTransferEncoding);
            // Generate the attachment parts.
            List<MimeBodyPart> attachmentList = new ArrayList<MimeBodyPart>();
            for (Attachment attachment : email.getAttachmentList()) {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                DataSource source = null;
                source = attachment.createDataSource();
                messageBodyPart.setDataHandler(new DataHandler(source));
                // When the attachment reports no content type, the header is left to what the
                // DataHandler supplies.
                if (attachment.getContentType() != null) {
                    messageBodyPart.setHeader("Content-Type",
                            attachment.getContentType());
                }
                messageBodyPart.setFileName(attachment.getFileName());
                // The disposition is set to attachment for every part.
                messageBodyPart.setDisposition("attachment");
                attachmentList.add(messageBodyPart);
            }
            MimeBodyPart[] attachmentPartArray = new MimeBodyPart[attachmentList
                    .size()];
            attachmentList.toArray(attachmentPartArray);
            // Send the e-mail
            getEmailService().sendEmail(toAddressArray, ccAddressArray,
                    bccAddressArray, subjectLine, bodyPart,
                    attachmentPartArray, new HashMap<String, String>());
        }
        catch (NotificationException e) {
            // Just re-throw these errors so that we don't lose the
            // specific information contained within.
            throw e;
        }
        catch (RuntimeException e) {
            // Just re-throw.
            throw e;
        }
        catch (Exception e) {
            // Any other checked exception, such as an I/O or MIME failure, is logged and wrapped
            // in a NotificationException that keeps the cause.
            logger.warn("Unable to send email: " + e.getMessage(),
                    e);
            throw new NotificationException(e.getMessage(), e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                    logger.warn(
                            "Unable to close output stream: " + e.getMessage(),
                            e);
                }
            }
            // Failures while closing are only logged, so that cleanup always reaches the delete of
            // the temporary file.
            if (bodySource != null) {
                try {
                    bodySource.getInputStream().close();
                }
                catch (Exception e) {
                    logger.warn("Unable to close input stream: " + e.getMessage(),
                            e);
                }
            }
            // Delete the temporary file
            if (tempFile != null) {
                // A failed delete is logged, not thrown, so it never hides the outcome of the
                // send.
                if (!tempFile.delete()) {
                    logger.warn("Unable to delete temporary file '"
                            + tempFile.getPath() + "'.");
                }
            }
        }
    }
    
}
