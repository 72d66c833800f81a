/*
 * Reads coverage results back from the reporting fact table named by REPORT_TABLE_NAME, where each
 * row pairs one coverage group with its owning report and that report's build life. Each public
 * method gets the table from the shared UReportConfiguration singleton, builds a Query from column
 * paths, adds criteria and ordering, runs it and converts the result list. Result columns are
 * looked up by query path with dots turned into underscores, wrapped in the aggregate name when
 * one is used. toTestReports folds consecutive rows sharing a report ID into one CoverageReport,
 * so queries must keep each report's rows adjacent.
 */
package com.torrotix.ubuild.reporting.coverage;

import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ureport.AggregateFunction;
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

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no state, so callers such as CoverageTrendHelper create a fresh instance for each lookup.
 */
public class CoverageReporting {

    public static final String REPORT_TABLE_NAME = "CODE_COVERAGE_GROUP";
    
    /**
     * Group-level columns sit on the fact table itself; the REPORT.-prefixed paths below reach the
     * owning report and, through it, its build life, configuration and process.
     */
    private static final String GROUP_NAME_COLUMN = "NAME";
    private static final String GROUP_LINE_PERC_COLUMN = "LINE_PERC";
    private static final String GROUP_METHOD_PERC_COLUMN = "METHOD_PERC";
    private static final String GROUP_BRANCH_PERC_COLUMN = "BRANCH_PERC";
    private static final String GROUP_COMPLEXITY_COLUMN = "COMPLEXITY";
    private static final String BUILD_CONFIG_ID_COLUMN = "REPORT.BUILD_LIFE.BUILD_CONFIGURATION.BUILD_CONFIG_ID";
    private static final String BUILD_LIFE_ID_COLUMN = "REPORT.BUILD_LIFE.BUILD_LIFE_ID";
    /**
     * Computed expression joining the build life's create date and create time with a space;
     * getPriorBuildLivesWithReport both selects it and compares it against a cutoff string of the
     * same shape.
     */
    private static final String BUILD_LIFE_START_DATE_TIME_COLUMN = "REPORT.BUILD_LIFE.CREATE_DATE.DATE_VAL + ' ' + REPORT.BUILD_LIFE.CREATE_TIME.TIME_VAL";
    private static final String BUILD_PROCESS_ID_COLUMN = "REPORT.BUILD_LIFE.BUILD_PROCESS.PROCESS_ID";
    private static final String REPORT_ID_COLUMN = "REPORT.REPORT_ID";
    private static final String REPORT_NAME_COLUMN = "REPORT.REPORT_NAME";
    private static final String REPORT_TYPE_COLUMN = "REPORT.COVERAGE_TYPE";
    private static final String REPORT_LINE_PERC_COLUMN = "REPORT.LINE_PERC";
    private static final String REPORT_METHOD_PERC_COLUMN = "REPORT.METHOD_PERC";
    private static final String REPORT_BRANCH_PERC_COLUMN = "REPORT.BRANCH_PERC";
    
    /**
     * Returns every coverage report on the build life with its groups attached, or an empty list
     * when there are none.
     */
    public List<CoverageReport> getReportsOnBuildLife(BuildLife buildLife) {
        // Criteria compare IDs in string form, so the ID is converted before use.
        String buildLifeId = buildLife.getId().toString();

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(REPORT_TABLE_NAME);
        Query query = factTable.createQuery();
        query.addQueryColumn(GROUP_NAME_COLUMN);
        query.addQueryColumn(GROUP_LINE_PERC_COLUMN);
        query.addQueryColumn(GROUP_METHOD_PERC_COLUMN);
        query.addQueryColumn(GROUP_BRANCH_PERC_COLUMN);
        query.addQueryColumn(GROUP_COMPLEXITY_COLUMN);
        query.addQueryColumn(BUILD_LIFE_ID_COLUMN);
        query.addQueryColumn(REPORT_ID_COLUMN);
        query.addQueryColumn(REPORT_NAME_COLUMN);
        query.addQueryColumn(REPORT_TYPE_COLUMN);
        query.addQueryColumn(REPORT_LINE_PERC_COLUMN);
        query.addQueryColumn(REPORT_METHOD_PERC_COLUMN);
        query.addQueryColumn(REPORT_BRANCH_PERC_COLUMN);
        query.addCriteria(CriteriaFactory.equals(query, BUILD_LIFE_ID_COLUMN, buildLifeId));
        // Sorting by report name, then report ID, keeps each report's rows together, which
        // toTestReports needs; type and group name then give a stable order of groups within each
        // report.
        query.orderBy(REPORT_NAME_COLUMN, OrderDirection.ASC);
        query.orderBy(REPORT_ID_COLUMN, OrderDirection.ASC);
        query.orderBy(REPORT_TYPE_COLUMN, OrderDirection.ASC);
        query.orderBy(GROUP_NAME_COLUMN, OrderDirection.ASC);

        QueryResultList queryResultList = query.run();

        return toTestReports(queryResultList);
    }

