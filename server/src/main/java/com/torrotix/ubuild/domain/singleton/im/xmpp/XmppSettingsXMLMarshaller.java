/*
 * Converts XmppSettings to and from an xmpp-settings element that has one child per setting.
 * marshal writes each value as CDATA in a fixed order, leaves an element empty when its string is
 * null, and writes the password encrypted with CryptStringUtil. unmarshal builds an XmppSettings
 * marked not new and fills its private fields through ClassMetaData field injection by name, so
 * the setters and their dirty marking are bypassed; the password is decrypted on the way in. Any
 * failure while reading, or while encrypting, becomes a MarshallingException.
 */
package com.torrotix.ubuild.domain.singleton.im.xmpp;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Marshalling for {@link XmppSettings}.
 */
public class XmppSettingsXMLMarshaller extends AbstractXMLMarshaller {

    /*
     * Class Data
     */
    private static final String XMPP_SETTINGS = "xmpp-settings";
    /**
     * XML element names; some differ from the Java field names used for injection, for example
     * user-name maps to the field userName and used maps to isUsed.
     */
    private static final String NAME = "name";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String DOMAIN = "domain";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String IS_USED = "used";

    public XmppSettingsXMLMarshaller() {
        super();
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        XmppSettings xmppSettings = null;
        // Input that is not an XmppSettings, including null, yields null and builds no element.
        if (o instanceof XmppSettings) {
            xmppSettings = (XmppSettings) o;

            result = doc.createElement(XMPP_SETTINGS);

            Element nameElement = doc.createElement(NAME);
            // A null string still produces its element, just empty, so all seven children are
            // always written.
            if (xmppSettings.getName() != null) {
                nameElement.appendChild(doc.createCDATASection(xmppSettings.getName()));
            }

            Element hostElement = doc.createElement(HOST);
            if (xmppSettings.getHost() != null) {
                hostElement.appendChild(doc.createCDATASection(xmppSettings.getHost()));
            }
            Element portElement = doc.createElement(PORT);
            // Port and the used flag are primitives and are always written as text, for example
            // 5222 becomes "5222" and false becomes "false".
            portElement.appendChild(doc.createCDATASection(String.valueOf(xmppSettings.getPort())));
            Element domainElement = doc.createElement(DOMAIN);
            if (xmppSettings.getDomain() != null) {
                domainElement.appendChild(doc.createCDATASection(xmppSettings.getDomain()));
            }
            Element userNameElement = doc.createElement(USER_NAME);
            if (xmppSettings.getUserName() != null) {
                userNameElement.appendChild(doc.createCDATASection(xmppSettings.getUserName()));
            }
            Element passwordElement = doc.createElement(PASSWORD);
            if (xmppSettings.getPassword() != null) {
                try {
                    // Only the encrypted form of the password goes into the XML; a failure to
                    // encrypt aborts the whole marshal.
                    passwordElement.appendChild(doc.createCDATASection(CryptStringUtil.encrypt(xmppSettings
                            .getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            Element usedElement = doc.createElement(IS_USED);
            usedElement.appendChild(doc.createCDATASection(String.valueOf(xmppSettings.getUsed())));

            result.appendChild(nameElement);
            result.appendChild(hostElement);
            result.appendChild(portElement);
            result.appendChild(domainElement);
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(usedElement);

        }

        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        XmppSettings result = null;

        String name = null;
        String host = null;
        Integer port = null;
        String domain = null;
        String userName = null;
        String password = null;
        Boolean isUsed = null;

        Element childElement = null;

        // The class metadata is looked up before the null check, so this runs even when element is
        // null.
        ClassMetaData md = ClassMetaData.get(XmppSettings.class);
        FieldMetaData fmd = null;

        if (element != null) {
            // Built with isNew false, so the result counts as already stored.
            result = new XmppSettings(false);

            try {
                childElement = DOMUtils.getFirstChild(element, NAME);
                name = DOMUtils.getChildText(childElement);
                // injectValue writes the field with this exact Java name, bypassing setName and
                // setDirty.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                childElement = DOMUtils.getFirstChild(element, HOST);
                host = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("host");
                fmd.injectValue(result, host);

                childElement = DOMUtils.getFirstChild(element, PORT);
                // Integer.decode also accepts 0x or # hex and treats a leading zero as octal, so
                // "0x146E" gives 5230 and "010" gives 8; null or empty text throws, which ends as
                // a MarshallingException.
                port = Integer.decode(DOMUtils.getChildText(childElement));
                fmd = md.getFieldMetaData("port");
                fmd.injectValue(result, port);

                childElement = DOMUtils.getFirstChild(element, DOMAIN);
                // Domain is the only child checked for absence; when it is missing the field keeps
                // its null default, while every other child is read without that check.
                if (childElement != null) {
                    domain = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("domain");
                    fmd.injectValue(result, domain);
                }

                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                userName = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("userName");
                fmd.injectValue(result, userName);

                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                
                // The stored text is decrypted with CryptStringUtil before injection, mirroring
                // the encrypt call in marshal.
                password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                fmd = md.getFieldMetaData("password");
                fmd.injectValue(result, password);

                childElement = DOMUtils.getFirstChild(element, IS_USED);
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // including null, gives false.
                isUsed = Boolean.valueOf(DOMUtils.getChildText(childElement));
                fmd = md.getFieldMetaData("isUsed");
                fmd.injectValue(result, isUsed);
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        return result;
    }

}
