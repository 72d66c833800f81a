/*
 * Writes the reports published for a build life as a publishedReports XML document. At write time
 * it restores the build life's job traces and asks DashboardFactory for the report summaries of
 * each trace. It then emits one empty publishedReport element per summary, whose attributes carry
 * its name, URL, agent, workflow and ids.
 */
package com.torrotix.ubuild.web.restlet.buildlife.reports;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.dashboard.ReportSummary;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class BuildLifePublishedReportsSaxRepresentation extends SaxRepresentation {

    
    private final BuildLife buildlife;
    
    public BuildLifePublishedReportsSaxRepresentation(BuildLife buildlife) {
        super(MediaType.TEXT_XML);
        this.buildlife = buildlife;
    }

    public BuildLife getBuildLife() {
        return buildlife;
    }

    public void write(XmlWriter writer) throws IOException {
        try {
            List<ReportSummary> artifactList = new ArrayList<ReportSummary>();

            BuildLifeJobTraceFactory jtFactory = BuildLifeJobTraceFactory.getInstance();
            BuildLifeJobTrace[] traces = jtFactory.restoreArrayForBuildLife(getBuildLife(), 0, 100);
            for (JobTrace curJT : traces) {
                ReportSummary[] summaries = DashboardFactory.getInstance().getArtifactSummariesForJobTrace(curJT);
                for (ReportSummary summary : summaries)
                {
                    artifactList.add(summary);
                }
            }

            // All summaries are collected before the document starts, so a lookup failure throws
            // before any XML is written.
            writer.startDocument();
            
            AttributesImpl attribs = new AttributesImpl();
            // Attribute values go through addAttribute, which writes null strings as empty. The
            // ids here and below are converted with toString first, so a null id throws and ends
            // as the IOException.
            addAttribute(attribs, "buildlifeId", getBuildLife().getId().toString());
            writer.startElement(null, "publishedReports", null, attribs);
            
            for (ReportSummary report : artifactList) {
                attribs = new AttributesImpl();
                addAttribute(attribs, "artifactName", report.getArtifactName());
                addAttribute(attribs, "artifactUrl", report.getArtifactUrl());
                addAttribute(attribs, "agentName", report.getAgentName());
                addAttribute(attribs, "workflowName", report.getWorkflowName());
                addAttribute(attribs, "jobTraceId", report.getJobTraceId().toString());
                addAttribute(attribs, "projectId", report.getProjectId().toString());
                addAttribute(attribs, "workflowCaseId", report.getWorkflowCaseId().toString());
                // Each report is an element with attributes and empty text content.
                writer.dataElement(null, "publishedReport", null, attribs, "");
            }
            writer.endElement("publishedReports");
            writer.endDocument();
            
        } catch (Exception e) {
            // The stack trace is printed, and the failure is rethrown as an IOException carrying
            // the original exception's text.
            e.printStackTrace();
            throw new IOException(TranslateMessage.translate("ReportsMarshalToXMLException", e.toString()));
        }
    }

    /**
     * Adds an attribute with no namespace or type, writing null values as empty strings.
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        attribs.addAttribute(null, name, null, null, (value == null ? "" : value));
    }
}
