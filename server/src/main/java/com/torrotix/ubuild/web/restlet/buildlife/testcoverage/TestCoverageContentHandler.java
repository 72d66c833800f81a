/*
 * Parses an uploaded coverage-report XML document into rows of analytics values. A coverage-report
 * element builds a set of report-level values: build life data, the current date and time, an id,
 * name, type and the three percentages. Each coverage-group element copies those report values,
 * adds its own name, percentages and complexity, and appends the copy to valuesList. Group rows
 * therefore depend on a coverage-report element having been seen earlier in the same parse.
 * Callers read the rows through getValuesList after parsing.
 */
package com.torrotix.ubuild.web.restlet.buildlife.testcoverage;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TestCoverageContentHandler
extends AbstractDefaultHandler {

    private CoverageReport report;
    
    static final int PERC_COLUMN_LENGTH = 6;
    static final int COMPLEXITY_COLUMN_LENGTH = 19;
    
    /**
     * Group-level column keys; the REPORT.* keys below hold values shared by every group row of a
     * report.
     */
    static final String NAME = "NAME";
    static final String LINE_PERC = "LINE_PERC";
    static final String METHOD_PERC = "METHOD_PERC";
    static final String BRANCH_PERC = "BRANCH_PERC";
    static final String COMPLEXITY = "COMPLEXITY";
    static final String REPORT_ID = "REPORT.REPORT_ID";
    static final String REPORT_NAME = "REPORT.REPORT_NAME";
    static final String REPORT_LINE_PERC = "REPORT.LINE_PERC";
    static final String REPORT_METHOD_PERC = "REPORT.METHOD_PERC";
    static final String REPORT_BRANCH_PERC = "REPORT.BRANCH_PERC";
    static final String REPORT_DATE_PREFIX = "REPORT.REPORT_DATE";
    static final String REPORT_TIME_PREFIX = "REPORT.REPORT_TIME";
    static final String REPORT_TYPE = "REPORT.COVERAGE_TYPE";
    static final String BUILD_LIFE_DATE_PREFIX = "REPORT.BUILD_LIFE.CREATE_DATE";
    static final String BUILD_LIFE_TIME_PREFIX = "REPORT.BUILD_LIFE.CREATE_TIME";

    /**
     * Collects one Values per coverage-group across the whole parse, in document order; clearState
     * does not empty it.
     */
    private ValuesList valuesList;
    /**
     * Replaced at each coverage-report element, so groups take the values of the nearest preceding
     * report.
     */
    private Values reportLevelValues;
    
    public TestCoverageContentHandler() {
        this.valuesList = new ValuesList();
    }

    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
        // Four decimals, truncated toward zero: 87.65439 becomes "87.6543" and 0.99999 becomes
        // "0.9999".
        DecimalFormat formatter = new DecimalFormat("0.0000");
        formatter.setRoundingMode(RoundingMode.DOWN);
        
        if ("coverage-report".equals(qName)) {
            // The report date and time come from the clock at parse time, not from the XML.
            Calendar reportTime = Calendar.getInstance();
            Calendar buildLifeTime = Calendar.getInstance();
            reportLevelValues = new Values();
            
            String buildLifeId = attributes.getValue("build-life-id");
            String reportName = attributes.getValue("name");
            // Joins build life id and report name, e.g. "42" and "unit" give "42.unit"; a missing
            // attribute appears as the text "null".
            String reportId = buildLifeId + "." + reportName;
            String reportType = attributes.getValue("type");
            Double linePerc = readDoubleFromAttributes(attributes, "line-percentage");
            Double methodPerc = readDoubleFromAttributes(attributes, "method-percentage");
            Double branchPerc = readDoubleFromAttributes(attributes, "branch-percentage");
            
            BuildLife buildLife;
            try {
                // Only PersistenceException is wrapped in a SAXException; a missing or non-numeric
                // id fails in Long.valueOf with NumberFormatException.
                buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
                buildLifeTime.setTime(buildLife.getStartDate());
            }
            catch (PersistenceException e) {
                throw new SAXException("Unable to restore build life " + buildLifeId, e);
            }
            
            ReportingValuesHelper helper = new ReportingValuesHelper();
            helper.addBuildLifeToValues(reportLevelValues, buildLife, "REPORT.BUILD_LIFE");
            helper.addDateToValues(reportLevelValues, reportTime, REPORT_DATE_PREFIX);
            helper.addTimeToValues(reportLevelValues, reportTime, REPORT_TIME_PREFIX);
            
            reportLevelValues.put(REPORT_ID, reportId);
            reportLevelValues.put(REPORT_NAME, reportName);
            reportLevelValues.put(REPORT_TYPE, reportType);
            // An absent percentage is stored as null rather than as a formatted zero.
            reportLevelValues.put(REPORT_LINE_PERC, linePerc == null ? null : formatter.format(linePerc));
            reportLevelValues.put(REPORT_METHOD_PERC, methodPerc == null ? null : formatter.format(methodPerc));
            reportLevelValues.put(REPORT_BRANCH_PERC, branchPerc == null ? null : formatter.format(branchPerc));
            
            
        }
        else if ("coverage-group".equals(qName)) {
            String name = attributes.getValue("name");
            Double linePerc = readDoubleFromAttributes(attributes, "line-percentage");
            Double methodPerc = readDoubleFromAttributes(attributes, "method-percentage");
            Double branchPerc = readDoubleFromAttributes(attributes, "branch-percentage");
            Double complexity = readDoubleFromAttributes(attributes, "complexity");
            
            // Group values inherit the report-level values
            Values values = new Values();
            // Copying first lets each group row carry every report column, while the group's own
            // keys are added after.
            values.putAll(reportLevelValues);
            
            values.put(NAME, name);
            values.put(LINE_PERC, linePerc == null ? null : formatter.format(linePerc));
            values.put(METHOD_PERC, methodPerc == null ? null : formatter.format(methodPerc));
            values.put(BRANCH_PERC, branchPerc == null ? null : formatter.format(branchPerc));
            values.put(COMPLEXITY, complexity == null ? null : formatter.format(complexity));
            
            this.valuesList.add(values);
        }
    }
    
    /**
     * Returns null when the attribute is absent and the parsed number otherwise, e.g. "12.5" gives
     * 12.5; an empty or non-numeric value throws NumberFormatException.
     */
    protected Double readDoubleFromAttributes(Attributes attribs, String attribName) {
        Double dblValue = null;
        
        String attribValue = attribs.getValue(attribName);
        if (attribValue != null) {
            dblValue = Double.valueOf(attribValue);
        }
        
        return dblValue;
    }
    
    public CoverageReport getReport() {
        return this.report;
    }
    
    public ValuesList getValuesList() {
        return this.valuesList;
    }
    
    /**
     * Resets only the report field; the collected rows and report-level values stay as they are.
     */
    @Override
    public void clearState() {
        this.report = null;
    }
}
