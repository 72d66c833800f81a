/*
 * Parses an uploaded source-analytics summary XML document with SAX and turns it into one row of
 * values per finding. The analytics start tag supplies report-level data: the build life, loaded
 * from storage by its id, plus the report name, type, link and an upload date and time. Each
 * finding's child elements fill per-finding fields, and the finding's end tag copies the
 * report-level values into a new row with those fields added. Every start tag resets a shared text
 * buffer that characters() fills and endElement reads. After parsing, the caller takes the
 * finished rows from getValuesList().
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SourceAnalyticSummaryContentHandler
extends AbstractDefaultHandler {
    /**
     * Text of the element currently open; startElement replaces it, so in <finding><name>x</name>
     * the end of name reads just "x", not text from before the name tag.
     */
    private StringBuilder         sb;
    private String                reportType;
    private String                findingName;
    private String                findingSeverity;
    private String                findingDescription;
    private int                   findingCount;
    private String                findingUrl;
    
    /**
     * Keys for the per-finding columns of each row; the REPORT.* keys below hold the report-level
     * columns shared by every row.
     */
    static final String NAME = "NAME";
    static final String SEVERITY = "SEVERITY";
    static final String FINDING_COUNT = "FINDING_COUNT";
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
     * Report-level values built at the analytics start tag; each finding row starts as a copy of
     * them, so findings must come after that tag.
     */
    private Values reportLevelValues;
    
    /**
     * DefaultHandler constructor.
     */
    public SourceAnalyticSummaryContentHandler() {
        super();
        // Created once and filled across the whole parse; clearState empties it rather than
        // replacing it.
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
            // Report id joins build life id and report name with a dot, e.g. buildLifeId "42" and
            // name "pmd" give "42.pmd".
            String reportId = buildLifeId + "." + reportName;
            String urlLink = attributes.getValue("urlLink");
            
            BuildLife buildLife;
            try {
                // A missing or non-numeric buildLifeId makes Long.valueOf throw
                // NumberFormatException, which is not caught here and ends the parse.
                buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
                buildLifeTime.setTime(buildLife.getStartDate());
            }
            catch (PersistenceException e) {
                // Storage failures surface as a SAXException, with a translated message, so the
                // parser stops and the caller sees the cause.
                throw new SAXException(TranslateMessage.translate(
                    "BuildLifeRestorationForException2", buildLifeId), e);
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
            // Resetting at each finding keeps values from the previous finding out of this one
            // when a child element is absent; count falls back to 0.
            findingName = null;
            findingSeverity = null;
            findingDescription = null;
            findingCount = 0;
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

            Values values = new Values();
            // Report-level values go in first, then the finding keys, so each row carries both.
            values.putAll(reportLevelValues);
            values.put(NAME, findingName);
            values.put(SEVERITY, findingSeverity);
            // Count is stored as decimal text, "0" when the finding had no count element.
            values.put(FINDING_COUNT, String.valueOf(findingCount));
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
        else if ("count".equals(qName)) {
            // Non-numeric or padded text such as " 5" makes Integer.valueOf throw
            // NumberFormatException, which aborts the parse.
            findingCount = Integer.valueOf(sb.toString());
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
        // Resets the parse fields and empties the collected rows, so rows returned earlier by
        // getValuesList() are cleared as well.
        this.sb = null;
        this.reportType = null;
        this.findingName = null;
        this.findingSeverity = null;
        this.findingDescription = null;
        this.findingCount = 0;
        this.valuesList.clear();
    }
}
