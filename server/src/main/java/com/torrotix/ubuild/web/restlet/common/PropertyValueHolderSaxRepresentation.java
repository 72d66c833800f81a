/*
 * Writes the named values of a PropertyValueHolder as a text/xml properties document, with one
 * property element per name carrying name and secure attributes and the resolved value as text.
 * Names come from getPropertyNames, the secure flag from the stored PropertyValue, and the text
 * from a PropertyValueHolderHelper over the same holder and context. write keeps the LookupContext
 * bound for the whole document, restores the caller's context afterwards, and turns any failure
 * into an IOException with a translated message.
 */
package com.torrotix.ubuild.web.restlet.common;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Class used to generate a property list
 */
public class PropertyValueHolderSaxRepresentation extends SaxRepresentation {
    //****************************************************************************************************************
    // Instance variables
    //****************************************************************************************************************
    private final PropertyValueHolder propHolder;
    private final LookupContext context;
    private final PropertyValueHolderHelper helper;
    
    
    //****************************************************************************************************************
    // Constructors
    //****************************************************************************************************************
    public PropertyValueHolderSaxRepresentation(PropertyValueHolder propHolder, LookupContext context) {
        super(MediaType.TEXT_XML);
        this.propHolder = propHolder;
        this.context = context;
        // The helper shares the holder and context, so the text it returns for each name comes
        // from the same entry whose secure flag is written.
        this.helper = new PropertyValueHolderHelper(propHolder, context);
    }


    //****************************************************************************************************************
    // Instance methods
    //****************************************************************************************************************
    @Override
    public void write(XmlWriter writer) throws IOException {
        // Binding here keeps the context in force across the loop. Each helper call saves this
        // context and rebinds it when it finishes.
        LookupContext origContext = LookupContext.getCurrent();
        if (context != null) {
            LookupContext.bind(context);
        }
        
        try {
            writer.startDocument();
            writer.startElement("properties");
    
            // add the properties
            for (String propName : getPropertyValueHolder().getPropertyNames()) {
                // The stored entry supplies only the secure attribute; the text is fetched
                // separately through the helper so it can be resolved and, if needed, encrypted.
                PropertyValue propValue = getPropertyValueHolder().getPropertyValue(propName);

                AttributesImpl attributes = new AttributesImpl();
                addAttribute(attributes, "name", propName);
                // The flag is written as the literal text true or false.
                addAttribute(attributes, "secure", String.valueOf(propValue.isSecure()));
                
                String propertyValue = getHelper().getValue(propName);
                // A null result is turned into empty text, so each name still yields a property
                // element.
                if (propertyValue == null) {
                    propertyValue = "";
                }
                writer.dataElement(null, "property", null, attributes, propertyValue);
            }
    
            writer.endElement("properties");
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            
            // Every exception is caught, including persistence and crypto errors from the helper,
            // because write may only throw IOException.
            throw new IOException(TranslateMessage.translate("PropertiesMarshalToXMLException", e.toString()));
        }
        finally {
            LookupContext.unbind();
            
            if (origContext != null) {
                LookupContext.bind(origContext);
            }
        }
    }
    
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        // Null attribute values become empty strings rather than being passed to AttributesImpl as
        // null.
        if (value == null) {
            value = "";
        }
        
        attribs.addAttribute(null, name, null, null, value);
    }

    protected PropertyValueHolder getPropertyValueHolder() {
        return propHolder;
    }
    

    protected PropertyValueHolderHelper getHelper() {
        return helper;
    }
}
