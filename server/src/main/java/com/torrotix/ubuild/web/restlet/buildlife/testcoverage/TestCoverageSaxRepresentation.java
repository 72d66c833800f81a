/*
 * Writes the same XML shape that TestCoverageContentHandler reads: one coverage-report element
 * with report attributes and an empty coverage-group child per group. Percentages and complexity
 * are written only when they are non-null, so a reader sees them as absent. Any exception is
 * printed and rethrown as an IOException with a translated message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.testcoverage;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.reporting.coverage.CoverageGroup;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a coverage report and its coverage groups as XML.
 */
public class TestCoverageSaxRepresentation
    extends SaxRepresentation {

    final private CoverageReport report;

    public TestCoverageSaxRepresentation(CoverageReport report) {
        super(MediaType.TEXT_XML);

        this.report = report;
    }

    /**
     * Attributes are collected before startElement because SAX passes them with the start event.
     */
    public void write(XmlWriter writer) throws IOException {
        try {
            writer.startDocument();

            AttributesImpl reportAttribs = new AttributesImpl();
            addAttribute(reportAttribs, "name", getReport().getName());
            addAttribute(reportAttribs, "type", getReport().getCoverageType());
            addAttribute(reportAttribs, "build-life-id", String.valueOf(getReport().getBuildLifeId()));
            // Left out rather than written empty, since the handler's Double.valueOf would reject
            // an empty string.
            if (getReport().getLinePercentage() != null) {
                addAttribute(reportAttribs, "line-percentage", String.valueOf(getReport().getLinePercentage()));
            }
            if (getReport().getMethodPercentage() != null) {
                addAttribute(reportAttribs, "method-percentage", String.valueOf(getReport().getMethodPercentage()));
            }
            if (getReport().getBranchPercentage() != null) {
                addAttribute(reportAttribs, "branch-percentage", String.valueOf(getReport().getBranchPercentage()));
            }
            writer.startElement(null, "coverage-report", null, reportAttribs);

            // Each group becomes a self-closing element, so all of its data travels in attributes.
            for(CoverageGroup group : getReport().getCoverageGroupArray()) {
                AttributesImpl groupAttribs = new AttributesImpl();
                addAttribute(groupAttribs, "name", group.getName());
                if (group.getLinePercentage() != null) {
                    addAttribute(groupAttribs, "line-percentage", String.valueOf(group.getLinePercentage()));
                }
                if (group.getMethodPercentage() != null) {
                    addAttribute(groupAttribs, "method-percentage", String.valueOf(group.getMethodPercentage()));
                }
                if (group.getBranchPercentage() != null) {
                    addAttribute(groupAttribs, "branch-percentage", String.valueOf(group.getBranchPercentage()));
                }
                if (group.getComplexity() != null) {
                    addAttribute(groupAttribs, "complexity", String.valueOf(group.getComplexity()));
                }
                writer.emptyElement(null, "coverage-group", null, groupAttribs);
            }

            writer.endElement("coverage-report");
            writer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception text is kept inside the translated message.
            throw new IOException(TranslateMessage.translate("TestCoverageMarshalToXMLException", e.toString()));
        }
    }

    /**
     * Null values become empty strings, so name and type are always present even when unset.
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        if (value == null) {
            value = "";
        }
        attribs.addAttribute(null, name, null, null, value);
    }

    protected CoverageReport getReport() {
        return report;
    }
}
