/*
 * Holds test totals for one report name on one day. TestReporting creates each summary and adds
 * per-result counts through the package-private setters, so outside the package it can only be
 * read.
 */
package com.torrotix.ubuild.reporting.test;

public class DailyTestReportSummary {

    final String reportName;
    final String summaryDay;
    private int numberOfTests;
    private int numberOfSuccesses;
    private int numberOfFailures;
    
    public DailyTestReportSummary(String reportName, String summaryDay) {
        this.reportName = reportName;
        this.summaryDay = summaryDay;
    }

    public String getReportName() {
        return reportName;
    }

    public String getSummaryDay() {
        return summaryDay;
    }

    public int getNumberOfTests() {
        return numberOfTests;
    }
    
    void setNumberOfTests(int numberOfTests) {
        this.numberOfTests = numberOfTests;
    }

    public int getNumberOfSuccesses() {
        return numberOfSuccesses;
    }

    void setNumberOfSuccesses(int numberOfSuccesses) {
        this.numberOfSuccesses = numberOfSuccesses;
    }

    public int getNumberOfFailures() {
        return numberOfFailures;
    }

    void setNumberOfFailures(int numberOfFailures) {
        this.numberOfFailures = numberOfFailures;
    }
    
    /**
     * Returns a fraction, not a percent. For example, 7 successes of 10 tests gives 0.7, and zero
     * tests gives 0.0 rather than dividing by zero.
     */
    public double getSuccessPercentage() {
        return numberOfTests > 0 ? (double) numberOfSuccesses / numberOfTests : 0.0d;
    }
}
