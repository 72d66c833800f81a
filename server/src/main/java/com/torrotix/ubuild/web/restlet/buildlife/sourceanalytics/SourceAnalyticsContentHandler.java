/*
 * Parses an uploaded source-analytics XML document with SAX into rows of values, one per finding.
 * The analytics start tag builds report-level values from its attributes, the build life loaded by
 * id, and the upload date and time. Each finding's child elements (id, name, file, line, status,
 * severity, description) fill per-finding fields, which the finding's end tag merges with the
 * report-level values into a new row. When the analytics element closes with no rows, a single row
 * is made instead from the report-level values with their "REPORT." prefix removed, and
 * isReportEmpty() then returns true. A shared text buffer, reset at every start tag and filled by
 * characters(), carries element text to endElement.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SourceAnalyticsContentHandler
extends AbstractDefaultHandler {
    
    /** log */
    private static final Logger log =
        Logger.getLogger(SourceAnalyticsContentHandler.class);
    
    /**
     * The SourceAnalyticsReport.
     */
    private SourceAnalyticReport  report;

    /**
     * Text of the element currently open; startElement replaces it, so a child's end tag reads
     * only that child's text.
     */
    private StringBuilder         sb;
    private String                reportType;
    private String                findingName;
    private String                findingSeverity;
    private String                findingDescription;
    private String                findingId;
    private String                findingFile;
    /**
     * Integer rather than int, so a missing, empty or unparsable line stays null and the row gets
     * a null LINE_NUMBER.
     */
    private Integer             findingLine;
    private String                findingStatus;
    private String                findingUrl;
    

    /**
     * Per-finding column keys, added after the REPORT.* keys in each finding row.
     */
    static final String FINDING_ID = "FINDING_ID";
    static final String NAME = "NAME";
    static final String FILE_NAME = "FILE_NAME";
    static final String LINE_NUMBER = "LINE_NUMBER";
    static final String STATUS = "STATUS";
    static final String SEVERITY = "SEVERITY";
    static final String DESCRIPTION = "DESCRIPTION";
    static final String FINDING_URL = "FINDING_URL_LINK";
    
    static final String REPORT_ID = "REPORT.REPORT_ID";
    static final String REPORT_NAME = "REPORT.REPORT_NAME";
    static final String REPORT_DATE_PREFIX = "REPORT.REPORT_DATE";
    static final String REPORT_TIME_PREFIX = "REPORT.REPORT_TIME";
    static final String REPORT_VERSION = "REPORT.VERSION";
    static final String REPORT_TYPE = "REPORT.TYPE";
    static final String REPORT_URL_LINK = "REPORT.URL_LINK";

    static final String BUILD_LIFE_DATE_PREFIX = "REPORT.BUILD_LIFE.CREATE_DATE";
    static final String BUILD_LIFE_TIME_PREFIX = "REPORT.BUILD_LIFE.CREATE_TIME";
    
    /**
     * The values list containing a list of values containing data
     * that is to be added to the Facts.
     */
    private ValuesList valuesList;
    
    /**
     * Report-level values from the analytics start tag; each finding row starts as a copy of them,
     * and an empty report reuses them with the prefix cut off.
     */
    private Values reportLevelValues;

    /**
     * When the report is empty, the values list will have only a single values
     * with only the report-level values present, without the "REPORT." prefix.
     */
    private boolean emptyReport = false;

    /**
     * DefaultHandler constructor.
     */
    public SourceAnalyticsContentHandler() {
        super();
        valuesList = new ValuesList();
    }

    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes)
            throws SAXException {

        if ("analytics".equals(qName)) {
            Calendar reportTime = Calendar.getInstance();
            Calendar buildLifeTime = Calendar.getInstance();
            reportLevelValues = new Values();
            reportType = attributes.getValue("type");
            String reportName = attributes.getValue("name");
            String buildLifeId = attributes.getValue("buildLifeId");
            // Report id joins build life id and report name with a dot, e.g. "42" and "pmd" give
            // "42.pmd".
            String reportId = buildLifeId + "." + reportName;
            String urlLink = attributes.getValue("urlLink");
            
            BuildLife buildLife;
            try {
                // A missing or non-numeric buildLifeId throws NumberFormatException, which is not
                // caught here and ends the parse.
                buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
                buildLifeTime.setTime(buildLife.getStartDate());
            }
            catch (PersistenceException e) {
                // Storage failures become a SAXException so the parser stops; this message is
                // plain text, not translated.
                throw new SAXException("Unable to restore build life " + buildLifeId, e);
            }
            
            ReportingValuesHelper helper = new ReportingValuesHelper();
            helper.addBuildLifeToValues(reportLevelValues, buildLife, "REPORT.BUILD_LIFE");

            // Report date and time come from the clock at parse time, not from the XML.
            helper.addDateToValues(reportLevelValues, reportTime, REPORT_DATE_PREFIX);
            helper.addTimeToValues(reportLevelValues, reportTime, REPORT_TIME_PREFIX);
            
            reportLevelValues.put(REPORT_ID, reportId);
            reportLevelValues.put(REPORT_NAME, reportName);
            reportLevelValues.put(REPORT_TYPE, reportType);
            reportLevelValues.put(REPORT_URL_LINK, urlLink);
        }
        else if ("finding".equals(qName)) {
            // Cleared at each finding so a child element missing from this finding cannot inherit
            // the previous finding's value.
            findingName = null;
            findingSeverity = null;
            findingDescription = null;
            findingId = null;
            findingFile = null;
            findingLine = null;
            findingStatus = null;
            findingUrl = null;
        }

        // Runs for every start tag, so text collected before a nested child starts is dropped.
        this.sb = new StringBuilder();
    }

    /**
     * The end of an element.
     * @param ns String
     * @param localName String
     * @param qName String
     */
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if ("finding".equals(qName)) {
            
            // An absent line gives a null column, and an id that is null or "" also gives null, so
            // an empty <id/> is not stored as an empty string.
            String line = findingLine == null ? null : String.valueOf(findingLine);
            String id = StringUtils.isEmpty(findingId) ? null : String.valueOf(findingId);

            Values values = new Values();
            // Report-level values go in first, then the finding keys.
            values.putAll(reportLevelValues);
            values.put(FINDING_ID, id);
            values.put(NAME, findingName);
            values.put(FILE_NAME, findingFile);
            values.put(LINE_NUMBER, line);
            values.put(STATUS, findingStatus);
            values.put(SEVERITY, findingSeverity);
            values.put(DESCRIPTION, findingDescription);
            values.put(FINDING_URL, findingUrl);
            valuesList.add(values);
        }
        else if ("name".equals(qName)) {
            findingName = sb.toString();
        }
        else if ("severity".equals(qName)) {
            findingSeverity = sb.toString();
        }
        else if ("description".equals(qName)) {
            findingDescription = sb.toString();
        }
        else if ("id".equals(qName)) {
            findingId = sb.toString();
        }
        else if ("file".equals(qName)) {
            findingFile = sb.toString();
        }
        else if ("line".equals(qName)) {
            // Example: "12" sets 12; "" leaves null; "abc" logs an error and leaves null, since
            // the field is cleared before parsing and the exception is caught here, so the parse
            // goes on.
            String lineStr = sb.toString();
            try {
                findingLine = null;
                if (lineStr != null && lineStr.length() > 0) {
                    findingLine = Integer.parseInt(lineStr);
                }
            }
            catch (Exception e) {
                log.error("Error parsing source analytics line number value '" + lineStr + "'", e);
            }
        }
        else if ("status".equals(qName)) {
            findingStatus = sb.toString();
        }
        else if ("analytics".equals(qName) && valuesList.isEmpty()) {
            Values values = new Values();
            valuesList.add(values);

            // copy over the report-level values w/out the "REPORT." prefix
            for (Map.Entry<String, String> entry : reportLevelValues.entrySet()) {
                // Drops the first seven characters, the length of "REPORT.", from each key, e.g.
                // "REPORT.REPORT_NAME" becomes "REPORT_NAME" and "REPORT.TYPE" becomes "TYPE".
                String key = entry.getKey().substring("REPORT.".length());
                String value = entry.getValue();
                values.put(key, value);
            }
            // The upload resource checks this flag to store the single row as dimension data
            // rather than as facts.
            emptyReport = true;
        }
    }

    @Override
    public void characters(char[] chars, int start, int length)
    throws SAXException {
        // A SAX parser may deliver one element's text in several chunks, so they are appended
        // rather than assigned.
        sb.append(chars, start, length);
    }
    
    /**
     * @return the report
     */
    public SourceAnalyticReport getReport() {
        return report;
    }

    /**
     * @return the valuesList
     */
    public ValuesList getValuesList() {
        return valuesList;
    }

    /**
     * clear the state
     */
    @Override
    public void clearState() {
        // Resets the report reference and the parse fields; the collected rows and the
        // empty-report flag are not reset here.
        report = null;
        sb = null;
        reportType = null;
        findingName = null;
        findingSeverity = null;
        findingDescription = null;
        findingId = null;
        findingFile = null;
        findingLine = null;
        findingStatus = null;
    }

    /**
     * @return true if the report indicated an empty report was received, false otherwise
     */
    public boolean isReportEmpty() {
        return emptyReport;
    }
}
