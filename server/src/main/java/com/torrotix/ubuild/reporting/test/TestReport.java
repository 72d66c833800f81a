/*
 * Collects one report's tests into named suites while keeping running totals of tests, passes,
 * failures and duration. TestReporting creates each report and calls the package-private addTest
 * once per test row. addTest updates the totals first, then finds or creates the suite by name and
 * passes the test to it. The totals are kept alongside the suites and are never recomputed from
 * them.
 */
package com.torrotix.ubuild.reporting.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class TestReport {

    final String buildLifeId;
    final String reportId;
    final String reportName;
    private int numberOfTests;
    private int numberOfSuccesses;
    private int numberOfFailures;
    private long totalDuration;
    /**
     * Holds suites in the order addTest first meets each name.
     */
    List<TestSuite> testSuites = new ArrayList<TestSuite>();
    
    public TestReport(String buildLifeId, String reportId, String reportName) {
        this.buildLifeId = buildLifeId;
        this.reportId = reportId;
        this.reportName = reportName;
    }

    public String getBuildLifeId() {
        return buildLifeId;
    }

    public String getId() {
        return reportId;
    }

    public String getName() {
        return reportName;
    }

    public int getNumberOfSuites() {
        return testSuites.size();
    }
    
    public int getNumberOfTests() {
        return numberOfTests;
    }

    public int getNumberOfSuccesses() {
        return numberOfSuccesses;
    }

    public int getNumberOfFailures() {
        return numberOfFailures;
    }

    public long getDuration() {
        return totalDuration;
    }

    /**
     * Returns a fraction: 7 successes of 10 tests gives 0.7, and with no tests it returns 0.0.
     */
    public double getSuccessPercentage() {
        return numberOfTests > 0 ? (double) numberOfSuccesses / numberOfTests : 0.0d;
    }

    public List<TestSuite> getTestSuites() {
        // Returns a copy, so callers cannot add or remove suites on this report.
        return new ArrayList<TestSuite>(testSuites);
    }
    
    /**
     * Sorts a fresh copy with TestSuiteComparator, so the stored list keeps its insertion order.
     */
    public List<TestSuite> getSortedTestSuites() {
        List<TestSuite> suites = getTestSuites();
        Collections.sort(suites, new TestSuiteComparator());
        return suites;
    }

    /**
     * Scans every suite and returns the last one whose name equals the given name, where null
     * matches null. Returns null when none match.
     */
    public TestSuite getTestSuite(String name) {
        TestSuite match = null;
        for (TestSuite testSuite : testSuites) {
            if (ObjectUtils.equals(name, testSuite.getName())) {
                match = testSuite;
            }
        }
        return match;
    }
    
    void addTest(String suiteName, String testName, boolean success, String result, String message,
            long duration) {
        totalDuration += duration;
        numberOfTests++;
        if (success) {
            numberOfSuccesses++;
        }
        else {
            numberOfFailures++;
        }
        // A suite is created on first use, so one name yields one suite however many tests share
        // it.
        TestSuite testSuite = getTestSuite(suiteName);
        if (testSuite == null) {
            testSuite = new TestSuite(this, suiteName);
            testSuites.add(testSuite);
        }
        testSuite.addTest(testName, success, result, message, duration);
    }
}
