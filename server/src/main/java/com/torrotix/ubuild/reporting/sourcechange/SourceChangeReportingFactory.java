package com.torrotix.ubuild.reporting.sourcechange;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.metrics.SeriesDataPoint;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.issue.Issue;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads source-change reporting data through the uReport fact tables and the change-set dimension.
 * Each method builds a Query, runs it, and maps the rows into SourceChange, ChangeSet, Change,
 * ChangeSetProperty or BuildWithChanges objects. The class holds no fields; every call uses its
 * own query and date format.
 */
public class SourceChangeReportingFactory {
    private final static String DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * A new instance is returned on every call. The class keeps no state, so instances need not be
     * shared.
     */
    public static SourceChangeReportingFactory getInstance() {
        return new SourceChangeReportingFactory();
    }
    
    /**
     * Get all source changes.
     * 
     * @return All source changes in the system.
     */
    public List<SourceChange> getAllSourceChanges() {
        List<SourceChange> sourceChanges = new ArrayList<SourceChange>();
        Query query = createSourceChangesQuery();
        
        QueryResultList results = query.run();
        for (QueryResult result : results) {
            // readSourceChange builds new ChangeSet, SourceConfig and Repository objects per row.
            // Unlike readSourceChanges, rows never share them.
            SourceChange sourceChange = readSourceChange(result, results);
            sourceChanges.add(sourceChange);
        }
        
        return sourceChanges;
    }

    /**
     * Get source changes for a particular build life.
     * 
     * @param buildLife The build life.
     * @return The source changes that belong to the build life.
     */
    public List<SourceChange> getSourceChangesForBuildLife(BuildLife buildLife) {
        // The id is matched as a string against BUILD_LIFE_ID.
        return getSourceChangesForBuildLifeId(buildLife.getId().toString());
    }
    
    /**
     * Get source changes for a particular build life identifier.
     * 
     * @param buildLifeId The build life identifier.
     * @return The source changes that belong to the build life.
     */
    public List<SourceChange> getSourceChangesForBuildLifeId(String buildLifeId) {
        List<SourceChange> sourceChanges = new ArrayList<SourceChange>();
        Query query = createSourceChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_LIFE_ID", buildLifeId));
        
        QueryResultList results = query.run();
        for (QueryResult result : results) {
            SourceChange sourceChange = readSourceChange(result, results);
            sourceChanges.add(sourceChange);
        }
        
        return sourceChanges;
    }
    
    /**
     * Get source changes for multiple build life identifiers.
     * 
     * @param buildLifeIds The build life identifiers
     * @return The source changes that belong to any of the build life identifiers.
     */
    public List<SourceChange> getSourceChangesForBuildLifeIds(List<String> buildLifeIds) {
        // Duplicates are removed using SourceChange equality. Copying through a HashSet loses the
        // newest-first order of the query, so the returned list has no defined order.
        Set<SourceChange> sourceChanges = new HashSet<SourceChange>();
        
        // An empty id list returns an empty result without running a query or building an IN
        // criterion with no values.
        if (!buildLifeIds.isEmpty()) {
            Query query = createSourceChangesQuery();
            query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_LIFE_ID", buildLifeIds));

            QueryResultList results = query.run();
            for (QueryResult result : results) {
                SourceChange sourceChange = readSourceChange(result, results);
                sourceChanges.add(sourceChange);
            }
        }
        
        return new ArrayList<SourceChange>(sourceChanges);
    }
    
    /**
     * Get file changes for a particular change set.
     * 
     * @param changeSet The change set.
     * @return List of file changes that belong to the change set.
     */
    public List<Change> getChangesForChangeSet(ChangeSet changeSet) {
        return getChangesForChangeSetId(changeSet.getChangeSetId());
    }
    
    /**
     * Get file changes for a particular change set identifier.
     * 
     * @param changeSetId The change set identifier.
     * @return List of file changes that belong to the identified change set.
     */
    public List<Change> getChangesForChangeSetId(String changeSetId) {
        List<Change> changes = new ArrayList<Change>();
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("FILE_CHANGE");
        
        Query query = factTable.createQuery();
        
        query.addQueryColumn("CHANGE_SET.CHANGE_SET_ID");
        query.addQueryColumn("CHANGE_TYPE");
        query.addQueryColumn("CHANGE_PATH");
        query.addQueryColumn("REVISION_NUMBER");
        
        query.addCriteria(CriteriaFactory.equals(query, "CHANGE_SET.CHANGE_SET_ID", changeSetId));
        QueryResultList results = query.run();
        for (QueryResult result : results) {
            Change change = getChangeFromQueryResult(result, results);
            changes.add(change);
        }
        
        return changes;
    }
    
    /**
     * Get the properties on the changeset.
     * @param changeSet
     * @return The properties on the changeset.
     */
    public List<ChangeSetProperty> getChangeSetPropertiesForChangeSet(ChangeSet changeSet) {
        return getChangeSetPropertiesForChangeSetId(changeSet.getChangeSetId());
    }
    
    /**
     * Get the properties on the given changeset by this identifier.
     * @param changeSetId
     * @return The properties on the changeset.
     */
    public List<ChangeSetProperty> getChangeSetPropertiesForChangeSetId(String changeSetId) {
        List<ChangeSetProperty> changes = new ArrayList<ChangeSetProperty>();

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("CHANGE_SET_PROPERTY");

        Query query = factTable.createQuery();
        query.addQueryColumn("PROP_NAME");
        query.addQueryColumn("PROP_VALUE");
        query.addQueryColumn("CHANGE_SET.CHANGE_SET_ID");
        
        query.addCriteria(CriteriaFactory.equals(query, "CHANGE_SET.CHANGE_SET_ID", changeSetId));
        QueryResultList results = query.run();
        for (QueryResult result : results) {
            ChangeSetProperty property = getChangeSetPropertyFromQueryResult(result, results);
            changes.add(property);
        }

        return changes;
    }
    
    /**
     * Get source changes for a particular change set.
     * 
     * @param changeSet The change set.
     * @return List of source changes that belong to the change set.
     */
    public List<SourceChange> getSourceChangesForChangeSet(ChangeSet changeSet) {
        return getSourceChangesForChangeSetId(changeSet.getChangeSetId());
    }
    
