package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Object that performs sending of emails.
 */
public class EmailService {
    private static final Logger log = Logger.getLogger(EmailService.class.getName());

    private final String host;
    private final int port;
    private final String sender;
    private final String userName;
    private final String password;
    private final boolean useTls;
    private final int readTimeout;
    private final int connectionTimeout;
    private final int writeTimeout;
    private final EmailFilter emailFilter;
    /**
     * Created lazily on the first send from the final settings and then reused. Access is guarded
     * by the synchronized send and reset methods.
     */
    private Session session = null;

    /**
     * Creates a new instance of the EmailService.  A null value may be passed
     * for username and password in the case that authentication is not
     * required.
     * 
     * @param host - Host of the mail server.
     * @param port - Port of the mail server.
     * @param sender - E-mail address to set as a sender
     * @param userName - Authentication user name.
     * @param password - Authentication password.
     * @param useTls - Indicates if the TLS protocol should be user.
     * @throws NotificationException if any of the inputs are invalid.
     */
    public EmailService(String host,
                        int port,
                        String sender,
                        String userName,
                        String password,
                        boolean useTls)
            throws NotificationException {
        // Delegates with no filter, so the pass-through filter built in the full constructor is
        // used.
        this(host, port, sender, userName, password, useTls, null);
    }
    
    /**
     * Creates a new instance of the EmailService.  A null value may be passed
     * for username and password in the case that authentication is not
     * required.
     * 
     * @param host - Host of the mail server.
     * @param port - Port of the mail server.
     * @param sender - E-mail address to set as a sender
     * @param userName - Authentication user name.
     * @param password - Authentication password.
     * @param useTls - Indicates if the TLS protocol should be user.
     * @param emailFilter - Filter to be used for all emails sent with this service.  Can be null.
     * @throws NotificationException if any of the inputs are invalid.
     */
    public EmailService(String host,
                        int port,
                        String sender,
                        String userName,
                        String password,
                        boolean useTls,
                        EmailFilter emailFilter)
            throws NotificationException {
        // Zero timeouts mean none of the timeout properties are set on the session, so JavaMail's
        // own defaults apply.
        this(host, port, sender, userName, password, useTls, emailFilter, 0, 0, 0);
    }

    /**
     * Creates a new instance of the EmailService.  A null value may be passed
     * for username and password in the case that authentication is not
     * required.
     * 
     * @param host - Host of the mail server.
     * @param port - Port of the mail server.
     * @param sender - E-mail address to set as a sender
     * @param userName - Authentication user name.
     * @param password - Authentication password.
     * @param useTls - Indicates if the TLS protocol should be user.
     * @param emailFilter - Filter to be used for all emails sent with this service.  Can be null.
     * @throws NotificationException if any of the inputs are invalid.
     */
    public EmailService(String host,
                        int port,
                        String sender,
                        String userName,
                        String password,
                        boolean useTls,
                        EmailFilter emailFilter,
                        int readTimeout,
                        int connectionTimeout,
                        int writeTimeout)
            throws NotificationException {
        // Only the parse matters and the result is discarded: a host the e-mail address parser
        // rejects fails construction before any field is set.
        try {
            new InternetAddress(host);
        }
        catch (AddressException e) {
            throw new NotificationException("Invalid host address", e);
        }

        try {
            // The sender is set as From on every send, so it has to parse here rather than fail
            // later on each message.
            new InternetAddress(sender);
        }
        catch (AddressException e) {
            throw new NotificationException("Invalid sender email address", e);
        }

        this.host = host;
        this.port = port;
        this.sender = sender;
        this.userName = userName;
        this.password = password;
        this.useTls = useTls;
        this.readTimeout = readTimeout;
        this.connectionTimeout = connectionTimeout;
        this.writeTimeout = writeTimeout;

        // A null filter is replaced by a pass-through one, so filterRecipientsAndSend can call
        // emailFilter without a null check.
        if (emailFilter != null) {
            this.emailFilter = emailFilter;
        }
        else {
            this.emailFilter = new EmailFilter() {
                public Address[] filter(Address[] emails) {
                    // Returns the array unchanged, including null when the message has no
                    // recipients of a type.
                    return emails;
                }

                public void configure(String paramName, String paramValue) {
                }
            };
        }
    }

    /**
     * Retrieve the host that will send this email.
     * 
     * @return Returns the host.
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Retrieves the port for this mail service.
     * 
     * @return Port. 
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Gets the sender of this email service
     * @return Email of the sender
     */
    public String getSender() {
        return this.sender;
    }

