package com.torrotix.ubuild.reporting.test;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  This class contains helper methods for test trends.
 */
public final class TestTrendHelper {


    /**
     *  Non-instantiable
     */
    private TestTrendHelper() {}


    /**
     *  Gets the test trends between the given build and the previous
     *  build.
     *  
     *  @param buildLife the build life.
     *  @param testReportName the report name to search for.
     *  
     *  @return test trend view
     */
    public static TestTrendView getTestTrends(BuildLife buildLife, String testReportName) {
        TestTrendView view = null;
        
        // Returns null rather than throwing when there is no previous build life or either build
        // lacks the named report.
        BuildLife since = (BuildLife) buildLife.getPrevBuildLife();
        if (since != null) {
            TestReport report = getReportForName(buildLife, testReportName);
            TestReport sinceReport = getReportForName(since, testReportName);
            
            if (report != null && sinceReport != null) {
                // Newest report first and prior report second, the order TestTrendView expects.
                view = new TestTrendView(report, sinceReport);
            }
        }
        
        return view;
    }


    /**
     *  Gets the test trends between the current build and the given build.
     *  
     *  @param buildLife the build life.
     *  @param since the sinceTo build life.
     *  @param testReportName the name of the test report reports to compare.
     *  
     *  @return test trend view
     */
    public static TestTrendView getTestTrends(BuildLife buildLife, BuildLife since,
            String testReportName) {
        return getTestTrends(buildLife, since, testReportName, null);
    }


    /**
     *  Gets the test trends between the current build and the given build.
     *  
     *  @param buildLife the build life.
     *  @param since the sinceTo build life.
     *  @param testReportName the name of the test report reports to compare.
     *  @param stampPattern the pattern to get the stamps between the build
     *         lives.
     *  
     *  @return test trend view
     *  
     *  @throws {@link IllegalArgumentException}
     */
    public static TestTrendView getTestTrends(BuildLife buildLife, BuildLife since,
            String testReportName, String stampPattern) {
        TestTrendView view = null;
        
        // Only the newer build must have the report; older builds without it are skipped below.
        if (getReportForName(buildLife, testReportName) == null) {
            throw new IllegalArgumentException("Report with name '" + testReportName +
                    "' does not " + "exist on build life " + buildLife.getId());
        }

        BuildLife[] buildLives = getBuildLivesSince(buildLife, since, stampPattern);
        List<TestReport> reportList = new ArrayList<TestReport>();
        
        // Build lives lacking the report are dropped, so the remaining reports keep their order
        // with the gaps closed.
        for (int b = 0; b < buildLives.length; b++) {
            TestReport report = getReportForName(buildLives[b], testReportName);
            if (report != null) {
                reportList.add(report);
            }
        }

        // At least two reports are needed, because the view compares the newest report with the
        // oldest one found.
        if (reportList.size() > 1) {
            TestReport[] reports = new TestReport[reportList.size()];
            reportList.toArray(reports);
            view = new TestTrendView(reports);
        }
        else {
            throw new IllegalArgumentException("Not enough test reports were found " + 
                    "with name '" + testReportName + "' " +
                    "between build life " + buildLife.getId() +
                    " and " + since.getId());
        }

        return view;
    }


    /**
     *  Gets the first test report that matches the given name.
     *  
     *  @param buildLife the build life.
     *  @param testReportName the name of the test report reports to match.
     *  
     *  @return the first test report that matches the given name.
     */
    private static TestReport getReportForName(BuildLife buildLife, String testReportName) {
        TestReport report = null;

        // When several reports share the name, the first one returned is used.
        List<TestReport> testReports =
            new TestReporting().getReportOnBuildLife(buildLife, testReportName);
        if (!testReports.isEmpty()) {
            report = testReports.get(0);
        }

        return report;
    }


    /**
     *  Gets a list of all BuildLives since a point in time in descending order.
     *  
     *  @param buildLife the build life.
     *  @param since the sinceTo build life.
     *  @param stampPattern the pattern to get the stamps between the build
     *         lives.
     *         
     *  @return build lives
     */
    private static BuildLife[] getBuildLivesSince(BuildLife buildLife, BuildLife since,
            String stampPattern) {
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();
        // Example: if the lookup returns [A, B], inserting since gives [since, A, B] and reversing
        // gives [B, A, since]. So since always ends last, the slot TestTrendView treats as the
        // oldest.
        Collections.addAll(buildLifeList, BuildLifeLookup.getBuildLivesSinceWithStamp(buildLife, since,
                stampPattern));
        buildLifeList.add(0, since);
        Collections.reverse(buildLifeList);

        BuildLife[] result = new BuildLife[buildLifeList.size()];
        buildLifeList.toArray(result);

        return result;
    }
}