    /**
     * Returns null when no report has the name; when several report IDs share the name, only the
     * first by ascending report ID is returned, with its groups.
     */
    public CoverageReport getReportForName(BuildLife buildLife,
            String reportName) {
        
        String buildLifeId = buildLife.getId().toString();
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(REPORT_TABLE_NAME);
        Query query = factTable.createQuery();
        query.addQueryColumn(GROUP_NAME_COLUMN);
        query.addQueryColumn(GROUP_LINE_PERC_COLUMN);
        query.addQueryColumn(GROUP_METHOD_PERC_COLUMN);
        query.addQueryColumn(GROUP_BRANCH_PERC_COLUMN);
        query.addQueryColumn(GROUP_COMPLEXITY_COLUMN);
        query.addQueryColumn(BUILD_LIFE_ID_COLUMN);
        query.addQueryColumn(REPORT_ID_COLUMN);
        query.addQueryColumn(REPORT_NAME_COLUMN);
        query.addQueryColumn(REPORT_TYPE_COLUMN);
        query.addQueryColumn(REPORT_LINE_PERC_COLUMN);
        query.addQueryColumn(REPORT_METHOD_PERC_COLUMN);
        query.addQueryColumn(REPORT_BRANCH_PERC_COLUMN);
        query.addCriteria(CriteriaFactory.equals(query, REPORT_NAME_COLUMN, reportName));
        query.addCriteria(CriteriaFactory.equals(query, BUILD_LIFE_ID_COLUMN, buildLifeId));
        // Ordering by report ID alone keeps each report's rows adjacent for grouping and puts the
        // lowest ID first for toReport to pick.
        query.orderBy(REPORT_ID_COLUMN, OrderDirection.ASC);

        QueryResultList queryResultList = query.run();

        return toReport(queryResultList);
    }
    
    /**
     * Returns IDs of build lives in the given process that started strictly before startDate and
     * carry a report with the given name, newest first. A null buildConfig does not drop the
     * configuration filter; it restricts the search to build lives whose configuration ID is null.
     */
    public List<String> getPriorBuildLivesWithReport(String buildProcessId,
            String reportName, Date startDate, BuildConfiguration buildConfig) {
        
        // The cutoff is formatted as date, a space, then time, in the JVM's default time zone, to
        // match the shape of the concatenated start date-time expression it is compared with.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat tf = new SimpleDateFormat("HH:mm:ss");
        String priorTo = df.format(startDate) + " " + tf.format(startDate);

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(REPORT_TABLE_NAME);
        Query query = factTable.createQuery();
        // DISTINCT collapses the many group rows each build life has into one ID per build life.
        query.addQueryColumn(BUILD_LIFE_ID_COLUMN, AggregateFunction.DISTINCT);
        query.addQueryColumn(BUILD_LIFE_START_DATE_TIME_COLUMN);
        query.addCriteria(CriteriaFactory.equals(query, BUILD_PROCESS_ID_COLUMN, buildProcessId));
        query.addCriteria(CriteriaFactory.equals(query, REPORT_NAME_COLUMN, reportName));
        // The strict comparison excludes a build life whose start matches the cutoff to the
        // second.
        query.addCriteria(CriteriaFactory.lessThan(query, BUILD_LIFE_START_DATE_TIME_COLUMN, priorTo));
        if (buildConfig != null) {
            query.addCriteria(CriteriaFactory.equals(query, BUILD_CONFIG_ID_COLUMN, buildConfig.getId().toString()));
        }
        else {
            query.addCriteria(CriteriaFactory.isNull(query, BUILD_CONFIG_ID_COLUMN));
        }
        query.orderBy(BUILD_LIFE_START_DATE_TIME_COLUMN, OrderDirection.DESC);
        
        QueryResultList queryResultList = query.run();
        
        return toDistinctBuildLifeIds(queryResultList);
    }
    
