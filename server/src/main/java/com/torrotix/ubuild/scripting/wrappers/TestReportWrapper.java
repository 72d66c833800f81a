/*
 * Read-only script view of a test report's id, name, suite and test counts, success and failure
 * counts, success percentage and duration, each passed through unchanged.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.reporting.test.TestReport;

public class TestReportWrapper {
    
    private final TestReport report;
    
    public TestReportWrapper(TestReport report) {
        this.report = report;
    }
    
    public String getId() {
        return report.getId();
    }
    
    public String getName() {
        return report.getName();
    }
    
    public int getNumberOfSuites() {
        return report.getNumberOfSuites();
    }
    
    public int getNumberOfTests() {
        return report.getNumberOfTests();
    }
    
    public int getNumberOfSuccesses() {
        return report.getNumberOfSuccesses();
    }
    
    public int getNumberOfFailures() {
        return report.getNumberOfFailures();
    }
    
    public double getSuccessPercentage() {
        return report.getSuccessPercentage();
    }
    
    /**
     * Returns the report's raw long value, not a formatted string like the duration getters of the
     * trace wrappers.
     */
    public long getDuration() {
        return report.getDuration();
    }

}
