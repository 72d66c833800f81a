/*
 * Writes a stored source-analytics summary report to the client as text/xml, using the same
 * element layout that the summary upload handler reads. write() emits one analytics element,
 * carrying the report type, name, build life id and an optional link as attributes. Inside it goes
 * one finding element per summary, with name, severity, count, finding link and description
 * children. Optional values are left out when null, and failures are logged and then rethrown as
 * IOException or RuntimeException.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummary;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SourceAnalyticSummarySaxRepresentation
extends SaxRepresentation {
    
    /** log */
    private static final Logger log =
        Logger.getLogger(SourceAnalyticSummarySaxRepresentation.class);

    /**
     * Report to serialize; set once in the constructor and read through getReport(), which
     * subclasses may override.
     */
    private final SourceAnalyticSummaryReport report;

    /**
     * Constructor.
     */
    public SourceAnalyticSummarySaxRepresentation(
            final SourceAnalyticSummaryReport report) {

        super(MediaType.TEXT_XML);
        this.report = report;
    }
    
    @Override
    public void write(final XmlWriter writer) throws IOException {
        try {
            try {
                writer.startDocument();

                AttributesImpl analyticsAttribs = new AttributesImpl();
                // Type, name and build life id are always added; only the link below is dropped
                // when null.
                addAttribute(analyticsAttribs, "type",
                        getReport().getType());
                addAttribute(analyticsAttribs, "name", getReport()
                        .getReportName());
                addAttribute(analyticsAttribs, "buildLifeId",
                        getReport().getBuildLifeId());
                
                String urlLink = getReport().getUrlLink();
                if (urlLink != null) {
                    addAttribute(analyticsAttribs, "urlLink", urlLink);
                }

                writer.startElement(null, "analytics", null, analyticsAttribs);
                
                // Children are written in a fixed order: name, severity, count, findingUrlLink,
                // description.
                for (SourceAnalyticSummary summary : getReport().getSummaries()) {
                    writer.startElement("finding");

                    String name = summary.getName();
                    if (name != null) {
                        writer.dataElement("name", name);
                    }
        
                    String severity = summary.getSeverity();
                    if (severity != null) {
                        writer.dataElement("severity", severity);
                    }
        
                    // Count is always written, as decimal text, even when the other children are
                    // omitted.
                    writer.dataElement("count", String.valueOf(summary.getCount()));
        
                    String findingUrlLink = summary.getUrlLink();
                    if (findingUrlLink != null) {
                        writer.dataElement("findingUrlLink", findingUrlLink);
                    }
        
                    String description = summary.getDescription();
                    if (description != null) {
                        writer.dataElement("description", description);
                    }
        
                    writer.endElement("finding");
                }
                
                writer.endElement("analytics");

                writer.endDocument();
            }
            catch (final SAXException se) {
                // SAXException is wrapped in an IOException with a translated message and kept as
                // the cause, since write() may throw only IOException or unchecked exceptions.
                final IOException ioe =
                    new IOException(
                        TranslateMessage.translate(
                            "SourceAnalyticsReportSummaryMarshalToXmlException", se.toString()));
                ioe.initCause(se);
                throw ioe;
            }
        }
        catch (final RuntimeException re) {
            // Log the satisfaction of the GET request with error.
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(re.getMessage(), re);
            }
            // Rethrown unchanged after logging, so the caller still sees the failure.
            throw re;
        }
        catch (final IOException ioe) {
            // Log the satisfaction of the GET request with error.
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(ioe.getMessage(), ioe);
            }
            throw ioe;
        }
    }

    /**
     * Manager method for convenience.
     * @param attribs AttributesImpl
     * @param name String
     * @param value String
     */
    protected void addAttribute(final AttributesImpl attribs,
            final String name, final String value) {

        // The name goes in as the local name; namespace URI, qualified name and type are passed as
        // null.
        attribs.addAttribute(null, name, null, null, value);
    }

    protected SourceAnalyticSummaryReport getReport() {
        return report;
    }
}