    /**
     * Groups rows into reports: a new CoverageReport starts whenever the report ID differs from
     * the previous row's, and every row, including that first one, adds one CoverageGroup to the
     * current report. For example, rows with report IDs 7, 7, 9 yield two reports, the first with
     * two groups and the second with one. Rows of one report that are not adjacent would produce
     * separate report objects for the same ID.
     */
    private List<CoverageReport> toTestReports(QueryResultList queryResultList) {
        // Columns are keyed by the query path with dots replaced by underscores, so
        // REPORT.REPORT_ID is read as REPORT_REPORT_ID; group columns have no dots and keep their
        // names.
        QueryResultColumn groupNameColumn = queryResultList
                .getColumn(GROUP_NAME_COLUMN.replace('.', '_'));
        QueryResultColumn groupLinePercColumn = queryResultList
                .getColumn(GROUP_LINE_PERC_COLUMN.replace('.', '_'));
        QueryResultColumn groupMethodPercColumn = queryResultList
                .getColumn(GROUP_METHOD_PERC_COLUMN.replace('.', '_'));
        QueryResultColumn groupBranchPercColumn = queryResultList
                .getColumn(GROUP_BRANCH_PERC_COLUMN.replace('.', '_'));
        QueryResultColumn groupComplexityColumn = queryResultList
                .getColumn(GROUP_COMPLEXITY_COLUMN.replace('.', '_'));
        QueryResultColumn buildLifeIdColumn = queryResultList
                .getColumn(BUILD_LIFE_ID_COLUMN.replace('.', '_'));
        QueryResultColumn reportIdColumn = queryResultList
                .getColumn(REPORT_ID_COLUMN.replace('.', '_'));
        QueryResultColumn reportNameColumn = queryResultList
                .getColumn(REPORT_NAME_COLUMN.replace('.', '_'));
        QueryResultColumn reportTypeColumn = queryResultList
                .getColumn(REPORT_TYPE_COLUMN.replace('.', '_'));
        QueryResultColumn reportLinePercColumn = queryResultList
                .getColumn(REPORT_LINE_PERC_COLUMN.replace('.', '_'));
        QueryResultColumn reportMethodPercColumn = queryResultList
                .getColumn(REPORT_METHOD_PERC_COLUMN.replace('.', '_'));
        QueryResultColumn reportBranchPercColumn = queryResultList
                .getColumn(REPORT_BRANCH_PERC_COLUMN.replace('.', '_'));

        // report carries across iterations: it is the object later group rows are added to until
        // the report ID changes.
        String lastReportId = null;
        CoverageReport report = null;
        List<CoverageReport> reports = new ArrayList<CoverageReport>();
        for (QueryResult queryResult : queryResultList) {
            // Read on every row but used only when a new report is created.
            String buildLifeId = (String) queryResult.getValue(buildLifeIdColumn);
            
            String reportId = (String) queryResult.getValue(reportIdColumn);
            // Report-level fields repeat on every group row, so they are read and parsed only on
            // the first row of each report.
            if (!ObjectUtils.equals(lastReportId, reportId)) {
                
                String reportName = (String) queryResult.getValue(reportNameColumn);
                String reportType = (String) queryResult.getValue(reportTypeColumn);
                String reportLinePercString = 
                        (String) queryResult.getValue(reportLinePercColumn);
                String reportMethodPercString = 
                        (String) queryResult.getValue(reportMethodPercColumn);
                String reportBranchPercString = 
                        (String) queryResult.getValue(reportBranchPercColumn);

                // Values arrive as strings. A null value, for a percentage the upload left out,
                // stays null; Double.valueOf throws NumberFormatException for non-numeric text, so
                // one bad percentage fails the whole call.
                Double linePerc = reportLinePercString == null ? null : Double.valueOf(reportLinePercString);
                Double methodPerc = reportMethodPercString == null ? null : Double.valueOf(reportMethodPercString);
                Double branchPerc = reportBranchPercString == null ? null : Double.valueOf(reportBranchPercString);

                report = new CoverageReport(reportId, reportName, buildLifeId,
                        reportType, linePerc, methodPerc, branchPerc);
                reports.add(report);
                
                // Remembering the ID makes later rows of the same report skip straight to adding
                // their group.
                lastReportId = reportId;
            }

            String groupName = (String) queryResult.getValue(groupNameColumn);
            String linePercString = (String) queryResult.getValue(groupLinePercColumn);
            String methodPercString = (String) queryResult.getValue(groupMethodPercColumn);
            String branchPercString = (String) queryResult.getValue(groupBranchPercColumn);
            String complexityString = (String) queryResult.getValue(groupComplexityColumn);

            // Group values go through the same parsing: null stays null, and non-numeric text
            // fails.
            Double linePerc = linePercString == null ? null : Double.valueOf(linePercString);
            Double methodPerc = methodPercString == null ? null : Double.valueOf(methodPercString);
            Double branchPerc = branchPercString == null ? null : Double.valueOf(branchPercString);
            Double complexity = complexityString == null ? null : Double.valueOf(complexityString);

            // Each group is built with a reference to the report it is added to.
            CoverageGroup group = new CoverageGroup(
                    report, groupName, linePerc, methodPerc, branchPerc, complexity);
            report.addCoverageGroup(group);
        }
        
        return reports;
    }

