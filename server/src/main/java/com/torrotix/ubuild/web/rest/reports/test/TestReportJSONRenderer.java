/*
 * Builds the JSON for test reports. toJSON renders each report with reportToJSON, which nests one
 * entry per suite from suiteToJSON, and adds a success ratio over all reports.
 * toDailyTestReportJSON renders daily summaries with summaryToJSON and adds the average of their
 * success values. Each division is guarded, so an empty input or zero tests yields 0 instead of a
 * division by zero.
 */
package com.torrotix.ubuild.web.rest.reports.test;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.test.DailyTestReportSummary;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestSuite;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TestReportJSONRenderer extends BaseJSONRenderer {
	
	/**
	 * Makes a JSONObject out of the passing list of TestReports
	 * 
	 * Each report  has data regarding a specific project test report
	 * This object has data regarding a set of these reports, such as
	 * overall success percentage
	 */
	public JSONObject toJSON(List<TestReport> reports)
	throws JSONException {
		JSONArray array = new JSONArray();
		JSONObject testReportJson = new JSONObject();
		int total = 0;
		int success = 0;
		
		for (TestReport report : reports) {		
			JSONObject reportJson = reportToJSON(report);
			// Counts are summed over all reports, so the overall ratio is weighted by test count;
			// reports with 45 of 60 and 5 of 40 successes give 50/100 = 0.5.
			success += report.getNumberOfSuccesses();
			total += report.getNumberOfTests();
			array.put(reportJson);
		}
		
		put(testReportJson, "reports", array);
		if (total > 0) {
			// The cast keeps this from being integer division, which would give 0 for any ratio
			// below 1; the stored value is a fraction such as 0.75, not multiplied by 100.
			double successPercent = (double) success / total;
			put(testReportJson, "successPercent", successPercent);
		}
		else {
			put(testReportJson, "successPercent", 0);
		}
		return testReportJson;
	}
	
	public JSONObject toDailyTestReportJSON(
			List<DailyTestReportSummary> reportSummaries)
			throws PersistenceException, JSONException {
    	JSONArray array = new JSONArray();
		JSONObject testReportJson = new JSONObject();
		double totalSuccessPercent = 0;
		
    	for (DailyTestReportSummary summary : reportSummaries) {
    		JSONObject summaryJson = summaryToJSON(summary);
    		array.put(summaryJson);
    		// Reads back the value summaryToJSON just stored, so the average below uses exactly
    		// what each summary entry shows.
    		totalSuccessPercent += summaryJson.getDouble("successPercent");
    	}
    	
    	put(testReportJson, "summaries", array);
    	if (reportSummaries.size() > 0) {
    		// This is a plain mean of the daily values, not weighted by test count: a day at 0.5
    		// with 2 tests and a day at 1.0 with 100 tests average to 0.75.
    		put(testReportJson, "totalSuccessPercent", 
    			totalSuccessPercent / reportSummaries.size());
		}
		else {
			put(testReportJson, "totalSuccessPercent", 0);
		}
    	return testReportJson;
    }
    
    public JSONObject summaryToJSON(DailyTestReportSummary summary)
    	throws JSONException {
    	JSONObject summaryJson = new JSONObject();
    	
    	// put info into JSON
    	put(summaryJson, "day", summary.getSummaryDay());
    	put(summaryJson, "numTests", summary.getNumberOfTests());
    	put(summaryJson, "numSuccess", summary.getNumberOfSuccesses());
    	put(summaryJson, "numFail", summary.getNumberOfFailures());
    	put(summaryJson, "successPercent", summary.getSuccessPercentage());
    	
    	return summaryJson;
    }
	
	public JSONObject reportToJSON(TestReport report)
	throws JSONException {
		JSONObject reportJson = new JSONObject();
		
		// put name, success and number of failures
		put(reportJson, "name", report.getName());
		put(reportJson, "failure", report.getNumberOfFailures());
		put(reportJson, "success", report.getNumberOfSuccesses());		
		
		// create JSONArray for all test suites and their information
		List<TestSuite> suites = report.getTestSuites();
		JSONArray suiteArray = new JSONArray();
		
		for (TestSuite suite : suites) {
			// Put relevant information for suite into JSON
			JSONObject suiteJson = suiteToJSON(suite);
			suiteArray.put(suiteJson);
		}
		
		put(reportJson, "suites", suiteArray);
		// Unlike the suite value, the report's value comes from getSuccessPercentage rather than
		// being computed here.
		put(reportJson, "successPercent", report.getSuccessPercentage());
	
		return reportJson;
	}
	
	public JSONObject suiteToJSON(TestSuite suite)
		throws JSONException {
		JSONObject suiteJson = new JSONObject();
		
		put(suiteJson, "name", suite.getName());
		put(suiteJson, "failure", suite.getNumberOfFailures());
		put(suiteJson, "success", suite.getNumberOfSuccesses());
		// A suite with no tests reports 0 rather than dividing by zero; otherwise 3 successes out
		// of 4 tests gives 0.75.
		if (suite.getNumberOfTests() != 0) {
			double successPer = (double) suite.getNumberOfSuccesses()/suite.getNumberOfTests();
			put(suiteJson, "successPercent", successPer);
		}
		else {
			put(suiteJson, "successPercent", 0);
		}
		
		return suiteJson;
	}
}
