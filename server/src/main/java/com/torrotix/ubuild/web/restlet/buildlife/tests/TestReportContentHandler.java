/*
 * Turns an uploaded test-report XML document, streamed through SAX callbacks, into rows for the
 * reporting store. Opening test-report builds a set of report and build-life values. Each test
 * element then starts a new row with its own name, suite, result and duration plus the entries of
 * those report values. Message text is buffered and attached to the current row when its element
 * closes. If the report closes without any test, a single row of report values is produced instead
 * and the empty flag is raised, so callers read getValuesList and isReportEmpty only after parsing
 * ends.
 */
package com.torrotix.ubuild.web.restlet.buildlife.tests;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.Calendar;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TestReportContentHandler extends AbstractDefaultHandler {
    
    /**
     * Row keys. Those starting with "REPORT." hold report and build-life data shared by every row
     * of one upload; the rest describe a single test.
     */
    static final String DURATION = "DURATION";
    static final String MESSAGE = "MESSAGE";
    static final String BUILD_LIFE_ID = "REPORT.BUILD_LIFE.BUILD_LIFE_ID";
    static final String BUILD_LIFE_DATE_PREFIX = "REPORT.BUILD_LIFE.CREATE_DATE";
    static final String BUILD_LIFE_TIME_PREFIX = "REPORT.BUILD_LIFE.CREATE_TIME";
    static final String PROCESS_ID = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_ID";
    static final String PROCESS_NAME = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_NAME";
    static final String PROJECT_TEMPLATE_ID = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.PROJECT_TEMPLATE.TEMPLATE_ID";
    static final String PROJECT_TEMPLATE_NAME = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.PROJECT_TEMPLATE.TEMPLATE_NAME";
    static final String PROCESS_TEMPLATE_ID = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.TEMPLATE_ID";
    static final String PROCESS_TEMPLATE_NAME = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.TEMPLATE_NAME";
    static final String PROCESS_TYPE = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.PROCESS_TYPE";
    static final String PROJECT_ID = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID";
    static final String PROJECT_NAME = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_NAME";
    static final String PROJECT_TEMPLATE_ID_2 = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_TEMPLATE.TEMPLATE_ID";
    static final String PROJECT_TEMPLATE_NAME_2 = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_TEMPLATE.TEMPLATE_NAME";
    static final String REPORT_ID = "REPORT.REPORT_ID";
    static final String REPORT_NAME = "REPORT.REPORT_NAME";
    static final String REPORT_DATE_PREFIX = "REPORT.REPORT_DATE";
    static final String REPORT_TIME_PREFIX = "REPORT.REPORT_TIME";
    static final String RESULT = "RESULT";
    static final String TEST_ID = "TEST.TEST_ID";
    static final String TEST_NAME = "TEST.TEST_NAME";
    static final String TEST_SUITE = "TEST.TEST_SUITE";
    static final String TEST_TYPE = "TEST.TEST_TYPE";
    
    /**
     * Every row produced by one parse: one per test element, or the single report row of an empty
     * report.
     */
    private ValuesList valuesList = new ValuesList();
    /**
     * Holds the character data of the element currently open; it is replaced at every startElement
     * and after each message, so it only holds text since the latest start tag.
     */
    private StringBuilder sb;
    private BuildLife buildLife;
    /**
     * Filled when test-report opens and merged into each test row.
     */
    private Values reportLevelValues;
    /**
     * Name of the most recent test-suite, applied to every test that follows until the next suite
     * opens.
     */
    private String testSuite;
    /**
     * The row being built; endElement adds messages to it, so it must be the row of the test that
     * encloses the message.
     */
    private Values values;
    /**
     * Set only at the end of a test-report that produced no rows.
     */
    private boolean emptyReport = false;
    
    
    public TestReportContentHandler(BuildLife buildLife) {
        this.buildLife = buildLife;
    }
    

    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
        if ("test-report".equals(qName)) {
            // Report date and time are the moment of parsing, while the build-life date and time
            // come from the build life's start date.
            final Calendar reportTime = Calendar.getInstance();
            final Calendar buildLifeTime = Calendar.getInstance();
            buildLifeTime.setTime(buildLife.getStartDate());
            
            reportLevelValues = new Values();
            
            final String reportName = attributes.getValue("name");
            // The report ID joins build life ID and report name, e.g. build life 42 and name
            // "unit" give "42.unit".
            final String reportId = buildLife.getId() + "." + reportName;
            final String testType = attributes.getValue("type");
            
            reportLevelValues.put(REPORT_ID, reportId);
            reportLevelValues.put(REPORT_NAME, reportName);
            reportLevelValues.put(TEST_TYPE, testType);
            
            ReportingValuesHelper helper = new ReportingValuesHelper();
            
            helper.addBuildLifeToValues(reportLevelValues, buildLife, "REPORT.BUILD_LIFE");
            helper.addDateToValues(reportLevelValues, buildLifeTime, BUILD_LIFE_DATE_PREFIX);
            helper.addTimeToValues(reportLevelValues, buildLifeTime, BUILD_LIFE_TIME_PREFIX);
            helper.addDateToValues(reportLevelValues, reportTime, REPORT_DATE_PREFIX);
            helper.addTimeToValues(reportLevelValues, reportTime, REPORT_TIME_PREFIX);
        }
        else if ("test-suite".equals(qName)) {
            testSuite = attributes.getValue("name");
        }
        else if ("test".equals(qName)) {
            final String testName = attributes.getValue("name");
            final String result = attributes.getValue("result");
            final String duration = attributes.getValue("time");
            
            values = new Values();
            // The row is listed before it is filled; the handler keeps writing to it through the
            // values field, including any message found later.
            valuesList.add(values);
            
            values.put(DURATION, duration);
            values.put(RESULT, result);
            // The test ID joins suite and test name with a bar, e.g. suite "Calc" and test "adds"
            // give "Calc|adds".
            values.put(TEST_ID, testSuite + "|" + testName);
            values.put(TEST_NAME, testName);
            values.put(TEST_SUITE, testSuite);
            // Adds the report-level keys, including the test type; none of them share a key with
            // the entries just set, so the order of the puts does not matter.
            values.putAll(reportLevelValues);
        }
        
        // A fresh buffer for every element, so the text of a message never includes text seen
        // before its start tag.
        sb = new StringBuilder();
    }
    
    
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if ("message".equals(qName)) {
            // Several <message> elements of one <test> are joined with newlines.
            String message = sb.toString();
            sb = new StringBuilder();
            
            // The first message finds no MESSAGE entry and is stored as is; a second one reading
            // "b" after "a" yields "a", a newline, then "b".
            if (values.get(MESSAGE) != null) {
                message = values.get(MESSAGE) + "\n" + message;
            }
            
            values.put(MESSAGE, message);
        } else if ("test-report".equals(qName) && valuesList.isEmpty()) {
            // Strip "REPORT." off of reportLevelValues
            values = new Values();
            // Only reached when no test element was seen, so this lone row stands for the whole
            // report.
            valuesList.add(values);
            
            for (Map.Entry<String, String> entry : reportLevelValues.entrySet()) {
                String key = entry.getKey();
                // This removes the leading "REPORT." from every key, e.g. "REPORT.REPORT_ID"
                // becomes "REPORT_ID". Keys without it, such as the test type, are not columns of
                // the report table and are left out.
                if (!key.startsWith("REPORT.")) {
                    continue;
                }
                key = key.substring("REPORT.".length());
                String value = entry.getValue();
                values.put(key, value);
            }
            
            // TestReportResource checks this flag to send the row to the report dimension instead
            // of the test fact table.
            emptyReport = true;
        }
        
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // SAX may split one text node over several calls, so chunks are appended rather than
        // replacing the buffer.
        sb.append(chars, start, length);
    }


    public ValuesList getValuesList() {
        return valuesList;
    }
    
    
    @Override
    public void clearState() {
        // Releases the text buffer once parsing is over; the rows and the empty flag stay
        // readable.
        this.sb = null;
    }
    
    public boolean isReportEmpty() {
        return emptyReport;
    }
    
}
