/*
 * Builds uReport queries over a report dimension and two fact tables (one row per finding, or one
 * summary row per analytic) and turns the flat joined rows into report objects for one build life.
 * Most public lookups fetch the shared configuration, query the report dimension, left-join a
 * fact-table query under the ANALYTICS name, add build-life and name or id criteria, run it, and
 * pass the rows to a converter. The converters walk the rows in order and open a new report each
 * time the report id changes, so every such query orders by report name then id to keep one
 * report's rows together. The two summary lookups share one query builder, while the report count
 * and the prior-build-life lookup each run a single query with no join.
 */
package com.torrotix.ubuild.reporting.analytic;

import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Column;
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
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.JoinType;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class uses uReport to pull out and return source analytics reports.
 * This is NOT built to be a generic source analytics reporting class.
 *
 */
public class SourceAnalyticReporting {
    /**
     * These are identifiers for the tables. Always uppercase.
     */
    public static final String ANALYTICS_TABLE_NAME = "SOURCE_ANALYTIC";
    /**
     * Summary fact table holding a finding count per analytic rather than one row per finding.
     * getSummaryReportQuery reads it, and getReportsOnBuildLife joins it a second time.
     */
    public static final String SUMMARY_TABLE_NAME = "SOURCE_ANALYTIC_SUMMARY";
    /**
     * Report dimension that the report queries start from. Its id column is the join key to the
     * REPORT column of both fact tables.
     */
    public static final String REPORT_DIM_NAME = "SOURCE_ANALYTIC_REPORT_DIM";
    
    /**
     * Join names; joined result columns are prefixed with these.
     */
    private static final String ANALYTICS_JOIN_NAME = "ANALYTICS";
    /**
     * Name for the second join that some queries add. The converters only look up columns prefixed
     * with ANALYTICS, so columns returned under this name are not read into the results.
     */
    private static final String SECONDARY_JOIN_NAME = "ANALYTICS2";
    
    /**
     * Column names for clarity, beware, changes here could also require changes
     * within conversion code for retrieving the query results records.
     */
    private static class ANALYTICS_COLUMNS { 
        /**
         * Report key column in both fact tables. It is the right side of every join to the report
         * dimension and the column tested for null in the secondary joins.
         */
        private static final String ANALYTIC_REPORT = "REPORT";
        private static final String ANALYTIC_NAME = "NAME";
        private static final String ANALYTIC_SEVERITY = "SEVERITY";
        private static final String ANALYTIC_DESCRIPTION = "DESCRIPTION";
        private static final String ANALYTIC_FINDING_URL_LINK = "FINDING_URL_LINK";
        private static final String ANALYTIC_FINDING_ID = "FINDING_ID";
        private static final String ANALYTIC_FILE = "FILE_NAME";
        private static final String ANALYTIC_LINE_NUMBER = "LINE_NUMBER";
        private static final String ANALYTIC_STATUS = "STATUS";
        /**
         * Exists only in the summary table. toSourceAnalyticSummaryReports parses it as an integer
         * and treats blank as zero.
         */
        private static final String ANALYTIC_COUNT = "FINDING_COUNT";
        /**
         * Dotted paths walk from a finding row through its report and build life to related
         * tables. They are used only by getPriorBuildLivesWithReport, which queries the finding
         * table directly.
         */
        private static final String BUILD_CONFIG_ID = "REPORT.BUILD_LIFE.BUILD_CONFIGURATION.BUILD_CONFIG_ID";
        private static final String BUILD_LIFE_ID = "REPORT.BUILD_LIFE.BUILD_LIFE_ID";
        /**
         * Joins the build life's creation date and time with a space, so the pair can be compared
         * to and ordered by one date-time string built in getPriorBuildLivesWithReport.
         */
        private static final String BUILD_LIFE_START_DATE_TIME = "REPORT.BUILD_LIFE.CREATE_DATE.DATE_VAL + ' ' + REPORT.BUILD_LIFE.CREATE_TIME.TIME_VAL";
        private static final String BUILD_PROCESS_ID = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_ID";
        /**
         * Name of the report a finding belongs to, so prior build lives are filtered by the report
         * name of their findings.
         */
        private static final String REPORT_NAME = "REPORT.REPORT_NAME";
    }
    
