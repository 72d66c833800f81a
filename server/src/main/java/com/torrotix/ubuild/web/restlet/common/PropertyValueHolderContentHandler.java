/*
 * SAX handler that reads property elements and passes each name, text value and secure flag to
 * setPropertyValue on the PropertyValueHolder given at construction. startElement captures the
 * attributes, characters buffers the text, and endElement hands both over. The three calls share
 * state, so one handler serves one parse at a time, and clearState discards the name and buffer.
 */
package com.torrotix.ubuild.web.restlet.common;

import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PropertyValueHolderContentHandler extends AbstractDefaultHandler {
    //****************************************************************************************************************
    // Instance variables
    //****************************************************************************************************************
    private final PropertyValueHolder propHolder;
    private String propName;
    private boolean secure;
    private StringBuilder sb;

    
    //****************************************************************************************************************
    // Constructors
    //****************************************************************************************************************
    public PropertyValueHolderContentHandler(PropertyValueHolder propHolder) {
        this.propHolder = propHolder;
    }
    

    //****************************************************************************************************************
    // Instance methods
    //****************************************************************************************************************
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes) 
    throws SAXException {
        if ("property".equals(qName)) {
            propName = attributes.getValue("name");
            // Only a case-insensitive true turns the flag on; a missing secure attribute gives
            // false.
            secure = Boolean.valueOf(attributes.getValue("secure")).booleanValue();
        }

        // The buffer is created anew for each element, so only the text after the latest start tag
        // reaches the holder.
        sb = new StringBuilder();
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if ("property".equals(qName)) {
            // The value is passed on as raw text: no parameter resolution or decryption happens
            // while parsing.
            getPropertyValueHolder().setPropertyValue(propName, sb.toString(), secure);
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // Text may arrive in several chunks for one element, so each chunk is appended.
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
    public PropertyValueHolder getPropertyValueHolder() {
        return propHolder;
    }

}
