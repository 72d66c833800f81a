package com.torrotix.air.notification.email;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base class for an email message.
 */
public abstract class EmailMessage {

    /**
     * The context information used by the email message
     */
    protected Map<String, Object> context = null;

    /**
     * These empty lists are kept only by the context-only constructor, which is what lets add*
     * work after it.
     */
    private List<String> toList = new ArrayList<String>();

    private List<String> ccList = new ArrayList<String>();

    private List<String> bccList = new ArrayList<String>();

    private List<Attachment> attachmentList = new ArrayList<Attachment>();

    /**
     * Constructor.
     *
     * @param context the context the template will be run against.
     *      Both the subject and body use the same context.
     * @param toList a list of email addresses to add to the to portion
     *      of the message
     * @param ccList a list of email addresses to add to the cc portion
     *      of the message
     * @param bccList a list of email addresses to add to the bcc portion
     *      of the message
     * @param attachmentList the list of attachments to be sent
     *      with the email.
     */
    public EmailMessage(Map<String, Object> context, List<String> toList,
            List<String> ccList, List<String> bccList,
            List<Attachment> attachmentList) {
        // The lists are stored by reference, not copied. add* changes the caller's lists, and a
        // null or unmodifiable list makes add* throw.
        this.context = context;
        this.toList = toList;
        this.ccList = ccList;
        this.bccList = bccList;
        this.attachmentList = attachmentList;
    }

    /**
     * Constructor, not specifying any recipients or attachments.
     *
     * @param context the context the template will be run against.
     *      Both the subject and body use the same context.
     */
    public EmailMessage(Map<String, Object> context) {
        this.context = context;
    }

    /**
     * Add a recipient to the to list.
     *
     * @param recipient the email address of the recipient; null is ignored.
     */
    public void addToRecipient(String recipient) {
        // Null recipients are skipped, so the senders' recipient counts never include them.
        if (recipient != null) {
            this.toList.add(recipient);
        }
    }

    /**
     * Add a recipient to the cc list.
     *
     * @param recipient the email address of the recipient; null is ignored.
     */
    public void addCcRecipient(String recipient) {
        if (recipient != null) {
            this.ccList.add(recipient);
        }
    }

    /**
     * Add a recipient to the bcc list.
     *
     * @param recipient the email address of the recipient; null is ignored.
     */
    public void addBccRecipient(String recipient) {
        if (recipient != null) {
            this.bccList.add(recipient);
        }
    }

    /**
     * Add an attachment to the attachment list.
     *
     * @param attachment the Attachment to add.
     */
    public void addAttachment(Attachment attachment) {
        // Unlike recipients, a null attachment is added as is.
        this.attachmentList.add(attachment);
    }

    /**
     * Compresses whitespace in a string.
     *
     * @param s the string to compress; can't be null.
     * @return the compressed string.
     */
    private String compressWhitespace(String s) {
        // Whitespace is split by StringTokenizer and single spaces are put between tokens. For
        // example, "  a \t b\n" becomes "a b", and a blank string becomes "".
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
     * Get the to list.
     *
     * @return the to list of the email addresses for the recipients.
     */
    public List<String> getToList() {
        return toList;
    }

    /**
     * Get the cc list.
     *
     * @return the cc list of the email addresses for the recipients.
     */
    public List<String> getCcList() {
        return ccList;
    }

    /**
     * Get the bcc list.
     *
     * @return the bcc list of the email addresses for the recipients.
     */
    public List<String> getBccList() {
        return bccList;
    }

    /**
     * Get the list of attachments.
     *
     * @return the list of attachments.
     */
    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    /**
     * Get the context
     * @return The context of this email
     */
    protected Map<String, Object> getContext() {
        // This may be null, since neither constructor checks it.
        return this.context;
    }
}
