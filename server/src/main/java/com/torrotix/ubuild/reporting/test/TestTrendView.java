package com.torrotix.ubuild.reporting.test;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  This class is used to view trends within test reports.
 */
public final class TestTrendView {
    private static final DecimalFormat percentFormat = new DecimalFormat("##0.0");


    /**
     *  This domain class represents a test duration.
     */
    public static abstract class TestDuration {
        /**
         * Totals accumulate across every report in the view. Averages divide by numOfTests, so
         * zero tests give NaN.
         */
        protected String name;
        protected int numOfTests = 0;
        protected int numOfSuccesses = 0;
        protected long duration = 0;


        /**
         *  Gets the test case name.
         *
         *  @return the test case name.
         */
        public String getName() {
            return name;
        }


        /**
         *  Gets the number of tests.
         *
         *  @return the number of tests.
         */
        public int getNumberOfTests() {
            return numOfTests;
        }


        /**
         *  Gets the number of successes.
         *
         *  @return the number of successes.
         */
        public int getNumberOfSuccesses() {
            return numOfSuccesses;
        }


        /**
         *  Gets the number in milliseconds, of the average duration for all tests.
         *
         *  @return the number in milliseconds, of the average duration.
         */
        public double getAverageDuration() {
            // Example: a test run in three reports at 100, 200 and 300 ms has duration 600 and
            // numOfTests 3, so the average is 200.0.
            return (double) duration / (double) numOfTests;
        }


        /**
         *  Gets the formatted average duration String for all tests.
         *
         *  @return the formatted average duration String.
         */
        public String getFormattedAverageDuration() {
            // The cast drops the fraction (200.7 becomes 200 ms) and turns NaN into 0.
            Duration duration = new Duration((long) getAverageDuration());
            return duration.getLeastUnit(true, true);
        }


        /**
         *  Gets the success rate.
         *
         *  @return the success rate.
         */
        public double getSuccessRate() {
            // A ratio from 0 to 1, not a percentage: 3 passes out of 4 gives 0.75.
            return (double) numOfSuccesses / (double) numOfTests;
        }
    }

    /**
     *  This domain class represents a test case duration.
     */
    public static class TestCaseDuration extends TestDuration
    implements Comparable<TestCaseDuration> {
        private String suiteName;
        private long successDuration = 0;


        /**
         *  Creates a new instance of TestCaseDuration.  Exists only for private scope.
         */
        private TestCaseDuration() {
            super();
        }


        /**
         *  Adds durations of the parameter test instance to this instance.
         */
        private void addTest(TestSuite testSuite, TestInstance testInstance) {
            // Overwritten on each call. Every call for one instance comes through the same
            // suite::test key, so the values stay the same.
            this.name = testInstance.getName();
            this.suiteName = testSuite.getName();

            this.numOfTests++;
            this.duration += testInstance.getDuration();
            if (testInstance.isSuccess()) {
                numOfSuccesses++;
                // Only passing runs count here. With no passes, the average success duration is
                // 0/0, which is NaN.
                successDuration += testInstance.getDuration();
            }
        }


        /**
         *  Gets the suite name.
         *
         *  @return the suite name.
         */
        public String getSuiteName() {
            return suiteName;
        }


        /**
         *  Gets the number in milliseconds, of the average success duration.
         *
         *  @return the number in milliseconds, of the average success duration.
         */
        public double getAverageSuccessDuration() {
            return (double) successDuration / (double) numOfSuccesses;
        }


        /**
         *  Gets the formatted average success duration String.
         *
         *  @return the formatted average success duration String.
         */
        public String getFormattedAverageSuccessDuration() {
            Duration duration = new Duration((long) getAverageSuccessDuration());
            return duration.getLeastUnit(true, true);
        }


        /**
         *  Orders by average duration, longest first.
         *
         *  @return a negative integer if this object has the longer average
         *          duration, zero if equal, a positive integer otherwise.
         */
        public int compareTo(TestCaseDuration compare) {
            // Longest average comes first. NaN is neither greater nor less than any value, so it
            // ties with everything.
            int result = 0;
            double myAvg = this.getAverageDuration();
            double compAvg = compare.getAverageDuration();
            if (myAvg > compAvg) {
                result = -1;
            }
            else if (myAvg < compAvg) {
                result = 1;
            }
            return result;
        }
    }

