/*
 * Streams a list of agents as SAX events. The output is an agents element with one empty agent
 * child per list entry, and each child carries name, endpointId and dbId attributes.
 */
package com.torrotix.ubuild.web.restlet.agent;

import com.torrotix.ubuild.domain.agent.Agent;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class AgentListRepresentation extends SaxRepresentation {
    private static final Logger log = 
            Logger.getLogger(AgentListRepresentation.class);
    private List<Agent> agents;
    
    public AgentListRepresentation(List<Agent> agents) {
        this.agents = agents;
    }

    @Override
    public void write(XmlWriter writer) throws IOException {
        // Any failure, including a null list or a null agent id, is logged and rethrown as an
        // IOException with the original as its cause, because write may only throw IOException.
        try {
            writer.startDocument();
            writer.startElement("agents");
            for (Agent a : agents) {
                AttributesImpl attrs = new AttributesImpl();
                add(attrs, "name", a.getName());
                add(attrs, "endpointId", a.getEndpointId());
                add(attrs, "dbId", a.getId().toString());
                writer.emptyElement(null, "agent", null, attrs);
            }
            writer.endElement("agents");
            writer.endDocument();
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            throw (IOException)
                new IOException(e.getMessage()).initCause(e);
        }
    }
    
    /**
     * Null values become empty strings, so every agent element carries all three attributes. For
     * example, an agent with no endpoint id gets endpointId="".
     */
    protected void add(AttributesImpl attrs, String name, String value) {
        if (value == null) {
            value = "";
        }
        attrs.addAttribute(null, name, null, null, value);
    }
}
