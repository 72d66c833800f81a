/*
 * Builds test-report queries on the TEST_REPORT_DIM dimension and the TEST_INSTANCE fact table,
 * runs them, and turns the rows into model objects. Each public method gets the shared
 * UReportConfiguration, adds columns, criteria and ordering to a Query, and passes the rows to one
 * of three private converters. The converters walk rows in returned order and start a new object
 * whenever the grouping key changes, so each query's orderBy calls decide whether a group's rows
 * arrive together. Result columns are read by their query path with dots turned into underscores.
 */
package com.torrotix.ubuild.reporting.test;

import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.JoinType;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class TestReporting {

    public static final String TEST_TABLE_NAME = "TEST_INSTANCE";
    public static final String TEST_REPORT_DIM_NAME = "TEST_REPORT_DIM";
    /**
     * Alias for the test fact table in the report-to-test join. It prefixes the joined column
     * paths listed in JOINED_TEST_RESULT_COLUMNS.
     */
    private static final String TEST_JOIN_NAME = "TEST";

    /** Columns from the test fact table. */
    private static class TEST_COLUMNS {
        private static final String RESULT = "RESULT";
        private static final String DURATION = "DURATION";
        private static final String MESSAGE = "MESSAGE";
        private static final String TEST_NAME = "TEST.TEST_NAME";
        private static final String TEST_SUITE = "TEST.TEST_SUITE";
        private static final String PROJECT_ID =
                "REPORT.BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID";
        private static final String BUILD_PROCESS_ID =
                "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_ID";
        private static final String REPORT_NAME = "REPORT.REPORT_NAME";
        private static final String REPORT_DATE = "REPORT.REPORT_DATE.DATE_VAL";
    }
    
    /** Columns from the test report dimension table. */
    private static class REPORT_COLUMNS {
        private static final String REPORT_ID = "REPORT_ID";
        private static final String REPORT_NAME = "REPORT_NAME";
        private static final String BUILD_LIFE_ID = "BUILD_LIFE.BUILD_LIFE_ID";
        private static final String BUILD_LIFE_START_DATE_TIME =
                "BUILD_LIFE.CREATE_DATE.DATE_VAL + ' ' + BUILD_LIFE.CREATE_TIME.TIME_VAL";
        private static final String BUILD_CONFIG_ID =
                "BUILD_LIFE.BUILD_CONFIGURATION.BUILD_CONFIG_ID";
        private static final String BUILD_PROCESS_ID = "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID";
    }
    
    /** Columns from the joined table in report. */
    private static class JOINED_TEST_RESULT_COLUMNS {
        /**
         * Each path is the join alias TEST followed by the fact-table path, so
         * TEST_COLUMNS.TEST_NAME becomes TEST.TEST.TEST_NAME once joined.
         */
        private static final String TEST_NAME = "TEST.TEST.TEST_NAME";
        private static final String TEST_SUITE = "TEST.TEST.TEST_SUITE";
        private static final String RESULT = "TEST.RESULT";
        private static final String DURATION = "TEST.DURATION";
        private static final String MESSAGE = "TEST.MESSAGE";
    }
    
    /** Gets the number of test reports for the given build life. */
    public int getNumberOfReportsOnBuildLife(BuildLife buildLife) {
        String buildLifeId = buildLife.getId().toString();
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory dimensionFactory = config.getDimensionFactory();
        Dimension dimension = dimensionFactory.getDimension(TEST_REPORT_DIM_NAME);
        
        Query query = dimension.createQuery();
        // Counts distinct report ids, not rows, so the answer is the number of reports however
        // many rows match.
        query.addQueryColumn(REPORT_COLUMNS.REPORT_ID, AggregateFunction.COUNT_DISTINCT);
        query.addCriteria(CriteriaFactory.equals(query, REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));

        QueryResultList results = query.run();
        int numberOfReports = 0;
        // With no rows the method returns 0.
        if (!results.isEmpty()) {
            QueryResult result = results.get(0);
            // The count comes back as a String under the label COUNT_DISTINCT(REPORT_ID) and is
            // parsed. A non-numeric value makes Integer.parseInt throw NumberFormatException.
            String count = (String) result.getValue(
                    results.getColumn("COUNT_DISTINCT(" + REPORT_COLUMNS.REPORT_ID + ")"));
            numberOfReports = Integer.parseInt(count);
        }
        return numberOfReports;
    }
    
    public List<String> getBuildLivesWithReport(String buildProcessId, String reportName) {

        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory dimensionFactory = config.getDimensionFactory();
        Dimension dimension = dimensionFactory.getDimension(TEST_REPORT_DIM_NAME);

        Query query = dimension.createQuery();
        // DISTINCT keeps one row per build life even when a build life has several reports with
        // this name.
        query.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID, AggregateFunction.DISTINCT);

        query.addCriteria(CriteriaFactory.equals(query,
                REPORT_COLUMNS.BUILD_PROCESS_ID, buildProcessId));
        query.addCriteria(CriteriaFactory.equals(query, REPORT_COLUMNS.REPORT_NAME, reportName));

        query.orderBy(REPORT_COLUMNS.BUILD_LIFE_ID, OrderDirection.DESC);

        QueryResultList queryResultList = query.run();
        return toDistinctBuildLifeIds(queryResultList);
    }
    
    public List<String> getPriorBuildLivesWithReport(String buildProcessId, String reportName,
            Date startDate, BuildConfiguration buildConfig) {

        // format build life date time
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Formatters are created on each call because SimpleDateFormat instances are not
        // thread-safe. Both format in the JVM default time zone.
        DateFormat tf = new SimpleDateFormat("HH:mm:ss");
        // The cutoff has the layout yyyy-MM-dd, a space, then HH:mm:ss. For example, a start at
        // 9:05:07 gives the date followed by " 09:05:07", matching the layout of
        // BUILD_LIFE_START_DATE_TIME.
        String priorTo  = df.format(startDate) + " " + tf.format(startDate);
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory dimensionFactory = config.getDimensionFactory();
        Dimension dimension = dimensionFactory.getDimension(TEST_REPORT_DIM_NAME);

        Query query = dimension.createQuery();
        query.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID, AggregateFunction.DISTINCT);
        query.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_START_DATE_TIME);

        query.addCriteria(CriteriaFactory.equals(query,
                REPORT_COLUMNS.BUILD_PROCESS_ID, buildProcessId));
        query.addCriteria(CriteriaFactory.equals(query, REPORT_COLUMNS.REPORT_NAME, reportName));
        // Keeps only build lives that started strictly before the cutoff, so one starting at
        // exactly startDate is left out.
        query.addCriteria(CriteriaFactory.lessThan(query,
                REPORT_COLUMNS.BUILD_LIFE_START_DATE_TIME, priorTo));
        
        // A null configuration does not mean "any configuration": it restricts the results to
        // build lives whose configuration id is null.
        if (buildConfig != null) {
            query.addCriteria(CriteriaFactory.equals(query,
                    REPORT_COLUMNS.BUILD_CONFIG_ID, buildConfig.getId().toString()));
        }
        else {
            query.addCriteria(CriteriaFactory.isNull(query, REPORT_COLUMNS.BUILD_CONFIG_ID));
        }
        
        // Newest start first, so the first id returned is the most recent earlier build life.
        query.orderBy(REPORT_COLUMNS.BUILD_LIFE_START_DATE_TIME, OrderDirection.DESC);

        QueryResultList queryResultList = query.run();
        return toDistinctBuildLifeIds(queryResultList);
    }

    public List<DailyTestReportSummary> getDailyProjectsTestReportSummary(List<String> projectIds,
            Calendar startDay, Calendar endDay) {
        
        // An empty project list returns an empty list at once, without running a query that has an
        // empty IN list.
        if (projectIds.isEmpty()) {
            return new ArrayList<DailyTestReportSummary>();
        }
        
        // Both day bounds are inclusive, through the greaterThanOrEquals and lessThanOrEquals
        // criteria below.
        String startDate = new ReportingValuesHelper().getDateVal(startDay);
        String endDate = new ReportingValuesHelper().getDateVal(endDay);
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(TEST_TABLE_NAME);
        
        Query query = factTable.createQuery();
        query.addQueryColumn(TEST_COLUMNS.REPORT_DATE);
        query.addQueryColumn(TEST_COLUMNS.RESULT);
        // Counting DURATION gives, for each row, the number of tests for that day and result. The
        // converter reads this value under the label COUNT(DURATION).
        query.addQueryColumn(TEST_COLUMNS.DURATION, AggregateFunction.COUNT);
        
        query.addCriteria(CriteriaFactory.in(query, TEST_COLUMNS.PROJECT_ID, projectIds));
        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query,
                TEST_COLUMNS.REPORT_DATE, startDate));
        query.addCriteria(CriteriaFactory.lessThanOrEquals(query,
                TEST_COLUMNS.REPORT_DATE, endDate));

        // Ordering by day keeps each day's rows together. The converter needs this because it
        // starts a new summary whenever the day changes.
        query.orderBy(TEST_COLUMNS.REPORT_DATE, OrderDirection.ASC);
        query.orderBy(TEST_COLUMNS.RESULT, OrderDirection.ASC);
        
        QueryResultList queryResultList = query.run();
        // Report names are not told apart here: every row is summed under the name All, giving one
        // summary per day across all the projects.
        return toDailyTestReportSummaries(queryResultList, "All");
    }
    
    public List<DailyTestReportSummary> getDailyProjectTestReportSummary(String projectId,
            Calendar startDay, Calendar endDay) {
        
        String startDate = new ReportingValuesHelper().getDateVal(startDay);
        String endDate = new ReportingValuesHelper().getDateVal(endDay);

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(TEST_TABLE_NAME);
        
        Query query = factTable.createQuery();
        query.addQueryColumn(TEST_COLUMNS.REPORT_NAME);
        query.addQueryColumn(TEST_COLUMNS.REPORT_DATE);
        query.addQueryColumn(TEST_COLUMNS.RESULT);
        query.addQueryColumn(TEST_COLUMNS.DURATION, AggregateFunction.COUNT);

        query.addCriteria(CriteriaFactory.equals(query, TEST_COLUMNS.PROJECT_ID, projectId));
        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query,
                TEST_COLUMNS.REPORT_DATE, startDate));
        query.addCriteria(CriteriaFactory.lessThanOrEquals(query,
                TEST_COLUMNS.REPORT_DATE, endDate));

        // Sorting by day and then report name puts every row of one name and day next to each
        // other, so the converter builds one summary per pair.
        query.orderBy(TEST_COLUMNS.REPORT_DATE, OrderDirection.ASC);
        query.orderBy(TEST_COLUMNS.REPORT_NAME, OrderDirection.ASC);
        query.orderBy(TEST_COLUMNS.RESULT, OrderDirection.ASC);

        QueryResultList queryResultList = query.run();
        // With a null override, each summary takes its name from the row's REPORT_NAME column.
        return toDailyTestReportSummaries(queryResultList, null);
    }
    
    public List<DailyTestReportSummary> getDailyBuildProcessTestReportSummary(String buildProcessId,
            Calendar startDay, Calendar endDay) {
        
        String startDate = new ReportingValuesHelper().getDateVal(startDay);
        String endDate = new ReportingValuesHelper().getDateVal(endDay);

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(TEST_TABLE_NAME);
        
        Query query = factTable.createQuery();
        query.addQueryColumn(TEST_COLUMNS.REPORT_NAME);
        query.addQueryColumn(TEST_COLUMNS.REPORT_DATE);
        query.addQueryColumn(TEST_COLUMNS.RESULT);
        query.addQueryColumn(TEST_COLUMNS.DURATION, AggregateFunction.COUNT);

        // Filters on the build process of the report's build life instead of on the project. The
        // columns, ordering and conversion match the single-project summary.
        query.addCriteria(CriteriaFactory.equals(query,
                TEST_COLUMNS.BUILD_PROCESS_ID, buildProcessId));
        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query,
                TEST_COLUMNS.REPORT_DATE, startDate));
        query.addCriteria(CriteriaFactory.lessThanOrEquals(query,
                TEST_COLUMNS.REPORT_DATE, endDate));

        query.orderBy(TEST_COLUMNS.REPORT_DATE, OrderDirection.ASC);
        query.orderBy(TEST_COLUMNS.REPORT_NAME, OrderDirection.ASC);
        query.orderBy(TEST_COLUMNS.RESULT, OrderDirection.ASC);

        QueryResultList queryResultList = query.run();
        return toDailyTestReportSummaries(queryResultList, null);
    }
    
    /**
     * Gets reports and test instances for the given build life.
     */
    public List<TestReport> getReportOnBuildLife(BuildLife buildLife, String reportName) {
        String buildLifeId = buildLife.getId().toString();
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        
        DimensionFactory dimensionFactory = config.getDimensionFactory();
        Dimension dimension = dimensionFactory.getDimension(TEST_REPORT_DIM_NAME);
        
        Query reportQuery = dimension.createQuery();
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_ID);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_NAME);
        reportQuery.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID);

        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery,
                REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery,
                REPORT_COLUMNS.REPORT_NAME, reportName));
        
        // Sorting by ID keeps all rows of one report adjacent, as toTestReports requires.
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_ID, OrderDirection.ASC);
        
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(TEST_TABLE_NAME);
        Query testQuery = factTable.createQuery();
        // The test query supplies the per-test columns that are joined onto each report row.
        testQuery.addQueryColumn(TEST_COLUMNS.TEST_SUITE);
        testQuery.addQueryColumn(TEST_COLUMNS.TEST_NAME);
        testQuery.addQueryColumn(TEST_COLUMNS.RESULT);
        testQuery.addQueryColumn(TEST_COLUMNS.MESSAGE);
        testQuery.addQueryColumn(TEST_COLUMNS.DURATION);
        
        // Tests are requested sorted by suite and then name. TestReport creates suites in the
        // order it first meets them.
        testQuery.orderBy(TEST_COLUMNS.TEST_SUITE, OrderDirection.ASC);
        testQuery.orderBy(TEST_COLUMNS.TEST_NAME, OrderDirection.ASC);
        
        // Left join from the report id to the fact table's REPORT column. A report with no tests
        // still yields one row with null test columns, which toTestReports keeps as an empty
        // report.
        reportQuery.join(TEST_JOIN_NAME, dimension.getIdColumn(), testQuery,
                factTable.getColumnByName("REPORT"), JoinType.LEFT);
        QueryResultList queryResultList = reportQuery.run();
        return toTestReports(queryResultList);
    }
    
    /**
     * Gets reports and test instances for the given build life.
     */
    public List<TestReport> getReportsOnBuildLife(BuildLife buildLife) {
        String buildLifeId = buildLife.getId().toString();
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        
        DimensionFactory dimensionFactory = config.getDimensionFactory();
        Dimension dimension = dimensionFactory.getDimension(TEST_REPORT_DIM_NAME);
        
        Query reportQuery = dimension.createQuery();
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_ID);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_NAME);
        reportQuery.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID);

        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery,
                REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        
        // Report name comes first so reports with the same name sit together, and the id keeps
        // each report's rows adjacent for toTestReports.
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_NAME, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_ID, OrderDirection.ASC);
        
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(TEST_TABLE_NAME);
        Query testQuery = factTable.createQuery();
        testQuery.addQueryColumn(TEST_COLUMNS.TEST_SUITE);
        testQuery.addQueryColumn(TEST_COLUMNS.TEST_NAME);
        testQuery.addQueryColumn(TEST_COLUMNS.RESULT);
        testQuery.addQueryColumn(TEST_COLUMNS.MESSAGE);
        testQuery.addQueryColumn(TEST_COLUMNS.DURATION);
        
        testQuery.orderBy(TEST_COLUMNS.TEST_SUITE, OrderDirection.ASC);
        testQuery.orderBy(TEST_COLUMNS.TEST_NAME, OrderDirection.ASC);
        
        reportQuery.join(TEST_JOIN_NAME, dimension.getIdColumn(), testQuery,
                factTable.getColumnByName("REPORT"), JoinType.LEFT);
        QueryResultList queryResultList = reportQuery.run();
        return toTestReports(queryResultList);
    }
    
    private List<String> toDistinctBuildLifeIds(QueryResultList queryResultList) {
        // Result labels replace dots with underscores, so BUILD_LIFE.BUILD_LIFE_ID is read under
        // the label DISTINCT(BUILD_LIFE_BUILD_LIFE_ID).
        QueryResultColumn buildLifeIdColumn = queryResultList.getColumn("DISTINCT("
                + REPORT_COLUMNS.BUILD_LIFE_ID.replace('.', '_') + ")");

        List<String> buildLifeList = new ArrayList<String>();
        for (QueryResult queryResult : queryResultList) {
            // Ids keep the query's row order, so callers get the ordering their query asked for.
            buildLifeList.add((String) queryResult.getValue(buildLifeIdColumn));
        }
        return buildLifeList;
    }
    
    private List<TestReport> toTestReports(QueryResultList queryResultList) {
        // Report columns have no aggregate, so they are read under their plain underscore names,
        // for example BUILD_LIFE_BUILD_LIFE_ID.
        QueryResultColumn buildLifeIdColumn =
                queryResultList.getColumn(REPORT_COLUMNS.BUILD_LIFE_ID.replace('.', '_'));
        QueryResultColumn reportIdColumn =
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_ID.replace('.', '_'));
        QueryResultColumn reportNameColumn =
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_NAME.replace('.', '_'));

        QueryResultColumn testSuiteColumn =
                queryResultList.getColumn(JOINED_TEST_RESULT_COLUMNS.TEST_SUITE.replace('.', '_'));
        QueryResultColumn testNameColumn =
                queryResultList.getColumn(JOINED_TEST_RESULT_COLUMNS.TEST_NAME.replace('.', '_'));
        QueryResultColumn resultColumn =
                queryResultList.getColumn(JOINED_TEST_RESULT_COLUMNS.RESULT.replace('.', '_'));
        QueryResultColumn messageColumn =
                queryResultList.getColumn(JOINED_TEST_RESULT_COLUMNS.MESSAGE.replace('.', '_'));
        QueryResultColumn durationColumn =
                queryResultList.getColumn(JOINED_TEST_RESULT_COLUMNS.DURATION.replace('.', '_'));

        // lastReportId holds the id of the report being filled. A row with a different id starts a
        // new TestReport, so one report's rows must be adjacent or that report is split into two
        // objects.
        String lastReportId = null;
        TestReport report = null;
        List<TestReport> reports = new ArrayList<TestReport>();
        for (QueryResult queryResult : queryResultList) {
            String buildLifeId = (String) queryResult.getValue(buildLifeIdColumn);
            String reportId = (String) queryResult.getValue(reportIdColumn);
            if (!ObjectUtils.equals(lastReportId, reportId)) {
                // The build life id and report name are taken from the first row of each report
                // only.
                String reportName = (String) queryResult.getValue(reportNameColumn);
                report = new TestReport(buildLifeId, reportId, reportName);
                reports.add(report);
                lastReportId = reportId;
            }
            
            String testSuite = (String) queryResult.getValue(testSuiteColumn);
            String testName = (String) queryResult.getValue(testNameColumn);
            String result = (String) queryResult.getValue(resultColumn);
            String message = (String) queryResult.getValue(messageColumn);
            String duration = (String) queryResult.getValue(durationColumn);
            // A missing duration counts as 0 ms. A non-numeric one makes Long.parseLong throw
            // NumberFormatException.
            long durationMillis = (duration == null) ? 0L : Long.parseLong(duration);
            // Only the text "success", in any letter case, counts as a pass. Any other result,
            // including null, is a failure.
            boolean success = StringUtils.equalsIgnoreCase(result, "success");
            // A null test name marks the single row the left join gives for a report with no
            // tests, so that report stays in the list with zero tests.
            if (testName != null) {
                report.addTest(testSuite, testName, success, result, message, durationMillis);
            }
        }
        return reports;
    }
    
    /**
     * Folds count rows into one summary per run of consecutive rows with the same name and day. A
     * non-null overrideReportName replaces every row's name, so then only the day separates
     * summaries.
     */
    private List<DailyTestReportSummary> toDailyTestReportSummaries(
            QueryResultList queryResultList, String overrideReportName) {
        
        QueryResultColumn reportNameColumn =
                queryResultList.getColumn(TEST_COLUMNS.REPORT_NAME.replace('.', '_'));
        QueryResultColumn reportDateColumn =
                queryResultList.getColumn(TEST_COLUMNS.REPORT_DATE.replace('.', '_'));
        QueryResultColumn resultColumn =
                queryResultList.getColumn(TEST_COLUMNS.RESULT.replace('.', '_'));
        // The count label wraps the column name, giving COUNT(DURATION).
        QueryResultColumn resultCountColumn =
                queryResultList.getColumn("COUNT(" + TEST_COLUMNS.DURATION.replace('.', '_') + ")");

        DailyTestReportSummary report = null;
        List<DailyTestReportSummary> reports = new ArrayList<DailyTestReportSummary>();
        for (QueryResult queryResult : queryResultList) {
            // With an override the name column is never read, so the projects query does not
            // select it.
            String reportName = (overrideReportName != null) ? overrideReportName 
                    : (String) queryResult.getValue(reportNameColumn);
            String reportDate = (String) queryResult.getValue(reportDateColumn);
            // Compares each row only with the current summary, not with earlier ones, which is why
            // every query sorts by day and name.
            if (report == null || !ObjectUtils.equals(report.getReportName(), reportName)
                    || !ObjectUtils.equals(report.getSummaryDay(), reportDate)) {
                report = new DailyTestReportSummary(reportName, reportDate);
                reports.add(report);
            }
            
            String result = (String) queryResult.getValue(resultColumn);
            // The count arrives as a String. Integer.valueOf throws NumberFormatException if it is
            // null or not numeric.
            int resultCount = Integer.valueOf((String) queryResult.getValue(resultCountColumn));
            // Example: for name A on one day, a non-success row with count 3 followed by a success
            // row with count 7 fill one summary with 3 failures, 7 successes and 10 tests.
            boolean success = StringUtils.equalsIgnoreCase(result, "success");
            if (success) {
                report.setNumberOfSuccesses(report.getNumberOfSuccesses() + resultCount);
            }
            else {
                report.setNumberOfFailures(report.getNumberOfFailures() + resultCount);
            }
            // Every row's count is added to the total as well as to exactly one of successes or
            // failures, so for summaries built here tests equal successes plus failures.
            report.setNumberOfTests(report.getNumberOfTests() + resultCount);
        }
        return reports;
    }
}
