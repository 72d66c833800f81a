/*
 * Sends SMTP mail through a single shared service whose settings come from a stored MailServer
 * record. start() restores that record inside the current UnitOfWork, creates the instance and
 * subscribes to the factory, so every later store of a MailServer swaps the settings in and drops
 * the cached mail Session; stop() unsubscribes and clears the instance. getInstance() works only
 * between start() and stop(). sendEmail builds a MimeMessage from the recipients, subject, body,
 * optional attachments and extra headers and hands it to Transport, and the Session is rebuilt
 * lazily from the current settings on the first send after each change.
 */
package com.torrotix.ubuild.services.email;

import com.sun.mail.smtp.SMTPAddressFailedException;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.domain.singleton.mailserver.MailServer;
import com.torrotix.ubuild.domain.singleton.mailserver.MailServerFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.ServiceException;
import com.torrotix.ubuild.services.ServiceLifecycleException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * A singly instantiable email service.
 * Singleton.
 */
public class EmailService {
    private static final Logger log = Logger.getLogger(EmailService.class.getName());

    /**
     * Set only by start() and cleared by stop(); while it is null, getInstance() throws.
     */
    private static EmailService instance = null;
    
    public static synchronized EmailService getInstance() {
        if (instance == null) {
            // Thrown rather than returning null, so callers that run before start() or after
            // stop() fail here instead of later.
            throw new ServiceException("The EmailService instance appears to be null, please consider"
                    + " calling the start method first.");
        }
        
        return instance;
    }
    
    public static synchronized void start() throws ServiceLifecycleException {
        try {
            MailServerFactory factory = MailServerFactory.getInstance();
            
            // The restore runs inside the caller's current UnitOfWork, which is committed only
            // once a configuration was found; when none exists the exception is thrown before the
            // commit.
            UnitOfWork uow = UnitOfWork.getCurrent();
            MailServer server = factory.restore();
            
            if (server == null) {
                throw new ServiceLifecycleException("Did not find a Mail Server configuration.");
            }
            uow.commit();
            
            instance = new EmailService(server);
            
            // Keeps the live service in step with edits: any stored persistent whose class is
            // MailServer or a subclass replaces the server settings on whatever instance is
            // current when the event fires, while deletions are ignored.
            listener = new PersistentFactoryEventListener() {
                
                @Override
                public void persistentStored(PersistentFactoryEvent event) throws Exception {
                    Persistent persistent = event.getPersistent();
                    
                    if (MailServer.class.isAssignableFrom(persistent.getClass())) {
                        MailServer state = (MailServer) persistent;
                        
                        instance.setMailServerState(state);
                    }
                }
                
                @Override
                public void persistentDeleted(PersistentFactoryEvent event) throws Exception {
                }
            };
            
            factory.addPersistentFactoryEventListener(listener);
        } 
        catch (PersistenceException e) {
            log.error(e.getMessage(), e);
            // A PersistenceException from the factory is logged and rethrown wrapped as a
            // lifecycle failure.
            throw new ServiceLifecycleException(e);
        }
    }
    
    public static synchronized void stop() {
        if (listener != null) { 
            MailServerFactory.getInstance().removePersistentFactoryEventListener(listener);
        }
        instance = null;
    }
    
    /**
     * Held so stop() can unregister the same listener object that start() added.
     */
    private static PersistentFactoryEventListener listener = null;
    
    
    /**
     * Cached between sends; null means the next sendEmail builds a fresh Session from the current
     * server settings.
     */
    protected Session session;
    protected MailServer server;
    
    /**
     * EmailService constructor.
     */
    private EmailService(MailServer server) {
        this.server = server;
    }
    
    /**
     * Synchronized on the service, as are the send methods; Java monitors are reentrant, so the
     * authenticator calling this from inside sendEmail on the same thread does not block.
     */
    private synchronized MailServer getServer() {
        return this.server;
    }
    
    /**
     * Clearing session forces the next send to rebuild the host, port, TLS and auth properties
     * from the new settings, and holding the lock keeps this from happening partway through a
     * send.
     */
    protected synchronized void setMailServerState(MailServer server) {
        this.server = server;
        session = null;
    }
    
