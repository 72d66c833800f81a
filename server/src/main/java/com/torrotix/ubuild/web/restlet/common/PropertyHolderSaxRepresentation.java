/*
 * Writes every property of a PropertyHolder as a text/xml properties document, with one property
 * element per entry carrying name and secure attributes and the resolved value as text. Values
 * come from a PropertyHolderHelper built over the same holder and context, so whether a secure
 * value is encrypted is decided by that helper. write binds the LookupContext for the whole
 * document, restores the caller's context afterwards, and reports any failure as an IOException
 * with a translated message.
 */
package com.torrotix.ubuild.web.restlet.common;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Class used to generate a property list
 */
public class PropertyHolderSaxRepresentation extends SaxRepresentation {
    //****************************************************************************************************************
    // Instance variables
    //****************************************************************************************************************
    private final PropertyHolder propHolder;
    private final LookupContext context;
    private final PropertyHolderHelper helper;
    
    
    //****************************************************************************************************************
    // Constructors
    //****************************************************************************************************************
    public PropertyHolderSaxRepresentation(PropertyHolder propHolder, LookupContext context) {
        super(MediaType.TEXT_XML);
        this.propHolder = propHolder;
        this.context = context;
        // The helper shares this holder and context, so each value it returns belongs to the entry
        // whose name and secure flag are written beside it.
        this.helper = new PropertyHolderHelper(propHolder, context);
    }


    //****************************************************************************************************************
    // Instance methods
    //****************************************************************************************************************
    @Override
    public void write(XmlWriter writer) throws IOException {
        // Binding here keeps the context in force across the whole loop. Each helper call saves
        // the current context, which is this one, and rebinds it in its own finally block.
        LookupContext origContext = LookupContext.getCurrent();
        if (context != null) {
            LookupContext.bind(context);
        }
        
        try {
            writer.startDocument();
            writer.startElement("properties");
    
            // add the properties
            for (Property property : getPropertyHolder().getPropertyList()) {
                String name = property.getName();
                boolean secure = property.isSecure();

                AttributesImpl attributes = new AttributesImpl();
                addAttribute(attributes, "name", name);
                // The secure flag is written as the literal text true or false.
                addAttribute(attributes, "secure", String.valueOf(secure));
                
                String propertyValue = getHelper().getValue(name);
                // The helper returns null for a name it cannot find, and the element is then still
                // written, with empty text.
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
        // Null attribute values become empty strings, so a property with no name is written as
        // name="".
        if (value == null) {
            value = "";
        }
        
        attribs.addAttribute(null, name, null, null, value);
    }

    protected PropertyHolder<?> getPropertyHolder() {
        return propHolder;
    }
    

    protected PropertyHolderHelper getHelper() {
        return helper;
    }
}
