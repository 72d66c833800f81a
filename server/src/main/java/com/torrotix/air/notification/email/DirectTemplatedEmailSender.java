/*
 * Sends a TemplatedEmailMessage through the EmailService, rendering its subject and body templates
 * directly. The flow matches the basic sender: recipients are logged and must not all be empty,
 * and the subject is rendered and normalised. The body template writes into a temporary file whose
 * content type and charset come from the template, and the file is cleaned up in the finally
 * block. In addition, template properties whose names begin with X- are forwarded as extra mail
 * headers, and no attachment parts are sent.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.template.TemplateApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.apache.log4j.Logger;

public class DirectTemplatedEmailSender extends EmailSender {

    private static Logger logger = Logger.getLogger(DirectTemplatedEmailSender.class);

    private static final long serialVersionUID = -1929772359027636377L;

    public DirectTemplatedEmailSender(EmailService emailService) {
        super(emailService);
    }

    public void send(TemplatedEmailMessage email) throws NotificationException {
        StringBuilder msg = buildRecipientLogMessage(email);
        logger.debug(msg.toString());
        if ((email.getToList().size() + email.getCcList().size() + email
            .getBccList().size()) == 0) {
          throw new NotificationException(
              "No email addresses found for recipients");
        }
        File tempFile = null;
        FileOutputStream fos = null;
        WrappedFileDataSource bodySource = null;
        try {
          // Generate the subject line.
          TemplateApplication subject = email.getSubject();
          // The rendered text may span lines. For example, a subject rendered as two indented
          // lines 'Order' and 'shipped' ends up as 'Order shipped' after the next step.
          String subjectLine = subject.getString();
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
          TemplateApplication body = email.getBody();
          tempFile = File.createTempFile("email", "temp");
          tempFile.deleteOnExit();
          fos = new FileOutputStream(tempFile);
          // The template writes its rendered body straight into the file, and the template's own
          // content type and encoding describe those bytes to the data source.
          body.writeTo(fos);
          // Closing the stream here and clearing fos keeps the finally block from closing it a
          // second time.
          fos.close();
          fos = null;
          bodySource = new WrappedFileDataSource(tempFile,
              body.getContentType(), body.getEncoding());
          DataHandler bodyHandler = new DataHandler(bodySource);
          MimeBodyPart bodyPart = new MimeBodyPart();
          bodyPart.setDataHandler(bodyHandler);
          ContentType contentType = new ContentType(bodySource
              .getContentType());
          // Explicitly set the Content-Type header of the body part.
          bodyPart.setHeader("Content-Type", contentType.toString());
          String[] propNameArray = body.getPropertyNameArray();
          // Properties starting with "X-" are passed on as extra headers.
          Map<String, String> headerProperties = new HashMap<>();
          for (int i = 0; i < propNameArray.length; i++) {
            // The match ignores case and leading spaces, but the map key is the original name, so
            // a property named ' x-priority' is sent under that untrimmed name.
            if (propNameArray[i].trim().toUpperCase().startsWith("X-")) {
              headerProperties.put(propNameArray[i], body.getProperty(
                  propNameArray[i]).toString());
            }
          }
          String primaryType = contentType.getPrimaryType();
          String encoding = contentType.getParameter("charset");
          String contentTransferEncoding;
          // The charset here comes from the template, so a template declaring US-ASCII text gets
          // 7bit, while text/html in UTF-8, for example, gets base64.
          if ("text".equals(primaryType)
              && "US-ASCII".equalsIgnoreCase(encoding)) {
            contentTransferEncoding = "7bit";
          }
          else {
            contentTransferEncoding = "base64";
          }
          bodyPart.setHeader("Content-Transfer-Encoding",
              contentTransferEncoding);
          // A templated email has no attachments - use an empty array.
          MimeBodyPart[] attachmentPartArray = new MimeBodyPart[0];
          // Send the e-mail
          getEmailService().sendEmail(toAddressArray, ccAddressArray,
              bccAddressArray, subjectLine, bodyPart,
              attachmentPartArray, headerProperties);
        }
        catch (NotificationException e) {
          // Just re-throw these errors so that we don't lose the
          // specific
          // information contained within.
          throw e;
        }
        catch (RuntimeException e) {
          // Just re-throw.
          throw e;
        }
        catch (Exception e) {
          // Other checked failures, such as those from file I/O or MIME setup, are logged and
          // wrapped, keeping the original exception as the cause.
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
              logger.warn("Unable to close output stream: " + e.getMessage(), e);
            }
          }
          // Close failures are logged rather than thrown, so the temporary file is still deleted.
          if (bodySource != null) {
            try {
              bodySource.getInputStream().close();
            }
            catch (Exception e) {
              logger.warn("Unable to close input stream: " + e.getMessage(), e);
            }
          }
          // Delete the temporary file
          if (tempFile != null) {
            // A failed delete only warns, and the deleteOnExit registered earlier remains as a
            // fallback.
            if (!tempFile.delete()) {
              logger.warn("Unable to delete temporary file '" + tempFile.getPath() + "'.");
            }
          }
        }
    }

}
