package com.torrotix.ubuild.web.restlet.request;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Provides a way to serialize a list of job traces for a given build request.
 * The serialized representation retains the following fields of the JobTraces and Job Configs:
 * <ul>
 * <li>Job Trace UBuild ID</li>
 * <li>Job Configs UBuild ID</li>
 * <li>Job Configs Name</li>
 * </ul>
 */
public class RequestJobTraceListSaxRepresentation extends SaxRepresentation {
    private BuildRequest request = null;

    public RequestJobTraceListSaxRepresentation(BuildRequest request) {
        super(MediaType.TEXT_XML);
        this.request = request;
    }

    public BuildRequest getBuildRequest() {
        return this.request;
    }

    /**
     * Write this object to the given xmlWriter.  The output format is:
     * 
     * <?xml version="1.0"?>
     * <jobTraces 
     * 		workflowId="" 
     * 		workflowName="" 
     * 		workflowDescription="" 
     * 		projectId="" 
     * 		projectName="">
     * 		<jobTrace       jobTraceId="" 
     * 						jobConfigId="" 
     * 						jobConfigName="" />
     * 		<jobTrace       ... />
     * 						....
     * </jobTraces>
     *
     * @param  writer  The XmlWriter where to output this object.
     * @throws IOException if writing to the output stream fails.
     */
    public void write(XmlWriter writer) throws IOException {
        try {
            WorkflowCase requestWorkflowCase = this.request.getWorkflowCase();
            JobTrace[] jobTraces = requestWorkflowCase.getJobTraceArray();
            writer.startDocument();
            AttributesImpl attribs = new AttributesImpl();
            addAttribute(attribs, "workflowId", requestWorkflowCase.getWorkflow().getId().toString());
            addAttribute(attribs, "workflowName", requestWorkflowCase.getWorkflow().getName());
            addAttribute(attribs, "workflowDescription", requestWorkflowCase.getWorkflow().getDescription());
            addAttribute(attribs, "projectId", requestWorkflowCase.getProject().getId().toString());
            addAttribute(attribs, "projectName", requestWorkflowCase.getProject().getName());
            writer.startElement(null, "jobTraces", null, attribs);
            for (JobTrace jobTrace : jobTraces) {
                attribs = new AttributesImpl();
                addAttribute(attribs, "jobTraceId", jobTrace.getId().toString());

                if (jobTrace instanceof BuildLifeJobTrace) {
                    BuildLifeJobTrace buildLifeJobTrace = (BuildLifeJobTrace) jobTrace;
                    JobConfig jobConfig = buildLifeJobTrace.getJobConfig();
                    if (jobConfig != null) {
                        addAttribute(attribs, "jobConfigId", jobConfig.getId().toString());
                        addAttribute(attribs, "jobConfigName", jobConfig.getName());
                    }
                }
                writer.dataElement(null, "jobTrace", null, attribs, "");
            }
            writer.endElement("jobTraces");
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            
            // Marshalling exceptions are re-thrown as IO exceptions 
            // as required by the SaxRepresentation class
            throw new IOException(TranslateMessage.translate("UnableToMarshallJobTraceListError",e.toString()));
        }
    }
    
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        attribs.addAttribute(null, name, null, null, (value == null) ? "" : value);
    }
}