    /**
     * Retrieves the user name for the email service.
     * 
     * @return email username
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Gets the password for the email User Name. 
     * 
     * @return email password.
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Get value Indicating if TLS should be for this mail service!
     * 
     * @return True if TLS should be used, False otherwise.
     */
    public boolean isUseTls() {
        return this.useTls;
    }
    /**
     *
     * @return - The connection timeout in milliseconds for email 
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     *
     * @return - The read timeout in milliseconds 
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     *
     * @return - The write timeout in milliseconds 
     */
    public int getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Sets the session to null.
     * A new session is created on the next send.
     */
    public synchronized void resetSession() {
        // Synchronized with the send methods, so the session is never cleared in the middle of a
        // send.
        session = null;
    }
    
    /**
     * Send an email with a mime message in a file.
     * 
     * @param mimeMessageFile - File containing the bytes forming
     *                          a mime message to send.
     * @return True if email was sent successfully False otherwise.
     * @throws NotificationException if any problems were encountered
     *      prior to delivery.
     * @throws IOException if any problems were encountered during
     *      delivery.
     */
    public synchronized boolean sendEmail(File mimeMessageFile) throws NotificationException, IOException {
        boolean result = false;

        // Returns false only when the filter rejects every recipient. A missing file throws
        // instead of returning false.
        if (mimeMessageFile != null && mimeMessageFile.exists()) {
            FileInputStream inStream = null;
            try {
                // This can still fail after exists(), for example for a directory or an unreadable
                // file.
                inStream = new FileInputStream(mimeMessageFile);
            }
            catch (FileNotFoundException e) {
                throw new NotificationException("File containing mime message does not exist: " + mimeMessageFile.getAbsolutePath(), e);
            }

            try {
                session = getSessionCreateIfNeeded();
                // The whole message is parsed from the stream here, so the stream can be closed
                // before the send.
                MimeMessage message = new MimeMessage(session, inStream);
                inStream.close();
                // The From header read from the file is replaced with the configured sender inside
                // filterRecipientsAndSend.
                result = filterRecipientsAndSend(message);
            }
            catch (SendFailedException e) {
                // SendFailedException is a MessagingException, so both are wrapped in the same
                // way; the separate catch only keeps the type visible.
                throw new NotificationException("Error sending email: " + e.getMessage(), e);
            }
            catch (MessagingException e) {
                throw new NotificationException("Error sending email: " + e.getMessage(), e);
            }
            finally {
                inStream.close();
            }
        }
        else {
            throw new NotificationException("File containing mime message does not exist: " + mimeMessageFile.getAbsolutePath());
        }

        return result;
    }
    
    /**
     * Sends an e-mail with the provided data to the provided recipients.
     * 
     * @param toRecipientArray - Array of all recipient e-mails.
     * @param subject - Subject of the e-mail.
     * @param body - Body of the e-mail.
     * @return - Indication of success.
     * @throws NotificationException if any problems were found.
     */
    public synchronized boolean sendEmail(InternetAddress[] toRecipientArray,
                                                    String subject,
                                                    MimeBodyPart body)
            throws NotificationException {
        // An empty map is passed rather than null because the full method iterates
        // headerProperties without checking for null.
        return sendEmail(toRecipientArray, null, null, subject, body, null, new HashMap());
    }
    
