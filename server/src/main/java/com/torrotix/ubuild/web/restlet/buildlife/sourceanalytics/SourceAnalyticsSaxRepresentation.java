/*
 * Serializes a source analytic report to XML when the representation is written. write emits an
 * analytics root element whose attributes carry the report's type, name, build life id and, when
 * present, its URL link, then one finding element per report finding with a child element for each
 * of its non-null fields. The report is fixed at construction and read only through getReport, so
 * a subclass that overrides that accessor changes what is written. SAX errors are converted to
 * IOExceptions, and runtime and I/O failures are logged at error level before they reach the
 * caller.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticFinding;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SourceAnalyticsSaxRepresentation
extends SaxRepresentation {
    
    private static final Logger log = Logger.getLogger(SourceAnalyticsSaxRepresentation.class);
    
    private final SourceAnalyticReport report;
    
    public SourceAnalyticsSaxRepresentation(SourceAnalyticReport report) {
        // The representation declares text/xml as its media type; no XML exists until write is
        // called.
        super(MediaType.TEXT_XML);
        
        this.report = report;
    }

    @Override
    public void write(XmlWriter writer) 
    throws IOException {
        try {
            try {
                writer.startDocument();
                
                // root
                AttributesImpl analyticsAttribs = new AttributesImpl();
                addAttribute(analyticsAttribs, "type", getReport().getType());
                addAttribute(analyticsAttribs, "name", getReport().getReportName());
                addAttribute(analyticsAttribs, "buildLifeId", getReport().getBuildLifeId());
                String urlLink = getReport().getUrlLink();
                // The link is optional: when the report has none the attribute is left out
                // entirely rather than written empty.
                if (urlLink != null) {
                    addAttribute(analyticsAttribs, "urlLink", urlLink);
                }
                
                writer.startElement(null, "analytics", null, analyticsAttribs);
            
                // findings
                for (SourceAnalyticFinding finding : getReport().getFindings()) {
                    // Each child below is written only when its value is non-null, so every child
                    // of finding is optional for consumers; those present always appear in the
                    // order id, file, line, name, severity, findingUrlLink, description, status.
                    writer.startElement("finding");
                    
                    String id = finding.getId();
                    if (id != null) {
                        writer.dataElement("id", id);
                    }
                    
                    String file = finding.getFile();
                    if (file != null) {
                        writer.dataElement("file", file);
                    }
                    
                    Integer line = finding.getLineNumber();
                    if (line != null) {
                        // The line number is boxed, so null means absent and is skipped, while 0
                        // is still written as "0".
                        writer.dataElement("line", line.toString());
                    }
                    
                    String name = finding.getName();
                    if (name != null) {
                        writer.dataElement("name", name);
                    }
                    
                    String severity = finding.getSeverity();
                    if (severity != null) {
                        writer.dataElement("severity", severity);
                    }
                    
                    String findingUrlLink = finding.getFindingUrlLink();
                    if (findingUrlLink != null) {
                        writer.dataElement("findingUrlLink", findingUrlLink);
                    }
                    
                    String description = finding.getDescription();
                    if (description != null) {
                        writer.dataElement("description", description);
                    }
                    
                    String status = finding.getStatus();
                    if (status != null) {
                        writer.dataElement("status", status);
                    }
                    
                    writer.endElement("finding");
                }
                
                
                writer.endElement("analytics");
                
                writer.endDocument();
            }
            catch (SAXException e) {
                // write may only throw IOException, so the SAX failure is wrapped with a
                // translated message and kept as the cause. The outer IOException handler catches
                // this new exception as well, so it is logged once there before propagating.
                IOException ex = new IOException(TranslateMessage.translate("SourceAnalyticsReportMarshalToXMLException",
                        e.toString()));
                ex.initCause(e);
                throw ex;
            }
        }
        catch (RuntimeException e) {
            // Runtime failures from the report's getters or the writer are logged with their stack
            // trace and rethrown unchanged.
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(e.getMessage(), e);
            }
            
            // rethrow or it does not propagate
            throw e;
        }
        catch (IOException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(e.getMessage(), e);
            }
            
            // rethrow or it does not propagate
            throw e;
        }
    }
    
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        // Only the local name and value are set; namespace URI, qualified name and type are passed
        // as null.
        attribs.addAttribute(null, name, null, null, value);
    }
    
    /**
     * Gets the report
     * @return the report.
     */
    protected SourceAnalyticReport getReport() {
        return report;
    }

}