    /**
     *  This domain class represents a test suite duration.
     */
    public static class TestSuiteDuration extends TestDuration
    implements Comparable<TestSuiteDuration> {
        private int numOfSuites = 0;


        /**
         *  Creates a new instance of TestSuiteDuration.  Exists only for private scope.
         */
        private TestSuiteDuration() {
            super();
        }


        /**
         *  Adds durations of the parameter test suite to this instance.
         */
        private void addSuite(TestSuite testSuite) {
            // Called once per suite occurrence, including same-named suites within one report, so
            // numOfSuites counts occurrences.
            this.name = testSuite.getName();
            this.numOfSuites++;
            // Sums suite totals, so the inherited average is per test, not per suite. Example: a
            // suite seen twice, with 10 tests and 5000 ms each time, gives 10000 / 20 = 500 ms.
            this.numOfTests += testSuite.getNumberOfTests();
            this.numOfSuccesses += testSuite.getNumberOfSuccesses();
            this.duration += testSuite.getDuration();
        }


        /**
         *  Gets the number of test suites.
         *
         *  @return the number of test suites.
         */
        public int getNumberOfSuites() {
            return numOfSuites;
        }


        /**
         *  Orders by average duration, longest first.
         *
         *  @return a negative integer if this object has the longer average
         *          duration, zero if equal, a positive integer otherwise.
         */
        public int compareTo(TestSuiteDuration compare) {
            int result = 0;
            double myAvg = this.numOfTests == 0 ? 0 : this.getAverageDuration();
            double compAvg = compare.numOfTests == 0 ? 0 : compare.getAverageDuration();
            if (myAvg > compAvg) {
                result = -1;
            }
            else if (myAvg < compAvg) {
                result = 1;
            }
            return result;
        }
    }

    /**
     *  Compares {@link TestSuiteDuration} success rates.
     */
    private static class TestSuiteDurationSuccessRateComparator
    implements Comparator<TestSuiteDuration> {

        /**
         *  Orders by success rate, lowest first.
         *
         *  @return a negative integer, zero, or a positive integer as the first
         *          success rate is less than, equal to, or greater than the second.
         */
        public int compare(TestSuiteDuration d1, TestSuiteDuration d2) {
            // Lowest rate comes first, so fully passing suites gather at the end, which
            // getLeastSuccessfulSuites relies on.
            int result = 0;
            double myAvg = d1.getSuccessRate();
            double compAvg = d2.getSuccessRate();
            if (myAvg > compAvg) {
                result = 1;
            }
            else if (myAvg < compAvg) {
                result = -1;
            }
            return result;
        }
    }