    /**
     * Sends an e-mail with the provided data to the provided recipients.
     * 
     * @param toRecipientArray - Array of to recipient e-mails.
     * @param ccRecipientArray - Array of cc recipient e-mails.
     * @param bccRecipientArray - Array of bcc recipient e-mails.
     * @param subject - Subject of the e-mail.
     * @param body - Body of the e-mail.
     * @param attachmentArray - Optional array of e-mail attachments.
     * @return - Indication of success.
     * @throws NotificationException if any problems were found.
     */
    public synchronized boolean sendEmail(InternetAddress[] toRecipientArray,
                                          InternetAddress[] ccRecipientArray,
                                          InternetAddress[] bccRecipientArray,
                                          String subject,
                                          MimeBodyPart body,
                                          MimeBodyPart[] attachmentArray,
                                          Map<String, String> headerProperties)
                          throws NotificationException {
        // Returns false without sending when all three arrays are null or empty, or when the
        // filter removes every recipient. headerProperties and body must not be null.
        boolean result = false;

        try {
            boolean toRecipientsExist = toRecipientArray != null && toRecipientArray.length > 0;
            boolean ccRecipientsExist = ccRecipientArray != null && ccRecipientArray.length > 0;
            boolean bccRecipientsExist = bccRecipientArray != null && bccRecipientArray.length > 0;

            // No session is created when there is nobody to send to.
            if (!toRecipientsExist && !ccRecipientsExist && !bccRecipientsExist) {
                if (log.isInfoEnabled()) {
                    log.info("Email not sent. No recipients.");
                }
            }
            else {
                session = getSessionCreateIfNeeded();
                MimeMessage message = new MimeMessage(session);
                
                // Set sender
                message.setFrom(new InternetAddress(getSender()));
                
                if (log.isDebugEnabled()) {
                    log.debug("sendEmail() from: " + getSender());
                }
                
                // To
                if (toRecipientsExist) {
                    if (log.isDebugEnabled()) {
                        log.debug("sendEmail() to: " + Arrays.asList(toRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.TO, toRecipientArray);
                }
                
                // Cc
                if (ccRecipientsExist) {
                    if (log.isDebugEnabled()) {
                        log.debug("sendEmail() cc: " + Arrays.asList(ccRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.CC, ccRecipientArray);
                }
                
                // Bcc
                if (bccRecipientsExist) {
                    if (log.isDebugEnabled()) {
                        log.debug("sendEmail() bcc: " + Arrays.asList(bccRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.BCC, bccRecipientArray);
                }
                
                // Setup the message
                message.setSubject(subject);
                // These headers are set before the custom headers, so an entry in headerProperties
                // with the same name (for example X-Mailer or Subject) replaces them.
                message.setHeader("X-Mailer", "Anthill3");
                message.setSentDate(new Date());

                // Set any additional headers
                Set<Map.Entry<String, String>> entrySet = headerProperties.entrySet();
                for (Iterator<Map.Entry<String, String>> it = entrySet.iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    String propName = entry.getKey();
                    String propValue = entry.getValue();
                    
                    // setHeader replaces all earlier values of that name rather than adding
                    // another.
                    message.setHeader(propName, propValue);
                }
                
                // Attachments
                if (attachmentArray != null && attachmentArray.length > 0) {
                    // Multipart parts
                    MimeMultipart multipart = new MimeMultipart();
                    
                    // First part in the body
                    multipart.addBodyPart(body);
                    
                    // Attachments next
                    for (int i = 0; i < attachmentArray.length; i++) {
                        MimeBodyPart part = attachmentArray[i];
                        // This changes the caller's part objects. Any inline disposition they
                        // carried is overwritten.
                        part.setDisposition(MimeBodyPart.ATTACHMENT);
                        multipart.addBodyPart(part);
                    }
                    
                    // Use the multipart as message content
                    message.setContent(multipart);
                }
                else {
                    // Without attachments, the body's content is moved onto the message itself as
                    // a single part. These headers are set after the custom ones, so they win over
                    // any Content-Type or Content-Transfer-Encoding in headerProperties.
                    message.setDataHandler(body.getDataHandler());
                    String contentType = body.getHeader("Content-Type", null);
                    String contentTransferEncoding = body.getHeader("Content-Transfer-Encoding", null);
                    if (contentType != null) {
                        message.setHeader("Content-Type", contentType);
                    }
                    if (contentTransferEncoding != null) {
                        message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                    }
                }

                result = filterRecipientsAndSend(message);
            }
        }
        catch (SendFailedException sfe) {
            throw new NotificationException("Error sending email: " + sfe.getMessage(), sfe);
        }
        catch (MessagingException e) {
            throw new NotificationException("Error sending email: " + e.getMessage(), e);
        }
        
        return result;
    }

    /**
     * Given a mime message, filter the recipients in each of the
     * receiver address locations then send the message.
     * 
     * @param message - Mime message to send.
     * @return True if success False otherwise.
     * @throws SendFailedException if message send fails.
     * @throws MessagingException if general messaging error occurs.
     */
    private synchronized boolean filterRecipientsAndSend(MimeMessage message) throws MessagingException {
        // Each recipient type is filtered separately. If all three come back null or empty,
        // nothing is sent and false is returned; otherwise the filtered lists replace the
        // originals before sending.
        boolean result = false;

        // Get all recipients to put them through a filter.
        Address[] toRecipients = message.getRecipients(Message.RecipientType.TO);
        // getRecipients returns null when the message has no header of that type, so a filter must
        // accept null.
        toRecipients = emailFilter.filter(toRecipients);

        Address[] ccRecipients = message.getRecipients(Message.RecipientType.CC);
        ccRecipients = emailFilter.filter(ccRecipients);

        Address[] bccRecipients = message.getRecipients(Message.RecipientType.BCC);
        bccRecipients = emailFilter.filter(bccRecipients);

        if (((toRecipients == null) || (toRecipients.length == 0)) &&
                ((ccRecipients == null) || (ccRecipients.length == 0)) &&
                ((bccRecipients == null) || (bccRecipients.length == 0))) {
            if(log.isDebugEnabled()) {
                log.debug("EmailFilter rejected all recipients for message " + message.getSubject());
                log.debug("Original recipient list:");
                // Re-read from the message, which still holds the unfiltered lists because nothing
                // has been set back yet.
                log.debug("\tTO: " + Arrays.toString(message.getRecipients(Message.RecipientType.TO)));
                log.debug("\tCC: " + Arrays.toString(message.getRecipients(Message.RecipientType.CC)));
                log.debug("\tBCC: " + Arrays.toString(message.getRecipients(Message.RecipientType.BCC)));
            }
            result = false;
        }
        else {
            // Set the filtered Recipients back to the message to be sent.
            message.setRecipients(Message.RecipientType.TO, toRecipients);
            // A null array removes that recipient header, so a type emptied by the filter does not
            // keep its old addresses.
            message.setRecipients(Message.RecipientType.CC, ccRecipients);
            message.setRecipients(Message.RecipientType.BCC, bccRecipients);

            // Just to be extra sure that the sender/from part of the message does not get munged
            // we'll reset it to the passed in email value.
            message.setFrom(new InternetAddress(getSender()));

            // Send the email
            log.debug("sending email from '" + message.getSubject() + "' from " + getSender());
            // Transport.send uses the session the message was built with, so the properties and
            // authenticator from getSessionCreateIfNeeded apply.
            Transport.send(message);

            result = true;
        }

        return result;
    }

    /**
     * Generates a cached javax session. If one has not
     * already been created issues the javax.mail.Session#getInstance
     * API call to retrieve a session.
     *
     * @return Mail session instance.
     */
    private Session getSessionCreateIfNeeded() {
        // Built and logged on every call, but used only when a new session is created.
        Authenticator authenticator = generateAuthenticator();

        if (session == null) {
            Properties props = generateSessionProperties();
            // getInstance rather than getDefaultInstance gives this service its own session, so
            // settings are not shared with other services in the same JVM.
            session = Session.getInstance(props, authenticator);
        }

        return session;
    }

    private Properties generateSessionProperties() {
        // The host to contact to send the message
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", getHost());

        // Set TLS properties if appropriate
        if (isUseTls()) {
            props.setProperty("mail.smtp.starttls.enable", "true");
        }

        // Authorize if appropriate
        if (getUserName() != null && getUserName().trim().length() > 0) {
            props.setProperty("mail.smtp.auth", "true");
        }

        // Set port
        props.setProperty("mail.smtp.port", String.valueOf(getPort()));

        // Set a flag to indicate that a message be sent to any
        // valid recipients even if other recipients are invalid.
        props.setProperty("mail.smtp.sendpartial", "true");

        // Set a connection timeout for the email
        if (getConnectionTimeout() > 0) {
            props.setProperty("mail.smtp.connectiontimeout", String.valueOf(getConnectionTimeout()));
        }

        // Set a read timeout for the email
        if (getReadTimeout() > 0) {
            props.setProperty("mail.smtp.timeout", String.valueOf(getReadTimeout()));
        }

        // Set a write timeout for the email
        if (getWriteTimeout() > 0) {
            props.setProperty("mail.smtp.writetimeout", String.valueOf(getWriteTimeout()));
        }

        return props;
    }

    private Authenticator generateAuthenticator() {
        // Log the connection settings
        if (log.isDebugEnabled()) {
            log.debug("sendEmail() smtp.host: " + getHost());
            log.debug("sendEmail() smtp.port: " + getPort());
            log.debug("sendEmail() smtp.usetls: " + isUseTls());
            log.debug("sendEmail() smtp.auth: " + (getUserName() != null && getPassword() != null));
        }

        // Construct authenticator if appropriate
        Authenticator authenticator = null;
        // Attached only when both values are non-null. The getters are read when the server asks
        // for credentials, and they return the final fields.
        if (getUserName() != null && getPassword() != null) {
            authenticator = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    String username = getUserName();
                    String password = getPassword();

                    return new PasswordAuthentication(username, password);
                }
            };
        }

        return authenticator;
    }
    
    public String toString() {
        String s = "EmailService [";
        s += " host: " + getHost();
        s += " port: " + String.valueOf(getPort());
        s += " sender: " + getSender();
        s += " userName: " + getUserName();
        s += " password: " + (getPassword() == null ? null : "********");
        s += " use tls: " + String.valueOf(isUseTls());
        s += " read timeout: " + Integer.toString(getReadTimeout());
        s += " write timeout: " + Integer.toString(getWriteTimeout());
        s += " connection timeout: " + Integer.toString(getConnectionTimeout());
        s += "]";
        return s;
    }
}