    /**
     * Counts distinct report IDs on a build life; returns 0 when the query gives no rows, and
     * Integer.parseInt throws NumberFormatException if the count text is not an integer.
     */
    public int getNumberOfReportsOnBuildLife(BuildLife buildLife) {
        String buildLifeId = buildLife.getId().toString();

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable(REPORT_TABLE_NAME);
        Query query = factTable.createQuery();
        query.addQueryColumn(REPORT_ID_COLUMN, AggregateFunction.COUNT_DISTINCT);
        query.addQueryColumn(BUILD_LIFE_ID_COLUMN);
        query.addCriteria(CriteriaFactory.equals(query, BUILD_LIFE_ID_COLUMN, buildLifeId));
        QueryResultList results = query.run();
        
        int numberOfReports = 0;
        if (!results.isEmpty()) {
            QueryResult result = results.get(0);
            // The aggregate column is named from the function and the underscored path:
            // COUNT_DISTINCT over REPORT.REPORT_ID becomes COUNT_DISTINCT(REPORT_REPORT_ID). Only
            // the first row is read.
            String count = (String) result
                    .getValue(results.getColumn("COUNT_DISTINCT(REPORT_REPORT_ID)"));
            numberOfReports = Integer.parseInt(count);
        }
        
        return numberOfReports;
    }

    private List<String> toDistinctBuildLifeIds(QueryResultList queryResultList) {
        // Named by the same rule, giving DISTINCT(REPORT_BUILD_LIFE_BUILD_LIFE_ID); the list keeps
        // the query's newest-first order.
        QueryResultColumn buildLifeIdColumn = queryResultList
        		.getColumn("DISTINCT(" + BUILD_LIFE_ID_COLUMN.replace('.', '_') + ")");

        List<String> buildLifeList = new ArrayList<String>();
        for (QueryResult queryResult : queryResultList) {
        	buildLifeList.add((String) queryResult.getValue(buildLifeIdColumn));
        }
        
        return buildLifeList;
    }

    /**
     * Reuses the grouping in toTestReports and keeps only the first report, or returns null when
     * there are no rows.
     */
    private CoverageReport toReport(QueryResultList queryResultList) {
        CoverageReport result = null;
        
        List<CoverageReport> reports = toTestReports(queryResultList);
        if (reports.size() > 0) {
            result = reports.get(0);
        }
        
        return result;
    }
}