    /**
     * Get source changes for a particular change set.
     * 
     * @param changeSetId The change set identifier.
     * @return List of source changes that belong to the identified change set.
     */
    public List<SourceChange> getSourceChangesForChangeSetId(String changeSetId) {
        List<SourceChange> sourceChanges = new ArrayList<SourceChange>();
        Query query = createSourceChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, "CHANGE_SET.CHANGE_SET_ID", changeSetId));

        QueryResultList results = query.run();
        for (QueryResult result : results) {
            SourceChange sourceChange = readSourceChange(result, results);
            sourceChanges.add(sourceChange);
        }

        return sourceChanges;
    }

    public boolean doesChangeSetExist(String changeSetId) {
        boolean result = false;
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("SOURCE_CHANGE");
        
        Query query = factTable.createQuery();

        query.addQueryColumn("CHANGE_SET.CHANGE_SET_ID");
        
        query.addCriteria(CriteriaFactory.equals(query, "CHANGE_SET.CHANGE_SET_ID", changeSetId));
        
        QueryResultList results = query.run();
        
        // Existence means at least one SOURCE_CHANGE fact row refers to the id. A change set with
        // no such row reports false.
        if (!results.isEmpty()) {
            result = true;
        }
        
        return result;
    }

    public ChangeSetProperty getChangeSetPropertyFromQueryResult(
            QueryResult result, QueryResultList resultList) {

        // The column for the id is read first, but the constructor takes name, value and id in
        // that order.
        String changeSetId = (String)result.getValue(
                resultList.getColumn("CHANGE_SET_CHANGE_SET_ID"));
        
        String name = (String)result.getValue(
                resultList.getColumn("PROP_NAME"));

        String value = (String)result.getValue(
                resultList.getColumn("PROP_VALUE"));

        ChangeSetProperty property = new ChangeSetProperty(name, value, changeSetId);
        
        return property;
    }

    
    public Change getChangeFromQueryResult(
            QueryResult result, QueryResultList resultList) {

        String changeSetId = (String)result.getValue(
                resultList.getColumn("CHANGE_SET_CHANGE_SET_ID"));
        
        String type = (String)result.getValue(
                resultList.getColumn("CHANGE_TYPE"));

        String path = (String)result.getValue(
                resultList.getColumn("CHANGE_PATH"));

        String revNum = (String)result.getValue(
                resultList.getColumn("REVISION_NUMBER"));

        // The constructor takes type, path, revision and change set id in that order, which
        // differs from the order the columns are read.
        Change change = new Change(type, path, revNum, changeSetId);
        
        return change;
    }

    
    /**
     * Do not call this method directly. It is modularized here.
     * 
     * @param result The query result.
     * @param resultList The list the result belongs to.
     * @return The source change.
     */
    private SourceChange readSourceChange(QueryResult result, QueryResultList resultList) {
        // A source change is the pair of build life id and change set read from one row.
        ChangeSet changeSet = getChangeSetFromQueryResult(result, resultList);

        String buildLifeId = (String)result.getValue(resultList.getColumn("BUILD_LIFE_BUILD_LIFE_ID"));
      
        SourceChange sourceChange = new SourceChange(buildLifeId, changeSet);

        return sourceChange;
    }
    
    public ChangeSet getChangeSetFromQueryResult(QueryResult result, QueryResultList resultList) {
        // Each call builds new objects from one row with no caching, so change sets read this way
        // are never shared between rows.
        SourceConfig sourceConfig = getSourceConfigFromQueryResult(result, resultList);
        
        RepositoryUser repositoryUser = getRepositoryUserFromQueryResult(result, resultList);

        String changeDate = (String)result.getValue(resultList.getColumn("CHANGE_SET_CHANGE_DATE_DATE_VAL"));

        String changeTime = (String)result.getValue(resultList.getColumn("CHANGE_SET_CHANGE_TIME_TIME_VAL"));

        String changeSetId = (String)result.getValue(resultList.getColumn("CHANGE_SET_CHANGE_SET_ID"));

        String scmId = (String)result.getValue(resultList.getColumn("CHANGE_SET_SCM_ID"));
        
        String changeModule = (String)result.getValue(resultList.getColumn("CHANGE_SET_CHANGE_MODULE"));
        
        String changeBranch = (String)result.getValue(resultList.getColumn("CHANGE_SET_CHANGE_BRANCH"));

        String comment = (String)result.getValue(resultList.getColumn("CHANGE_SET_CHANGE_COMMENT"));
        
        String changedFilesStr = (String)result.getValue(resultList.getColumn("CHANGE_SET_CHANGED_FILES"));
        Long changedFiles = null;
        // A null column leaves changedFiles null. A non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        if (changedFilesStr != null) {
            changedFiles = Long.valueOf(changedFilesStr);
        }
        
        ChangeSet changeSet = new ChangeSet(changeSetId, scmId, changeDate, changeTime, changeModule, changeBranch, comment, changedFiles, sourceConfig, repositoryUser);

        return changeSet;
    }
    
    public SourceConfig getSourceConfigFromQueryResult(QueryResult result, QueryResultList resultList) {
        Repository repository = getRepositoryFromQueryResult(result, resultList);
        
        String configId = (String)result.getValue(resultList.getColumn("CHANGE_SET_SOURCE_CONFIG_SOURCE_CONFIG_ID"));

        String configName = (String)result.getValue(resultList.getColumn("CHANGE_SET_SOURCE_CONFIG_SOURCE_CONFIG_NAME"));

        SourceConfig sourceConfig = new SourceConfig(configId, configName, repository);

        return sourceConfig;
    }
    
    public RepositoryUser getRepositoryUserFromQueryResult(QueryResult result, QueryResultList resultList) {
        // This builds a second Repository from the same row, so the source config and the user
        // returned by getChangeSetFromQueryResult do not share one Repository object.
        Repository repository = getRepositoryFromQueryResult(result, resultList);
        
        String userId = (String)result.getValue(resultList.getColumn("CHANGE_SET_REPO_USER_REPO_USER_ID"));

        String userName = (String)result.getValue(resultList.getColumn("CHANGE_SET_REPO_USER_REPO_USER_NAME"));

        RepositoryUser repositoryUser = new RepositoryUser(userId, userName, repository);

        return repositoryUser;
    }

    public Repository getRepositoryFromQueryResult(QueryResult result, QueryResultList resultList) {
        String id = (String)result.getValue(
                resultList.getColumn("CHANGE_SET_SOURCE_CONFIG_REPOSITORY_REPO_ID"));

        String name = (String)result.getValue(
                resultList.getColumn("CHANGE_SET_SOURCE_CONFIG_REPOSITORY_REPO_NAME"));
        
        String type = (String)result.getValue(
                resultList.getColumn("CHANGE_SET_SOURCE_CONFIG_REPOSITORY_REPO_TYPE"));
        
        Repository repository = new Repository(id, name, type);
        
        return repository;
    }
    
    /**
     * Get commits per day (for charts).
     * 
     * @return Commit charting data.
     */
    public SeriesDataPoint[] getCommitsPerDay() {
        List<SeriesDataPoint> cpds = new ArrayList<SeriesDataPoint>();

        // A new SimpleDateFormat is created per call. SimpleDateFormat instances are not
        // thread-safe, so this must not become a shared static.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        Calendar cal = Calendar.getInstance();
        // Seven days back from now. Together with today, this makes the 8 days passed to the fill
        // below. Run on the 10th, the range is the 3rd through the 10th.
        cal.add(Calendar.DATE, -7);
        String dateStr = df.format(new Date(cal.getTimeInMillis()));
        
        // Keys are "yyyy-MM-dd" strings. Their natural string order is chronological (for example
        // "2019-12-31" sorts before "2020-01-01"), so iterating the TreeMap yields points oldest
        // first. A null date key would make put throw NullPointerException.
        Map<String, Long> date2Commits = new TreeMap<String, Long>();
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("SOURCE_CHANGE");
        
        Query query = factTable.createQuery();

        query.addQueryColumn("CHANGE_SET.CHANGE_DATE.DATE_VAL");
        query.addQueryColumn("CHANGE_SET.CHANGE_DATE.MONTH", AggregateFunction.COUNT);
        
        // The comparison is on the "yyyy-MM-dd" string, so the time of day in cal has no effect.
        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", dateStr));
        
        QueryResultList results = query.run();

        QueryResultColumn dateColumn = results.getColumn("CHANGE_SET_CHANGE_DATE_DATE_VAL");
        // The aggregate column's result name wraps the underscored path in the function name.
        QueryResultColumn countColumn = results.getColumn("COUNT(CHANGE_SET_CHANGE_DATE_MONTH)");
        
        for (QueryResult result : results) {
            String date = (String) result.getValue(dateColumn);
            // The count arrives as a string. A null or non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            Long count = Long.valueOf((String) result.getValue(countColumn));
            // Only the date is selected besides the count, so each date is expected once and put
            // replaces nothing.
            date2Commits.put(date, count);
        }

        // 8l is a long day count starting at cal: the seven days before today plus today.
        new ReportingValuesHelper().zeroFillDateRangeMap(date2Commits, df, cal, 8l);
        
        for (Entry<String, Long> entry : date2Commits.entrySet()) {
            SeriesDataPoint cpd;
            try {
                // Keys come from the query's date strings and from the fill helper. A key not in
                // "yyyy-MM-dd" form ends the whole call with a RuntimeException.
                cpd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
            } catch (ParseException e) {
                throw new RuntimeException("Unable to parse change set date");
            }
            
            cpds.add(cpd);
        }
        
        return cpds.toArray(new SeriesDataPoint[cpds.size()]);
    }
    
    /**
     * Get commits per day, per project (for charts).
     * 
     * @param project The project upon which to run the report.
     * @return Commit charting data.
     */
    public SeriesDataPoint[] getCommitsPerDayForProject(Project project) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        
        return getCommitsPerDayForProjectBetweenDates(project, cal, null);
    }
    
    /**
     * Get commits per day, per project (for charts).
     * 
     * @param project   The project upon which to run the report.
     * @param startCal  The calendar representing the date where we start.
     * @param endCal    The calendar representing the date where we end.
     * @return Commit charting data.
     */
    public SeriesDataPoint[] getCommitsPerDayForProjectBetweenDates(Project project,
                                                                    Calendar startCal,
                                                                    Calendar endCal) {
        List<SeriesDataPoint> cpds = new ArrayList<SeriesDataPoint>();

        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        String startDateStr = df.format(new Date(startCal.getTimeInMillis()));
        // Default span for a start seven days back and no end: seven days plus today. It is
        // replaced below when endCal is given.
        long days = 8;
        
        Map<String, Long> date2Commits = new TreeMap<String, Long>();
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("SOURCE_CHANGE");

        Query query = factTable.createQuery();

        // Selecting the process name alongside the count splits a day's count by workflow, so
        // several rows can share one date. The loop below therefore adds the counts rather than
        // overwriting them.
        query.addQueryColumn("BUILD_LIFE.BUILD_PROCESS.PROCESS_NAME");
        query.addQueryColumn("CHANGE_SET.CHANGE_DATE.DATE_VAL");
        query.addQueryColumn("CHANGE_SET.CHANGE_DATE.MONTH", AggregateFunction.COUNT);

        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", project.getId()));
        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startDateStr));

        if (endCal != null) {
            String endDateStr = df.format(new Date(endCal.getTimeInMillis()));
            // Whole days between the two instants, plus one so both ends are counted. Start on the
            // 1st at 00:00 and end on the 7th at 00:00 gives 6 + 1 = 7 days. Integer division
            // drops a partial day, so the times of day matter: the 1st at 12:00 to the 3rd at
            // 08:00 is 44 hours, which gives 1 + 1 = 2 days. The query bound below still includes
            // the 3rd.
            days = ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 86400000) + 1;
            // Unlike the change-set list methods, the chart end date is inclusive here
            // (lessThanOrEquals).
            query.addCriteria(CriteriaFactory.lessThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endDateStr));
        }

        QueryResultList results = query.run();

        QueryResultColumn dateColumn = results.getColumn("CHANGE_SET_CHANGE_DATE_DATE_VAL");
        QueryResultColumn countColumn = results.getColumn("COUNT(CHANGE_SET_CHANGE_DATE_MONTH)");
        
        for (QueryResult result : results) {
            String date = (String) result.getValue(dateColumn);
            Long count = Long.valueOf((String) result.getValue(countColumn));
            
            if (date2Commits.containsKey(date)) {
                Long changeVal = count + date2Commits.get(date);
                date2Commits.put(date, changeVal);
            }
            else {
                date2Commits.put(date, count);
            }
        }

        new ReportingValuesHelper().zeroFillDateRangeMap(date2Commits, df, startCal, days);
        
        for (Entry<String, Long> entry : date2Commits.entrySet()) {
            SeriesDataPoint cpd;
            try {
                cpd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
            } catch (ParseException e) {
                throw new RuntimeException("Unable to parse change set date");
            }
            
            cpds.add(cpd);
        }
        
        return cpds.toArray(new SeriesDataPoint[cpds.size()]);
    }
    
    /**
     * Get commits per day, per workflow (for charts).
     * 
     * @param workflow The workflow upon which to run the report.
     * @return Commit charting data.
     */
    public SeriesDataPoint[] getCommitsPerDayForWorkflow(Workflow workflow) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        
        return getCommitsPerDayForWorkflowBetweenDates(workflow, cal, null);
    }
    
    /**
     * Get commits per day, per workflow (for charts).
     * 
     * @param workflow The workflow upon which to run the report.
     * @param startCal  The calendar representing the date where we start.
     * @param endCal    The calendar representing the date where we end.
     * @return Commit charting data.
     */
    public SeriesDataPoint[] getCommitsPerDayForWorkflowBetweenDates(Workflow workflow,
                                                                     Calendar startCal,
                                                                     Calendar endCal) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        List<SeriesDataPoint> cpds = new ArrayList<SeriesDataPoint>();

		String startDateStr = df.format(new Date(startCal.getTimeInMillis()));
		long days = 8;
		
        Map<String, Long> date2Commits = new TreeMap<String, Long>();
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("SOURCE_CHANGE");
        
        Query query = factTable.createQuery();
        
        query.addQueryColumn("CHANGE_SET.CHANGE_DATE.DATE_VAL");
        query.addQueryColumn("CHANGE_SET.CHANGE_DATE.MONTH", AggregateFunction.COUNT);
        
        // The filter is on the process id only, so this covers one workflow regardless of project.
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID", workflow.getId()));
	    query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startDateStr));
	        
	    if (endCal != null) {
	        String endDateStr = df.format(new Date(endCal.getTimeInMillis()));
	        days = ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 86400000) + 1;
	        query.addCriteria(CriteriaFactory.lessThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endDateStr));
	    }
        
        QueryResultList results = query.run();

        QueryResultColumn dateColumn = results.getColumn("CHANGE_SET_CHANGE_DATE_DATE_VAL");
        QueryResultColumn countColumn = results.getColumn("COUNT(CHANGE_SET_CHANGE_DATE_MONTH)");
        
        for (QueryResult result : results) {
            String date = (String) result.getValue(dateColumn);
            Long count = Long.valueOf((String) result.getValue(countColumn));
            // Only the date is selected besides the count, and the query is limited to one
            // process, so put is used. The project variant selects the process name too and has to
            // sum.
            date2Commits.put(date, count);
        }

        new ReportingValuesHelper().zeroFillDateRangeMap(date2Commits, df, startCal, days);
        
        for (Entry<String, Long> entry : date2Commits.entrySet()) {
            SeriesDataPoint cpd;
            try {
                cpd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
            } catch (ParseException e) {
                throw new RuntimeException("Unable to parse change set date");
            }
            
            cpds.add(cpd);
        }
        
        return cpds.toArray(new SeriesDataPoint[cpds.size()]);
    }
    
    /**
     * Get changed files per day (for charts).
     * 
     * @return Changed files charting data.
     */
    public SeriesDataPoint[] getChangesPerDay() {
        List<SeriesDataPoint> cpds = new ArrayList<SeriesDataPoint>();

        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        String dateStr = df.format(new Date(cal.getTimeInMillis()));
        
        Map<String, Long> date2Changes = new TreeMap<String, Long>();
        
        Query query = createSourceChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", dateStr));
        
        QueryResultList results = query.run();

        for (QueryResult result : results) {
            SourceChange sourceChange = readSourceChange(result, results);
            // Each row is read as one source change, so a change set returned with several build
            // lives contributes its file count once per row.
            Long changes = ObjectUtils.defaultIfNull(sourceChange.getChangeSet().getChangedFiles(), 0L);
            String date = sourceChange.getChangeSet().getChangeDate();
            
            if (date2Changes.containsKey(date)) {
                // getChangedFiles is null when the CHANGED_FILES column was null. Such a change
                // set is counted as zero files above, so the addition unboxes two non-null Longs.
                Long changeVal = changes + date2Changes.get(date);
                date2Changes.put(date, changeVal);
            }
            else {
                date2Changes.put(date, changes);
            }
        }
        
        new ReportingValuesHelper().zeroFillDateRangeMap(date2Changes, df, cal, 8l);

        for (Entry<String, Long> entry : date2Changes.entrySet()) {
            SeriesDataPoint cpd;
            try {
                cpd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
            } catch (ParseException e) {
                throw new RuntimeException("Unable to parse change set date");
            }
            
            cpds.add(cpd);
        }
        
        return cpds.toArray(new SeriesDataPoint[cpds.size()]);
    }
    
    /**
     * Get changes per day, per workflow (for charts).
     * 
     * @param workflow The workflow upon which to run the report.
     * @return Changed files charting data.
     */
    public SeriesDataPoint[] getChangesPerDayForWorkflow(Workflow workflow) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        
        return getChangesPerDayForWorkflowBetweenDates(workflow, cal, null);
    }
    
    /**
     * Get changes per day, per workflow (for charts).
     * 
     * @param workflow  The workflow upon which to run the report.
     * @param startCal  The calendar representing the date where we start.
     * @param endCal    The calendar representing the date where we end.
     * @return Changed files charting data.
     */
    public SeriesDataPoint[] getChangesPerDayForWorkflowBetweenDates(Workflow workflow,
                                                                     Calendar startCal,
                                                                     Calendar endCal) {
        List<SeriesDataPoint> cpds = new ArrayList<SeriesDataPoint>();

        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        String startDateStr = df.format(new Date(startCal.getTimeInMillis()));
        long days = 8;
        
        Map<String, Long> date2Changes = new TreeMap<String, Long>();
        
        Query query = createSourceChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startDateStr));
        
        if (endCal != null) {
            String endDateStr = df.format(new Date(endCal.getTimeInMillis()));
            days = ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 86400000) + 1;
            query.addCriteria(CriteriaFactory.lessThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endDateStr));
        }
        
        // The criteria are combined, so their order does not change the result.
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID", workflow.getId()));
                
        QueryResultList results = query.run();
        
        for (QueryResult result : results) {
            SourceChange sourceChange = readSourceChange(result, results);
            Long changes = ObjectUtils.defaultIfNull(sourceChange.getChangeSet().getChangedFiles(), 0L);
            String date = sourceChange.getChangeSet().getChangeDate();
            
            if (date2Changes.containsKey(date)) {
                Long changeVal = changes + date2Changes.get(date);
                date2Changes.put(date, changeVal);
            }
            else {
                date2Changes.put(date, changes);
            }
        }
        
        new ReportingValuesHelper().zeroFillDateRangeMap(date2Changes, df, startCal, days);

        for (Entry<String, Long> entry : date2Changes.entrySet()) {
            SeriesDataPoint cpd;
            try {
                cpd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
            } catch (ParseException e) {
                throw new RuntimeException("Unable to parse change set date");
            }
            
            cpds.add(cpd);
        }
        
        return cpds.toArray(new SeriesDataPoint[cpds.size()]);
    }
    
    /**
     * Get changes per day, per project (for charts).
     * 
     * @param project The project upon which to run the report.
     * @return Changed files charting data.
     */
    public SeriesDataPoint[] getChangesPerDayForProject(Project project) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        
        return getChangesPerDayForProjectBetweenDates(project, cal, null);
    }
    
    /**
     * Get changes per day, per project (for charts).
     * 
     * @param project   The project upon which to run the report.
     * @param startCal  The calendar representing the date where we start.
     * @param endCal    The calendar representing the date where we end.
     * @return Changed files charting data.
     */
    public SeriesDataPoint[] getChangesPerDayForProjectBetweenDates(Project project,
                                                                    Calendar startCal,
                                                                    Calendar endCal) {
        List<SeriesDataPoint> cpds = new ArrayList<SeriesDataPoint>();

        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        String startDateStr = df.format(new Date(startCal.getTimeInMillis()));
        long days = 8;
        
        Map<String, Long> date2Changes = new TreeMap<String, Long>();
        
        Query query = createSourceChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startDateStr));
        
        if (endCal != null) {
            String endDateStr = df.format(new Date(endCal.getTimeInMillis()));
            days = ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 86400000) + 1;
            query.addCriteria(CriteriaFactory.lessThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endDateStr));
        }
        
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", project.getId()));
                
        QueryResultList results = query.run();
         
        for (QueryResult result : results) {
            SourceChange sourceChange = readSourceChange(result, results);
            Long changes = ObjectUtils.defaultIfNull(sourceChange.getChangeSet().getChangedFiles(), 0L);
            String date = sourceChange.getChangeSet().getChangeDate();
            
            if (date2Changes.containsKey(date)) {
                Long changeVal = changes + date2Changes.get(date);
                date2Changes.put(date, changeVal);
            }
            else {
                date2Changes.put(date, changes);
            }
        }
        
        new ReportingValuesHelper().zeroFillDateRangeMap(date2Changes, df, startCal, days);

        for (Entry<String, Long> entry : date2Changes.entrySet()) {
            SeriesDataPoint cpd;
            try {
                cpd = new SeriesDataPoint(entry.getValue(), df.parse(entry.getKey()));
            } catch (ParseException e) {
                throw new RuntimeException("Unable to parse change set date");
            }
            
            cpds.add(cpd);
        }
        
        return cpds.toArray(new SeriesDataPoint[cpds.size()]);
    }
    
    /**
     * Get all change sets.
     *
     * @return A list of all the change sets in the system, newest to oldest.
     */
    public List<ChangeSet> getChangeSets() {
        Query query = createSourceChangesQuery();

        UBuildUser user = UnitOfWork.getCurrent().getUser();
        // Administrators and the uBuild user see all change sets. Anyone else is limited to the
        // projects returned by restoreAll.
        if (!user.isAdmin() && !user.isUBuild()) {
            List<String> projectIds = new ArrayList<String>();
            try {
                Project[] projects = ProjectFactory.getInstance().restoreAll();
                // With no projects, the method returns an empty list before an IN criterion with
                // no values is built.
                if (projects.length == 0) {
                    return new ArrayList<ChangeSet>();
                }
                for (Project project : projects) {
                    projectIds.add(project.getId().toString());
                }
            }
            catch (PersistenceException pe) {
                throw new PersistenceRuntimeException(
                        "Error retrieving the projects a user has permission to", pe);
            }

            query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", projectIds));
        }
        
        QueryResultList results = query.run();
        List<SourceChange> sourceChanges = readSourceChanges(results);
        List<ChangeSet> changeSets = getChangeSetsFromSourceChanges(sourceChanges);
    
        return changeSets;
    }
    
    /**
     * Get a change set by its id.
     * 
     * @param id The change set id.
     * @return The change set.
     */
    public ChangeSet getChangeSetForId(String id) {
        ChangeSet result = null;
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        
        // The dimension is queried directly, so its columns carry no "CHANGE_SET_" prefix. That is
        // why the prefix passed below is empty.
        Query query = config.getDimensionFactory().getDimension("CHANGE_SET_DIM").createQuery();
        query.addCriteria(CriteriaFactory.equals(query, "CHANGE_SET_ID", id));
        
        QueryResultList results = query.run();
        List<ChangeSet> changeSets = getChangeSetsFromResults(results, "");
        
        // When several rows match, the first one is returned. When none match, the result is null.
        if (!changeSets.isEmpty()) {
            result = changeSets.get(0);
        }
        
        return result;
    }

    /**
     * Get a change set by a build life id and a change set id. Note that this should be used very
     * carefully. Change sets are not unique to build lives, so if you can avoid using this method
     * you should.
     * 
     * @param buildLifeId The build life id.
     * @param changeSetId The change set id.
     * @return The change set if both the build life and the change set exist and the change set is
     * part of the build life.
     */
    public ChangeSet getBuildLifeChangeSetForId(String buildLifeId, String changeSetId) {
        ChangeSet result = null;
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("SOURCE_CHANGE");
        
        Query query = factTable.createQuery();
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_LIFE_ID", buildLifeId));
        query.addCriteria(CriteriaFactory.equals(query, "CHANGE_SET.CHANGE_SET_ID", changeSetId));
        
        QueryResultList results = query.run();
        // Fact-table columns reach the change set through the CHANGE_SET path, so their names
        // carry the "CHANGE_SET_" prefix.
        List<ChangeSet> changeSets = getChangeSetsFromResults(results, "CHANGE_SET_");
        
        if (!changeSets.isEmpty()) {
            // A change set listed with this build life more than once still yields one result: the
            // first row's.
            result = changeSets.get(0);
        }
        
        return result;
    }
    
    /**
     * Get the change sets that belong to a project.
     * 
     * @param project The project.
     * @return The change sets that belong to the project ordered by date, newest to oldest.
     */
    public List<ChangeSet> getChangeSetsForProject(Project project) {
        Query query = createSourceChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, 
                "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", project.getId()));
        
        QueryResultList results = query.run();
        
        List<SourceChange> sourceChanges = readSourceChanges(results);
        List<ChangeSet> changeSets = getChangeSetsFromSourceChanges(sourceChanges);
       
        return changeSets;
    }
    
    /**
     * Get change sets between a date range.
     * 
     * @param project The project.
     * @param start The earliest date on which the change happened.
     * @param end The date before which the change happened.
     * @return The change sets within the date range.
     */
    public List<ChangeSet> getChangeSetsForProjectBetweenDates(Project project,
                                                               Date start,
                                                               Date end) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String startStr = df.format(start);
        String endStr = df.format(end);
        
        Query query = createSourceChangesQuery();
        
        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startStr));
        // The start is inclusive and the end exclusive on the date string. start = the 1st and end
        // = the 8th returns changes dated the 1st through the 7th. Times of day in start and end
        // are dropped by the format.
        query.addCriteria(CriteriaFactory.lessThan(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endStr));
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", project.getId()));
        
        QueryResultList results = query.run();

        List<SourceChange> sourceChanges = readSourceChanges(results);
        List<ChangeSet> changeSets = getChangeSetsFromSourceChanges(sourceChanges);
        
        return changeSets;
    }
    
    /**
     * Get the change sets that belong to a build process.
     * 
     * @param workflow The build process.
     * @return The change sets that belong to the build process ordered by date, newest to oldest.
     */
    public List<ChangeSet> getChangeSetsForBuildProcess(Workflow workflow) {
        Query query = createSourceChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, 
                "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID", workflow.getId()));
        
        QueryResultList results = query.run();
        
        List<SourceChange> sourceChanges = readSourceChanges(results);
        List<ChangeSet> changeSets = getChangeSetsFromSourceChanges(sourceChanges);
       
        return changeSets;
    }
    
    /**
     * Get change sets between a date range.
     * 
     * @param workflow The workflow to check for changes
     * @param start The earliest date on which the change happened.
     * @param end The date before which the change happened.
     * @return The change sets within the date range.
     */
    public List<ChangeSet> getChangeSetsForBuildProcessBetweenDates(Workflow workflow,
                                                                    Date start,
                                                                    Date end) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String startStr = df.format(start);
        String endStr = df.format(end);

        Query query = createSourceChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startStr));
        query.addCriteria(CriteriaFactory.lessThan(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endStr));
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID", workflow.getId()));
        
        QueryResultList results = query.run();

        List<SourceChange> sourceChanges = readSourceChanges(results);
        List<ChangeSet> changeSets = getChangeSetsFromSourceChanges(sourceChanges);
        
        return changeSets;
    }
    
    
    /**
     * Get change sets between a date range.
     * 
     * @param start The earliest date on which the change happened.
     * @param end The date before which the change happened.
     * @return The change sets within the date range.
     */
    public List<ChangeSet> getChangeSetsBetweenDates(Date start,
                                                     Date end) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String startStr = df.format(start);
        String endStr = df.format(end);

        Query query = createSourceChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startStr));
        query.addCriteria(CriteriaFactory.lessThan(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endStr));
        
        UBuildUser user = UnitOfWork.getCurrent().getUser();
        if (!user.isAdmin() && !user.isUBuild()) {
            List<String> projectIds = new ArrayList<String>();
            try {
                Project[] projects = ProjectFactory.getInstance().restoreAll();
                // An empty project list ends the call early, before an IN criterion with no values
                // is built.
                if (projects.length == 0) {
                    return new ArrayList<ChangeSet>();
                }
                for (Project project : projects) {
                    projectIds.add(project.getId().toString());
                }
            }
            catch (PersistenceException pe) {
                throw new PersistenceRuntimeException(
                        "Error retrieving the projects a user has permission to", pe);
            }

            query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", projectIds));
        }
        
        QueryResultList results = query.run();

        List<SourceChange> sourceChanges = readSourceChanges(results);
        List<ChangeSet> changeSets = getChangeSetsFromSourceChanges(sourceChanges);
        
        return changeSets;
    }

    /**
     * Get all build/changes details available.
     * 
     * @return The builds with changes ordered by date, newest to oldest.
     */
    public List<BuildWithChanges> getBuildsWithChanges() {
        Query query = createBuildsWithChangesQuery();

        UBuildUser user = UnitOfWork.getCurrent().getUser();
        if (!user.isAdmin() && !user.isUBuild()) {
            List<String> projectIds = new ArrayList<String>();
            try {
                Project[] projects = ProjectFactory.getInstance().restoreAll();
                // An empty project list returns no builds before an IN criterion with no values is
                // built.
                if (projects.length == 0) {
                    return new ArrayList<BuildWithChanges>();
                }
                for (Project project : projects) {
                    projectIds.add(project.getId().toString());
                }
            }
            catch (PersistenceException pe) {
                throw new PersistenceRuntimeException(
                        "Error retrieving the projects a user has permission to", pe);
            }
            query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", projectIds));
        }
        
        QueryResultList results = query.run();
        
        return readBuildWithChanges(results);
    }
    
    /**
     * Get all build/changes details available between two dates.
     * 
     * @param start The earliest date on which the change happened.
     * @param end The date before which the change happened.
     * @return The builds with changes ordered by date, newest to oldest.
     */
    public List<BuildWithChanges> getBuildsWithChangesBetweenDates(Date start,
                                                                   Date end) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String startStr = df.format(start);
        String endStr = df.format(end);

        Query query = createBuildsWithChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startStr));
        query.addCriteria(CriteriaFactory.lessThan(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endStr));
        
        UBuildUser user = UnitOfWork.getCurrent().getUser();
        if (!user.isAdmin() && !user.isUBuild()) {
            List<String> projectIds = new ArrayList<String>();
            try {
                Project[] projects = ProjectFactory.getInstance().restoreAll();
                if (projects.length == 0) {
                    return new ArrayList<BuildWithChanges>();
                }
                for (Project project : projects) {
                    projectIds.add(project.getId().toString());
                }
            }
            catch (PersistenceException pe) {
                throw new PersistenceRuntimeException(
                        "Error retrieving the projects a user has permission to", pe);
            }

            query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", projectIds));
        }
        
        QueryResultList results = query.run();
        
        return readBuildWithChanges(results);
    }

    /**
     * Get all build/changes details for a project available between two dates.
     * 
     * @param project The project.
     * @param start The earliest date on which the change happened.
     * @param end The date before which the change happened.
     * @return The builds with changes ordered by date, newest to oldest.
     */
    public List<BuildWithChanges> getBuildsWithChangesForProjectBetweenDates(Project project,
                                                                             Date start,
                                                                             Date end) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String startStr = df.format(start);
        String endStr = df.format(end);

        Query query = createBuildsWithChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startStr));
        query.addCriteria(CriteriaFactory.lessThan(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endStr));
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", project.getId()));
        
        QueryResultList results = query.run();

        return readBuildWithChanges(results);
    }
    
    /**
     * Get all build/changes details for a build process available between two dates.
     * 
     * @param workflow The build process.
     * @param start The earliest date on which the change happened.
     * @param end The date before which the change happened.
     * @return The builds with changes ordered by date, newest to oldest.
     */
    public List<BuildWithChanges> getBuildsWithChangesForBuildProcessBetweenDates(Workflow workflow,
                                                                             Date start,
                                                                             Date end) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String startStr = df.format(start);
        String endStr = df.format(end);

        Query query = createBuildsWithChangesQuery();

        query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", startStr));
        query.addCriteria(CriteriaFactory.lessThan(query, "CHANGE_SET.CHANGE_DATE.DATE_VAL", endStr));
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID", workflow.getId()));
        
        QueryResultList results = query.run();

        return readBuildWithChanges(results);
    }
    
    /**
     * Get all build/changes details for a project.
     * 
     * @param project
     * @return The builds with changes ordered by date, newest to oldest.
     */
    public List<BuildWithChanges> getBuildsWithChangesForProject(Project project) {
        Query query = createBuildsWithChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID", project.getId()));
        
        QueryResultList results = query.run();

        return readBuildWithChanges(results);
    }

    /**
     * Get all build/changes details for a build process.
     * 
     * @param workflow
     * @return The builds with changes ordered by date, newest to oldest.
     */
    public List<BuildWithChanges> getBuildsWithChangesForBuildProcess(Workflow workflow) {
        Query query = createBuildsWithChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID", workflow.getId()));
        
        QueryResultList results = query.run();

        return readBuildWithChanges(results);
    }

    /**
     * Get all build/changes details for a change set id.
     * 
     * @param changeSetId
     * @return The builds with changes ordered by date, newest to oldest.
     */
    public List<BuildWithChanges> getBuildsWithChangesForChangeSet(String changeSetId) {
        Query query = createBuildsWithChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, "CHANGE_SET.CHANGE_SET_ID", changeSetId));
        
        QueryResultList results = query.run();

        return readBuildWithChanges(results);
    }

    /**
     * Gets all the ChangeSets for a particular Issue.
     * 
     * @param issue - the Issue for which to lookup the ChangeSets.
     * @return The ChangeSets related to the given Issue.
     */
    public List<ChangeSet> getChangeSetsForIssue(Issue issue) {
    	return getChangeSetsForIssueId(issue.getIssueId());
    }
    
    /**
     * Gets all the ChangeSets for a particular Issue by ID.
     * 
     * @param issueId - the issue id for which to lookup the ChangeSets.
     * @return The ChangeSets related to the given Issue.
     */
    public List<ChangeSet> getChangeSetsForIssueId(String issueId) {
    	List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        
        Query query = createSourceChangesQuery();
        query.addCriteria(CriteriaFactory.equals(query, "ISSUE.ISSUE_ID", issueId));
        
        QueryResultList results = query.run();

        for (QueryResult result : results) {
        	// One change set is added per row with no collapsing. A change set linked through
        	// several build lives appears once per row.
        	changeSets.add(getChangeSetFromQueryResult(result, results));
        }
        return changeSets;
    }
    
    /**
     * All the columns we want from each row for BuildWithChanges.
     * 
     * @return The Query.
     */
    private Query createBuildsWithChangesQuery() {
        // This builds on the source-change query so the change-set columns read by
        // getChangeSetFromQueryResult are present. It adds the project and build-life columns that
        // readBuildWithChanges reads.
        Query query = createSourceChangesQuery();

        query.addQueryColumn("BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_NAME");
        query.addQueryColumn("BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID");
        query.addQueryColumn("BUILD_LIFE.CREATE_DATE.DATE_VAL");
        query.addQueryColumn("BUILD_LIFE.CREATE_TIME.TIME_VAL");
        
        // These orderings are added after the change date and time orderings from
        // createSourceChangesQuery.
        query.orderBy("BUILD_LIFE.CREATE_DATE.DATE_VAL", OrderDirection.DESC);
        query.orderBy("BUILD_LIFE.CREATE_TIME.TIME_VAL", OrderDirection.DESC);

        
        return query;
    }

    
    /**
     * All the columns we want from each row for SourceChanges.
     * 
     * @return The Query.
     */
    public Query createSourceChangesQuery() {
        // The result column names read by readSourceChange, getChangeSetFromQueryResult,
        // readSourceChanges and readBuildWithChanges are these paths with dots turned into
        // underscores: "CHANGE_SET.SCM_ID" is read as "CHANGE_SET_SCM_ID". Dropping or renaming a
        // column here breaks those readers.
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("SOURCE_CHANGE");
        
        Query query = factTable.createQuery();
        query.addQueryColumn("BUILD_LIFE.BUILD_LIFE_ID");
        query.addQueryColumn("BUILD_LIFE.BUILD_PROCESS.PROCESS_ID");
        query.addQueryColumn("BUILD_LIFE.BUILD_PROCESS.PROCESS_NAME");
        
        query.addQueryColumn("CHANGE_SET.CHANGE_DATE.DATE_VAL");
        query.addQueryColumn("CHANGE_SET.CHANGE_TIME.TIME_VAL");
        query.addQueryColumn("CHANGE_SET.CHANGE_SET_ID");
        query.addQueryColumn("CHANGE_SET.SCM_ID");
        query.addQueryColumn("CHANGE_SET.CHANGE_MODULE");
        query.addQueryColumn("CHANGE_SET.CHANGE_BRANCH");
        query.addQueryColumn("CHANGE_SET.CHANGE_COMMENT");
        query.addQueryColumn("CHANGE_SET.CHANGED_FILES");
        
        query.addQueryColumn("CHANGE_SET.SOURCE_CONFIG.SOURCE_CONFIG_ID");
        query.addQueryColumn("CHANGE_SET.SOURCE_CONFIG.SOURCE_CONFIG_NAME");
        
        query.addQueryColumn("CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_ID");
        query.addQueryColumn("CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_NAME");
        query.addQueryColumn("CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_TYPE");
        
        query.addQueryColumn("CHANGE_SET.REPO_USER.REPO_USER_ID");
        query.addQueryColumn("CHANGE_SET.REPO_USER.REPO_USER_NAME");
        
        // Rows of one change set share its date and time, so this ordering keeps them adjacent
        // unless another change set has the same date and time. getChangeSetsFromSourceChanges
        // collapses only adjacent rows, so it depends on this adjacency.
        query.orderBy("CHANGE_SET.CHANGE_DATE.DATE_VAL", OrderDirection.DESC);
        query.orderBy("CHANGE_SET.CHANGE_TIME.TIME_VAL", OrderDirection.DESC);

        
        return query;
    }

    /**
     * This method builds out all the builds with changes from the results which are ordered newest
     * to oldest.
     * 
     * @param results The results from the query.
     * @return A list of BuildWithChanges objects ordered by date, newest to oldest.
     */
    private List<BuildWithChanges> readBuildWithChanges(QueryResultList results) {
        List<BuildWithChanges> buildsWithChanges = new ArrayList<BuildWithChanges>();

        QueryResultColumn buildLifeColumn =
            results.getColumn("BUILD_LIFE_BUILD_LIFE_ID");
        QueryResultColumn projectColumn =
            results.getColumn("BUILD_LIFE_BUILD_PROCESS_PROJECT_PROJECT_NAME");
        QueryResultColumn projectIdColumn =
            results.getColumn("BUILD_LIFE_BUILD_PROCESS_PROJECT_PROJECT_ID");
        QueryResultColumn workflowColumn =
            results.getColumn("BUILD_LIFE_BUILD_PROCESS_PROCESS_NAME");
        QueryResultColumn workflowIdColumn =
            results.getColumn("BUILD_LIFE_BUILD_PROCESS_PROCESS_ID");
        
        // Every entry gets COMPLETE. The status is not read from the query rows.
        WorkflowStatusEnum status = WorkflowStatusEnum.COMPLETE;
        
        BuildWithChanges buildWithChanges = null;
        Map<String, BuildWithChanges> buildMap = new HashMap<String, BuildWithChanges>();

        for (QueryResult result : results) {
            String buildLifeId = (String) result.getValue(buildLifeColumn);
            // A new entry starts only when the build life id was not seen in an earlier row, so
            // all rows of a build life go to one BuildWithChanges even when they are not adjacent.
            // HashMap accepts a null key, so rows with a null build life id run together.
            buildWithChanges = buildMap.get(buildLifeId);
            if (buildWithChanges == null) {
                String project = (String) result.getValue(projectColumn);
                String projectId = (String) result.getValue(projectIdColumn);
                String workflow = (String) result.getValue(workflowColumn);
                String workflowId = (String) result.getValue(workflowIdColumn);

                buildWithChanges = new BuildWithChanges(buildLifeId, status, project, projectId, workflow, workflowId);
                buildsWithChanges.add(buildWithChanges);
                buildMap.put(buildLifeId, buildWithChanges);
            }

            ChangeSet changeSet = getChangeSetFromQueryResult(result, results);
            // One change set is added per row, and getChangeSetFromQueryResult builds a new object
            // each time. Nothing here merges repeated change sets within a build.
            buildWithChanges.addChangeSet(changeSet);
        }

        return buildsWithChanges;
    }

    
    /**
     * This method builds out all the source changes from the results. This includes
     * associations within the source change (e.g., change set).
     * 
     * @param results The results from the query.
     * @return A list of SourceChanges.
     */
    private List<SourceChange> readSourceChanges(QueryResultList results) {
        List<SourceChange> sourceChanges = new ArrayList<SourceChange>();

        // These caches make rows with the same id share one object rather than build a copy per
        // row. HashMap accepts a null key, so all rows with a null id share the single entry
        // stored under null.
        Map<String, ChangeSet> changeSetMap = new HashMap<String, ChangeSet>();
        Map<String, SourceConfig> sourceConfigMap = new HashMap<String, SourceConfig>();
        Map<String, Repository> repoMap = new HashMap<String, Repository>();
        Map<String, RepositoryUser> userMap = new HashMap<String, RepositoryUser>();

        QueryResultColumn repoIdColumn = results.getColumn(
                "CHANGE_SET_SOURCE_CONFIG_REPOSITORY_REPO_ID");
        QueryResultColumn repoNameColumn = results.getColumn(
                "CHANGE_SET_SOURCE_CONFIG_REPOSITORY_REPO_NAME");
        QueryResultColumn repoTypeColumn = results.getColumn(
                "CHANGE_SET_SOURCE_CONFIG_REPOSITORY_REPO_TYPE");
        QueryResultColumn sourceIdColumn = results.getColumn(
                "CHANGE_SET_SOURCE_CONFIG_SOURCE_CONFIG_ID");
        QueryResultColumn sourceNameColumn = results.getColumn(
                "CHANGE_SET_SOURCE_CONFIG_SOURCE_CONFIG_NAME");
        QueryResultColumn userIdColumn = results.getColumn(
                "CHANGE_SET_REPO_USER_REPO_USER_ID");
        QueryResultColumn userNameColumn = results.getColumn(
                "CHANGE_SET_REPO_USER_REPO_USER_NAME");
        
        QueryResultColumn changeSetIdColumn = results.getColumn("CHANGE_SET_CHANGE_SET_ID");
        QueryResultColumn changeDateColumn = results.getColumn("CHANGE_SET_CHANGE_DATE_DATE_VAL");
        QueryResultColumn changeTimeColumn = results.getColumn("CHANGE_SET_CHANGE_TIME_TIME_VAL");
        QueryResultColumn changeScmIdColumn = results.getColumn("CHANGE_SET_SCM_ID");
        QueryResultColumn changeModuleColumn = results.getColumn("CHANGE_SET_CHANGE_MODULE");
        QueryResultColumn changeBranchColumn = results.getColumn("CHANGE_SET_CHANGE_BRANCH");
        QueryResultColumn changeCommentColumn = results.getColumn("CHANGE_SET_CHANGE_COMMENT");
        QueryResultColumn changedFilesColumn = results.getColumn("CHANGE_SET_CHANGED_FILES");

        QueryResultColumn buildLifeIdColumn = results.getColumn("BUILD_LIFE_BUILD_LIFE_ID");
        
        for (QueryResult result : results) {
            String sourceConfigId = (String) result.getValue(sourceIdColumn);
            SourceConfig sourceConfig = sourceConfigMap.get(sourceConfigId);
            if (sourceConfig == null) {
                String repoId = (String) result.getValue(repoIdColumn);
                Repository repository = repoMap.get(repoId);
                if (repository == null) {
                    String repoName = (String) result.getValue(repoNameColumn);
                    String repoType = (String) result.getValue(repoTypeColumn);
                    repository = new Repository(repoId, repoName, repoType);
                    
                    repoMap.put(repoId, repository);
                }
                
                String configName = (String) result.getValue(sourceNameColumn);
                sourceConfig = new SourceConfig(sourceConfigId, configName, repository);
                
                sourceConfigMap.put(sourceConfigId, sourceConfig);
            }
            
            String userId = (String) result.getValue(userIdColumn);
            RepositoryUser repoUser = userMap.get(userId);
            if (repoUser == null) {
                String userName = (String) result.getValue(userNameColumn);
                // The user cache is keyed by user id alone. The repository attached to the user is
                // the one from the first row in which that id appears, even if later rows for the
                // same id come from a different source config.
                repoUser = new RepositoryUser(userId, userName, sourceConfig.getRepository());
                
                userMap.put(userId, repoUser);
            }
            
            String changeSetId = (String) result.getValue(changeSetIdColumn);
            // The first row read for a change set fixes all of its fields, including the source
            // config and user. Later rows with the same id only add a source change to the shared
            // object.
            ChangeSet changeSet = changeSetMap.get(changeSetId);
            if (changeSet == null) {
                String changeDate = (String) result.getValue(changeDateColumn);
                String changeTime = (String) result.getValue(changeTimeColumn);
                String scmId = (String) result.getValue(changeScmIdColumn);
                String changeModule = (String) result.getValue(changeModuleColumn);
                String changeBranch = (String) result.getValue(changeBranchColumn);
                String comment = (String) result.getValue(changeCommentColumn);
                String changedFilesStr = (String) result.getValue(changedFilesColumn);
                Long changedFiles = null;
                // Null stays null, and a non-numeric value throws NumberFormatException. The chart
                // methods count a null as zero files.
                if (changedFilesStr != null) {
                    changedFiles = Long.valueOf(changedFilesStr);
                }
                
                changeSet = new ChangeSet(changeSetId, scmId, changeDate, changeTime, changeModule, changeBranch, comment, changedFiles, sourceConfig, repoUser);
                
                changeSetMap.put(changeSetId, changeSet);
            }
            
            String buildLifeId = (String) result.getValue(buildLifeIdColumn);
            // Each row yields its own SourceChange even when the change set object is shared.
            SourceChange sourceChange = new SourceChange(buildLifeId, changeSet);
            // Every row for this change set adds its build life to the same shared ChangeSet.
            // After the loop, each change set holds all source changes read for it in this result.
            changeSet.addSourceChange(sourceChange);
            
            sourceChanges.add(sourceChange);
        }
        
        return sourceChanges;
    }
    
    /**
     * This gets the change sets from a list of source changes. The ordering is preserved meaning the
     * returned change sets will be in the same order as the passed in source changes. Only
     * consecutive source changes of the same change set are collapsed into one entry.
     * 
     * @param sourceChanges The source changes.
     * @return A list of change sets in the order of the source changes.
     */
    private List<ChangeSet> getChangeSetsFromSourceChanges(List<SourceChange> sourceChanges) {
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        String lastChangeSetId = null;
        for (SourceChange sourceChange : sourceChanges) {
            ChangeSet changeSet = sourceChange.getChangeSet();
            // Only runs of consecutive equal ids are collapsed. For example, change set ids A, A,
            // B, A give A, B, A. The null test only admits the first source change; after that,
            // StringUtils.equals does the comparison and treats two nulls as equal.
            if (lastChangeSetId == null || 
                    !StringUtils.equals(lastChangeSetId, changeSet.getChangeSetId())) {
                changeSets.add(changeSet);
            }
            
            lastChangeSetId = changeSet.getChangeSetId();
        }
        
        return changeSets;
    }
    
    /**
     * This method gets the complete list of change sets from the specified prefix. The prefix should
     * be empty for the change set dimension and "CHANGE_SET_" for the fact tables.
     */
    private List<ChangeSet> getChangeSetsFromResults(QueryResultList results, String prefix) {
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();

        Map<String, ChangeSet> changeSetMap = new HashMap<String, ChangeSet>();
        Map<String, SourceConfig> sourceConfigMap = new HashMap<String, SourceConfig>();
        Map<String, Repository> repoMap = new HashMap<String, Repository>();
        Map<String, RepositoryUser> userMap = new HashMap<String, RepositoryUser>();

        // For example, prefix "CHANGE_SET_" reads "CHANGE_SET_SOURCE_CONFIG_REPOSITORY_REPO_ID",
        // and prefix "" reads "SOURCE_CONFIG_REPOSITORY_REPO_ID".
        QueryResultColumn repoIdColumn = results.getColumn(
                prefix + "SOURCE_CONFIG_REPOSITORY_REPO_ID");
        QueryResultColumn repoNameColumn = results.getColumn(
                prefix + "SOURCE_CONFIG_REPOSITORY_REPO_NAME");
        QueryResultColumn repoTypeColumn = results.getColumn(
                prefix + "SOURCE_CONFIG_REPOSITORY_REPO_TYPE");
        QueryResultColumn sourceIdColumn = results.getColumn(
                prefix + "SOURCE_CONFIG_SOURCE_CONFIG_ID");
        QueryResultColumn sourceNameColumn = results.getColumn(
                prefix + "SOURCE_CONFIG_SOURCE_CONFIG_NAME");
        QueryResultColumn userIdColumn = results.getColumn(
                prefix + "REPO_USER_REPO_USER_ID");
        QueryResultColumn userNameColumn = results.getColumn(
                prefix + "REPO_USER_REPO_USER_NAME");
        
        QueryResultColumn changeSetIdColumn = results.getColumn(prefix + "CHANGE_SET_ID");
        QueryResultColumn changeDateColumn = results.getColumn(prefix + "CHANGE_DATE_DATE_VAL");
        QueryResultColumn changeTimeColumn = results.getColumn(prefix + "CHANGE_TIME_TIME_VAL");
        QueryResultColumn changeScmIdColumn = results.getColumn(prefix + "SCM_ID");
        QueryResultColumn changeModuleColumn = results.getColumn(prefix + "CHANGE_MODULE");
        QueryResultColumn changeBranchColumn = results.getColumn(prefix + "CHANGE_BRANCH");
        QueryResultColumn changeCommentColumn = results.getColumn(prefix + "CHANGE_COMMENT");
        QueryResultColumn changedFilesColumn = results.getColumn(prefix + "CHANGED_FILES");

        for (QueryResult result : results) {
            String sourceConfigId = (String) result.getValue(sourceIdColumn);
            SourceConfig sourceConfig = sourceConfigMap.get(sourceConfigId);
            if (sourceConfig == null) {
                String repoId = (String) result.getValue(repoIdColumn);
                Repository repository = repoMap.get(repoId);
                if (repository == null) {
                    String repoName = (String) result.getValue(repoNameColumn);
                    String repoType = (String) result.getValue(repoTypeColumn);
                    repository = new Repository(repoId, repoName, repoType);
                    
                    repoMap.put(repoId, repository);
                }
                
                String configName = (String) result.getValue(sourceNameColumn);
                sourceConfig = new SourceConfig(sourceConfigId, configName, repository);
                
                sourceConfigMap.put(sourceConfigId, sourceConfig);
            }
            
            String userId = (String) result.getValue(userIdColumn);
            RepositoryUser repoUser = userMap.get(userId);
            if (repoUser == null) {
                String userName = (String) result.getValue(userNameColumn);
                repoUser = new RepositoryUser(userId, userName, sourceConfig.getRepository());
                
                userMap.put(userId, repoUser);
            }
            
            String changeSetId = (String) result.getValue(changeSetIdColumn);
            ChangeSet changeSet = changeSetMap.get(changeSetId);
            if (changeSet == null) {
                String changeDate = (String) result.getValue(changeDateColumn);
                String changeTime = (String) result.getValue(changeTimeColumn);
                String scmId = (String) result.getValue(changeScmIdColumn);
                String changeModule = (String) result.getValue(changeModuleColumn);
                String changeBranch = (String) result.getValue(changeBranchColumn);
                String comment = (String) result.getValue(changeCommentColumn);
                String changedFilesStr = (String) result.getValue(changedFilesColumn);
                Long changedFiles = null;
                if (changedFilesStr != null) {
                    changedFiles = Long.valueOf(changedFilesStr);
                }
                
                changeSet = new ChangeSet(changeSetId, scmId, changeDate, changeTime, changeModule, changeBranch, comment, changedFiles, sourceConfig, repoUser);
                
                changeSetMap.put(changeSetId, changeSet);
            }
            
            // One entry is added per row, not per distinct change set. A change set returned in
            // several rows appears several times as the same object, and callers here take only
            // index 0.
            changeSets.add(changeSet);
        }
        
        return changeSets;
    }
    
    /**
     * Counts the number of source changes for a particular build life.
     * 
     * @param buildLife The build life.
     * @return The number of source changes.
     */
    public int countSourceChangesForBuildLife(BuildLife buildLife) {
        String buildLifeId = buildLife.getId().toString();
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable table = factory.getFactTable("SOURCE_CHANGE");
        Query query = table.createQuery();
        
        // Counts distinct change sets, not rows, so a change set recorded more than once for the
        // build life counts once.
        query.addQueryColumn("CHANGE_SET", AggregateFunction.COUNT_DISTINCT);    
        query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_LIFE_ID", buildLifeId));
        
        QueryResultList queryResultList = query.run();
        
        // An aggregate with no grouped columns returns a single row, so index 0 is read. The count
        // comes back as a string and is parsed.
        QueryResult result = queryResultList.get(0);
        
        // The parsed count is an int, so counts above Integer.MAX_VALUE make Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf((String) result.getValue(queryResultList.getColumns().get(0)));
    }    
}
