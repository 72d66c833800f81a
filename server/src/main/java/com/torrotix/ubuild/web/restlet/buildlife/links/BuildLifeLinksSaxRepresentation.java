/*
 * Writes an array of build-life links as a links XML document with one link element per entry.
 * Each link holds name and url children, plus a description child only when one is set.
 */
package com.torrotix.ubuild.web.restlet.buildlife.links;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLink;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class BuildLifeLinksSaxRepresentation extends SaxRepresentation {
	
	private final BuildLifeLink[] links;
    
    public BuildLifeLinksSaxRepresentation(BuildLifeLink[] links) {
        super(MediaType.TEXT_XML);
        this.links = links;
    }

    public void write(XmlWriter writer) throws IOException {
        try {
            writer.startDocument();
            
            AttributesImpl noAttribs = new AttributesImpl();

    		writer.startElement(null, "links", null, noAttribs);
    		
    		for (BuildLifeLink link : links) {
    			writer.startElement(null, "link", null, noAttribs);
    			
    			writer.dataElement("name", link.getName());
    			writer.dataElement("url", link.getUrl());
    			// Null descriptions are left out rather than written as empty elements, so the
    			// links content handler reads a missing description back as null.
    			if (link.getDescription() != null) {
    				writer.dataElement("description", link.getDescription());
    			}
                writer.endElement("link");
    		}
    		
    		writer.endElement("links");
            writer.endDocument();
            
        }
        catch (Exception e) {
            // Any writer failure is rethrown as IOException, the only checked type that write
            // declares.
            throw new IOException(
            		TranslateMessage.translate("IssuesMarshalToXMLException", e.toString()));
        }
    }

    /**
     * Adds an attribute with no namespace, writing a null value as an empty string.
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        if (value == null) {
            value = "";
        }
        
        attribs.addAttribute(null, name, null, null, value);
    }
}
