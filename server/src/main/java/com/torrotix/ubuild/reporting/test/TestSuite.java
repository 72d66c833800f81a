package com.torrotix.ubuild.reporting.test;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class represents a test suite.
 */
public class TestSuite {
    private final TestReport report;
    private final String name;
    private int numberOfSuccesses;
    private int numberOfFailures;
    private long totalDuration;

    /**
     * Only addTest appends here, so numberOfSuccesses plus numberOfFailures always equals
     * tests.size().
     */
    private List<TestInstance> tests = new ArrayList<TestInstance>();


    /**
     *  Non-public constructor for the test suite.
     */
    TestSuite(TestReport report, String name) {
        this.report = report;
        this.name = name;
    }


    /**
     *  Gets the containing report.
     *  
     *  @return the containing report.
     */
    public TestReport getReport() {
        return report;
    }


    /**
     *  Gets the test suite name.
     *  
     *  @return the test suite name.
     */
    public String getName() {
        return name;
    }


    /**
     *  Gets the number of tests within this suite.
     *  
     *  @return the number of tests.
     */
    public int getNumberOfTests() {
        return tests.size();
    }


    /**
     *  Gets the number of successes within this suite.
     *  
     *  @return the number of successes.
     */
    public int getNumberOfSuccesses() {
        return numberOfSuccesses;
    }


    /**
     *  Gets the number of failures within this suite.
     *  
     *  @return the number of failures.
     */
    public int getNumberOfFailures() {
        return numberOfFailures;
    }


    /**
     *  Gets the duration of the test suite in milliseconds.
     *  
     *  @return the duration in milliseconds.
     */
    public long getDuration() {
        return totalDuration;
    }


    /**
     *  Gets the collection of test instances.
     *  
     *  @return a List of tests.
     */
    public List<TestInstance> getTests() {
        // A copy, so callers cannot add tests past the counters and break that sum.
        return new ArrayList<TestInstance>(tests);
    }


    /**
     *  Add a test instance to this test suite.
     */
    void addTest(String testName, boolean success, String result, String message, long duration) {
        // Every test's duration counts toward the suite, pass or fail, and it is added as given,
        // with no range check.
        totalDuration += duration;

        if (success)  {
            numberOfSuccesses++;
        }
        else {
            numberOfFailures++;
        }

        // Each instance keeps a back-reference to this suite, which TestTrendView follows to reach
        // the report and its build life.
        tests.add(new TestInstance(this, testName, success, result, message, duration));
    }
}
