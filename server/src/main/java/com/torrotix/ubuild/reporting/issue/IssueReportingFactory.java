/*
 * Builds Issue and IssueProperty objects by running ureport queries on the CHANGE_SET_ISSUE_FACT,
 * SOURCE_CHANGE and ISSUE_PROPERTY fact tables. The project, profile and build-life entry points
 * first turn their scope into a list of build life id strings. They then query SOURCE_CHANGE rows
 * for those ids, joined on CHANGE_SET to an issue query under an alias. The counting variants swap
 * the issue columns for a COUNT_DISTINCT aggregate. Each row becomes an Issue in
 * getIssueFromQueryResults, which reads result columns named after the dotted paths with dots
 * replaced by underscores, and for joined queries with the alias and an underscore in front.
 */
package com.torrotix.ubuild.reporting.issue;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.IssueBuildLifeView;
import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class IssueReportingFactory {

    private static final Logger log = Logger.getLogger(IssueReportingFactory.class);

    /**
     * Created on the first getInstance call and reused afterwards. The factory keeps no other
     * state.
     */
    private static IssueReportingFactory instance = null;

    public static IssueReportingFactory getInstance() {
        if (instance == null) {
            instance = new IssueReportingFactory();
        }
        return instance;
    }

    private IssueReportingFactory() {}

    public List<Issue> restoreAllIssues() {
        Query query = createIssueQuery();
        // Sorting by id, then by last date, keeps the rows of one issue next to each other.
        query.orderBy(IssueQueryColumnPaths.ISSUE_ID, OrderDirection.ASC);
        query.orderBy(IssueQueryColumnPaths.ISSUE_DATE_PREFIX, OrderDirection.ASC);
        QueryResultList results = query.run();

        // Rows go into the list one by one with no merging, unlike the HashSet used by the
        // build-life lookups.
        List<Issue> issues = new ArrayList<Issue>();
        for (QueryResult result : results) {
            issues.add(getIssueFromQueryResults(result, results));
        }
        return issues;
    }

    /**
     * The columns added here must stay in step with the underscored names getIssueFromQueryResults
     * reads. For example, the LAST_DATE and LAST_TIME prefixes come back as ISSUE_LAST_DATE and
     * ISSUE_LAST_TIME.
     */
    private Query createIssueQuery() {
        Query query = createBaseIssueQuery();
        query.addQueryColumn(IssueQueryColumnPaths.CHANGE_SET_ID);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_NAME);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_ID);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_DESCRIPTION);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_URL);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_TYPE);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_STATUS);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_OWNER);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_DATE_PREFIX);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_TIME_PREFIX);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_TRACKER_NAME);
        
        return query;
    }

    /**
     * Starts a bare query on CHANGE_SET_ISSUE_FACT with no columns, so each caller chooses the
     * full issue column set or a count.
     */
    private Query createBaseIssueQuery() {
        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("CHANGE_SET_ISSUE_FACT");
        return factTable.createQuery();
    }
    
    public Integer countAllIssues() {
        Query query = createBaseIssueQuery();
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_ID, AggregateFunction.COUNT_DISTINCT);        
        QueryResultList results = query.run();
        
        if (log.isDebugEnabled()) {
            log.debug("Columns: ");
            for (QueryResultColumn col : results.getColumns()) {
                log.debug("        Name: " + col.getName());
            }
        }
        
        // The result column is named after the aggregate and the underscored path. The debug loop
        // above prints the names actually returned. The count comes back as a String.
        QueryResultColumn queryColumn = results.getColumn("COUNT_DISTINCT(ISSUE_ISSUE_ID)");
        // The aggregate is read from the first row only.
        Integer count = Integer.valueOf((String)results.get(0).getValue(queryColumn));
        
        return count;
    }

    public List<Issue> restoreAllIssuesForProject(Project project) {
        // Scope is resolved in two steps: first project to build life ids, then those ids to
        // issues through their source changes.
        List<String> buildLifeIds = getBuildLifeIdsForProject(project);
        return getIssuesForBuildLifeIds(buildLifeIds);
    }

    public Integer countIssuesForProject(Project project) {
        List<String> buildLifeIds = getBuildLifeIdsForProject(project);
        return countIssuesForBuildLifeIds(buildLifeIds);
    }

    /**
     * Build life ids are collected as strings for the IN criteria of the issue queries. A
     * PersistenceException is rethrown unchecked, so callers need not declare it.
     */
    private List<String> getBuildLifeIdsForProject(Project project) {
        List<String> buildLifeIds = new ArrayList<String>();
        try {
            BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllForProject(project);
            for (BuildLife buildLife : buildLives) {
                buildLifeIds.add(buildLife.getId().toString());
            }
            return buildLifeIds;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                        "Unable to restore build lives for project while collecting project issues.", e);
        }
    }

    /**
     * Collects ids the same way as getBuildLifeIdsForBuildProfile. A profile with no build lives
     * gives an empty id list and so an empty result.
     */
    public List<Issue> restoreAllIssuesForBuildProfile(BuildProfile buildProfile) {
        List<String> buildLifeIds = new ArrayList<String>();
        try {
            BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllForProfile(buildProfile);
            for (BuildLife buildLife : buildLives) {
                buildLifeIds.add(buildLife.getId().toString());
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to restore build lives for build profile while collecting issues for build profile.", e);
        }
        return getIssuesForBuildLifeIds(buildLifeIds);
    }

    public Integer countIssuesForBuildProfile(BuildProfile buildProfile) {
        List<String> buildLifeIds = getBuildLifeIdsForBuildProfile(buildProfile);
        return countIssuesForBuildLifeIds(buildLifeIds);
    }

    private List<String> getBuildLifeIdsForBuildProfile(BuildProfile buildProfile) {
        List<String> buildLifeIds = new ArrayList<String>();
        try {
            BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllForProfile(buildProfile);
            for (BuildLife buildLife : buildLives) {
                buildLifeIds.add(buildLife.getId().toString());
            }
            return buildLifeIds;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                "Unable to restore build lives for build profile while collecting issues for build profile.", e);
        }
    }

    /**
     * Queries SOURCE_CHANGE rows for the given build lives and joins each row's CHANGE_SET to the
     * issue query under alias I, so issue columns come back as I_ISSUE_NAME and so on. An issue
     * linked through several source changes appears in several rows. The HashSet keeps one Issue
     * per issue id, and the order of the returned list is not defined.
     */
    public List<Issue> getIssuesForBuildLifeIds(List<String> buildLifeIds) {
        Set<Issue> issues = new HashSet<Issue>();

        // An empty id list skips the query and returns an empty list.
        if (!buildLifeIds.isEmpty()) {
            UReportConfiguration config = UReportConfiguration.getInstance();
    
            FactTableFactory factory = config.getFactTableFactory();
            
            // left side properties for selects on the source change fact table
            FactTable sourceChangeFactTable = factory.getFactTable("SOURCE_CHANGE");
            Query query = sourceChangeFactTable.createQuery();
            
            query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_LIFE_ID", buildLifeIds));
    
            Column sourceChangeSetIdColumn = sourceChangeFactTable.getColumnByName("CHANGE_SET");
    
            // build right side of join criteria for the source change set
            FactTable issuesFactTable = factory.getFactTable("CHANGE_SET_ISSUE_FACT");
            
            Column issuesChangeSetIdColumn = issuesFactTable.getColumnByName("CHANGE_SET");
           
            Query joinQuery = createIssueQuery();
            // This alias must match the prefix passed to getIssueFromQueryResults below.
            query.join("I", sourceChangeSetIdColumn, joinQuery, issuesChangeSetIdColumn);
            QueryResultList results = query.run();
    
            for (QueryResult result : results) {
                Issue issue = getIssueFromQueryResults(result, results, "I");
                issues.add(issue);
            }
        }

        return new ArrayList<Issue>(issues);
    }

    /**
     * Uses the same join as getIssuesForBuildLifeIds, but the joined side selects COUNT_DISTINCT
     * of the issue id, so each issue counts once however many change sets or build lives link to
     * it.
     */
    public Integer countIssuesForBuildLifeIds(List<String> buildLifeIds) {
        if (buildLifeIds.isEmpty()) {
            return 0;
        }

        UReportConfiguration config = UReportConfiguration.getInstance();

        FactTableFactory factory = config.getFactTableFactory();
        
        // left side properties for selects on the source change fact table
        FactTable sourceChangeFactTable = factory.getFactTable("SOURCE_CHANGE");
        Query query = sourceChangeFactTable.createQuery();
        
        query.addQueryColumn("BUILD_LIFE.BUILD_LIFE_ID", AggregateFunction.COUNT);
        // A single id is filtered with an equals test and several ids with IN. The empty case has
        // already returned 0.
        if (buildLifeIds.size() > 1) {
            query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_LIFE_ID", buildLifeIds));
        }
        else {
            query.addCriteria(CriteriaFactory.equals(query, "BUILD_LIFE.BUILD_LIFE_ID", buildLifeIds.get(0)));
        }

        Column sourceChangeSetColumn = sourceChangeFactTable.getColumnByName("CHANGE_SET");

        Query joinQuery = createBaseIssueQuery();
        joinQuery.addQueryColumn(IssueQueryColumnPaths.ISSUE_ID, AggregateFunction.COUNT_DISTINCT);
        
        // build right side of join criteria for the source change set
        FactTable issuesFactTable = factory.getFactTable("CHANGE_SET_ISSUE_FACT");
        
        Column issuesChangeSetColumn = issuesFactTable.getColumnByName("CHANGE_SET");
        
        query.join("I", sourceChangeSetColumn, joinQuery, issuesChangeSetColumn);
        QueryResultList results = query.run();
        
        if (log.isDebugEnabled()) {
            log.debug("Columns: ");
            for (QueryResultColumn col : results.getColumns()) {
                log.debug("        Name: " + col.getName());
            }
        }
        
        Integer count = 0;
        if (results.size() > 0) {
            count = Integer.valueOf((String)results.get(0).getValue(results.getColumn("COUNT_DISTINCT(I_ISSUE_ISSUE_ID)")));
        }

        return count;
    }
    
    /**
     * Finds the issues reached from the given build lives and records, for each issue, which of
     * those build lives lead to it. The map keyed by id string turns each row's
     * BUILD_LIFE_BUILD_LIFE_ID value back into the BuildLife object that was passed in.
     */
    public IssueBuildLifeView[] getIssueBuildLifeViews(List<BuildLife> buildLives) {
        Map<String, BuildLife> id2buildLife = new HashMap<String, BuildLife>();
        for(BuildLife bl : buildLives) {
            // If two passed build lives share an id, the later one replaces the earlier.
            id2buildLife.put(bl.getId().toString(), bl);
        }
        
        Map<Issue, IssueBuildLifeView> issue2blView = new HashMap<Issue, IssueBuildLifeView>();

        UReportConfiguration config = UReportConfiguration.getInstance();

        FactTableFactory factory = config.getFactTableFactory();
        
        // left side properties for selects on the source change fact table
        FactTable sourceChangeFactTable = factory.getFactTable("SOURCE_CHANGE");
        Query query = sourceChangeFactTable.createQuery();
        
        // The IN list is built from the map keys, so duplicate build lives reduce to one id.
        query.addCriteria(CriteriaFactory.in(query, "BUILD_LIFE.BUILD_LIFE_ID", new ArrayList<String>(id2buildLife.keySet())));

        Column sourceChangeSetIdColumn = sourceChangeFactTable.getColumnByName("CHANGE_SET");

        // build right side of join criteria for the source change set
        Query joinQuery = createIssueQuery();
        
        FactTable issuesFactTable = factory.getFactTable("CHANGE_SET_ISSUE_FACT");
        Column issuesChangeSetIdColumn = issuesFactTable.getColumnByName("CHANGE_SET");

        String issuesAlias = "Issues";
        query.join(issuesAlias, sourceChangeSetIdColumn, joinQuery, issuesChangeSetIdColumn);
        QueryResultList results = query.run();

        if (log.isDebugEnabled()) {
            for (QueryResultColumn col : results.getColumns()) {
                log.debug("COL: " + col.getName());
            }
        }
        
        // This column belongs to the unjoined side, so it keeps its plain underscored name. Only
        // joined columns carry the Issues_ prefix.
        QueryResultColumn buildLifeIdColumn = results.getColumn("BUILD_LIFE_BUILD_LIFE_ID");

        for (QueryResult result : results) {
            Issue issue = getIssueFromQueryResults(result, results, issuesAlias);
            String buildLifeId = (String)result.getValue(buildLifeIdColumn);
            // Rows are grouped through Issue.equals, which compares issue ids only. For example,
            // issue 7 reached through build lives 1 and 2 gives one view with both build lives
            // added.
            if (issue2blView.containsKey(issue)) {
                IssueBuildLifeView view = issue2blView.get(issue);
                view.addBuildLife(id2buildLife.get(buildLifeId));
            }
            else {
                IssueBuildLifeView view = new IssueBuildLifeView(issue);
                view.addBuildLife(id2buildLife.get(buildLifeId));
                issue2blView.put(issue, view);
            }
        }
        
        return issue2blView.values().toArray(new IssueBuildLifeView[issue2blView.size()]);
    }


    public List<Issue> getIssuesForChangeSet(ChangeSet changeSet) {
        return getIssuesForChangeSetId(changeSet.getChangeSetId());
    }

    /**
     * Filters directly on the CHANGE_SET_ID column of the issue fact table, so no join is needed.
     */
    public List<Issue> getIssuesForChangeSetId(String changeSetId) {
        List<Issue> issues = new ArrayList<Issue>();

        Query query = createIssueQuery();
        query.addCriteria(CriteriaFactory.equals(query, IssueQueryColumnPaths.CHANGE_SET_ID, changeSetId));
        query.orderBy(IssueQueryColumnPaths.ISSUE_ID, OrderDirection.ASC);
        QueryResultList results = query.run();

        for (QueryResult result : results) {
            issues.add(getIssueFromQueryResults(result, results));
        }

        return issues;
    }

    /**
     * Walks from the issue to its change sets, and from each change set to its source changes,
     * gathering their build life ids. The Set drops repeats, and Long.valueOf throws
     * NumberFormatException for an id that is not numeric.
     */
    public List<Long> getBuildLifeIdsForIssue(Issue issue) {
        Set<Long> buildLifeIds = new HashSet<Long>();
        List<ChangeSet> changeSets = SourceChangeReportingFactory.getInstance().getChangeSetsForIssue(issue);

        for (ChangeSet changeSet : changeSets) {
            List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance().getSourceChangesForChangeSet(changeSet);
            for (SourceChange sourceChange : sourceChanges) {
                buildLifeIds.add(Long.valueOf(sourceChange.getBuildLifeId()));
            }
        }
        return new ArrayList<Long>(buildLifeIds);
    }


    public List<IssueProperty> getIssuePropertiesForIssue(Issue issue) {
        return getIssuePropertiesForIssue(issue.getIssueId());
    }

    /**
     * Each matching ISSUE_PROPERTY row becomes one IssueProperty. An issue with no rows gives an
     * empty list.
     */
    public List<IssueProperty> getIssuePropertiesForIssue(String issueId) {
        List<IssueProperty> issues = new ArrayList<IssueProperty>();

        UReportConfiguration config = UReportConfiguration.getInstance();
        FactTableFactory factory = config.getFactTableFactory();
        FactTable factTable = factory.getFactTable("ISSUE_PROPERTY");
        Query query = factTable.createQuery();
        query.addQueryColumn(IssueQueryColumnPaths.PROP_NAME);
        query.addQueryColumn(IssueQueryColumnPaths.PROP_VALUE);
        query.addQueryColumn(IssueQueryColumnPaths.ISSUE_ID);
        query.addCriteria(CriteriaFactory.equals(query, IssueQueryColumnPaths.ISSUE_ID, issueId));
        QueryResultList results = query.run();

        for (QueryResult result : results) {
            IssueProperty property = getIssuePropertyFromQueryResult(result, results);
            issues.add(property);
        }

        return issues;
    }

    public IssueProperty getIssuePropertyFromQueryResult(QueryResult result, QueryResultList resultList) {
        // The issue id is read under its underscored name ISSUE_ISSUE_ID, while PROP_NAME and
        // PROP_VALUE contain no dot and are looked up as written.
        String issueId = (String)result.getValue(resultList.getColumn("ISSUE_ISSUE_ID"));
        String name = (String)result.getValue(resultList.getColumn(IssueQueryColumnPaths.PROP_NAME));
        String value = (String)result.getValue(resultList.getColumn(IssueQueryColumnPaths.PROP_VALUE));

        return new IssueProperty(name, value, issueId);
    }

    public Issue getIssueFromQueryResults(QueryResult result, QueryResultList resultList) {
        return getIssueFromQueryResults(result, resultList, null);
    }

    public Issue getIssueFromQueryResults(QueryResult result, QueryResultList resultList, String prefix) {
        if (prefix != null) {
            prefix += '_';
        }
        else {
            prefix = "";
        }

        IssueTracker tracker = getIssueTrackerFromQueryResults(result, resultList, prefix + "ISSUE");

        log.debug("Looking for column: " + (prefix + "ISSUE_NAME"));

        String name = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_NAME"));
        String issueId = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_ISSUE_ID"));
        String description = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_DESCRIPTION"));
        String url = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_URL"));
        String type = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_TYPE"));
        String status = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_STATUS"));
        String owner = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_OWNER"));
        String lastDate = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_LAST_DATE"));
        String lastTime = (String)result.getValue(resultList.getColumn(prefix + "ISSUE_LAST_TIME"));

        return new Issue(name, issueId, description, url, type, status, owner, lastDate, lastTime, tracker);
    }

    /**
     * Only the tracker name is read. A null prefix means no prefix at all.
     */
    public IssueTracker getIssueTrackerFromQueryResults(QueryResult result, QueryResultList resultList, String prefix) {
        String trackerPrefix = prefix == null ? "" : prefix + "_";

        String name = (String)result.getValue(resultList.getColumn(trackerPrefix + "ISSUE_TRACKER_NAME"));

        return new IssueTracker(name);
    }

    /**
     * Follows the build life's source changes to their change sets and runs one issue query for
     * each source change. The HashSet merges, by issue id, issues shared by several change sets.
     */
    public List<Issue> getIssuesForBuildLife(BuildLife buildLife) {
        Set<Issue> issues = new HashSet<Issue>();

        List<SourceChange> changeSets = buildLife.getChangeSets();

        for (SourceChange sourceChange : changeSets) {
            issues.addAll(getIssuesForChangeSet(sourceChange.getChangeSet()));
        }

        return new ArrayList<Issue>(issues);
    }

    /**
     * Restores the build life first, rethrowing a PersistenceException unchecked with the id in
     * the message.
     */
    public List<Issue> getIssuesForBuildLifeId(Long buildLifeId) {
        BuildLife buildLife;
        try {
            buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Could not restore build life: " + buildLifeId, e);
        }
        return getIssuesForBuildLife(buildLife);
    }
}