    /**
     * Report column aliases.
     */
    private static class REPORT_COLUMNS {
        /**
         * Path from the report dimension to its build life's id. It is used both as a selected
         * column and as the build-life filter, and it is read back as BUILD_LIFE_BUILD_LIFE_ID
         * once dots become underscores.
         */
        private static final String BUILD_LIFE_ID = "BUILD_LIFE.BUILD_LIFE_ID";
        private static final String REPORT_ID = "REPORT_ID";
        private static final String REPORT_NAME = "REPORT_NAME";
        private static final String REPORT_TYPE = "TYPE";
        private static final String REPORT_URL_LINK = "URL_LINK";
    }
    
    /**
     * Result columns of the analytics join. Joined columns
     * are always prefixed with ANALYTICS (ANALYTICS_JOIN_NAME).
     */
    private static class JOINED_ANALYTICS_RESULT_COLUMNS { 
        /**
         * Each alias is the join name, a dot and the fact column, e.g. ANALYTICS.NAME. The
         * converters replace the dot with an underscore, giving ANALYTICS_NAME, to find the result
         * column.
         */
        private static final String ANALYTIC_NAME = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_NAME;
        private static final String ANALYTIC_SEVERITY = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_SEVERITY;
        private static final String ANALYTIC_DESCRIPTION = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_DESCRIPTION;
        private static final String ANALYTIC_FINDING_URL_LINK = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_FINDING_URL_LINK;
        private static final String ANALYTIC_FINDING_ID = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_FINDING_ID;
        private static final String ANALYTIC_FILE = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_FILE;
        private static final String ANALYTIC_LINE_NUMBER = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_LINE_NUMBER;
        private static final String ANALYTIC_STATUS = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_STATUS;
        private static final String ANALYTIC_COUNT = ANALYTICS_JOIN_NAME + "." + ANALYTICS_COLUMNS.ANALYTIC_COUNT;
    }
    