    /**
     * Send an email.
     * 
     * @param toRecipientArray
     * @param subject
     * @param body
     * @throws UBuildException
     */
    public synchronized void sendEmail(
            InternetAddress[] toRecipientArray,
            String subject,
            MimeBodyPart body
            ) throws UBuildException {
        // Passes an empty map instead of null because the full overload iterates the header map
        // directly.
        this.sendEmail(
                toRecipientArray,
                null,
                null,
                subject,
                body,
                null,
                new HashMap());
    }

    /**
     * Send an email.
     * 
     * @param toRecipientArray
     * @param ccRecipientArray
     * @param bccRecipientArray
     * @param subject
     * @param body
     * @param attachmentArray
     * @param headerProperties
     * @throws UBuildException
     */
    public synchronized void sendEmail(
            InternetAddress[] toRecipientArray,
            InternetAddress[] ccRecipientArray,
            InternetAddress[] bccRecipientArray,
            String subject,
            MimeBodyPart body,
            MimeBodyPart[] attachmentArray,
            Map headerProperties) throws UBuildException {
        
        // These flags decide which recipient types go on the message and are reused in the
        // address-failure handler to list the same groups.
        boolean toRecipientsExist = toRecipientArray != null && toRecipientArray.length > 0;
        boolean ccRecipientsExist = ccRecipientArray != null && ccRecipientArray.length > 0;
        boolean bccRecipientsExist = bccRecipientArray != null && bccRecipientArray.length > 0;
        
        // With no recipient in any group, nothing is built or sent and no exception is thrown;
        // only an info line is logged.
        if (!toRecipientsExist && !ccRecipientsExist && !bccRecipientsExist) {
            log.info("Email not sent. No recipients.");
        }
        else {
            try {
                boolean isDebugEnabled = log.isEnabledFor(Priority.DEBUG);
                
                if (isDebugEnabled) {
                    log.debug("sendEmail() smtp.host: " + server.getHost());
                    log.debug("sendEmail() smtp.port: " + server.getPort());
                    log.debug("sendEmail() smtp.usetls: " + server.isUseTls());
                    log.debug("sendEmail() smtp.auth: " + (server.getUserName() != null));
                }
                
                // Authenticate only when a user name is configured
                Authenticator authenticator = null;
                // The authenticator reaches JavaMail only when a new Session is built below; while
                // a cached Session exists, the one it was built with stays in use.
                if (server.getUserName() != null) {
                    authenticator = new SimpleAuthenticator();
                }
                
                
                if (session == null) { 
                    Properties props = new Properties();
                    props.setProperty("mail.transport.protocol", "smtp");
                    props.setProperty("mail.smtp.host", server.getHost());
                       
                    // Use STARTTLS if configured
                    if (server.isUseTls()) {
                        props.setProperty("mail.smtp.starttls.enable","true");
                    }
                    
                    // Set this property ONLY if user provides authentication
                    if (server.getUserName() != null && server.getUserName().trim().length() > 0) {
    	                    props.setProperty("mail.smtp.auth", "true");
                    }
    
                    props.setProperty("mail.smtp.port", String.valueOf(server.getPort()));
                    
                    // Send the mail even if only some of the recipient addresses are invalid 
                    // (e.g. exclude undeliverable ones)
                    props.setProperty("mail.smtp.sendpartial", "true"); 

                    // Session.getInstance creates a new, unshared Session rather than the JVM-wide
                    // default one, so settings from different configurations never mix.
                    session = Session.getInstance(props, authenticator);
                }
    
                // Instantiate a new MimeMessage object
                MimeMessage message = new MimeMessage(session);
    
                // Set the From field of message
                message.setFrom(new InternetAddress(server.getSender()));
    
                if (isDebugEnabled) {
                    log.debug("sendEmail() from: " + server.getSender());
                }
                
                // Add all the To recipients if they exist
                if (toRecipientsExist) {
                    if (isDebugEnabled) {
                        log.debug("sendEmail() to: " + Arrays.asList(toRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.TO, toRecipientArray);
                }
    
                // Add the CC recipients if they exist
                if (ccRecipientsExist) {
                    if (isDebugEnabled) {
                        log.debug("sendEmail() cc: " + Arrays.asList(ccRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.CC, ccRecipientArray);
                }
    
                // Add the BCC recipients if they exist
                if (bccRecipientsExist) {
                    if (isDebugEnabled) {
                        log.debug("sendEmail() bcc: " + Arrays.asList(bccRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.BCC, bccRecipientArray);
                }
    
                // Set the Subject field
                message.setSubject(subject);
    
                // Set before the caller's headers, so an entry in headerProperties with the same
                // name replaces it.
                message.setHeader("X-Mailer", "IBM TorroTix Build");    
                // The date is the moment the message is built.
                message.setSentDate(new Date());
    
                // Add any header properties to the message.
                Set entrySet = headerProperties.entrySet();
                Iterator it = entrySet.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Keys and values must be Strings; anything else throws ClassCastException,
                    // which none of the catches below handle, so it reaches the caller unwrapped.
                    String propName = (String)entry.getKey(); 
                    String propValue = (String)entry.getValue(); 
                    // setHeader replaces any earlier value of the same name; for example, an entry
                    // "Content-Type" is overwritten again by the simple-body branch below.
                    message.setHeader(propName, propValue);
                }
                
                // Example: a body and two attachments give a three-part multipart with the body
                // first.
                if (attachmentArray != null && attachmentArray.length > 0) { // if there are attached files, create a multipart message
                    // Create a Multipart message
                    MimeMultipart multipart = new MimeMultipart();
                    multipart.addBodyPart(body);
    
                    // Add the attachments
                    for (int i = 0; i < attachmentArray.length; i++) {
                        MimeBodyPart part = attachmentArray[i];
                        // Marks the caller's own part objects as attachments, changing them in
                        // place.
                        part.setDisposition(Part.ATTACHMENT);
                        multipart.addBodyPart(part);
                    }
    
                    // Add the multi party message body.
                    message.setContent(multipart);
                }                  
                
                else { // Add the VERY simple message that does NOT have attachments.
                    // Without attachments the body part is not nested: its data handler and its
                    // Content-Type and Content-Transfer-Encoding headers are copied onto the
                    // message itself, giving a single-part message.
                    message.setDataHandler(body.getDataHandler());
                    String contentType = body.getHeader("Content-Type", null);
                    String contentTransferEncoding = body.getHeader("Content-Transfer-Encoding", null);
                    message.setHeader("Content-Type", contentType);
                    message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                }
    
                // Send message
                Transport.send(message);
            }
            catch (SMTPAddressFailedException e) {
                // A rejected address ends the send without an exception to the caller: a warning
                // is logged with the exception text, " - ", then each non-empty group as its type
                // name (such as "To") followed by every address of that group and a space.
                StringBuilder sb = new StringBuilder();
                sb.append(e.toString()).append(" - ");
                
                if (toRecipientsExist) {
                    sb.append(" ").append(Message.RecipientType.TO).append(": ");
                    for (InternetAddress recipient : toRecipientArray) {
                        sb.append(recipient);
                        sb.append(" ");
                    }
                }
                
                if (ccRecipientsExist) {
                    sb.append(" ").append(Message.RecipientType.CC).append(": ");
                    for (InternetAddress recipient : ccRecipientArray) {
                        sb.append(recipient);
                        sb.append(" ");
                    }
                }
                
                if (bccRecipientsExist) {
                    sb.append(" ").append(Message.RecipientType.BCC).append(": ");
                    for (InternetAddress recipient : bccRecipientArray) {
                        sb.append(recipient);
                        sb.append(" ");
                    }
                }
                
                // print this exception into the log, and debug if we need more information
                log.warn(sb.toString());
            }
            catch (MessagingException e) {
                // Any other mail failure, such as a connection or authentication error, is wrapped
                // so callers handle only UBuildException; the address-failure catch must stay
                // first because that exception is a MessagingException subclass.
                throw new UBuildException("Error sending email: " + e.getMessage(), e);
            }
        }
    }
    
    private class SimpleAuthenticator extends Authenticator {

        /**
         * Called by JavaMail when the server asks for credentials; it reads the settings at that
         * moment, so credentials follow the latest setMailServerState, and a null password is sent
         * as an empty string.
         */
        protected PasswordAuthentication getPasswordAuthentication() {
            MailServer server = getServer();
            String username = server.getUserName();
            String password = StringUtils.defaultString(server.getPassword());
            
            return new PasswordAuthentication(username, password);
        }
    }
}
