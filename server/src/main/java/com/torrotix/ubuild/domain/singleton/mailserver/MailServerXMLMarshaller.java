/*
 * Converts MailServer settings to and from a mail-server XML element. marshal writes one child
 * element per setting, leaving a child empty when its value is null or, for the port, 25, and
 * stores the password in encrypted form through CryptStringUtil. unmarshal looks the children up
 * by name, decrypts the password, and injects each value into a MailServer(false) through
 * ClassMetaData field metadata. A failure in either direction reaches the caller as a
 * MarshallingException.
 */
package com.torrotix.ubuild.domain.singleton.mailserver;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MailServerXMLMarshaller
extends AbstractXMLMarshaller {
    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(
        MailServerXMLMarshaller.class);
    
    /**
     * Element names for the root and its seven children; marshal and unmarshal share them, so
     * renaming one stops settings written earlier from being read back.
     */
    private static final String MAIL_SERVER = "mail-server";
    private static final String NAME = "name";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String SENDER = "sender";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String USE_TLS = "use-tls";
    

    /**
     * Constructor
     */
    public MailServerXMLMarshaller() {
    }

    
    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Object o, Document doc)
            throws MarshallingException {
        // Stays null when the argument is not a MailServer, so other types give a null result
        // rather than an exception.
        Element result = null;
        MailServer mailServer = null;
        
        if (o instanceof MailServer) {
            mailServer = (MailServer) o;
            result = doc.createElement(MAIL_SERVER);
            
            // marshal the name
            Element nameElement = doc.createElement(NAME);
            // A null value still produces an empty name element, so each of the seven children is
            // written for every MailServer.
            if (mailServer.getName() != null) {
                nameElement.appendChild(
                        doc.createCDATASection(mailServer.getName()));
            }
            
            // marshal the host
            Element hostElement = doc.createElement(HOST);
            if (mailServer.getHost() != null) {
                hostElement.appendChild(
                        doc.createCDATASection(mailServer.getHost()));
            }
            
            // marshal the port
            Element portElement = doc.createElement(PORT);
            // 25 matches the field default in MailServer, so the default is written as an empty
            // port element; on reading, an empty port skips injection and the new object keeps 25.
            // Example: port 587 is written as "587", port 25 as an empty element.
            if (mailServer.getPort() != 25) {
                portElement.appendChild(doc.createCDATASection(
                    String.valueOf(mailServer.getPort())));
            }
            
            // marshal the sender
            Element senderElement = doc.createElement(SENDER);
            if (mailServer.getSender() != null) {
                senderElement.appendChild(
                        doc.createCDATASection(mailServer.getSender()));
            }
            
            // marshal the user name
            Element userNameElement = doc.createElement(USER_NAME);
            if (mailServer.getUserName() != null) {
                userNameElement.appendChild(
                        doc.createCDATASection(mailServer.getUserName()));
            }
            
            // marshal the password
            Element passwordElement = doc.createElement(PASSWORD);
            // Only the encrypted form reaches the document; any exception from encryption is
            // wrapped so callers see a MarshallingException.
            if (mailServer.getPassword() != null) {
                try {
                    passwordElement.appendChild(
                            doc.createCDATASection(CryptStringUtil.encrypt(
                            mailServer.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            
            // marshal the useTls flag
            Element useTlsElement = doc.createElement(USE_TLS);
            // Unlike the other children, useTls is written as a plain text node rather than CDATA
            // and always holds "true" or "false".
            useTlsElement.appendChild(doc.createTextNode(
                String.valueOf(mailServer.isUseTls())));
            
            // Children are appended in this fixed order, although the unmarshaller finds each one
            // by its element name.
            result.appendChild(nameElement);
            result.appendChild(hostElement);
            result.appendChild(portElement);
            result.appendChild(senderElement);
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(useTlsElement);
        }
        
        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Object unmarshal(Element element)
            throws MarshallingException {
        MailServer result = null;
        
        String name = null;
        String host = null;
        Integer port = null;
        String sender = null;
        String userName = null;
        String password = null;
        Boolean useTls = null;
        
        Element childElement = null;
        
        // Field metadata is looked up by the Java field names ("userName", "useTls"), not by the
        // XML element names, so both must change together.
        ClassMetaData md = 
            ClassMetaData.get(MailServer.class);
        FieldMetaData fmd = null;
        
        if (element != null) {
            // Values are injected through field metadata instead of the setters, each of which
            // calls setDirty.
            result = new MailServer(false);
            
            try {
                // unmarshal the name
                childElement = DOMUtils.getFirstChild(element, NAME);
                name = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                // unmarshal the host
                childElement = DOMUtils.getFirstChild(element, HOST);
                host = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("host");
                fmd.injectValue(result, host);
                
                // unmarshal the port
                childElement = DOMUtils.getFirstChild(element, PORT);
                // A missing, blank or unparsable port leaves the default 25 in place instead of
                // failing the whole read.
                if (childElement != null) {
                    String portString = DOMUtils.getChildText(childElement);
                    if (StringUtils.isNotBlank(portString)) {
                        try {
                            // Integer.decode also accepts hex and octal forms, so "0x24B" reads as
                            // 587 and "025" as 21.
                            port = Integer.decode(portString);
                            fmd = md.getFieldMetaData("port");
                            fmd.injectValue(result, port);
                        } catch (NumberFormatException nfe) {
                            // ignore parse error
                        }
                    }
                }
                
                // unmarshal the sender
                childElement = DOMUtils.getFirstChild(element, SENDER);
                sender = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("sender");
                fmd.injectValue(result, sender);
                
                // unmarshal the user name
                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                userName = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("userName");
                fmd.injectValue(result, userName);
                
                // unmarshal the password
                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                // The stored text is decrypted before injection, the reverse of the encrypt call
                // in marshal.
                password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                fmd = md.getFieldMetaData("password");
                fmd.injectValue(result, password);
                
                // unmarshal the useTls flag
                childElement = DOMUtils.getFirstChild(element, USE_TLS);
                // Without a use-tls element the field keeps false; Boolean.valueOf gives true only
                // for "true" in any letter case.
                if (childElement != null) {
                    useTls = Boolean.valueOf(DOMUtils.getChildText(childElement));
                    fmd = md.getFieldMetaData("useTls");
                    fmd.injectValue(result, useTls);
                }
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        
        // null when the given element was null.
        return result;
    }
}
