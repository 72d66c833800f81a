package com.torrotix.ubuild.web.restlet.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Provides a way to serialize a project's workflows when just the originating workflows
 * need to be returned to the client.  
 * The serialized representation retains the following fields:
 * <ul>
 * <li>Project UBuild ID</li>
 * <li>Project Name</li>
 * <li>Project Description</li>
 * <li>Workflow UBuild ID</li>
 * <li>Workflow Name</li>
 * <li>Workflow Description</li>
 * </ul>
 */
public class OriginatingWorkflowsForProjectSaxRepresentation extends SaxRepresentation {
    public static final String ATTRIB_NAME = "name";
    public static final String ATTRIB_ID = "id";
    public static final String ATTRIB_DESC = "description";
    
    private final Project project;

    public OriginatingWorkflowsForProjectSaxRepresentation(Project project) {
        super(MediaType.TEXT_XML);
        this.project = project;
    }
    
    public Project getProject() {
        return this.project;
    }
    
    /**
     * Write this object to the given xmlWriter.  The output format is:
     * 
     * <?xml version="1.0"?>
     * <project 
     *         name="" 
     *         id="" 
     *         description="">
     *     <originatingWorkflow name="" id="" description="" />
     *     ...
     * </project>
     *
     * @param  writer  The XmlWriter where to output this object.
     * @throws IOException if writing to the output stream fails.
     */
    public void write(XmlWriter writer) throws IOException {
        try {
            writer.startDocument();
            
            AttributesImpl projAttribs = new AttributesImpl();
            addAttribute(projAttribs, ATTRIB_NAME, this.getProject().getName());
            addAttribute(projAttribs, ATTRIB_ID, this.getProject().getId().toString());
            addAttribute(projAttribs, ATTRIB_DESC, this.getProject().getDescription());
            
            writer.startElement(null, "project", null, projAttribs);
            
            for (Workflow workflow : this.getProject().getWorkflowArray()) {
                if (workflow.isOriginating()) {
                    // get workflow information
                    String workflowNameStr = workflow.getName();
                    String workflowIDStr = workflow.getId().toString();
                    String workflowDescStr = workflow.getDescription();
                    
                    AttributesImpl workflowAttribs = new AttributesImpl();
                    addAttribute(workflowAttribs, ATTRIB_NAME, workflowNameStr);
                    addAttribute(workflowAttribs, ATTRIB_ID, workflowIDStr);
                    addAttribute(workflowAttribs, ATTRIB_DESC, workflowDescStr);
                    
                    writer.dataElement(null, "originatingWorkflow", null, workflowAttribs, "");
                }
            }
            
            writer.endElement("project");
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Marshalling exceptions are re-thrown as IO exceptions 
            // as required by the SaxRepresentation class
            throw new IOException(TranslateMessage.translate("UnableToMarshallProjectError",e.toString()));
        }
    }
    
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        attribs.addAttribute(null, name, null, null, (value == null)?"":value);
    }
}