    /**
     *  Gets the build life for the given report.
     *
     *  @param report the {@link TestReport}
     *
     *  @return the build life.
     */
    private static BuildLife getBuildLifeForReport(TestReport report) {
        // Each call reads from persistence. The checked exception is wrapped so the constructor
        // and getChangesForTestIntance need not declare it.
        Long buildLifeId = Long.valueOf(report.getBuildLifeId());
        try {
            return BuildLifeFactory.getInstance().restore(buildLifeId);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }


    /**
     * Index 0 holds the newest report and the last index the oldest; buildLives runs parallel to
     * it.
     */
    private TestReport[] reports;
    private BuildLife[] buildLives;

    private List<TestCaseDuration> testDurationList = new ArrayList<TestCaseDuration>();
    private List<TestSuiteDuration> suiteDurationList = new ArrayList<TestSuiteDuration>();
    private List<TestInstance> addedTests = new ArrayList<TestInstance>();
    private List<TestInstance> removedTests = new ArrayList<TestInstance>();
    private List<TestInstance> brokenTests = new ArrayList<TestInstance>();
    private List<TestInstance> fixedTests = new ArrayList<TestInstance>();


    /**
     *  Creates a new instance of TestTrendView. Exists only for package scope.
     *
     *  @param report The later test report.
     *  @param since The prior test report.
     */
    TestTrendView(TestReport report, TestReport since) {
        // The prior report must come second so that it is treated as the oldest.
        this(new TestReport[] { report, since });
    }

    /**
     * Needs at least one report, because an empty array fails at reportMaps[0]. With a single
     * report both maps are the same, so no test is added, removed, broken or fixed.
     */
    TestTrendView(TestReport[] reports) {
        this.reports = reports;

        this.buildLives = new BuildLife[reports.length];
        Map<String, TestInstance>[] reportMaps = new Map[reports.length];
        for (int r = 0; r < reports.length; r++) {
            // Restores one build life per report up front, so a persistence failure aborts
            // construction.
            buildLives[r] = getBuildLifeForReport(reports[r]);
            reportMaps[r] = reportToMap(reports[r]);
        }

        // Find tests added and removed, comparing the newest and oldest reports
        Map<String, TestInstance> reportMap = reportMaps[0];
        // Added and removed compare only the two ends, so a test that appeared and vanished
        // between them is in neither list.
        Map<String, TestInstance> sinceMap = reportMaps[reportMaps.length - 1];
        Set<Map.Entry<String, TestInstance>> entrySet = reportMap.entrySet();
        for (Map.Entry<String, TestInstance> entry: entrySet) {
            String key = entry.getKey();
            if (!sinceMap.containsKey(key)) {
                TestInstance test = entry.getValue();
                addedTests.add(test);
            }
        }
        entrySet = sinceMap.entrySet();
        for (Map.Entry<String, TestInstance> entry: entrySet) {
            String key = entry.getKey();
            if (!reportMap.containsKey(key)) {
                TestInstance test = entry.getValue();
                removedTests.add(test);
            }
        }

        // Find tests broken and fixed, comparing all reports
        entrySet = reportMap.entrySet();
        for (Map.Entry<String, TestInstance> entry: entrySet) {
            String key = entry.getKey();
            TestInstance test = entry.getValue();
            // Walks from the newest report to older ones and records only the most recent status
            // change. Example, newest to oldest pass, pass, fail: r=1 matches, r=2 differs, so the
            // test counts as fixed.
            for (int r = 1; r < reports.length; r++) {
                sinceMap = reportMaps[r];
                TestInstance prevTest = sinceMap.get(key);
                // if a test is missing, consider this a removal and not
                // a broken or fixed test.
                if (prevTest == null) {
                    // Stops without classifying, even if an older report shows a different status
                    // further back.
                    break;
                }
                else if (test.isSuccess() != prevTest.isSuccess()) {
                    // test now holds the instance from the report just after the change, so its
                    // suite's report points at the build where the status flipped.
                    if (test.isSuccess()) {
                        fixedTests.add(test);
                        break;
                    }
                    else {
                        brokenTests.add(test);
                        break;
                    }
                }
                
                // continue with the next older report
                test = prevTest;
            }
        }

        // compute the averages
        Map<String, TestCaseDuration> test2durationMap =
            new HashMap<String,TestCaseDuration>();
        Map<String, TestSuiteDuration> suite2durationMap =
            new HashMap<String,TestSuiteDuration>();
        // Durations cover every report, including tests that are absent from the newest one.
        for (int r = 0; r < reports.length; r++) {
            reportToDurationMaps(reports[r], suite2durationMap, test2durationMap);
        }

        testDurationList.addAll(test2durationMap.values());
        // Sorted by compareTo, longest average first.
        Collections.sort(testDurationList);
        suiteDurationList.addAll(suite2durationMap.values());
        Collections.sort(suiteDurationList);
    }


    /**
     *  Gets the latest report.
     *
     *  @return the latest report.
     */
    public TestReport getReport() {
        return reports[0];
    }


    /**
     *  Gets the prior report.
     *
     *  @return the prior report.
     */
    public TestReport getReportSince() {
        return reports[reports.length - 1];
    }


    /**
     *  Gets the full set of test reports used to generate this view.  getReport() and
     *  getReportSince() are the first and last elements of this list.
     *
     *  @return the full set of test reports.
     */
    public TestReport[] getReports() {
        return reports;
    }


    /**
     *  Compare the current report success percentage to the prior report (since).
     *
     *  @return the success change, as a percentage.  e.g. 1.8 or -29.3
     */
    public double getSuccessRateChange() {
        return getReport().getSuccessPercentage() -
            getReportSince().getSuccessPercentage();
    }


    /**
     *  Gets the number of tests that were added from the prior report to this
     *  report.
     *
     *  @return the number of tests added.
     */
    public int getNumberOfTestsAdded() {
        return addedTests.size();
    }


    /**
     *  Gets the list of tests that were added from the prior report to this report.
     *
     *  @return the list of tests added.
     */
    public List<TestInstance> getTestsAdded() {
        // Returns the internal list, so changes made by the caller show up in later calls and
        // counts.
        return addedTests;
    }


    /**
     *  Gets the number of tests that were removed from the prior report to this
     *  report.
     *
     *  @return the number of tests removed.
     */
    public int getNumberOfTestsRemoved() {
        return removedTests.size();
    }


    /**
     *  Gets the list of tests that were removed from the prior report to this report.
     *
     *  @return the list of tests removed.
     */
    public List<TestInstance> getTestsRemoved() {
        return removedTests;
    }


    /**
     *  Gets the number of tests that were broken from the prior report to this
     *  report.
     *
     *  @return the number of tests broken.
     */
    public int getNumberOfTestsBroken() {
        return brokenTests.size();
    }


    /**
     *  Gets the list of tests that were broken from the prior report to this report.
     *
     *  @return the list of tests broken.
     */
    public List<TestInstance> getTestsBroken() {
        return brokenTests;
    }


    /**
     *  Gets the number of tests that were fixed from the prior report to this
     *  report.
     *
     *  @return the number of tests fixed.
     */
    public int getNumberOfTestsFixed() {
        return fixedTests.size();
    }


    /**
     *  Gets the list of tests that were fixed from the prior report to this report.
     *
     *  @return the list of tests fixed.
     */
    public List<TestInstance> getTestsFixed() {
        return fixedTests;
    }


    /**
     *  Compare current test count to prior (since).
     *
     *  @return the change in the number of tests.
     */
    public int getNumberOfTestsChange() {
        return getReport().getNumberOfTests() - getReportSince().getNumberOfTests();
    }


    /**
     *  Compare the current suite count to prior (since).
     *
     *  @return the change in the number of test suites.
     */
    public int getNumberOfSuitesChange() {
        return getReport().getNumberOfSuites() - getReportSince().getNumberOfSuites();
    }


    /**
     *  Gets and average list of tests, sorted by longest average duration.
     *
     *  @return the average list of tests, sorted by longest average duration.
     */
    public List<TestCaseDuration> getLongestTests() {
        return getLongestTests(10);
    }


    /**
     *  Gets an average list of tests, sorted by longest average duration.
     *
     *  @param numOfTests the max number of tests to return.
     *
     *  @return an average list of tests, sorted by longest average duration.
     */
    public List<TestCaseDuration> getLongestTests(int numOfTests) {
        // Clamped to the list size; a negative count makes subList throw. The result is a view of
        // the internal sorted list.
        if (numOfTests > testDurationList.size()) {
            numOfTests = testDurationList.size();
        }
        return testDurationList.subList(0, numOfTests);
    }


    /**
     *  Gets an average list of test suites, sorted by longest average duration.
     *
     *  @return an average list of test suites, sorted by longest average duration.
     */
    public List<TestSuiteDuration> getLongestSuites() {
        return getLongestSuites(5);
    }


    /**
     *  Gets an average list of test suites, sorted by longest average duration.
     *
     *  @param numOfSuites the max number of test suites to return.
     *
     *  @return an average list of test suites, sorted by longest average duration.
     */
    public List<TestSuiteDuration> getLongestSuites(int numOfSuites) {
        if (numOfSuites > suiteDurationList.size()) {
            numOfSuites = suiteDurationList.size();
        }

        return suiteDurationList.subList(0, numOfSuites);
    }


    /**
     *  Gets an average list of test suites, sorted by lowest average success rate.
     *
     *  @return an average list of test suites, sorted by lowest average success rate.
     */
    public List<TestSuiteDuration> getLeastSuccessfulSuites() {
        return getLeastSuccessfulSuites(5);
    }


    /**
     *  Gets an average list of test suites, sorted by lowest average success rate.
     *
     *  @param numOfSuites the max number of test suites to return.
     *
     *  @return an average list of test suites, sorted by lowest average success rate.
     */
    public List<TestSuiteDuration> getLeastSuccessfulSuites(int numOfSuites) {
        List<TestSuiteDuration> tmpList = new ArrayList<TestSuiteDuration>();
        tmpList.addAll(suiteDurationList);
        // Sorted on a copy, so suiteDurationList keeps its duration order.
        Collections.sort(tmpList, new TestSuiteDurationSuccessRateComparator());

        // remove 100% success rates
        for (int i = tmpList.size() - 1; i >= 0; i--) {
            TestSuiteDuration tsd = tmpList.get(i);
            if (tsd.getSuccessRate() >= 1) {
                tmpList.remove(i);
            }
            else {
                break;
            }
        }

        if (numOfSuites > tmpList.size()) {
            numOfSuites = tmpList.size();
        }

        return tmpList.subList(0, numOfSuites);
    }


    /**
     *  Gets the array of SourceChanges associated with the parameter test instance.
     *
     *  @param testInstance the test instance.
     *
     *  @return the array of source changes.
     */
    public SourceChange[] getChangesForTestIntance(TestInstance testInstance) {
        // Restores the build life on every call. For broken and fixed tests, this is the build
        // where the status changed.
        BuildLife buildLife = getBuildLifeForReport(testInstance.getSuite().getReport());
        return buildLife.getChangeSetArray();
    }


    /**
     *  Gets the list of test reports for a chart.
     *
     *  @return the list of test reports for a chart.
     */
    public List<TestReport> getReportsForChart() {
        List<TestReport> reportList = new ArrayList<TestReport>();

        // Copied first, so reversing leaves the reports array newest-first.
        Collections.addAll(reportList, reports);
        Collections.reverse(reportList); // oldest first

        return reportList;
    }


    /**
     *  Gets a key for the map of test instances
     *
     *  @param testSuite the test suite.
     *  @param testInstance the test instance.
     *
     *  @return a key for the map of test instances
     */
    private String getTestKey(TestSuite testSuite, TestInstance testInstance) {
        // Two tests with the same name in one suite share a key: reportToMap keeps the last one,
        // while the duration maps merge both.
        return testSuite.getName() + "::" + testInstance.getName();
    }


    /**
     *  Stuffs the report into a map of test instances.
     *
     *  @param report the test report.
     *
     *  @return a map of test instances.
     */
    private Map<String, TestInstance> reportToMap(TestReport report) {
        Map<String, TestInstance> map = new HashMap<String,TestInstance>();

        for (TestSuite testSuite: report.getTestSuites()) {
            for (TestInstance testInstance: testSuite.getTests()) {
                map.put(getTestKey(testSuite, testInstance), testInstance);
            }
        }

        return map;
    }


    /**
     *  Stuffs the report into averaged maps, keyed by suite name with the values
     *  being TestSuiteDurations and keyed by test key with the values being
     *  TestCaseDurations.
     *
     *  @param report the test report.
     *  @param suiteMap the {@link TestSuiteDuration} map.
     *  @param testMap the {@link TestCaseDuration} map.
     */
    private void reportToDurationMaps(TestReport report,
            Map<String, TestSuiteDuration> suiteMap,
            Map<String, TestCaseDuration> testMap) {

        for (TestSuite testSuite: report.getTestSuites()) {
            // Same-named suites, across reports or within one report, merge into one entry.
            TestSuiteDuration tsd = suiteMap.get(testSuite.getName());
            if (tsd == null) {
                tsd = new TestSuiteDuration();
                suiteMap.put(testSuite.getName(), tsd);
            }
            tsd.addSuite(testSuite);

            for (TestInstance testInstance: testSuite.getTests()) {
                String key = getTestKey(testSuite, testInstance);
                TestCaseDuration tcd = testMap.get(key);
                if (tcd == null) {
                    tcd = new TestCaseDuration();
                    testMap.put(key, tcd);
                }
                tcd.addTest(testSuite, testInstance);
            }
        }
    }
}
