/*
 * Writes one stored test report as XML in the element layout the upload parser reads: a
 * test-report holding test-suite elements, each holding test elements with an optional message.
 * The report and each suite carry their success and failure counts, and each test carries its
 * name, its result as success or failure, and its duration as time. Any failure while writing is
 * rethrown as an IOException with a translated message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.tests;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.reporting.test.TestInstance;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestSuite;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class TestReportSaxRepresentation extends SaxRepresentation {

    private final TestReport report;
    
    
    public TestReportSaxRepresentation(TestReport report) {
        super(MediaType.TEXT_XML);
        this.report = report;
    }
    
    
    @Override
    public void write(XmlWriter writer) throws IOException {
        try {
            writer.startDocument();
            
            AttributesImpl reportAttribs = new AttributesImpl();
            addAttribute(reportAttribs, "name", getReport().getName());
            addAttribute(reportAttribs, "successes", String.valueOf(getReport().getNumberOfSuccesses()));
            addAttribute(reportAttribs, "failures", String.valueOf(getReport().getNumberOfFailures()));
            // Elements are started with only a local name; namespace URI and qualified name are
            // passed as null.
            writer.startElement(null, "test-report", null, reportAttribs);
            
            for (TestSuite testSuite : getReport().getTestSuites()) {
                AttributesImpl suiteAttribs = new AttributesImpl();
                addAttribute(suiteAttribs, "name", testSuite.getName());
                addAttribute(suiteAttribs, "successes", String.valueOf(testSuite.getNumberOfSuccesses()));
                addAttribute(suiteAttribs, "failures", String.valueOf(testSuite.getNumberOfFailures()));
                writer.startElement(null, "test-suite", null, suiteAttribs);
                
                for (TestInstance testCase : testSuite.getTests()) {
                    AttributesImpl testAttribs = new AttributesImpl();
                    addAttribute(testAttribs, "name", testCase.getName());
                    // Results are reduced to two words: isSuccess true gives "success", anything
                    // else "failure".
                    addAttribute(testAttribs, "result", testCase.isSuccess() ? "success" : "failure");
                    addAttribute(testAttribs, "time", String.valueOf(testCase.getDuration()));
                    writer.startElement(null, "test", null, testAttribs);
                    
                    // A test without a message gets no message element at all rather than an empty
                    // one.
                    if (testCase.getMessage() != null) {
                        writer.dataElement("message", testCase.getMessage());
                    }
                    
                    writer.endElement("test");
                }
                
                writer.endElement("test-suite");
            }
            
            writer.endElement("test-report");
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            // The cause's toString goes into the message; the original exception itself is not
            // attached.
            throw new IOException(TranslateMessage.translate(
                    "TestCoverageMarshalToXMLException", e.toString()));
        }
    }

    /**
     * Null values become empty strings, so every attribute is still written, e.g. a suite with no
     * name gets name="".
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        if (value == null) {
            value = "";
        }
        attribs.addAttribute(null, name, null, null, value);
    }

    protected TestReport getReport() {
        return report;
    }

}
