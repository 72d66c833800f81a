/*
 * Sends one instant message through the shared XmppImService instance to the recipients held here,
 * with the text taken from the body's getString(). The recipients and body are set through the
 * setters before run() is called. Any exception raised while sending is rethrown as a
 * RuntimeException with the same message and cause, so it can leave Runnable.run().
 */
package com.torrotix.ubuild.command.publishers.xmppimnotifier;

import com.torrotix.ubuild.services.im.xmpp.XmppImService;
import com.torrotix.ubuild.services.template.TemplateApplication;

import java.util.Set;

public class SendXmppImRunnable implements Runnable {

    /*************************************************************
     * Construction.
     *************************************************************/

    /**
     * Constructor.
     */
    public SendXmppImRunnable(Set<String> secureValues) {
        super();
    }

    private String[] recipientArray;

    public void setRecipientArray(String[] recipientArray) {
        // The array is copied when it comes in, and getRecipientArray copies it again when it goes
        // out. This way no caller's array is shared with this object. A null argument stays null.
        this.recipientArray =
            recipientArray == null ? null : recipientArray.clone();
    }

    public String[] getRecipientArray() {
        return this.recipientArray.clone();
    }

    private TemplateApplication body;

    public TemplateApplication getBody() {
        return this.body;
    }

    public void setBody(TemplateApplication body) {
        this.body = body;
    }


    /*************************************************************
     * Run method.
     *************************************************************/

    @Override
    public void run() {
        try {
            XmppImService service = XmppImService.getInstance();

            service.sendMessage(getRecipientArray(), getBody().getString());
        }
        catch (Exception e) {
            // Wraps checked and unchecked failures alike, since run() cannot declare checked
            // exceptions.
            throw new RuntimeException(e.getMessage(), e);
        }

    }
}
