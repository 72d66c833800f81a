/*
 * SAX handler that reads property elements and writes each one into the PropertyHolder given at
 * construction, creating a Property when the holder has none by that name. startElement records
 * the name and secure attributes, characters gathers text into a buffer, and endElement copies the
 * buffered text into the property. These three calls share the handler's fields, so one handler
 * parses one document at a time, and clearState drops the name and buffer between uses.
 */
package com.torrotix.ubuild.web.restlet.common;

import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse a properties element and set the parsed values into the specified property holder
 */
public class PropertyHolderContentHandler extends AbstractDefaultHandler {
    //****************************************************************************************************************
    // Instance variables
    //****************************************************************************************************************
    private String propName;
    /**
     * Parsed from the secure attribute: a missing attribute, or any text other than true, gives
     * false.
     */
    private boolean secure;
    private StringBuilder sb;
    private final PropertyHolder propHolder;

    
    //****************************************************************************************************************
    // Constructors
    //****************************************************************************************************************
    public PropertyHolderContentHandler(PropertyHolder propHolder) {
        this.propHolder = propHolder;
    }
    

    //****************************************************************************************************************
    // Instance methods
    //****************************************************************************************************************
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
        if ("property".equals(qName)) {
            propName = attributes.getValue("name");
            // Boolean.valueOf ignores case and accepts null, so "TRUE" gives true while null or
            // "yes" gives false.
            secure = Boolean.valueOf(attributes.getValue("secure")).booleanValue();
        }

        // The buffer is recreated at every element start, so the text stored for a property is
        // what follows its most recent start tag.
        sb = new StringBuilder();
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if ("property".equals(qName)) {
            // An existing property is updated in place, so when a name appears twice in the input
            // the last value and secure flag win.
            Property property = getPropertyHolder().getProperty(propName);
            if (property == null) {
                property = new Property(propName);
                getPropertyHolder().addProperty(property);
            }
            property.setSecure(secure);
            property.setValue(sb.toString());
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        sb.append(chars, start, length);
    }

    @Override
    public void clearState() {
        propName = null;
        sb = null;
    }
    
    
    //****************************************************************************************************************
    // Accessor methods
    //****************************************************************************************************************
    public PropertyHolder getPropertyHolder() {
        return propHolder;
    }

}