    /**
     * This method finds the Report by the ID given.  We are not limiting based 
     * on finding status in this case.
     *
     * @param buildLife the current Build life
     * @param reportId specified report ID.
     * @return a detailed report with findings.
     */
    public SourceAnalyticReport getReportOnBuildLifeById(BuildLife buildLife, String reportId) {
        // Ids are compared as strings, matching the string criteria used throughout. A null build
        // life or id fails here with a NullPointerException.
        String buildLifeId = buildLife.getId().toString();

        // The configuration singleton is fetched on each call. No query or table object is kept
        // between calls, so each method builds its queries afresh.
        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory dimensionFactory = config.getDimensionFactory();

        // Report-side query that selects the five report fields and restricts rows to this build
        // life and the given report id.
        Dimension dimension = dimensionFactory.getDimension(REPORT_DIM_NAME);
        Query reportQuery = dimension.createQuery();
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_ID);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_NAME);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_TYPE);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_URL_LINK);
        reportQuery.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID);
        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery, REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery, REPORT_COLUMNS.REPORT_ID, reportId));
        // Ordering by name then id keeps all rows of one report adjacent. toSourceAnalyticReports
        // needs this because it opens a new report whenever the id changes.
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_NAME, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_ID, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_TYPE, OrderDirection.ASC);
        
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(ANALYTICS_TABLE_NAME);
        // Finding-side query with no status filter, so findings of every status are attached.
        // Within a report, rows come sorted by analytic name and then by file.
        Query analyticsQuery = factTable.createQuery();
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_NAME);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FINDING_ID);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FILE);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_LINE_NUMBER);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_STATUS);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_SEVERITY);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_DESCRIPTION);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FINDING_URL_LINK);
        analyticsQuery.orderBy(ANALYTICS_COLUMNS.ANALYTIC_NAME, OrderDirection.ASC);
        analyticsQuery.orderBy(ANALYTICS_COLUMNS.ANALYTIC_FILE, OrderDirection.ASC);
        
        // Left join from report id to the finding table's REPORT column. A report with no findings
        // still yields one row with no analytic name, which the converter turns into a report
        // without findings.
        reportQuery.join(ANALYTICS_JOIN_NAME, dimension.getIdColumn(), analyticsQuery, 
                factTable.getColumnByName(ANALYTICS_COLUMNS.ANALYTIC_REPORT), JoinType.LEFT);
        
        QueryResultList queryResultList = reportQuery.run();
        List<SourceAnalyticReport> reportList = toSourceAnalyticReports(queryResultList);
        
        // No rows means no matching report on this build life, signalled by null rather than an
        // exception. Otherwise only the first grouped report is returned.
        if (reportList.isEmpty()) {
            return null;
        }
        else {
            return reportList.get(0);
        }
    }

    /**
     * This method finds the Reports with the given name and their findings,
     * without the summary rows.
     *
     * @param buildLife the current Build life
     * @param reportName specified report name.
     * @return the detailed reports with findings.
     */
    public List<SourceAnalyticReport> getReportOnBuildLife(BuildLife buildLife, String reportName) {
        // Same query shape as getReportOnBuildLifeById but filtered by report name. Several
        // reports sharing that name on one build life each come back as a separate entry.
        String buildLifeId = buildLife.getId().toString();

        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory dimensionFactory = config.getDimensionFactory();

        Dimension dimension = dimensionFactory.getDimension(REPORT_DIM_NAME);
        Query reportQuery = dimension.createQuery();
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_ID);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_NAME);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_TYPE);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_URL_LINK);
        reportQuery.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID);
        
        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery, REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery, REPORT_COLUMNS.REPORT_NAME, reportName));
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_NAME, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_ID, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_TYPE, OrderDirection.ASC);
        
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(ANALYTICS_TABLE_NAME);
        Query analyticsQuery = factTable.createQuery();
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_NAME);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FINDING_ID);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FILE);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_LINE_NUMBER);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_STATUS);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_SEVERITY);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_DESCRIPTION);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FINDING_URL_LINK);
        analyticsQuery.orderBy(ANALYTICS_COLUMNS.ANALYTIC_NAME, OrderDirection.ASC);
        analyticsQuery.orderBy(ANALYTICS_COLUMNS.ANALYTIC_FILE, OrderDirection.ASC);
        
        reportQuery.join(ANALYTICS_JOIN_NAME, dimension.getIdColumn(), analyticsQuery, 
                factTable.getColumnByName(ANALYTICS_COLUMNS.ANALYTIC_REPORT), JoinType.LEFT);
        
        QueryResultList queryResultList = reportQuery.run();
        // An unknown name gives an empty list, not null.
        return toSourceAnalyticReports(queryResultList);
    }
    
    /**
     * Get the total number of reports that exist for the build life.
     * @param buildLife the current build life
     * @return the number of reports that exist
     */
    public int getReportCountOnBuildLife(BuildLife buildLife) {
        
        String buildLifeId = buildLife.getId().toString();
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory factory = config.getDimensionFactory();
        Dimension dimension = factory.getDimension(REPORT_DIM_NAME);
        Query query = dimension.createQuery();
        
        // COUNT_DISTINCT over the report id is the only selected column, so the value is read from
        // the first row and first column instead of by name.
        query.addQueryColumn(REPORT_COLUMNS.REPORT_ID, AggregateFunction.COUNT_DISTINCT);
        query.addCriteria(CriteriaFactory.equals(query, REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        
        QueryResultList queryResultList = query.run();
        QueryResult result = queryResultList.get(0);
        // The count arrives as a string and is parsed with Integer.valueOf, so a non-numeric value
        // throws NumberFormatException. get(0) expects an aggregate row to be returned even when
        // no reports match.
        return Integer.valueOf((String) result.getValue(queryResultList.getColumns().get(0)));
    }
    
    /**
     * This returns all of the reports of the build life and their finding rows
     * from one query.
     * @param buildLife the current build life
     * @return the reports and their attached rows for details
     */
    public List<SourceAnalyticReport> getReportsOnBuildLife(BuildLife buildLife) {
        // Only the build-life criterion is applied, so every report of the build life is returned,
        // each with its findings.
        String buildLifeId = buildLife.getId().toString();
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory dimensionFactory = config.getDimensionFactory();

        Dimension dimension = dimensionFactory.getDimension(REPORT_DIM_NAME);
        Query reportQuery = dimension.createQuery();
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_ID);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_NAME);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_TYPE);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_URL_LINK);
        reportQuery.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID);
        
        reportQuery.addCriteria(CriteriaFactory.equals(reportQuery, REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        
        // Same name, id, type ordering as the single-report lookups, keeping each report's rows
        // adjacent for the converter.
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_NAME, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_ID, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_TYPE, OrderDirection.ASC);
        
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(ANALYTICS_TABLE_NAME);
        Query analyticsQuery = factTable.createQuery();
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_NAME);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FINDING_ID);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FILE);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_LINE_NUMBER);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_STATUS);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_SEVERITY);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_DESCRIPTION);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FINDING_URL_LINK);
        analyticsQuery.orderBy(ANALYTICS_COLUMNS.ANALYTIC_NAME, OrderDirection.ASC);
        analyticsQuery.orderBy(ANALYTICS_COLUMNS.ANALYTIC_FILE, OrderDirection.ASC);
        
        reportQuery.join(ANALYTICS_JOIN_NAME, dimension.getIdColumn(), analyticsQuery, 
                factTable.getColumnByName(ANALYTICS_COLUMNS.ANALYTIC_REPORT), JoinType.LEFT);

        /**
         * Secondary join to the summary table
         */
        FactTable summaryTable = factory.getFactTable(SUMMARY_TABLE_NAME);
        // The summary query selects only its report column, keeps only rows where that column is
        // null, and is joined under ANALYTICS2 on the report id. toSourceAnalyticReports reads no
        // ANALYTICS2 column, so report and finding data come from the first join alone.
        Query summaryQuery = summaryTable.createQuery();
        Column summaryReportColumn = summaryTable.getColumnByName(ANALYTICS_COLUMNS.ANALYTIC_REPORT);
        summaryQuery.addQueryColumn(summaryReportColumn.getName());
        summaryQuery.addCriteria(CriteriaFactory.isNull(summaryQuery, summaryReportColumn.getName()));
        reportQuery.join(SECONDARY_JOIN_NAME, dimension.getIdColumn(), summaryQuery, summaryReportColumn, JoinType.LEFT);

        QueryResultList queryResultList = reportQuery.run();
        return toSourceAnalyticReports(queryResultList);
    }
    
    /**
     * This gets all of the summary reports on the build life, with a secondary
     * join to the finding rows that have no report.
     * @param buildLife the current build life
     * @return a list of summary reports
     */
    public List<SourceAnalyticSummaryReport> getSummaryReportsOnBuildLife(BuildLife buildLife) {
        // Starts from the shared summary query and adds only the build-life filter, so every
        // summary report of the build life is returned.
        String buildLifeId = buildLife.getId().toString();
        
        Query query = getSummaryReportQuery();
        query.addCriteria(CriteriaFactory.equals(query, REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        DimensionFactory dimensionFactory = config.getDimensionFactory();
        Dimension dimension = dimensionFactory.getDimension(REPORT_DIM_NAME);
        FactTableFactory factory = config.getFactTableFactory();
        FactTable analyticsTable = factory.getFactTable(ANALYTICS_TABLE_NAME);
        
        // Secondary join to the finding table, selecting only its report column restricted to
        // null, under ANALYTICS2. toSourceAnalyticSummaryReports reads only ANALYTICS columns, so
        // the summaries come from the first join.
        Query analyticsQuery = analyticsTable.createQuery();
        Column reportColumn = analyticsTable.getColumnByName(ANALYTICS_COLUMNS.ANALYTIC_REPORT);
        analyticsQuery.addQueryColumn(reportColumn.getName());
        analyticsQuery.addCriteria(CriteriaFactory.isNull(analyticsQuery, reportColumn.getName()));
        query.join(SECONDARY_JOIN_NAME, dimension.getIdColumn(), analyticsQuery, reportColumn, JoinType.LEFT);
        
        QueryResultList queryResultList = query.run();
        return toSourceAnalyticSummaryReports(queryResultList);
    }

    /**
     * This gets the summary reports with the given name. This query
     * brings back the summaries only.
     *
     * @param buildLife the current build life
     * @param reportName the report name
     * @return a list of summary reports
     */
    public List<SourceAnalyticSummaryReport> getSummaryReportOnBuildLife(BuildLife buildLife, String reportName) {
        // Uses the shared query with build-life and name filters and no secondary join. Criteria
        // are added after getSummaryReportQuery has already built the join, and they name
        // report-dimension columns.
        String buildLifeId = buildLife.getId().toString();

        Query query = getSummaryReportQuery();
        query.addCriteria(CriteriaFactory.equals(query, REPORT_COLUMNS.BUILD_LIFE_ID, buildLifeId));
        query.addCriteria(CriteriaFactory.equals(query, REPORT_COLUMNS.REPORT_NAME, reportName));

        QueryResultList queryResultList = query.run();
        return toSourceAnalyticSummaryReports(queryResultList);
    }

    /**
     * Common code for the two summary report retrievals above. This is largely the code
     * to retrieve the info from the summary table, which is common to the two functions.
     */
    private Query getSummaryReportQuery() {
        // Returns the joined query with no criteria at all, so each caller must add the build-life
        // filter itself or the query stays unrestricted.
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        DimensionFactory dimensionFactory = config.getDimensionFactory();

        Dimension dimension = dimensionFactory.getDimension(REPORT_DIM_NAME);
        Query reportQuery = dimension.createQuery();
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_ID);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_NAME);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_TYPE);
        reportQuery.addQueryColumn(REPORT_COLUMNS.REPORT_URL_LINK);
        reportQuery.addQueryColumn(REPORT_COLUMNS.BUILD_LIFE_ID);

        // Same name, id, type order as the detail queries, so rows of one report stay adjacent for
        // toSourceAnalyticSummaryReports.
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_NAME, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_ID, OrderDirection.ASC);
        reportQuery.orderBy(REPORT_COLUMNS.REPORT_TYPE, OrderDirection.ASC);

        FactTable factTable = factory.getFactTable(SUMMARY_TABLE_NAME);
        // The summary side selects name, severity, count, link and description, the same five
        // ANALYTICS columns the summary converter looks up.
        Query analyticsQuery = factTable.createQuery();
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_NAME);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_SEVERITY);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_COUNT);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_FINDING_URL_LINK);
        analyticsQuery.addQueryColumn(ANALYTICS_COLUMNS.ANALYTIC_DESCRIPTION);
        analyticsQuery.orderBy(ANALYTICS_COLUMNS.ANALYTIC_NAME, OrderDirection.ASC);

        // Left join, so a report without summary rows still appears with an empty summary list.
        reportQuery.join(ANALYTICS_JOIN_NAME, dimension.getIdColumn(), analyticsQuery,
                factTable.getColumnByName(ANALYTICS_COLUMNS.ANALYTIC_REPORT), JoinType.LEFT);
        return reportQuery;
    }

    /**
     * Finds the ids of build lives of the given process and build configuration
     * created before the start date that have findings for the named report,
     * newest first.
     */
    public List<String> getPriorBuildLivesWithReport(String buildProcessId, 
                                                      String reportName, 
                                                      Date startDate,
                                                      BuildConfiguration buildConfig) {
        // Fresh formatters are made on each call, since SimpleDateFormat instances are not
        // thread-safe. The start date is rendered in the JVM's default time zone as yyyy-MM-dd
        // HH:mm:ss. With zero-padded fields running from year down to second, the text order of
        // such strings matches time order.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat tf = new SimpleDateFormat("HH:mm:ss");
        String priorTo = df.format(startDate) + " " + tf.format(startDate);

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();

        FactTable factTable = factory.getFactTable(ANALYTICS_TABLE_NAME);
        Query query = factTable.createQuery();
        // DISTINCT on the build life id collapses the many finding rows of one build life. The
        // start date-time column is selected as well and is the sort key.
        query.addQueryColumn(ANALYTICS_COLUMNS.BUILD_LIFE_ID, AggregateFunction.DISTINCT);
        query.addQueryColumn(ANALYTICS_COLUMNS.BUILD_LIFE_START_DATE_TIME);
        query.addCriteria(CriteriaFactory.equals(query, ANALYTICS_COLUMNS.BUILD_PROCESS_ID, buildProcessId));
        query.addCriteria(CriteriaFactory.equals(query, ANALYTICS_COLUMNS.REPORT_NAME, reportName));
        // Strictly earlier than the given start, so a build life created at exactly that second is
        // left out.
        query.addCriteria(CriteriaFactory.lessThan(query, ANALYTICS_COLUMNS.BUILD_LIFE_START_DATE_TIME, priorTo));

        // A null configuration matches only build lives whose configuration id is null, rather
        // than dropping the configuration filter.
        if (buildConfig != null) {
            query.addCriteria(CriteriaFactory.equals(query, ANALYTICS_COLUMNS.BUILD_CONFIG_ID, buildConfig.getId().toString()));
        }
        else {
            query.addCriteria(CriteriaFactory.isNull(query, ANALYTICS_COLUMNS.BUILD_CONFIG_ID));
        }

        // Newest first, so index 0 of the returned list is the most recent earlier build life.
        query.orderBy(ANALYTICS_COLUMNS.BUILD_LIFE_START_DATE_TIME, OrderDirection.DESC);

        QueryResultList queryResultList = query.run();
        // Returns build-life ids only. The date-time column is used for ordering and is not
        // carried into the list.
        return toDistinctBuildLifeIds(queryResultList);
    }

    /**
     * Turns flat joined rows into reports with findings by grouping consecutive rows that share a
     * report id. Example: rows (r1, A), (r1, B), (r2, no analytic) give two reports, r1 with
     * findings A and B and r2 with none. If r1 appeared again after r2, it would open a second r1
     * report.
     */
    private List<SourceAnalyticReport> toSourceAnalyticReports(QueryResultList queryResultList) {
        // Result columns are looked up by alias with dots replaced by underscores, e.g.
        // ANALYTICS.NAME becomes ANALYTICS_NAME. Changing a constant means the query must still
        // return a column under the converted name.
        QueryResultColumn analyticNameColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_NAME.replace('.', '_'));
        QueryResultColumn analyticFindingIdColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_FINDING_ID.replace('.', '_'));
        QueryResultColumn analyticFileColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_FILE.replace('.', '_'));
        QueryResultColumn analyticLineNumberColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_LINE_NUMBER.replace('.', '_'));
        QueryResultColumn analyticStatusColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_STATUS.replace('.', '_'));
        QueryResultColumn analyticSeverityColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_SEVERITY.replace('.', '_'));
        QueryResultColumn analyticDescriptionColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_DESCRIPTION.replace('.', '_'));
        QueryResultColumn analyticFindingUrlLinkColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_FINDING_URL_LINK.replace('.', '_'));
        QueryResultColumn buildLifeIdColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.BUILD_LIFE_ID.replace('.', '_'));
        QueryResultColumn reportIdColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_ID.replace('.', '_'));
        QueryResultColumn reportNameColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_NAME.replace('.', '_'));
        QueryResultColumn reportTypeColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_TYPE.replace('.', '_'));
        QueryResultColumn reportUrlLinkColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_URL_LINK.replace('.', '_'));

        // Id of the report currently being filled. It starts as null and is compared with
        // ObjectUtils.equals, which treats two nulls as equal.
        String lastReportId = null;
        SourceAnalyticReport report = null;
        List<SourceAnalyticReport> reports = new ArrayList<SourceAnalyticReport>(); 
        for (QueryResult queryResult : queryResultList) {
            String buildLifeId = (String) queryResult.getValue(buildLifeIdColumn);
            String reportId = (String) queryResult.getValue(reportIdColumn);
            
            // A changed report id opens a new report. Report fields are read only from the first
            // row of each group, since the join repeats them on every row.
            if (!ObjectUtils.equals(lastReportId, reportId)) {
                String reportName = (String) queryResult.getValue(reportNameColumn);
                String reportType = (String) queryResult.getValue(reportTypeColumn);
                String reportUrlLink = (String) queryResult.getValue(reportUrlLinkColumn);
                report = new SourceAnalyticReport(reportType, reportId, reportName, buildLifeId, reportUrlLink);
                reports.add(report);
                lastReportId = reportId;
            }
            String findingId = (String) queryResult.getValue(analyticFindingIdColumn);
            String analyticName = (String) queryResult.getValue(analyticNameColumn);
            String fileName = (String) queryResult.getValue(analyticFileColumn);
            String lineNumberStr = (String) queryResult.getValue(analyticLineNumberColumn);
            String status = (String) queryResult.getValue(analyticStatusColumn);
            String severity = (String) queryResult.getValue(analyticSeverityColumn);
            String description = (String) queryResult.getValue(analyticDescriptionColumn);
            // The line number is stored as text. Null stays null, and anything non-numeric throws
            // NumberFormatException.
            Integer lineNumber = lineNumberStr == null ? null : Integer.valueOf(lineNumberStr);
            String findingUrlLink = (String) queryResult.getValue(analyticFindingUrlLinkColumn);
            
            // A null analytic name marks a left-join row without a finding, so the report is kept
            // but gets no finding from this row.
            if (analyticName != null) {
                
                SourceAnalyticFinding finding = new SourceAnalyticFinding(report, findingId, analyticName, 
                        fileName, lineNumber, status, severity, findingUrlLink, description);
                
                report.addFinding(finding);
            }
        }
        return reports;
    }
    
    /**
     * Methods to process result columns into summary reports.
     */
    private List<SourceAnalyticSummaryReport> toSourceAnalyticSummaryReports(QueryResultList queryResultList) {
        QueryResultColumn analyticNameColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_NAME.replace('.', '_'));
        QueryResultColumn analyticSeverityColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_SEVERITY.replace('.', '_'));
        QueryResultColumn analyticCountColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_COUNT.replace('.', '_'));
        QueryResultColumn analyticDescriptionColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_DESCRIPTION.replace('.', '_'));
        QueryResultColumn analyticFindingUrlLinkColumn = 
                queryResultList.getColumn(JOINED_ANALYTICS_RESULT_COLUMNS.ANALYTIC_FINDING_URL_LINK.replace('.', '_'));
        QueryResultColumn buildLifeIdColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.BUILD_LIFE_ID.replace('.', '_'));
        QueryResultColumn reportIdColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_ID.replace('.', '_'));
        QueryResultColumn reportNameColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_NAME.replace('.', '_'));
        QueryResultColumn reportTypeColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_TYPE.replace('.', '_'));
        QueryResultColumn reportUrlLinkColumn = 
                queryResultList.getColumn(REPORT_COLUMNS.REPORT_URL_LINK.replace('.', '_'));

        String lastReportId = null;
        SourceAnalyticSummaryReport report = null;
        List<SourceAnalyticSummaryReport> reports = new ArrayList<SourceAnalyticSummaryReport>(); 
        for (QueryResult queryResult : queryResultList) {
            String buildLifeId = (String) queryResult.getValue(buildLifeIdColumn);
            String reportId = (String) queryResult.getValue(reportIdColumn);

            if (!ObjectUtils.equals(lastReportId, reportId)) {
                String reportName = (String) queryResult.getValue(reportNameColumn);
                String reportType = (String) queryResult.getValue(reportTypeColumn);
                String reportUrlLink = (String) queryResult.getValue(reportUrlLinkColumn);
                report = new SourceAnalyticSummaryReport(reportType, reportId, reportName, buildLifeId, reportUrlLink);
                reports.add(report);
                lastReportId = reportId;
            }
            
            String analyticName = (String) queryResult.getValue(analyticNameColumn);
            String severity = (String) queryResult.getValue(analyticSeverityColumn);
            String findingCountString = (String) queryResult.getValue(analyticCountColumn);
            // Blank or null means zero. For example, "12" gives 12, "" or " " gives 0, and a
            // non-numeric value throws NumberFormatException.
            int findingCount = StringUtils.isBlank(findingCountString) ? 0 : Integer.valueOf(findingCountString);
            String description = (String) queryResult.getValue(analyticDescriptionColumn);
            String findingUrlLink = (String) queryResult.getValue(analyticFindingUrlLinkColumn);
            
            // A report whose left join found no summary rows keeps an empty summary list.
            if (analyticName != null) {
                
                SourceAnalyticSummary summary = new SourceAnalyticSummary(report, analyticName, findingCount, severity, findingUrlLink, description);

                report.addSummary(summary);
            }
        }
        return reports;
    }
    
    /**
     * The DISTINCT aggregate wraps the result column name, so REPORT.BUILD_LIFE.BUILD_LIFE_ID is
     * read as DISTINCT(REPORT_BUILD_LIFE_BUILD_LIFE_ID).
     */
    private List<String> toDistinctBuildLifeIds(QueryResultList queryResultList) {
        QueryResultColumn buildLifeIdColumn = queryResultList.getColumn(
            "DISTINCT(" + ANALYTICS_COLUMNS.BUILD_LIFE_ID.replace('.', '_') + ")");

        List<String> buildLifeList = new ArrayList<String>();
        // Ids keep the query's newest-first order, and no further de-duplication is done here.
        for (QueryResult queryResult : queryResultList) {
            String buildLifeId = (String) queryResult.getValue(buildLifeIdColumn);
            buildLifeList.add(buildLifeId);
        }
        
        return buildLifeList;
    }
}
