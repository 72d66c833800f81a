/*
 * Streams, as XML, the build lives of one workflow's build profile. A root buildlives element
 * carries the workflow's name, id and description, followed by one buildlife element per build
 * life holding its status history and its stamps. The document is written only when Restlet calls
 * write, so the build lives are looked up at serialization time, not when the representation is
 * built. Any failure while writing is printed and rethrown as an IOException with a translated
 * message.
 */
package com.torrotix.ubuild.web.restlet.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStamp;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is a SaxRepresentation for a list of build lives
 */
public class WorkflowBuildLifeListSaxRepresentation extends SaxRepresentation {

    /**
     * Workflow whose build profile supplies the build lives; it is set once by the constructor.
     */
    private Workflow workflow = null;
    

    public WorkflowBuildLifeListSaxRepresentation(Workflow workflow) {
        // Fixes the media type to text/xml.
        super(MediaType.TEXT_XML);
        
        this.workflow = workflow;
    }

    
    /**
     * @return the workflow
     */
    public Workflow getWorkflow() {
        return this.workflow;
    }
    
    
    /** 
     * Sends the workflow's build lives as a SAX stream of XML events. 
     * @param writer The SAX XML writer.
     */
    @Override
    public void write(XmlWriter writer) throws IOException {

        try {
        	// A null workflow throws here, before startDocument, and ends up as the IOException
        	// below.
        	BuildProfile profile = getWorkflow().getBuildProfile();
	        
            writer.startDocument();
            
            // First, write out basic information about this workflow
            AttributesImpl attribs = new AttributesImpl();
            addAttribute(attribs, "workflowName", getWorkflow().getName());
            addAttribute(attribs, "workflowId", getWorkflow().getId().toString());
            addAttribute(attribs, "description", getWorkflow().getDescription() );
            
            // Opened here and closed only after the loop, so every buildlife element nests inside
            // it; an empty list yields an empty buildlives element.
            writer.startElement(null, "buildlives", null, attribs);
            
            // Now write out all build lives for this workflow
            for (BuildLife buildlife : BuildLifeFactory.getInstance().restoreAllForProfile(profile)) {
                String name = buildlife.getName();
                String id = buildlife.getId().toString();
                attribs = new AttributesImpl();
                // Each buildlife element carries only its id as an attribute; statuses and stamps
                // go into child elements.
                addAttribute(attribs, "id", id);

                writer.startElement(null, "buildlife", null, attribs);
                
                writer.startElement("statuses");
                for(BuildLifeStatus status: buildlife.getStatusArray()) {
                    attribs = new AttributesImpl();

                    addAttribute(attribs, "status", status.getStatus().getName());
                    // Dates are written as epoch milliseconds from Date.getTime. For example, a
                    // status assigned one second after the epoch appears as date="1000".
                    addAttribute(attribs, "date", Long.toString(status.getDateAssigned().getTime()) );
                    
                    // dataElement with empty text writes a complete, childless element, so no
                    // matching endElement is needed.
                    writer.dataElement(null, "status", null, attribs, "");
                }
                writer.endElement("statuses");
                
                writer.startElement("stamps");
                for(BuildLifeStamp stamp: buildlife.getStampArray()) {
                    attribs = new AttributesImpl();

                    // Entries inside stamps use the element name status too, with a stamp
                    // attribute in place of a status attribute.
                    addAttribute(attribs, "stamp", stamp.getStampValue());
                    addAttribute(attribs, "date", Long.toString(stamp.getStampDate().getTime()) );
                    
                    writer.dataElement(null, "status", null, attribs, "");
                }
                writer.endElement("stamps");
                
                writer.endElement("buildlife");
            }
            
            writer.endElement("buildlives");
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Wrapping the failure in an IOException fits write's signature; the original
            // exception survives only as its toString text inside the message.
            throw new IOException(TranslateMessage.translate("UnableToMarshallDependencyList", e.toString()));
        }
    }

    
    /**
     * Helper routine to set an attribute.
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) { 
        // Null values become empty strings, so every added attribute is present in the output even
        // when the domain value is missing. The namespace URI, qualified name and type are left
        // null.
        attribs.addAttribute(
            null, name, null, null, value == null ? "" : value);
    }    
}
