/*
 * Converts a fixed recipient generator to and from a recipients element with one recipient child
 * per entry. Each recipient has optional email-address and im-id children whose text is written as
 * CDATA. Marshalling reads the entries through the generator's getter, while unmarshalling builds
 * a generator flagged as not new and fills its package-visible fields directly. Both directions
 * call fixate on the recipient list once it matches the XML.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FixedNotificationRecipientGeneratorXMLMarshaller extends AbstractXMLMarshaller<FixedNotificationRecipientGenerator> {

    private static final String RECIPIENTS = "recipients";
    private static final String RECIPIENT = "recipient";
    
    private static final String EMAIL_ADDRESS = "email-address";
    private static final String IM_ID = "im-id";
    
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#marshal(Persistent, Document)
     */
    public Element marshal(FixedNotificationRecipientGenerator recipientGenerator, Document doc)
            throws MarshallingException {

        Element result = doc.createElement(RECIPIENTS);

        FixedNotificationRecipient[] recipients = recipientGenerator.getRecipients();

        for (int r = 0; r < recipients.length; r++) {
            Element recipientElement = doc.createElement(RECIPIENT);

            // A null address or IM id produces no child element, so unmarshal leaves that field
            // null again; an empty string still gets an element.
            if (recipients[r].getEmailAddress() != null) {
                Element emailElement = doc.createElement(EMAIL_ADDRESS);
                emailElement.appendChild(doc.createCDATASection(recipients[r].getEmailAddress()));
                recipientElement.appendChild(emailElement);
            }
            if (recipients[r].getImId() != null) {
                Element ImElement = doc.createElement(IM_ID);
                ImElement.appendChild(doc.createCDATASection(recipients[r].getImId()));
                recipientElement.appendChild(ImElement);
            }

            result.appendChild(recipientElement);
        }

        recipientGenerator.recipientList.fixate();

        return result;
    }

    
    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public FixedNotificationRecipientGenerator unmarshal(Element element) throws MarshallingException {
        // Created with isNew false because it is built from stored data. It is returned with no
        // recipients when the element is null or not named recipients.
        FixedNotificationRecipientGenerator result = new FixedNotificationRecipientGenerator(false);

        try {
            if ((element != null) && (element.getTagName().equals(RECIPIENTS))) {
                Element[] recipientElements = DOMUtils.getChildElementArray(element, RECIPIENT);

                for (int r = 0; r < recipientElements.length; r++) {
                    FixedNotificationRecipient recipient = new FixedNotificationRecipient();

                    Element emailElement = DOMUtils.getFirstChild(recipientElements[r], EMAIL_ADDRESS);
                    if (emailElement != null) {
                        // Assigning the fields directly bypasses the setters, which call setDirty
                        // when a value changes.
                        recipient.emailAddress = DOMUtils.getChildText(emailElement);
                    }
                    
                    Element imElement = DOMUtils.getFirstChild(recipientElements[r], IM_ID);
                    if(imElement != null) {
                        recipient.imId = DOMUtils.getChildText(imElement);
                    }
                    
                    recipient.setOwner(result);
                    // Added straight to the list rather than through addRecipient, so loading
                    // performs no duplicate check and sets no dirty mark.
                    result.recipientList.add(recipient);
                }

                result.recipientList.fixate();
            }

            return result;
        }
        catch (Exception e) {
            // Any failure while reading the DOM is rethrown as a MarshallingException.
            throw new MarshallingException(e);
        }
    }
}
