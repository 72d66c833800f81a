/*
 * Writes the XML that describes one job step: a stepInfo root holding project, an optional
 * originatingWorkflow, request, currentWorkflow, job and step elements. Each element carries
 * database ids as attributes and a name or user child. The constructor only checks and stores the
 * domain objects; the document is produced later when Restlet calls write. During writing, the
 * given LookupContext is bound as the current one, and the caller's context is restored
 * afterwards. Any failure while writing is rethrown as an IOException with a translated message.
 */
package com.torrotix.ubuild.web.restlet.job.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class StepInfoSaxRepresentation 
extends SaxRepresentation {
    /**
     * May be null, in which case write leaves whatever lookup context is already current in place
     * while writing.
     */
    private final LookupContext context;
    private final Project project;
    /**
     * Either of the two originating fields may be null; only the workflow is tested before
     * writing, and when it is set its case id is read as well.
     */
    private final Workflow originatingWorkflow;
    private final WorkflowCase originatingWorkflowCase;
    private final BuildRequest request;
    private final Workflow currentWorkflow;
    private final WorkflowCase currentWorkflowCase;
    private final JobConfig job;
    private final String stepName;
    private final int stepIndex;
    
    public StepInfoSaxRepresentation(
            LookupContext context, Project project, Workflow originatingWorkflow,
            WorkflowCase originatingWorkflowCase, BuildRequest request,
            Workflow currentWorkflow, WorkflowCase currentWorkflowCase, 
            JobConfig job, String stepName, int stepIndex) {
        // Declares the body as text/xml before any argument is checked.
        super(MediaType.TEXT_XML);
        
        // Required values fail fast at construction with the parameter name as the message, so
        // write can call them without null checks; context and the originating pair are left
        // unchecked.
        if (project == null) {
            throw new NullPointerException("project");
        }
        
        if (request == null) {
            throw new NullPointerException("request");
        }
        
        if (currentWorkflow == null) {
            throw new NullPointerException("currentWorkflow");
        }

        if (currentWorkflowCase == null) {
            throw new NullPointerException("currentWorkflowCase");
        }

        if (job == null) {
            throw new NullPointerException("job");
        }

        if (stepName == null) {
            throw new NullPointerException("stepName");
        }

        this.context = context;
        this.project = project;
        this.originatingWorkflow = originatingWorkflow;
        this.originatingWorkflowCase = originatingWorkflowCase;
        this.request = request;
        this.currentWorkflow = currentWorkflow;
        this.currentWorkflowCase = currentWorkflowCase;
        this.job = job;
        this.stepName = stepName;
        this.stepIndex = stepIndex;
    }
    
    
    /**
     * Called by the SAX representation machinery to stream the document into the writer; elements
     * are emitted strictly in order, so each start must be matched by its end before the next
     * sibling begins.
     */
    public void write(XmlWriter writer) 
    throws IOException {
        // Saved before binding so the finally block can put the caller's context back.
        LookupContext origContext = LookupContext.getCurrent();
        if (context != null) {
            LookupContext.bind(context);
        }
        
        try {
            writer.startDocument();
            writer.startElement("stepInfo");
            
            AttributesImpl attr = new AttributesImpl();
            // Arguments are namespace URI, local name, qualified name, type and value; the empty
            // strings mean the attribute has no namespace.
            attr.addAttribute("", "dbId", "", "string", project.getId().toString());
            writer.startElement("", "project", "", attr);
            writer.dataElement("name", project.getName());
            writer.endElement("", "project", "");
            
            if (originatingWorkflow != null) {
                // A fresh AttributesImpl for each element keeps earlier attributes from leaking
                // onto the next element.
                attr = new AttributesImpl();
                attr.addAttribute("", "dbId", "", "string", originatingWorkflow.getId().toString());
                attr.addAttribute("", "caseDbId", "", "string", originatingWorkflowCase.getId().toString());
                writer.startElement("", "originatingWorkflow", "", attr);
                writer.dataElement("name", originatingWorkflow.getName());
                writer.endElement("", "originatingWorkflow", "");
            }
            
            attr = new AttributesImpl();
            attr.addAttribute("", "dbId", "", "string", request.getId().toString());
            writer.startElement("", "request", "", attr);
            writer.dataElement("user", request.getUser().getName());
            writer.endElement("", "request", "");
            
            attr = new AttributesImpl();
            attr.addAttribute("", "dbId", "", "string", currentWorkflow.getId().toString());
            attr.addAttribute("", "caseDbId", "", "string", currentWorkflowCase.getId().toString());
            writer.startElement("", "currentWorkflow", "", attr);
            writer.dataElement("name", currentWorkflow.getName());
            writer.endElement("", "currentWorkflow", "");
            
            attr = new AttributesImpl();
            attr.addAttribute("", "dbId", "", "string", job.getId().toString());
            writer.startElement("", "job", "", attr);
            writer.dataElement("name", job.getName());
            writer.endElement("", "job", "");
            
            attr = new AttributesImpl();
            // The int index is written as decimal text, e.g. 3 becomes index="3".
            attr.addAttribute("", "index", "", "string", String.valueOf(stepIndex));
            writer.startElement("", "step", "", attr);
            writer.dataElement("name", stepName);
            writer.endElement("", "step", "");
            
            writer.endElement("stepInfo");
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, runtime ones included, is wrapped so it fits the IOException signature
            // of write, with the original exception text embedded in the translated message.
            throw new IOException(TranslateMessage.translate("PropertiesMarshalToXMLException", e.toString()));
        }
        finally { 
            // unbind clears the context bound above, then the saved one is rebound; if none was
            // current on entry, the thread ends with no bound context.
            LookupContext.unbind();
            
            if (origContext != null) {
                LookupContext.bind(origContext);
            }
        }
    }
}
