/*
 * Stores build lives, with their properties, statuses, stamps, dependencies, notes, links and
 * labels, in SQL tables, and reads them back by many criteria through named statements fetched
 * with getStatement. insert and update write the main row first, then pass each non-null
 * change-tracked collection to a private store helper and fixate it afterwards. restore(ResultSet)
 * maps one row into a BuildLife and is shared by every finder, and list finders call it repeatedly
 * until it returns null. Most finders first assert PROJECT_VIEW on the owning project through
 * Authority. delete works in two calls: the first marks an active build life inactive, and the
 * second removes it.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeDaoSql;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.Dao;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class BuildLifeDaoSql extends CodestationCompatibleBuildLifeDaoSql<BuildLife> {

    private static final Logger log = Logger.getLogger(BuildLifeDaoSql.class.getName());

    /**
     * Each constant below holds its own name as its value and serves as a key passed to
     * getStatement to fetch the SQL text, so changing a string changes which statement is loaded.
     */
    private static final String INACTIVATE = "INACTIVATE";

    /**
     * Keys for finders that return every build life matching a single project, label, workflow,
     * profile or property, each mapped one row at a time by restore(ResultSet).
     */
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_LABEL = "RESTORE_ALL_FOR_LABEL";
    private static final String RESTORE_ALL_WITH_LABELS_FOR_WORKFLOW = "RESTORE_ALL_WITH_LABELS_FOR_WORKFLOW";
    private static final String RESTORE_ALL_FOR_PROFILE = "RESTORE_ALL_FOR_PROFILE";
    private static final String RESTORE_ALL_INACTIVE_FOR_PROFILE = "RESTORE_ALL_INACTIVE_FOR_PROFILE";
    private static final String RESTORE_ALL_FOR_BUILDLIFE_PROPERTY = "RESTORE_ALL_FOR_BUILDLIFE_PROPERTY";
    /**
     * Parent lookups come in pairs, one for a handle whose target class is BuildLife and one for
     * any other target class; the parent methods pick between them with isAssignableFrom.
     */
    private static final String RESTORE_PARENTS_FOR_BUILD_LIFE = "RESTORE_PARENTS_FOR_BUILD_LIFE";
    private static final String RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE =
            "RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE";
    private static final String RESTORE_PARENT_COUNT_FOR_BUILD_LIFE = "RESTORE_PARENT_COUNT_FOR_BUILD_LIFE";
    private static final String RESTORE_PARENT_COUNT_FOR_CODESTATION_BUILD_LIFE =
            "RESTORE_PARENT_COUNT_FOR_CODESTATION_BUILD_LIFE";

    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS =
            "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_BY_STATUS_DATE =
            "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_BY_STATUS_DATE";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE =
            "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE =
            "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE";

    private static final String RESTORE_MOST_RECENT_FOR_PROFILE = "RESTORE_MOST_RECENT_FOR_PROFILE";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_FOR_PROFILE_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_FOR_PROFILE_AND_NO_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_BY_STATUS_DATE =
            "RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_BY_STATUS_DATE";
    /**
     * Fragments joined by restorePriorMostRecentForProfileAndStatusAndStamp into one query: first
     * the base select, then optional joins, then the base where clause and optional conditions,
     * then the ordering. The pieces are meant to be appended in that order.
     */
    private static final String RESTORE_PRIOR_SELECT_FROM_BASE = "RESTORE_PRIOR_SELECT_FROM_BASE";
    private static final String RESTORE_PRIOR_JOIN_WITH_STATUS = "RESTORE_PRIOR_JOIN_WITH_STATUS";
    private static final String RESTORE_PRIOR_JOIN_WITH_STAMP = "RESTORE_PRIOR_JOIN_WITH_STAMP";

    private static final String RESTORE_PRIOR_JOIN_WITH_PROCESS = "RESTORE_PRIOR_JOIN_WITH_PROCESS";
    private static final String RESTORE_PRIOR_WHERE_BASE = "RESTORE_PRIOR_WHERE_BASE";

    private static final String RESTORE_PRIOR_WHERE_PRIOR_TO_BUILD_LIFE = "RESTORE_PRIOR_WHERE_PRIOR_TO_BUILD_LIFE";
    private static final String RESTORE_PRIOR_WHERE_PROFILE_IS = "RESTORE_PRIOR_WHERE_PROFILE_IS";
    private static final String RESTORE_PRIOR_WHERE_BUILD_CONFIG_IS_NULL =
            "RESTORE_PRIOR_WHERE_BUILD_CONFIG_IS_NULL";
    private static final String RESTORE_PRIOR_WHERE_BUILD_CONFIG_IS = "RESTORE_PRIOR_WHERE_BUILD_CONFIG_IS";

    private static final String RESTORE_PRIOR_WHERE_STATUS_IS = "RESTORE_PRIOR_WHERE_STATUS_IS";
    private static final String RESTORE_PRIOR_WHERE_STAMP_LIKE = "RESTORE_PRIOR_WHERE_STAMP_LIKE";
    private static final String RESTORE_PRIOR_WHERE_PROCESS_IS_COMPLETE =
            "RESTORE_PRIOR_WHERE_PROCESS_IS_COMPLETE";
    private static final String RESTORE_PRIOR_WHERE_PROCESS_IS_FAILURE =
            "RESTORE_PRIOR_WHERE_PROCESS_IS_FAILURE";
    private static final String RESTORE_PRIOR_ORDER_BY = "RESTORE_PRIOR_ORDER_BY";

    /**
     * Used by restoreAllRecentForProfileAndStatus, which picks the status variant only when a
     * status id is supplied.
     */
    private static final String RESTORE_RECENT_FOR_PROFILE_AND_STATUS = "RESTORE_RECENT_FOR_PROFILE_AND_STATUS";
    private static final String RESTORE_RECENT_FOR_PROFILE = "RESTORE_RECENT_FOR_PROFILE";
    // STATUS
    private static final String INSERT_STATUS = "INSERT_STATUS";
    private static final String RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE =
            "RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE";
    private static final String DELETE_STATUS_ARRAY_FOR_BUILD_LIFE =
            "DELETE_STATUS_ARRAY_FOR_BUILD_LIFE";

    // STAMP
    private static final String INSERT_STAMP = "INSERT_STAMP";
    private static final String RESTORE_STAMP_ARRAY_FOR_BUILD_LIFE =
            "RESTORE_STAMP_ARRAY_FOR_BUILD_LIFE";
    private static final String DELETE_STAMP_ARRAY_FOR_BUILD_LIFE =
            "DELETE_STAMP_ARRAY_FOR_BUILD_LIFE";

    // PROPERTIES
    private static final String INSERT_PROP = "INSERT_PROP";
    private static final String RESTORE_ALL_PROPS_FOR_BUILD_LIFE =
            "RESTORE_ALL_PROPS_FOR_BUILD_LIFE";

    private static final String UPDATE_PROP = "UPDATE_PROP";
    private static final String DELETE_PROP = "DELETE_PROP";
    private static final String DELETE_BUILD_WORKFLOW_SUMMARY =
            "DELETE_BUILD_WORKFLOW_SUMMARY";
    // DEPENDENCY LIFE
    private static final String INSERT_DEPENDENCY = "INSERT_DEPENDENCY";
    private static final String RESTORE_DEPENDENCY_ARRAY_FOR_BUILD_LIFE =
            "RESTORE_DEPENDENCY_ARRAY_FOR_BUILD_LIFE";
    private static final String UPDATE_DEPENDENCY = "UPDATE_DEPENDENCY";
    private static final String DELETE_DEPENDENCY = "DELETE_DEPENDENCY";

    /**
     * The completed-build keys come in triples per filter combination: a plain form for
     * BuildConfigurationCriteria any, an AND_BUILD_CONFIG form for a specific configuration, and
     * an AND_NO_BUILD_CONFIG form for none.
     */
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_AND_NO_BUILD_CONFIG";

    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_NO_BUILD_CONFIG";

    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE_AND_NO_BUILD_CONFIG";

    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_NO_BUILD_CONFIG";

    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL_AND_NO_BUILD_CONFIG";

    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL_AND_NO_BUILD_CONFIG";

    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL_AND_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL_AND_BUILD_CONFIG";
    private static final String RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL_AND_NO_BUILD_CONFIG =
            "RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL_AND_NO_BUILD_CONFIG";

    // NOTES
    private static final String RESTORE_NOTES_FOR_BUILD_LIFE =
            "RESTORE_NOTES_FOR_BUILD_LIFE";
    private static final String INSERT_NOTE = "INSERT_NOTE";
    private static final String UPDATE_NOTE = "UPDATE_NOTE";
    private static final String DELETE_NOTE = "DELETE_NOTE";

    // LINKS
    private static final String RESTORE_LINKS_FOR_BUILD_LIFE =
            "RESTORE_LINKS_FOR_BUILD_LIFE";
    private static final String INSERT_LINK = "INSERT_LINK";
    private static final String UPDATE_LINK = "UPDATE_LINK";
    private static final String DELETE_LINK = "DELETE_LINK";

    /**
     * Fetched through getStatementWithSecurityParameters, so the count is restricted to projects
     * the current user may view.
     */
    private static final String GET_COUNT = "GET_COUNT";

    /**
     * Next, previous and previous-completed queries all take the profile id, the build life id and
     * its start date as their first three parameters.
     */
    private static final String RESTORE_NEXT_FOR_PROFILE = "RESTORE_NEXT_FOR_PROFILE";
    private static final String RESTORE_PREV_FOR_PROFILE = "RESTORE_PREV_FOR_PROFILE";
    private static final String RESTORE_PREV_COMPLETED_FOR_PROFILE = "RESTORE_PREV_COMPLETED_FOR_PROFILE";

    private static final String RESTORE_ALL_PREFLIGHT = "RESTORE_ALL_PREFLIGHT";
    private static final String RESTORE_ALL_PREFLIGHT_FOR_WORKFLOW = "RESTORE_ALL_PREFLIGHT_FOR_WORKFLOW";
    private static final String RESTORE_ALL_PREFLIGHT_FOR_PROJECT = "RESTORE_ALL_PREFLIGHT_FOR_PROJECT";

    /**
     * The before and between variants are chosen by the build configuration of the reference build
     * life, whether a stamp pattern is given and whether inactive build lives are included; each
     * combination has its own key.
     */
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE = "RESTORE_ALL_BEFORE_FOR_PROFILE";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE =
            "RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE = "RESTORE_ALL_BETWEEN_FOR_PROFILE";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE =
            "RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP =
            "RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE =
            "RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_BUILD_CONFIG =
            "RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_BUILD_CONFIG";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE_WITH_BUILD_CONFIG =
            "RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE_WITH_BUILD_CONFIG";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_WITH_BUILD_CONFIG =
            "RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_WITH_BUILD_CONFIG";
    private static final String RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE_WITH_BUILD_CONFIG =
            "RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE_WITH_BUILD_CONFIG";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT =
            "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT =
            "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT_AND_STAMP =
            "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT_AND_STAMP";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT_AND_STAMP =
            "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT_AND_STAMP";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_BUILD_CONFIG =
        "RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_BUILD_CONFIG";
    private static final String RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE_WITH_BUILD_CONFIG =
        "RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE_WITH_BUILD_CONFIG";

    //LABELS
    private static final String RESTORE_LABEL_ARRAY_FOR_BUILD_LIFE = "RESTORE_LABEL_ARRAY_FOR_BUILD_LIFE";
    /**
     * DELETE_PRIOR_LABELS is bound with a profile id and a label id, and storeBuildLifeLabels runs
     * it both before inserting a label and when removing one.
     */
    private static final String DELETE_PRIOR_LABELS = "DELETE_PRIOR_LABELS";
    private static final String INSERT_LABEL = "INSERT_LABEL";

    /**
     * Used by restoreAllForIds, which passes the number of ids together with this key when
     * building the statement.
     */
    private static final String RESTORE_ALL_FOR_IDS = "RESTORE_ALL_FOR_IDS";

    /**
     * Stores an object and its dependents in the database.
     * @param target the object to store.
     * @throws PersistenceException on error.
     */
        @Override
    public void insert(BuildLife target)
    throws PersistenceException {
            // The id and version are written exactly as the caller set them; unlike update, insert
            // does not advance the version.
            long id = target.getId();
            long ver = target.getVer();
            PreparedStatement stmt = null;

            try {
                BuildLife myTarget = target;
                // The latest stamp and status are copied into the main row as well as into their
                // own tables; restore(ResultSet) reads the LATEST_STAMP_VALUE column back from
                // that row.
                BuildLifeStamp latestStamp = myTarget.getLatestStamp();
                BuildLifeStatus latestStatus = myTarget.getLatestStatus();

            // Every col++ moves to the next placeholder of the INSERT statement, so the order of
            // these calls must match the column order of that statement; adding a column means
            // adding a setter at the same position.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++;  stmt.setLong(col, id);
            col++;  stmt.setLong(col, ver);
            col++;  DaoSqlHelper.setTimestamp(stmt, col, myTarget.startDate);
            col++;  DaoSqlHelper.setLong(stmt, col, myTarget.profileHandle);
            col++;  DaoSqlHelper.setLong(stmt, col, myTarget.userHandle);
            col++;  DaoSqlHelper.setTimestamp(stmt, col, myTarget.requestedWorkspaceDate);
            col++;  DaoSqlHelper.setTimestamp(stmt, col, myTarget.actualWorkspaceDate);

            // With no latest stamp, or a stamp whose value is null, the column is set to SQL NULL
            // of type VARCHAR instead of being skipped, which keeps the later parameter positions
            // aligned.
            if (latestStamp != null && latestStamp.getStampValue() != null) {
                col++;  stmt.setString(col, latestStamp.getStampValue());
            }
            else {
                col++;  stmt.setNull(col, Types.VARCHAR);
            }
            // Only the id of the latest status is stored; a missing status or status reference
            // becomes a NUMERIC null.
            if (latestStatus != null && latestStatus.getStatus() != null) {
                col++;  stmt.setLong(col, latestStatus.getStatus().getId());
            }
            else {
                col++;  stmt.setNull(col, Types.NUMERIC);
            }

            // The preflight flag is written as 1 or 0, and restore turns any nonzero value back
            // into true.
            col++;  DaoSqlHelper.setInteger(stmt, col, myTarget.preflight ? 1 : 0);

            col++;  DaoSqlHelper.setLong(stmt, col, myTarget.dependencyPlanHandle);

            // The main row is written before any dependent rows, which all carry this build life's
            // id.
            stmt.executeUpdate();

            // A null collection is skipped and its existing rows are left untouched. fixate runs
            // only after its store helper returns, so if a helper throws, that collection and
            // every later one keep their pending changes.
            PersistentMap<String, PropertyValue> propMap = myTarget.name2property;
            if (propMap != null) {
                storeBuildLifePropMap(id, propMap);
                propMap.fixate();
            }
            PersistentList<BuildLifeStatus> statusList = myTarget.statusList;
            if (statusList != null) {
                storeBuildLifeStatusArray(id, statusList);
                statusList.fixate();
            }

            PersistentList<BuildLifeStamp> stampList = myTarget.stampList;
            if (stampList != null) {
                storeBuildLifeStampArray(id, stampList);
                stampList.fixate();
            }

            PersistentList<CodestationCompatibleBuildLife> dependencyList = myTarget.depBuildLifeList;
            if (dependencyList != null) {
                storeBuildLifeDependencyArray(id, dependencyList);
                dependencyList.fixate();
            }

            PersistentList<BuildLifeNote> noteList = myTarget.noteList;
            if (noteList != null) {
                storeBuildLifeNoteArray(id, noteList);
                noteList.fixate();
            }

            PersistentList<BuildLifeLink> linkList = myTarget.linkList;
            if (linkList != null) {
                storeBuildLifeLinkArray(id, linkList);
                linkList.fixate();
            }
                // Labels receive the whole build life rather than just its id, because
                // storeBuildLifeLabels also needs the profile id for its statements.
                PersistentSet<BuildLifeLabel> labelSet = myTarget.labelSet;
                if (labelSet != null) {
                        storeBuildLifeLabels(myTarget, labelSet);
                        labelSet.fixate();
                }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error storing object in database: "+e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: "+e.getMessage(), e);
        } finally {
            // Only the main INSERT statement is closed here; each store helper opens and closes
            // its own statements.
            close(stmt);
        }
    }

    /**
     * Updates the persistent state of an object and its dependents.
     * @param target the object to store.
     * @throws ConcurrentModificationException if no row with the expected version was updated.
     * @throws PersistenceException on error.
     */
        @Override
    public synchronized void update(BuildLife target)
    throws PersistenceException {
        // The method is synchronized on this DAO, so update calls through one instance run one at
        // a time. Conflicts with other writers are caught by the version check: the row is written
        // with oldVer + 1 only while it still holds oldVer, for example 4 becomes 5.
        long id = target.getId();
        long oldVer = target.getVer();
        long newVer = oldVer+1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
            int col = 0;
        try {
            BuildLife myTarget = target;

            // The permission is checked before any statement runs, so a refused caller changes
            // nothing; the action checked is PROJECT_VIEW.
            Authority.getInstance().assertPermission(myTarget.getProjectHandle(), UBuildAction.PROJECT_VIEW);

            BuildLifeStamp latestStamp = myTarget.getLatestStamp();
            BuildLifeStatus latestStatus = myTarget.getLatestStatus();

            // Placeholders follow the UPDATE statement: new version first, then the same data
            // columns as insert, then id and old version for the WHERE clause.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++;  stmt.setLong(col, newVer);
            col++;  DaoSqlHelper.setTimestamp(stmt, col, myTarget.startDate);
            col++;  DaoSqlHelper.setLong(stmt, col, myTarget.profileHandle);
            col++;  DaoSqlHelper.setLong(stmt, col, myTarget.userHandle);
            col++;  DaoSqlHelper.setTimestamp(stmt, col, myTarget.requestedWorkspaceDate);
            col++;  DaoSqlHelper.setTimestamp(stmt, col, myTarget.actualWorkspaceDate);
            if (latestStamp != null && latestStamp.getStampValue() != null) {
                col++;  stmt.setString(col, latestStamp.getStampValue());
            }
            else {
                col++;  stmt.setNull(col, Types.VARCHAR);
            }
            if (latestStatus != null && latestStatus.getStatus() != null) {
                col++;  stmt.setLong(col, latestStatus.getStatus().getId());
            }
            else {
                col++;  stmt.setNull(col, Types.NUMERIC);
            }
            col++;  DaoSqlHelper.setInteger(stmt, col, myTarget.preflight ? 1 : 0);
            col++;  DaoSqlHelper.setLong(stmt, col, myTarget.dependencyPlanHandle);
            // id and oldVer are bound last because they belong to the WHERE clause that picks the
            // row.
            col++;  stmt.setLong(col, id);
            col++;  stmt.setLong(col, oldVer);
            // Zero updated rows means that the row is gone or that its version has changed since
            // this object was read. The exception is raised before any dependent collection is
            // written.
            if (stmt.executeUpdate() == 0) {
                throw new ConcurrentModificationException("Error updating buildlife " +
                        id + " in database. Version to update was " + oldVer);
            }
            // The in-memory version is advanced to match the row just written, so the next update
            // compares against the new value.
            target.setVer(newVer);

            // Dependents are stored in the same order as in insert; each helper writes only the
            // pending changes of its collection, or rewrites it when it has changed.
            PersistentMap<String, PropertyValue> propMap = myTarget.name2property;
            if (propMap != null) {
                storeBuildLifePropMap(id, propMap);
                propMap.fixate();
            }
            PersistentList<BuildLifeStatus> statusList = myTarget.statusList;
            if (statusList != null) {
                storeBuildLifeStatusArray(id, statusList);
                statusList.fixate();
            }

            PersistentList<BuildLifeStamp> stampList = myTarget.stampList;
            if (stampList != null) {
                storeBuildLifeStampArray(id, stampList);
                stampList.fixate();
            }

            PersistentList<CodestationCompatibleBuildLife> dependencyList = myTarget.depBuildLifeList;
            if (dependencyList != null) {
                storeBuildLifeDependencyArray(id, dependencyList);
                dependencyList.fixate();
            }

            PersistentList<BuildLifeNote> noteList = myTarget.noteList;
            if (noteList != null) {
                storeBuildLifeNoteArray(id, noteList);
                noteList.fixate();
            }

            PersistentList<BuildLifeLink> linkList = myTarget.linkList;
            if (linkList != null) {
                storeBuildLifeLinkArray(id, linkList);
                linkList.fixate();
            }
                PersistentSet<BuildLifeLabel> labelSet = myTarget.labelSet;
                if (labelSet != null) {
                        storeBuildLifeLabels(myTarget, labelSet);
                        labelSet.fixate();
                }
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception sqle) {
            // A PersistenceException raised by a helper is rethrown as is; any other checked
            // exception is wrapped, logged and thrown.
            if (sqle instanceof PersistenceException)
                throw (PersistenceException)sqle;

            PersistenceException e = new PersistenceException(
                    "Error updating object in database: " + sqle.getMessage(), sqle);
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            close(stmt);
        }
    }

    /**
     * Gets the number of build lives in projects the current user may view.
     *
     * @return the integer result of the count query.
     * @throws PersistenceException on error.
     */
    public Integer getCount() throws PersistenceException {
        Integer result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The list of viewable-project parameters is bound as a single string collection
            // starting at the first placeholder of the count statement.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            pstmt = getConnection().prepareStatement(getStatementWithSecurityParameters(GET_COUNT));
            DaoSqlHelper.setStringCollection(pstmt, 1, securityParams);
            rs = pstmt.executeQuery();
            // The first row is read without checking the result of next(), so the statement is
            // expected to return exactly one row holding the count.
            rs.next();
            result = rs.getInt(1);
        } catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        } finally {
            close(rs, pstmt);
        }
        return result;
    }

    /**
     * Restores an object.
     * @param id the ID of the object to restore.
     * @return the restored object, or null if the id is null or not found.
     * @throws PersistenceException on error.
     */
        @Override
    public BuildLife restore(Long id)
    throws PersistenceException {
        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null id skips the query entirely and returns null.
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                // Only the first row is mapped; any further rows returned by RESTORE are ignored.
                result = restore(rs);
            } catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            } finally {
                close(rs, stmt);
            }
        }
        return result;
    }

    /**
     * Restores an object.
     * @param rs the SQL result set that contains the object to restore.
     * @return the restored object, or null if the result set has no more rows.
     * @throws PersistenceException on error.
     */
        @Override
    public BuildLife restore(ResultSet rs)
    throws PersistenceException {
        BuildLife result = null;
        long ver = 0;

        try {
            // Each call advances the cursor by exactly one row and returns null once it is
            // exhausted; finders depend on this when they loop until null.
            if (rs.next()) {
                int col = 0;
                // Columns are read by name, so any statement whose select list includes these
                // columns can be mapped here regardless of their order.
                Long id = rs.getLong("ID");
                col++;  ver = rs.getLong("VERSION");
                col++;  String latestStampValue = rs.getString("LATEST_STAMP_VALUE");

                col++;  Long latestStatusId = Long.valueOf(rs.getLong("LATEST_STATUS_ID"));
                if (rs.wasNull()) {
                }

                result = new BuildLife(false);

                result.setId(id);

                result.setVer(ver);
                // INACTIVE and PREFLIGHT are stored as integers; any nonzero value counts as true.
                result.inactive = rs.getInt("INACTIVE") != 0;
                result.preflight = rs.getInt("PREFLIGHT") != 0;
                result.startDate = DaoSqlHelper.readDate(rs, "START_DATE");
                // Profile, user and dependency plan are kept as handles built from their id
                // columns. The dependent collections are not read here; they have their own
                // restore methods in this class.
                result.profileHandle = DaoSqlHelper.readHandle(rs, BuildProfile.class, "PROFILE_ID");
                result.userHandle = DaoSqlHelper.readHandle(rs, UBuildUser.class, "USER_ID");
                result.requestedWorkspaceDate = DaoSqlHelper.readDate(rs, "REQUESTED_WORKSPACE_DATE");
                result.actualWorkspaceDate = DaoSqlHelper.readDate(rs, "ACTUAL_WORKSPACE_DATE");
                result.dependencyPlanHandle = DaoSqlHelper.readHandle(rs, PersistentDependencyPlan.class, "DEPENDENCY_PLAN_ID");
            }
        } catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }

    public List<BuildLife> restoreAllForIds(List<Long> idSet) throws PersistenceException {
        // The size of the id list is passed with the key when the statement is built.
        String sql = getStatementWithSecurityParameters(RESTORE_ALL_FOR_IDS, idSet.size());

        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add to or
        // remove from the result.
        return Arrays.asList(restoreAllForSQLQuery(sql, BuildLife[].class, idSet));
    }

    public BuildLife[] restoreAllForProject(Handle handle)
        throws PersistenceException {
            // Permission is asserted on the project handle before the query runs; a refused caller
            // gets no rows.
            Authority.getInstance().assertPermission(handle, UBuildAction.PROJECT_VIEW);

        return restoreAllForQuery(RESTORE_ALL_FOR_PROJECT,
                BuildLife[].class, handle);
    }

    /**
     * Gets the Build Lifes with the given name and String value.
     *
     * @param name the name to look for
     * @param value the String value to look for
     * @return the Build Lifes with the given property.  Returns an empty array rather than null if no results are found
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllForBuildLifeProperty(String name, String value) throws PersistenceException {
        // name and value are bound in that order to the property statement; a lookup with no match
        // gives an empty array.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_BUILDLIFE_PROPERTY,
                BuildLife[].class, name, value);
    }

    /**
     * @param labelHandle The Handle of the label for which to restore the Build Lifes
     * @return the Build Lifes attached to the given label.  Returns an empty array rather than null if no results are found
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllForLabel(Handle labelHandle) throws PersistenceException  {
        // Viewability is enforced inside the SQL: the security parameters are bound after the
        // label handle, so only build lives in viewable projects are returned.
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = getStatementWithSecurityParameters(RESTORE_ALL_FOR_LABEL);

        return restoreAllForSQLQuery(sql, BuildLife[].class, labelHandle, securityParams);
    }

        /**
     * @param workflow The Handle of the workflow for which to restore the labeled Build Lifes
     * @return the Build Lifes of the given workflow that have labels.  Returns an empty array rather than null if no results are found
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllWithLabelsForWorkflow(Handle workflow) throws PersistenceException  {
        return restoreAllForQuery(RESTORE_ALL_WITH_LABELS_FOR_WORKFLOW, BuildLife[].class, workflow);
    }

    /**
     * @param profileHandle The Handle of the profile for which to restore the Build Lifes
     * @return the Build Lifes attached to the given profile.  Returns an empty array rather than null if no results are found
     * @throws PersistenceException
     */
    public BuildLife[] restoreAllForProfile(Handle profileHandle) throws PersistenceException {
        // The handle is dereferenced and cast to BuildProfile only to find the project on which
        // PROJECT_VIEW is asserted.
        BuildProfile profile = (BuildProfile) profileHandle.dereference();
        Authority.getInstance().assertPermission(profile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);
        return restoreAllForQuery(RESTORE_ALL_FOR_PROFILE, BuildLife[].class, profileHandle);
    }

        /**
         * Restore all deactivated Build Lifes for a Profile.
         * @param profile the profile for which to restore the Build Lifes
         * @param limit the maximum number to return
         * @return An Array of up to limit entries
         * @throws PersistenceException
         */
        public BuildLife[] restoreAllInactiveForProfile(BuildProfile profile, Integer limit)
                        throws PersistenceException {

                // At most limit rows are returned, read from the start of the result; the profile
                // is passed by its id.
                Authority.getInstance().assertPermission(
                                profile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);
                return restoreFirstResultsForQuery(RESTORE_ALL_INACTIVE_FOR_PROFILE,
                                BuildLife[].class, limit, profile.getId());
        }

    public BuildLife[] restoreAllRecentForProfileAndStatus(Long profileId,
            Long statusId, Integer limit) throws PersistenceException {
            // The profile is loaded from its id just to find its project for the permission check.
            BuildProfile buildProfile = BuildProfileFactory.getInstance().restore(
                            profileId);
            Authority.getInstance().assertPermission(buildProfile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);

            // A null status id falls back to the statement without a status filter; both variants
            // are limited to limit rows.
            if (statusId != null) {
                return restoreFirstResultsForQuery(RESTORE_RECENT_FOR_PROFILE_AND_STATUS,
                                BuildLife[].class, limit, profileId, statusId);
            }
            else {
                return restoreFirstResultsForQuery(RESTORE_RECENT_FOR_PROFILE,
                                BuildLife[].class, limit, profileId);
            }
    }

    public BuildLife[] restoreAllRecentForProfileAndStatusByDateAssigned(Long profileId,
            Long statusId, Integer limit) throws PersistenceException {
        // All three arguments are required; Validate.notNull throws a NullPointerException with
        // the given message.
        Validate.notNull(profileId, "Profile Id can not be null");
        Validate.notNull(statusId, "Status Id can not be null");
        Validate.notNull(limit, "Maximum can not be null");

        // whereFilters and extraParams grow in step: a filter with a placeholder must add its
        // value at the matching point. The active and no-preflight filters take no parameter.
        List<String> whereFilters = new ArrayList<String>();
        List<Object> extraParams = new ArrayList<Object>();

        whereFilters.add(getStatement("PROFILE_FILTER"));
        extraParams.add(profileId);

        whereFilters.add(getStatement("STATUS_FILTER"));
        extraParams.add(statusId);

        whereFilters.add(getStatement("ACTIVE_FILTER"));
        whereFilters.add(getStatement("PREFLIGHT_NONE_FILTER"));

        String statement = getStatement("RESTORE_WITH_FILTER");
        // The filters are joined with AND, for example profile, status, active and preflight
        // conditions become four clauses separated by three ANDs. Four filters are always added,
        // so the 1 = 1 fallback only guards an empty join.
        String filterSql = StringUtils.join(whereFilters, " AND ");
        if (StringUtils.isEmpty(filterSql)) {
            filterSql = "1 = 1";
        }
        // The joined clause replaces the @FILTERS@ marker in the base statement as plain text; the
        // parameter values are bound separately through extraParams.
        statement = statement.replace("@FILTERS@", filterSql);

        // limit and a starting offset of 0 are passed with the parameters, and the result list is
        // turned into an array, which is empty when nothing matches.
        QueryResult<BuildLife> result = restoreQueryResultForQuery(statement, limit.intValue(), 0, extraParams);
        return result.getResults().toArray(new BuildLife[0]);
    }

    /**
     * @param buildLife the build life after which to gather the Build Lifes of its profile
     * @param amount the amount of build lifes to gather
     * @return the next build lifes attached to the given profile.  Returns an empty array rather than null if no results are found
     * @throws PersistenceException
     */
    public BuildLife[] restoreNextActiveBuildLivesForProfile(BuildLife buildLife, Integer amount)
        throws PersistenceException {

        List<BuildLife> buildLifeList = new LinkedList<BuildLife>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BuildLife next = null;

        try {
            // The bindings are profile id, build life id and start date; the statement defines
            // which rows count as next and their order.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_NEXT_FOR_PROFILE));
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setLong(2, buildLife.getId());
            stmt.setTimestamp(3, new Timestamp(buildLife.getStartDate().getTime()));
            rs = stmt.executeQuery();
            // amount is unboxed, so a null amount throws. The loop stops early when restore
            // returns null: with amount 3 and only 2 rows, a 2-element array comes back.
            for (int i = 0, count = amount; i < count; ++i) {
                next = restore(rs);
                if (next == null) {
                    break;
                }
                buildLifeList.add(next);
            }
        }
        catch (SQLException e) {
            // Errors from restore arrive already wrapped as PersistenceException and so reach the
            // second catch, giving the unknown-error message.
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    /**
     * @param buildLife the build life before which to gather the Build Lifes of its profile
     * @param amount the amount of build lifes to gather
     * @return the previous build lifes attached to the given profile.  Returns an empty array rather than null if no results are found
     * @throws PersistenceException
     */
    public BuildLife[] restorePreviousActiveBuildLivesForProfile(BuildLife buildLife, Integer amount)
        throws PersistenceException {

        List<BuildLife> buildLifeList = new LinkedList<BuildLife>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BuildLife previous = null;

        try {
            // Same bindings and loop as the next-build-lives method; only the statement key
            // differs, and it defines the earlier direction.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PREV_FOR_PROFILE));
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setLong(2, buildLife.getId());
            stmt.setTimestamp(3, new Timestamp(buildLife.getStartDate().getTime()));
            rs = stmt.executeQuery();
            for (int i = 0, count = amount; i < count; ++i) {
                previous = restore(rs);
                if (previous == null) {
                    break;
                }
                buildLifeList.add(previous);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    /**
     * @param buildLife the build life before which to gather the Build Lifes of its profile
     * @param amount the amount of build lifes to gather
     * @return the previous completed build lifes attached to the given profile.
     *         Returns an empty array rather than null if no results are found
     * @throws PersistenceException
     */
    public BuildLife[] restorePreviousCompletedActiveBuildLivesForProfile(BuildLife buildLife,
            Integer amount)
    throws PersistenceException {

        List<BuildLife> buildLifeList = new LinkedList<BuildLife>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BuildLife previous = null;

        try {
            // The first three bindings match the other neighbour queries; the workflow id of the
            // profile is bound fourth.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PREV_COMPLETED_FOR_PROFILE));
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setLong(2, buildLife.getId());
            stmt.setTimestamp(3, new Timestamp(buildLife.getStartDate().getTime()));
            stmt.setLong(4, buildLife.getProfile().getWorkflow().getId());
            rs = stmt.executeQuery();
            for (int i = 0, count = amount; i < count; ++i) {
                previous = restore(rs);
                if (previous == null) {
                    break;
                }
                buildLifeList.add(previous);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    /**
     * Restores that most recent build life satisfying all the criteria.
     * @param criteria the criteria; if it names a prior build life, that life's profile and build
     * configuration are used.
     */
    public BuildLife restorePriorMostRecent(PriorBuildLifeCriteria criteria)
    throws PersistenceException {
        // When the criteria name a build life, that build life's profile and the build
        // configuration of its originating request are used, and the criteria's own required
        // profile and configuration are ignored.
        BuildLife priorToBuildLife = criteria.getPriorToBuildLife();
        if (priorToBuildLife != null) {
            BuildProfile buildProfile = priorToBuildLife.getProfile();
            BuildConfiguration requiredBuildConfig = priorToBuildLife.getOriginatingRequest().getBuildConfiguration();
            BuildConfigurationCriteria buildConfigCriteria = BuildConfigurationCriteria.equals(requiredBuildConfig);
            return restorePriorMostRecentForProfileAndStatusAndStamp(Handle.valueOf(priorToBuildLife),
                    Handle.valueOf(buildProfile), Handle.valueOf(criteria.getBuildLifeRequiredStatus()),
                    criteria.getRequiredStampPattern(), buildConfigCriteria,
                    criteria.getRequiredProcessStatus());
        }
        else {
            // Without a reference build life there is no upper bound on the search: the current
            // handle is null, so the prior-to condition is left out.
            BuildConfigurationCriteria buildConfigCriteria =
                BuildConfigurationCriteria.equals(criteria.getRequiredBuildConfiguration());
            return restorePriorMostRecentForProfileAndStatusAndStamp(null,
                    Handle.valueOf(criteria.getRequiredBuildProfile()),
                    Handle.valueOf(criteria.getBuildLifeRequiredStatus()),
                    criteria.getRequiredStampPattern(), buildConfigCriteria,
                    criteria.getRequiredProcessStatus());
        }
    }

    /**
     * Restores that most recent build life satisfying all the criteria.
     * @param statusHandle Maybe null if no specific status is required.
     * @param stampPattern Can be in wildcard format or null.
     * @param currentBuildLifeHandle Maybe null if the most recent overall is searched.
     */
    private BuildLife restorePriorMostRecentForProfileAndStatusAndStamp(Handle currentBuildLifeHandle,
            Handle profileHandle, Handle statusHandle, String stampPattern,
            BuildConfigurationCriteria buildConfigCriteria,
            BuildLifeProcessStatus processStatus)
    throws PersistenceException {

        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A profile is mandatory; without it the method fails before building any SQL.
        if (profileHandle == null) {
            throw new PersistenceException("To find a prior build life, a build process is required.");
        }

        BuildProfile profile = (BuildProfile) profileHandle.dereference();
        Authority.getInstance().assertPermission(profile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);

        try {
            // The user's wildcard pattern is converted to a SQL LIKE pattern before the blank
            // check, and that converted value decides whether the stamp join and condition are
            // added.
            if (stampPattern != null) {
                stampPattern = getSqlLikePatternForUserPattern(stampPattern);
            }

            // The text is built in phases: optional joins must come before the base where clause,
            // and the optional conditions after it, since each fragment is appended as is.
            String sql = getStatement(RESTORE_PRIOR_SELECT_FROM_BASE);
            if (statusHandle != null) {
                sql += getStatement(RESTORE_PRIOR_JOIN_WITH_STATUS);
            }
            if (StringUtils.isNotBlank(stampPattern)) {
                sql += getStatement(RESTORE_PRIOR_JOIN_WITH_STAMP);
            }
            // Only Success and Failure add the process join and a process condition; any other
            // process status, null included, leaves process state unfiltered.
            if (BuildLifeProcessStatus.Success.equals(processStatus) || BuildLifeProcessStatus.Failure.equals(processStatus)) {
                sql += getStatement(RESTORE_PRIOR_JOIN_WITH_PROCESS);
            }
            sql += getStatement(RESTORE_PRIOR_WHERE_BASE);
            // Conditions are appended in the same order as the parameters are bound below: current
            // build life, profile, status, stamp, then build configuration. A new fragment with a
            // placeholder needs its binding at the matching position.
            if (currentBuildLifeHandle != null) {
                sql += getStatement(RESTORE_PRIOR_WHERE_PRIOR_TO_BUILD_LIFE);
            }
            // profileHandle has already been checked for null, so the profile condition is always
            // part of the query.
            if (profileHandle != null) {
                sql += getStatement(RESTORE_PRIOR_WHERE_PROFILE_IS);
            }
            if (statusHandle != null) {
                sql += getStatement(RESTORE_PRIOR_WHERE_STATUS_IS);
            }

            if (StringUtils.isNotBlank(stampPattern)) {
                sql += getStatement(RESTORE_PRIOR_WHERE_STAMP_LIKE);
            }
            if (BuildLifeProcessStatus.Success.equals(processStatus)) {
                sql += getStatement(RESTORE_PRIOR_WHERE_PROCESS_IS_COMPLETE);
            }
            if (BuildLifeProcessStatus.Failure.equals(processStatus)) {
                sql += getStatement(RESTORE_PRIOR_WHERE_PROCESS_IS_FAILURE);
            }
            // Criteria any adds no configuration condition; none adds the IS NULL fragment, which
            // takes no parameter; otherwise the equality fragment adds one placeholder, bound
            // last.
            if (!buildConfigCriteria.isAny()) {
                if (buildConfigCriteria.isNone()) {
                    sql += getStatement(RESTORE_PRIOR_WHERE_BUILD_CONFIG_IS_NULL);
                }
                else {
                    sql += getStatement(RESTORE_PRIOR_WHERE_BUILD_CONFIG_IS);
                }
            }
            sql += getStatement(RESTORE_PRIOR_ORDER_BY);
            stmt = getConnection().prepareStatement(sql);

            // Example: no current build life, a status, stamp 1.* and a specific configuration
            // give profile at 1, status at 2, the converted stamp at 3 and configuration id at 4.
            // The process fragments bind nothing.
            int col = 0;
            if (currentBuildLifeHandle != null) {
                col++;  DaoSqlHelper.setLong(stmt, col, currentBuildLifeHandle);
            }
            if (profileHandle != null) {
                col++;  DaoSqlHelper.setLong(stmt, col, profileHandle);
            }
            if (statusHandle != null) {
                col++;  DaoSqlHelper.setLong(stmt, col, statusHandle);
            }

            if (StringUtils.isNotBlank(stampPattern)) {
                col++;  stmt.setString(col, stampPattern);
            }
            // The configuration parameter is bound whenever getBuildConfiguration() is non-null,
            // which has to agree with the isAny and isNone choice made above when the SQL was
            // built.
            if (buildConfigCriteria.getBuildConfiguration() != null) {
                col++;  DaoSqlHelper.setLong(stmt, col, buildConfigCriteria.getBuildConfiguration().getId());
            }

            rs = stmt.executeQuery();
            // Only the first row is read, so the ORDER BY fragment decides which build life counts
            // as the most recent.
            result = restore(rs);
            if (log.isDebugEnabled()) {
                if (result != null) {
                    log.debug("Build life found: " + result.getId().toString());
                }
                else {
                    log.debug("Build life not found.");
                }
            }

        }
        catch (Exception e) {
            // Every failure, including a PersistenceException raised by restore, is wrapped again
            // with the text of the original exception.
            throw new PersistenceException("Error restoring prior build life: " + e.toString(), e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Restores the most recent build life for the given status-stamp pair to be used as a publish.
     * @param profileHandle the profile
     * @param statusHandle status to look for; may be null unless ordering by status date
     * @param stampValue optional wildcard restriction. Can be null
     * @param props properties the build life must have; if none match, the first candidate is returned
     * @param orderByStatusDate whether to order by the date the status was assigned
     * @return the matching build life, or null if none was found
     */
    public BuildLife restoreMostRecent(Handle profileHandle, Handle statusHandle,
                                                 String stampValue, Properties props, boolean orderByStatusDate,
        BuildConfigurationCriteria buildConfigCriteria) throws PersistenceException{
        BuildLife result = null;
        String sql = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The profile handle is dereferenced before any check, so it must not be null; the profile
        // supplies the project for the permission check.
        BuildProfile profile = (BuildProfile) profileHandle.dereference();
        Authority.getInstance().assertPermission(profile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);

        // Ordering by status date needs a status. This argument error is thrown outside the try
        // block, so it reaches the caller unwrapped.
        if (orderByStatusDate && statusHandle == null) {
            throw new IllegalArgumentException("Can not find latest by status date if no status is given.");
        }

        if (stampValue != null) {
            stampValue = getSqlLikePatternForUserPattern(stampValue);
        }

        try {
            // Branch order sets the precedence: status with stamp, then status alone, then stamp
            // alone. Build configuration criteria are used only when neither status nor stamp is
            // given, and orderByStatusDate only affects the first two branches.
            if (statusHandle != null && stampValue != null) {
                sql = getStatement(orderByStatusDate ?
                        RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_BY_STATUS_DATE:
                        RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE);
                stmt = getConnection().prepareStatement(sql);

                stmt.setLong(1, profileHandle.getId());
                stmt.setLong(2, statusHandle.getId());
                stmt.setString(3, stampValue);
            }
            else if (statusHandle != null) {
                sql = getStatement(orderByStatusDate ?
                        RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS_BY_STATUS_DATE:
                        RESTORE_MOST_RECENT_FOR_PROFILE_AND_STATUS);
                stmt = getConnection().prepareStatement(sql);

                stmt.setLong(1, profileHandle.getId());
                stmt.setLong(2, statusHandle.getId());
            }
            else if (stampValue != null) {
                sql = getStatement(RESTORE_MOST_RECENT_FOR_PROFILE_AND_STAMP_VALUE);
                stmt = getConnection().prepareStatement(sql);

                stmt.setLong(1, profileHandle.getId());
                stmt.setString(2, stampValue);
            }
            else if (buildConfigCriteria.isAny()) {
                sql = getStatement(RESTORE_MOST_RECENT_FOR_PROFILE);
                stmt = getConnection().prepareStatement(sql);

                stmt.setLong(1, profileHandle.getId());
            }
            else if (buildConfigCriteria.isNone()) {
                sql = getStatement(RESTORE_MOST_RECENT_FOR_PROFILE_AND_NO_BUILD_CONFIG);
                stmt = getConnection().prepareStatement(sql);

                stmt.setLong(1, profileHandle.getId());
            }
            else { // BuildConfigCriteria.isEquals()
                sql = getStatement(RESTORE_MOST_RECENT_FOR_PROFILE_AND_BUILD_CONFIG);
                stmt = getConnection().prepareStatement(sql);

                stmt.setLong(1, profileHandle.getId());
                DaoSqlHelper.setLong(stmt, 2, buildConfigCriteria.getBuildConfiguration().getId());
            }

            rs = stmt.executeQuery();
            // Without required properties the first row is the answer, or null if there are no
            // rows.
            if (props == null || props.isEmpty()) {
                result = restore(rs);
                return result;
            }

        @SuppressWarnings("unchecked")
            Set<Map.Entry<String, String>> searchProps = Set.class.cast(props.entrySet());

            final String PROP_MIS_MATCH_MSG =
                    "Skipping candidate %s due to property %s mismatch [wanted:%s, found:%s]";
            // The first candidate is kept as a fallback, and the first candidate whose required
            // properties all match replaces it. Example: rows A, B, C where only B matches returns
            // B; if none match, A is returned.
            BuildLife candidate = restore(rs);

            while (candidate != null) {
                boolean propertiesMatch = true;
                if (result == null) {
                    result = candidate;
                }

                // Each required property is compared with the candidate's value through
                // ObjectUtil.isEqual; the first mismatch ends the check for that candidate.
                for (Map.Entry<String, String> entry : searchProps) {
                    String propName = entry.getKey();
                    String propValue = entry.getValue();
                    String candidateValue = candidate.getProperty(propName);

                    if (!ObjectUtil.isEqual(propValue, candidateValue)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(PROP_MIS_MATCH_MSG, candidate.getId(), propName,
                                        propValue, candidateValue));
                        }
                        propertiesMatch = false;
                        break;
                    }
                }

                if (propertiesMatch) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Found matching candidate %s to use as result",
                                candidate.getId()));
                    }
                    result = candidate;
                    break;
                }

                // Logged at debug level for every rejected candidate before the next row is read.
                log.debug("No matching candidate found");
                candidate = restore(rs);
            }

        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring most recent build life", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring most recent build life", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Restores the most recent completed build life for the given status-stamp pair to be used as a publish.
     * @param statusHandle may be null
     * @param stampValue may be null
     * @return the most recent build life for the given profile, status and stamp.
     */
    public BuildLife restoreMostRecentCompletedForProfileAndStatusAndStampValue(Handle profileHandle,
                Handle statusHandle, String stampValue, Properties props)
    throws PersistenceException {

        // No label filter and build configuration criteria any, so every build configuration
        // matches.
        return restoreMostRecentCompleted(profileHandle, statusHandle, stampValue, null, props,
                BuildConfigurationCriteria.any());
    }

    /**
     * Restores the most recent completed build life for the given status-stamp-label trio to be used as a publish.
     * @param statusHandle may be null
     * @param stampValue may be null
     * @param labelHandle may be null
     * @return the most recent build life for the given profile, status and stamp.
     */
    public BuildLife restoreMostRecentCompleted(Handle profileHandle, Handle statusHandle,
                                                String stampValue, Handle labelHandle, Properties props,
        BuildConfigurationCriteria buildConfigCriteria)
    throws PersistenceException {
        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This argument error is thrown inside the try block, so the catch below wraps it in a
            // PersistenceException with the unknown-error message.
            if (profileHandle == null) {
                throw new IllegalArgumentException("A Profile must be specified");
            }

            if (stampValue != null) {
                stampValue = getSqlLikePatternForUserPattern(stampValue);
            }

            // col is shared by every branch, so the configuration parameter after the branch
            // always lands on the next free position.
            int col = 0;
            // A label takes precedence: with a label, one of the three label branches runs, and
            // the label id is bound after profile, status and stamp. Without a label the order is
            // status with stamp, status, stamp, then profile alone.
            if (labelHandle != null) {
                if (statusHandle != null && stampValue != null) {
                    String sql;
                    // Each branch picks one of three statements by build configuration criteria:
                    // any, none, or a specific configuration.
                    if (buildConfigCriteria.isAny()) {
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL);
                    }
                    else if (buildConfigCriteria.isNone()) {
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL_AND_NO_BUILD_CONFIG);
                    }
                    else { // BuildConfigCriteria.isEquals()
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_AND_LABEL_AND_BUILD_CONFIG);
                    }
                    stmt = getConnection().prepareStatement(sql);

                    col++;  stmt.setLong(col, profileHandle.getId());
                    col++;  stmt.setLong(col, statusHandle.getId());
                    col++;  stmt.setString(col, stampValue);
                    col++;  stmt.setLong(col, labelHandle.getId());
                }
                else if (statusHandle != null) {
                    String sql;
                    if (buildConfigCriteria.isAny()) {
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL);
                    }
                    else if (buildConfigCriteria.isNone()) {
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL_AND_NO_BUILD_CONFIG);
                    }
                    else { // BuildConfigCriteria.isEquals()
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_LABEL_AND_BUILD_CONFIG);
                    }
                    stmt = getConnection().prepareStatement(sql);

                    col++;  stmt.setLong(col, profileHandle.getId());
                    col++;  stmt.setLong(col, statusHandle.getId());
                    col++;  stmt.setLong(col, labelHandle.getId());
                }
                else {
                    String sql;
                    if (buildConfigCriteria.isAny()) {
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL);
                    }
                    else if (buildConfigCriteria.isNone()) {
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL_AND_NO_BUILD_CONFIG);
                    }
                    else { // BuildConfigCriteria.isEquals()
                        sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_LABEL_AND_BUILD_CONFIG);
                    }
                    stmt = getConnection().prepareStatement(sql);

                    col++;  stmt.setLong(col, profileHandle.getId());
                    col++;  stmt.setLong(col, labelHandle.getId());
                }
            }
            else if (statusHandle != null && stampValue != null) {
                String sql;
                if (buildConfigCriteria.isAny()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE);
                }
                else if (buildConfigCriteria.isNone()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_AND_NO_BUILD_CONFIG);
                }
                else { // BuildConfigCriteria.isEquals()
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_STAMP_VALUE_AND_BUILD_CONFIG);
                }
                stmt = getConnection().prepareStatement(sql);

                col++;  stmt.setLong(col, profileHandle.getId());
                col++;  stmt.setLong(col, statusHandle.getId());
                col++;  stmt.setString(col, stampValue);
            }
            else if (statusHandle != null) {
                String sql;
                if (buildConfigCriteria.isAny()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS);
                }
                else if (buildConfigCriteria.isNone()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_NO_BUILD_CONFIG);
                }
                else { // BuildConfigCriteria.isEquals()
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STATUS_AND_BUILD_CONFIG);
                }
                stmt = getConnection().prepareStatement(sql);

                col++;  stmt.setLong(col, profileHandle.getId());
                col++;  stmt.setLong(col, statusHandle.getId());
            }
            else if (stampValue != null) {
                String sql;
                if (buildConfigCriteria.isAny()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE);
                }
                else if (buildConfigCriteria.isNone()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE_AND_NO_BUILD_CONFIG);
                }
                else { // BuildConfigCriteria.isEquals()
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_STAMP_VALUE_AND_BUILD_CONFIG);
                }
                stmt = getConnection().prepareStatement(sql);

                col++;  stmt.setLong(col, profileHandle.getId());
                col++;  stmt.setString(col, stampValue);
            }
            else {
                String sql;
                if (buildConfigCriteria.isAny()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE);
                }
                else if (buildConfigCriteria.isNone()) {
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_NO_BUILD_CONFIG);
                }
                else { // BuildConfigCriteria.isEquals()
                    sql = getStatement(RESTORE_MOST_RECENT_COMPLETED_FOR_PROFILE_AND_BUILD_CONFIG);
                }
                stmt = getConnection().prepareStatement(sql);

                col++;  stmt.setLong(col, profileHandle.getId());
            }
            // Example: status, stamp, label and a specific configuration bind profile at 1, status
            // at 2, stamp at 3, label at 4 and configuration id at 5.
            BuildConfiguration buildConfig = buildConfigCriteria.getBuildConfiguration();
            if (buildConfig != null) {
                col++;  DaoSqlHelper.setLong(stmt, col, buildConfig.getId());
            }

            rs = stmt.executeQuery();
            // With properties, rows are examined in order until one matches every property. The
            // loop also stops at the first archived candidate, and unlike restoreMostRecent there
            // is no fallback to the first row, so result stays null unless a match is found.
            if (props != null && !props.isEmpty()) {
                boolean foundMatch = false;
                BuildLife candidate = restore(rs);
                while (!foundMatch && candidate != null && !candidate.isArchived()) {
                    boolean propertiesMatch = true;
                    // propertyNames also lists default properties of the Properties object, and
                    // getProperty reads them the same way.
                    Enumeration<?> propNameEnum = props.propertyNames();
                    while (propNameEnum.hasMoreElements()) {
                        String propName = (String) propNameEnum.nextElement();
                        String propValue = props.getProperty(propName);

                        if (!ObjectUtil.isEqual(propValue, candidate.getProperty(propName))) {
                            propertiesMatch = false;
                            break;
                        }
                    }

                    if (propertiesMatch) {
                        foundMatch = true;
                        result = candidate;
                    }
                    else {
                        candidate = restore(rs);
                    }
                }
            }
            else {
                // Without properties, archived rows are skipped and the first non-archived row is
                // returned, or null when the rows run out.
                do {
                    result = restore(rs);
                    if (result == null || !result.isArchived()) {
                        break;
                    }
                } while (true);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Restores the most recent build life for the given profile.
     * @param profileHandle the profile handle
     * @return the most recent build life for the given profile.
     */
    public BuildLife restoreMostRecentForProfile(Handle profileHandle)
    throws PersistenceException {
        BuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The permission check runs before the query; only the first row of the result is mapped.
        BuildProfile profile = (BuildProfile) profileHandle.dereference();
        Authority.getInstance().assertPermission(profile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_MOST_RECENT_FOR_PROFILE));
            stmt.setLong(1, profileHandle.getId());

            rs = stmt.executeQuery();

            result = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    public BuildLife[] restoreAllBefore(BuildLife buildLife, boolean includeInactive) throws PersistenceException {
        List<Persistent> buildLifeList = new ArrayList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The build configuration comes from the originating request of the reference build life,
        // so that request must exist.
        BuildConfiguration buildConfig = buildLife.getOriginatingRequest().getBuildConfiguration();

        try {
            // The four branches cover every combination of configuration presence and
            // includeInactive, so a statement is always prepared.
            if (buildConfig == null && !includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE));
            }
            else if (buildConfig == null && includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE));
            }
            else if (buildConfig != null && !includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_BUILD_CONFIG));
            }
            else if (buildConfig != null && includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE_WITH_BUILD_CONFIG));
            }

            // Binding order is profile id, start date of the reference build life, its id, then
            // the configuration only for the configuration variants.
            int col = 0;
            col++;  stmt.setLong(col, buildLife.getProfile().getId());
            col++;  stmt.setTimestamp(col, new Timestamp(buildLife.getStartDate().getTime()));
            col++;  stmt.setLong(col, buildLife.getId());

            if (buildConfig != null) {
                col++;  DaoSqlHelper.setLong(stmt, col, buildConfig);
            }

            rs = stmt.executeQuery();

            Persistent target = null;
            // restore is called until it returns null, collecting every row; the list holds
            // BuildLife instances, so the typed toArray below works.
            while ((target = restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    /**
     * Only the two variants without a build configuration are used, so the configuration of the
     * reference build life plays no part here.
     */
    public BuildLife restoreOldestBefore(BuildLife buildLife, boolean includeInactive) throws PersistenceException {
        try {
            String statementName;
            if (includeInactive) {
                statementName = RESTORE_ALL_BEFORE_FOR_PROFILE_INCLUDE_INACTIVE;
            }
            else {
                statementName = RESTORE_ALL_BEFORE_FOR_PROFILE;
            }
            String sql = getStatement(statementName);

            // A scroll-insensitive, read-only result set is required because the cursor is moved
            // with last() and previous() below.
            PreparedStatement stmt = getConnection().prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            try {
                stmt.setFetchDirection(ResultSet.FETCH_REVERSE);
                int col = 1;
                stmt.setLong(col, buildLife.getProfile().getId());
                col++;
                stmt.setTimestamp(col, new Timestamp(buildLife.getStartDate().getTime()));
                col++;
                stmt.setLong(col, buildLife.getId());

                BuildLife result;
                ResultSet rs = stmt.executeQuery();
                try {
                    // step back one row so that restore(), which advances first, reads the last row
                    rs.last();
                    rs.previous();
                    // Example: with 3 rows, last() stands on row 3, previous() on row 2, and the
                    // next() inside restore moves back to row 3, which is returned.
                    result = restore(rs);
                }
                finally {
                    // The nested finally blocks close the result set and then the statement even
                    // if restore throws.
                    close(rs);
                }
                return result;
            }
            finally {
                close(stmt);
            }
        }
        catch (SQLException e) {
            // Only SQLException is caught and wrapped; a PersistenceException from restore
            // propagates unchanged.
            throw new PersistenceException("Error restoring object", e);
        }
    }

    public BuildLife[] restoreAllBeforeWithCoverageReport(BuildLife buildLife, String reportName,
    		String stampPattern)
    throws PersistenceException {
        List<Persistent> buildLifeList = new LinkedList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null pattern selects the statement without a stamp filter; otherwise the converted
        // LIKE pattern is bound as the fifth parameter.
        if (stampPattern != null) {
            stampPattern = getSqlLikePatternForUserPattern(stampPattern);
        }

        try {
            if (stampPattern != null) {
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT_AND_STAMP));
            }
            else {
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_COVERAGE_REPORT));
            }
            // The first four parameters are the same in both variants: profile id, start date,
            // build life id and report name.
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setTimestamp(2, new Timestamp(buildLife.getStartDate().getTime()));
            stmt.setLong(3, buildLife.getId());
            stmt.setString(4, reportName);
            if (stampPattern != null) {
                stmt.setString(5, stampPattern);
            }

            rs = stmt.executeQuery();

            Persistent target = null;
            while ((target = restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    public BuildLife[] restoreAllBeforeWithSourceAnalyticsReport(BuildLife buildLife,
    		String reportName, String stampPattern)
    throws PersistenceException {
        List<Persistent> buildLifeList = new LinkedList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Same pattern handling and parameter layout as the coverage report method; only the
        // statement keys differ.
        if (stampPattern != null) {
            stampPattern = getSqlLikePatternForUserPattern(stampPattern);
        }

        try {
            if (stampPattern != null) {
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT_AND_STAMP));
            }
            else {
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ALL_BEFORE_FOR_PROFILE_WITH_SOURCE_ANALYTICS_REPORT));
            }
            stmt.setLong(1, buildLife.getProfile().getId());
            stmt.setTimestamp(2, new Timestamp(buildLife.getStartDate().getTime()));
            stmt.setLong(3, buildLife.getId());
            stmt.setString(4, reportName);
            if (stampPattern != null) {
                stmt.setString(5, stampPattern);
            }

            rs = stmt.executeQuery();
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    public BuildLife[] restoreAllBetweenWithStamp(BuildLife buildLife, BuildLife since, String stampPattern,
        boolean includeInactive)
    throws PersistenceException {

        List<Persistent> buildLifeList = new ArrayList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (stampPattern != null) {
            stampPattern = getSqlLikePatternForUserPattern(stampPattern);
        }

        // Three inputs choose among eight statements: configuration present or not, stamp pattern
        // present or not, and includeInactive.
        BuildConfiguration buildConfig = buildLife.getOriginatingRequest().getBuildConfiguration();

        try {
            if (buildConfig == null && stampPattern == null && !includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE));
            }
            else if (buildConfig == null && stampPattern == null && includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE));
            }
            else if (buildConfig == null && stampPattern != null && !includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP));
            }
            else if (buildConfig == null && stampPattern != null && includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE));
            }
            else if (buildConfig != null && stampPattern == null && !includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_BUILD_CONFIG));
            }
            else if (buildConfig != null && stampPattern == null && includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_INCLUDE_INACTIVE_WITH_BUILD_CONFIG));
            }
            else if (buildConfig != null && stampPattern != null && !includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_WITH_BUILD_CONFIG));
            }
            else if (buildConfig != null && stampPattern != null && includeInactive) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BETWEEN_FOR_PROFILE_WITH_STAMP_INCLUDE_INACTIVE_WITH_BUILD_CONFIG));
            }

            // Binding order: profile id, start date of since, start date of buildLife, id of
            // buildLife, id of since, then the optional stamp and configuration. With both given
            // there are 7 parameters.
            int col = 0;
            col++;  stmt.setLong(col, buildLife.getProfile().getId());
            col++;  stmt.setTimestamp(col, new Timestamp(since.getStartDate().getTime()));
            col++;  stmt.setTimestamp(col, new Timestamp(buildLife.getStartDate().getTime()));
            col++;  stmt.setLong(col, buildLife.getId());
            col++;  stmt.setLong(col, since.getId());
            if (stampPattern != null) {
                col++;  stmt.setString(col, stampPattern);
            }
            if (buildConfig != null) {
                col++;  DaoSqlHelper.setLong(stmt, col, buildConfig);
            }

            rs = stmt.executeQuery();

            Persistent target = null;
            while ((target = restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    public BuildLife[] restoreAllPreflight()
    throws PersistenceException {
        List<Persistent> buildLifeList = new ArrayList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Takes no parameters; every row the statement returns is mapped.
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PREFLIGHT));

            rs = stmt.executeQuery();

            Persistent target = null;
            while ((target = restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    public BuildLife[] restoreAllPreflightForWorkflow(Handle workflow)
            throws PersistenceException {
        List<Persistent> buildLifeList = new ArrayList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_PREFLIGHT_FOR_WORKFLOW));
            // The workflow id is the only parameter.
            stmt.setLong(1, workflow.getId());

            rs = stmt.executeQuery();

            Persistent target = null;
            while ((target = restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    public BuildLife[] restoreAllPreflightForProject(Handle handle)
        throws PersistenceException {
        List<Persistent> buildLifeList = new ArrayList<Persistent>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PREFLIGHT_FOR_PROJECT));
            // The project id is the only parameter.
            stmt.setLong(1, handle.getId());

            rs = stmt.executeQuery();

            Persistent target = null;
            while ((target = restore(rs)) != null) {
                buildLifeList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return buildLifeList.toArray(new BuildLife[buildLifeList.size()]);
    }

    /**
     * Deletes an object. An active build life is only marked inactive; an inactive one is removed.
     * @param life the object to delete.
     * @throws PersistenceException on error.
     */
        @Override
    public void delete(BuildLife life)
    throws PersistenceException {
            // Preflight build lives skip both permission checks; others need PROJECT_EDIT on the
            // project and the DELETE_RUNTIME_HISTORY system function.
            PreparedStatement stmt = null;
            try {
                //only need 'delete runtime history' function for non-preflight buildlifes.
                if (!life.isPreflight()) {
                    Authority.getInstance().assertPermission(life.getProjectHandle(), UBuildAction.PROJECT_EDIT);
                    SystemFunction.assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);
                }
                // Deletion takes two calls: an active build life is only marked inactive; once
                // inactive, the next call removes its workflow summary, stamps and statuses, then
                // the main row.
                if (!life.isInactive()) {
                    stmt = getConnection().prepareStatement(getStatement(INACTIVATE));

                    stmt.setLong   (1, life.getId());
                    int rowChanges = stmt.executeUpdate();
                    // No changed row means the id was not found, which is reported as a failure.
                    if (rowChanges == 0) {
                        throw new PersistenceException("Failed to remove buildlife ");
                    }
                    // The inactive flag is set on the in-memory object through field metadata, so
                    // a second delete call on the same object takes the removal branch.
                    ClassMetaData<?> cmd = ClassMetaData.getFor(life);
                    FieldMetaData fmd = cmd.getFieldMetaData("inactive");
                    fmd.injectValue(life, Boolean.TRUE);
                }
                else {
                    // Child rows are deleted before the main row, each by a helper that opens and
                    // closes its own statement.
                    deleteBuildWorkflowSummary(life.getId());
                    deleteStampsForBuildlife(life.getId());
                    deleteStatusesForBuildlife(life.getId());
                    stmt = getConnection().prepareStatement(getStatement("DELETE"));

                    stmt.setLong   (1, life.getId());
                    int rowChanges = stmt.executeUpdate();
                    if (rowChanges == 0) {
                        throw new PersistenceException("Failed to remove buildlife ");
                    }
                }
            }
            catch (PersistenceException pe) {
                throw pe;
            }
            catch (Exception e) {
                throw new PersistenceException("Error removing build life: " + life.getId()
                 + " object in database", e);
            } finally {
                close(stmt);
            }
    }

    public BuildLifeStatus[] restoreStatusArrayForBuildLife(Handle buildLifeHandle)
        throws PersistenceException {

        BuildLifeStatus[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BuildLifeStatus> list = new ArrayList<BuildLifeStatus>();

        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_STATUS_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong   (1, buildLifeHandle.getId());

            rs = stmt.executeQuery();

            // Columns are read by position: id, version, status, job trace, message, user, then
            // assignment date. The col++ steps must follow the select list of the statement.
            while (rs.next()) {
                int col = 0;
                col++;  long id = rs.getLong(col);
                col++;  int version = rs.getInt(col);
                col++;  Handle statusHandle = DaoSqlHelper.readHandle(rs, Status.class, col);
                col++;  Handle jobTraceHandle = DaoSqlHelper.readHandle(rs, BuildLifeJobTrace.class, col);
                col++;  String message = rs.getString(col);
                col++;  Handle userHandle = DaoSqlHelper.readHandle(rs, UBuildUser.class, col);

                // Origin precedence is job trace, then external message, then user; a row with
                // none of them set aborts the whole restore.
                BuildLifeStatusOrigin origin;
                if (jobTraceHandle != null) {
                    origin = new BuildLifeStatusOriginJobTrace(jobTraceHandle);
                }
                else if (message != null) {
                    origin = new BuildLifeStatusOriginExternal(message);
                }
                else if (userHandle != null) {
                    origin = new BuildLifeStatusOriginUser(userHandle);
                }
                else {
                    throw new PersistenceException("Build life status does not have a valid origin.");
                }
                col++;  Date dateAssigned = DaoSqlHelper.readDate(rs, col);

                BuildLifeStatus status = new BuildLifeStatus(statusHandle, origin, dateAssigned);
                // Recording the loaded state gives a baseline for later change tracking.
                status.storeOriginalState();
                list.add(status);
            }

            // No rows give an empty array, not null.
            result = list.toArray(new BuildLifeStatus[0]);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring status for a build!", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    private void storeBuildLifeStatusArray(long buildLifeId, PersistentList<BuildLifeStatus> statusList)
        throws PersistenceException {

        PreparedStatement stmt = null;

        // Any insert, update or delete in the list causes a full rewrite: all status rows of the
        // build life are deleted, then every current entry is inserted again. An unchanged list
        // writes nothing.
        if (statusList.getInsertedArray().length > 0 ||
            statusList.getUpdatedArray().length > 0 ||
            statusList.getDeletedArray().length > 0) {

            try {
                stmt = getConnection().prepareStatement(
                    getStatement(DELETE_STATUS_ARRAY_FOR_BUILD_LIFE));
                stmt.setLong   (1, buildLifeId);
                stmt.executeUpdate();
                close(stmt);

                stmt = getConnection().prepareStatement(
                    getStatement(INSERT_STATUS));
                for (ListEntry<BuildLifeStatus> newEntry : statusList.getArray()) {
                    int col = 0;
                    BuildLifeStatus status = newEntry.getTarget();

                    col++;  stmt.setLong (col, buildLifeId);
                    // The entry's list index is stored with each row, keeping the order of
                    // statuses.
                    col++;  stmt.setInt  (col, newEntry.getIndex());
                    col++;  stmt.setLong (col, status.statusHandle.getId());

                    BuildLifeStatusOrigin origin = status.getOrigin();
                    // Exactly one of the three origin columns gets a value and the other two are
                    // nulls, matching the precedence used when restoring.
                    if (origin instanceof BuildLifeStatusOriginJobTrace) {
                        BuildLifeStatusOriginJobTrace originJt = (BuildLifeStatusOriginJobTrace) origin;
                        col++;  stmt.setLong   (col, originJt.jobTraceHandle.getId());
                        col++;  stmt.setString (col, null);
                        col++;  DaoSqlHelper.setLong (stmt, col, (Long) null);
                    }
                    else if (origin instanceof BuildLifeStatusOriginExternal) {
                        BuildLifeStatusOriginExternal originEx = (BuildLifeStatusOriginExternal) origin;
                        col++;  DaoSqlHelper.setLong (stmt, col, (Long) null);
                        col++;  stmt.setString (col, originEx.getMessage());
                        col++;  DaoSqlHelper.setLong (stmt, col, (Long) null);
                    }
                    else if (origin instanceof BuildLifeStatusOriginUser) {
                        BuildLifeStatusOriginUser originUser = (BuildLifeStatusOriginUser) origin;
                        col++;  DaoSqlHelper.setLong (stmt, col, (Long) null);
                        col++;  stmt.setString (col, null);
                        col++;  DaoSqlHelper.setLong (stmt, col, originUser.getUser().getId());
                    }
                    else {
                        throw new PersistenceException("Build life status does not have a valid origin.");
                    }

                    // The assignment date must be non-null because getTime is called on it.
                    col++;  stmt.setTimestamp (col,
                                new Timestamp(status.getDateAssigned().getTime()));

                    stmt.executeUpdate();
                    status.storeOriginalState();

                }
                close(stmt);
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e);
            }
            finally {
                close(stmt);
            }
        }
    }

    public BuildLifeStamp[] restoreStampArrayForBuildLife(Handle buildLifeHandle)
        throws PersistenceException {

        BuildLifeStamp[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BuildLifeStamp> list = new ArrayList<BuildLifeStamp>();

        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_STAMP_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong   (1, buildLifeHandle.getId());

            rs = stmt.executeQuery();

            // Positional columns: id, version, stamp value, stamp date, job trace, user.
            while (rs.next()) {
                int col = 0;
                col++;  long id = rs.getLong(col);
                col++;  int version = rs.getInt(col);
                col++;  String stampValue = rs.getString(col);
                col++;  Date stampDate = rs.getTimestamp(col);
                col++;  Handle jobTraceHandle = DaoSqlHelper.readHandle(rs, BuildLifeJobTrace.class, col);
                col++;  Handle userHandle = DaoSqlHelper.readHandle(rs, UBuildUser.class, col);

                BuildLifeStampOrigin origin;
                // A job trace origin wins over a user origin; a row with neither aborts the
                // restore.
                if (jobTraceHandle != null) {
                    origin = new BuildLifeStampOriginJobTrace(jobTraceHandle);
                }
                else if (userHandle != null) {
                    origin = new BuildLifeStampOriginUser(userHandle);
                }
                else {
                    throw new PersistenceException("Build life stamp does not have a valid origin.");
                }

                BuildLifeStamp stamp = new BuildLifeStamp(stampValue, stampDate, origin);
                stamp.storeOriginalState();
                list.add(stamp);
            }

            result = new BuildLifeStamp[list.size()];
            list.toArray(result);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring stamps for a build!", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    private void storeBuildLifeStampArray(long buildLifeId, PersistentList<BuildLifeStamp> stampList)
        throws PersistenceException {

        PreparedStatement stmt = null;

        // Like the status list, any change rewrites all stamps: delete every row for the build
        // life, then insert each current entry with its index.
        if (stampList.getInsertedArray().length > 0 ||
            stampList.getUpdatedArray().length > 0 ||
            stampList.getDeletedArray().length > 0) {

            try {
                stmt = getConnection().prepareStatement(
                    getStatement(DELETE_STAMP_ARRAY_FOR_BUILD_LIFE));
                stmt.setLong   (1, buildLifeId);
                stmt.executeUpdate();
                close(stmt);

                stmt = getConnection().prepareStatement(
                    getStatement(INSERT_STAMP));
                for (ListEntry<BuildLifeStamp> newEntry : stampList.getArray()) {
                    int col = 0;
                    BuildLifeStamp stamp = newEntry.getTarget();

                    col++;  stmt.setLong (col, buildLifeId);
                    col++;  stmt.setInt  (col, newEntry.getIndex());
                    col++;  stmt.setString (col, stamp.stampValue);
                    col++;  stmt.setTimestamp (col, new Timestamp(
                                    stamp.getStampDate().getTime()));

                    // Only the job trace and user origins are stored; any other origin type aborts
                    // with an exception.
                    if (stamp.getOrigin() instanceof BuildLifeStampOriginJobTrace) {
                        BuildLifeStampOriginJobTrace origin = (BuildLifeStampOriginJobTrace)
                                    stamp.getOrigin();
                        col++;  DaoSqlHelper.setLong (stmt, col, origin.getJobTrace().getId());
                        col++;  DaoSqlHelper.setLong (stmt, col, (Long) null);
                    }
                    else if (stamp.getOrigin() instanceof BuildLifeStampOriginUser) {
                        BuildLifeStampOriginUser origin = (BuildLifeStampOriginUser)
                                    stamp.getOrigin();
                        col++;  DaoSqlHelper.setLong (stmt, col, (Long) null);
                        col++;  DaoSqlHelper.setLong (stmt, col, origin.getUser().getId());
                    }
                    else {
                        throw new PersistenceException("Unrecognized build life stamp origin to persist: " +
                                stamp.getOrigin());
                    }

                    stmt.executeUpdate();
                    stamp.storeOriginalState();

                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e);
            }
            finally {
                close(stmt);
            }
        }
    }

    /**
     * Properties are written incrementally: only the inserted, updated and deleted entries
     * recorded by the map are applied, each kind through its own statement.
     */
    private void storeBuildLifePropMap(long buildLifeId, PersistentMap<String, PropertyValue> propMap) throws PersistenceException {
        MapEntry<String, PropertyValue>[] newEntries = propMap.getInsertedArray();
        MapEntry<String, PropertyValue>[] updatedEntries = propMap.getUpdatedArray();
        MapEntry<String, PropertyValue>[] deletedEntries = propMap.getDeletedArray();

        PreparedStatement stmt = null;
        try {
                stmt = getConnection().prepareStatement(getStatement(INSERT_PROP));
                for (MapEntry<String, PropertyValue> entry : newEntries) {
                    PropertyValue propertyValue = entry.getValue();
                        int col = 0;
                    col++;  stmt.setLong   (col, buildLifeId);
                    col++;  stmt.setString (col, entry.getKey());
                    // setShortAndLongValues gets the stored value with a limit of 255 and returns
                    // the last column it filled, so the following col++ lands after it;
                    // restoreAllBuildLifeProps reads a short column and falls back to a CLOB
                    // column.
                    col++;  col = DaoSqlHelper.setShortAndLongValues(stmt, col, propertyValue.getStoredValue(), 255);
                    // The secure flag is stored as 1 or 0 and read back as secure only when the
                    // column equals 1.
                    col++;  stmt.setInt    (col, propertyValue.isSecure() ? 1 : 0);
                    stmt.executeUpdate();
                }

                close(stmt);

                // In the update the new value and secure flag come first, and the build life id
                // and property name follow as the key of the row.
                stmt = getConnection().prepareStatement(getStatement(UPDATE_PROP));
                for (MapEntry<String, PropertyValue> entry : updatedEntries) {
                    PropertyValue propertyValue = entry.getValue();
                        int col = 0;
                        col++;  col = DaoSqlHelper.setShortAndLongValues(stmt, col, propertyValue.getStoredValue(), 255);
                        col++;  stmt.setInt (col, propertyValue.isSecure() ? 1 : 0);
                        col++;  stmt.setLong (col, buildLifeId);
                        col++;  stmt.setString (col, entry.getKey());
                        stmt.executeUpdate();
                }

                close(stmt);

                // Deletion is keyed by build life id and property name.
                stmt = getConnection().prepareStatement(getStatement(DELETE_PROP));
                for (MapEntry<String, PropertyValue> entry : deletedEntries) {
                        int col = 0;
                        col++;  stmt.setLong (col, buildLifeId);
                        col++;  stmt.setString (col, entry.getKey());
                        stmt.executeUpdate();
                }
        }
        catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e);
        }
        finally {
                close(stmt);
        }
    }

    public BuildLifeLabel[] restoreLabelArrayForBuildLife(Handle buildLifeHandle) throws PersistenceException {
            BuildLifeLabel[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BuildLifeLabel> list = new ArrayList<BuildLifeLabel>();

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_LABEL_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong (1, buildLifeHandle.getId());

            rs = stmt.executeQuery();
            // Columns by position: label, assigning user, time assigned. The time must be non-null
            // because getTime is called on it.
            while (rs.next()) {
                BuildLifeLabel label;
                    int col = 0;
                label = new BuildLifeLabel();
                col++;  label.labelHandle = DaoSqlHelper.readHandle(rs, Label.class, col);
                    col++;  label.userHandle = DaoSqlHelper.readHandle(rs, UBuildUser.class, col);
                col++;  Timestamp timeAssigned = rs.getTimestamp(col);
                    label.dateAssigned = new Date(timeAssigned.getTime());

                list.add(label);
                label.storeOriginalState();
            }
            result = new BuildLifeLabel[list.size()];
            list.toArray(result);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring build life labels.", e);
        }
            finally {
            close(rs, stmt);
        }

        return result;
    }

    private void storeBuildLifeLabels(BuildLife buildLife, PersistentSet<BuildLifeLabel> labels) throws PersistenceException {
        Set<BuildLifeLabel> newEntries = labels.getInsertedSet();
            Set<BuildLifeLabel> deletedEntries = labels.getDeletedSet();

            PreparedStatement stmt = null;
            PreparedStatement deleteStmt = null;

            // The profile is needed because label rows are addressed by profile id and label id.
            BuildProfile buildProfile = buildLife.getProfile();
        try {
            // Both statements are prepared once and reused for every label.
            deleteStmt = getConnection().prepareStatement(getStatement(DELETE_PRIOR_LABELS));
            stmt = getConnection().prepareStatement(getStatement(INSERT_LABEL));

            // Before a label is inserted, every row for the same profile and label is deleted, so
            // within one profile a label ends up on only the build life written last.
            for (BuildLifeLabel label : newEntries) {
                    int col = 0;
                col++;  deleteStmt.setLong (col, buildProfile.getId());
                col++;  deleteStmt.setLong (col, label.labelHandle.getId());
                deleteStmt.executeUpdate();

                    col = 0;
                col++;  stmt.setLong (col, buildProfile.getId());
                col++;  stmt.setLong (col, label.labelHandle.getId());
                col++;  stmt.setLong (col, buildLife.getId());
                col++;  stmt.setLong (col, label.userHandle.getId());
                col++;  DaoSqlHelper.setTimestamp(stmt, col, label.dateAssigned);
                stmt.executeUpdate();

                label.storeOriginalState();
            }

            // A removed label is deleted by profile id and label id as well, not by build life id.
            for (BuildLifeLabel label : deletedEntries) {
                int col = 0;
                col++;  deleteStmt.setLong (col, buildProfile.getId());
                col++;  deleteStmt.setLong (col, label.labelHandle.getId());
                deleteStmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
            finally {
            close(deleteStmt);
            close(stmt);
        }
    }

    public PersistentHashMap<String, PropertyValue> restoreAllBuildLifeProps(Handle buildLifeHandle) throws PersistenceException {
            PersistentHashMap<String, PropertyValue> result = null;
            // A null handle gives null, not an empty map.
            if (buildLifeHandle == null) {
                return result;
            }

            PreparedStatement stmt = null;
            ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPS_FOR_BUILD_LIFE));
            stmt.setLong(1, buildLifeHandle.getId());

            Map<String, PropertyValue> name2value = new HashMap<String, PropertyValue>();
            String name = null;
            String value = null;
            boolean secure = false;
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The first column is not read; name is column 2, the short value column 3 and the
                // long value column 4.
                name = rs.getString(2);
                    value = rs.getString(3);

                    // if the first column returned null make an attempt to read in the long value
                    if (value == null) {
                        value = DaoSqlHelper.readClobAsString(rs, 4);
                    }

            secure = (rs.getInt(5) == 1);
                    // Rows with the same name overwrite earlier ones in the map, so the last row
                    // wins.
                    name2value.put(name, new PropertyValue(value, true, secure));
                }
                    // No rows give an empty map rather than null.
                    result = new PersistentHashMap<String, PropertyValue>(name2value);
        }
            catch (Exception e) {
                    throw new PersistenceException("Error restoring object", e);
        }
            finally {
                    close(rs, stmt);
            }
        return result;
    }

    /**
     * Gets all parent build lifes of the given build life.
     *
     * @throws PersistenceException
     */
    public CodestationCompatibleBuildLife[] lazyRestoreParentsForBuildLife(Handle buildLifeHandle)
    throws PersistenceException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CodestationCompatibleBuildLife> list = new ArrayList<CodestationCompatibleBuildLife>();

        BuildLife buildLife = (BuildLife) buildLifeHandle.dereference();
        Authority.getInstance().assertPermission(buildLife.getProjectHandle(), UBuildAction.PROJECT_VIEW);

        try {
            Long lifeId = buildLifeHandle.getId();
            // The statement is chosen by the handle's target class: BuildLife or a subclass, or
            // any other class.
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_BUILD_LIFE));
            }
            else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE));
            }
            stmt.setLong(1, lifeId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int col = 0;
                col++;
                Long dependentBuildLifeId = rs.getLong(col);
                col++;
                int depVer = rs.getInt(col);
                col++;
                Long dependencyLifeId = rs.getLong(col);

                // Each parent is loaded through restoreParentBuildLifeForBuildLife from the id in
                // the first column.
                list.add(restoreParentBuildLifeForBuildLife(dependentBuildLifeId));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring parents for a buildlife", e);
        }
        finally {
            close(rs, stmt);
        }

        CodestationCompatibleBuildLife[] result =
            new CodestationCompatibleBuildLife[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Returns true if the given build life is in use.
     *
     * @param buildLifeHandle handle for the build life to check
     * @return true if in use, false otherwise
     * @throws PersistenceException
     */
    public Boolean isBuildLifeInUse(Handle buildLifeHandle) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A handle without an id counts as not in use, and no query runs.
        if ( buildLifeHandle.getId() == null ) {
            return false;
        }

        try {
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_PARENT_COUNT_FOR_BUILD_LIFE));
            }
            else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_PARENT_COUNT_FOR_CODESTATION_BUILD_LIFE));
            }
            stmt.setLong(1, buildLifeHandle.getId());
            rs = stmt.executeQuery();
            rs.next();
            // The first column of the single result row is the parent count; any count above zero
            // means some build life depends on this one.
            int numberOfParents = DaoSqlHelper.readInteger(rs, 1);
            return numberOfParents > 0;
        }
        catch (Exception e) {
            throw new PersistenceException("Error checking if a build life is in use.", e);
        }
        finally {
            close(rs, stmt);
        }
    }

    /**
     * Gets the handles of all parent build lifes of the given build life.
     *
     * @throws PersistenceException
     */
    public Handle[] restoreParentsForBuildLife(Handle buildLifeHandle)
                    throws PersistenceException {

            Handle[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Handle> list = new ArrayList<Handle>();

        // A handle without an id gives an empty array, not null.
        if ( buildLifeHandle.getId() == null ) {
            return new Handle[0];
        }

        try {
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_BUILD_LIFE));
            }
            else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_PARENTS_FOR_CODESTATION_BUILD_LIFE));
            }
            stmt.setLong(1, buildLifeHandle.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                    // Every parent is returned as a BuildLife handle built from the first column.
                    Handle parentHandle = DaoSqlHelper.readHandle(rs, BuildLife.class, 1);
                list.add(parentHandle);
            }
            result = new Handle[list.size()];
            list.toArray(result);
        }
            catch (Exception e) {
                    throw new PersistenceException(
                                    "Error restoring parents for a buildlife", e);
            }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Gets all parent build lifes of the given build life that are active.
     *
     * @throws PersistenceException
     */
    public Handle[] restoreActiveParentsForBuildLife(Handle buildLifeHandle)
                    throws PersistenceException {

            Handle[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Handle> list = new ArrayList<Handle>();

        if ( buildLifeHandle.getId() == null ) {
            return new Handle[0];
        }

        try {
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                // The active and inactive variants look up their statement keys as inline strings
                // rather than constants.
                stmt = getConnection().prepareStatement(getStatement("RESTORE_ACTIVE_PARENTS_FOR_BUILD_LIFE"));
            }
            else {
                stmt = getConnection().prepareStatement(getStatement("RESTORE_ACTIVE_PARENTS_FOR_CODESTATION_BUILD_LIFE"));
            }
            stmt.setLong(1, buildLifeHandle.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                    Handle parentHandle = DaoSqlHelper.readHandle(rs, BuildLife.class, 1);
                list.add(parentHandle);
            }
            result = new Handle[list.size()];
            list.toArray(result);
        }
            catch (Exception e) {
                    throw new PersistenceException(
                                    "Error restoring parents for a buildlife", e);
            }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Gets all parent build lifes of the given build life that are no longer active.
     *
     * @throws PersistenceException
     */
    public Handle[] restoreInactiveParentsForBuildLife(Handle buildLifeHandle)
                    throws PersistenceException {

            Handle[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Handle> list = new ArrayList<Handle>();

        if ( buildLifeHandle.getId() == null ) {
            return new Handle[0];
        }

        try {
            if (BuildLife.class.isAssignableFrom(buildLifeHandle.getTargetClass())) {
                stmt = getConnection().prepareStatement(getStatement("RESTORE_INACTIVE_PARENTS_FOR_BUILD_LIFE"));
            }
            else {
                stmt = getConnection().prepareStatement(getStatement("RESTORE_INACTIVE_PARENTS_FOR_CODESTATION_BUILD_LIFE"));
            }
            stmt.setLong(1, buildLifeHandle.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                Handle parentHandle = DaoSqlHelper.readHandle(rs, BuildLife.class, 1);
                list.add(parentHandle);
            }
            result = new Handle[list.size()];
            list.toArray(result);
        }
            catch (Exception e) {
                    throw new PersistenceException(
                                    "Error restoring parents for a build life", e);
            }
        finally {
            close(rs, stmt);
        }

        return result;
    }

    public BuildLifeNote[] restoreAllNotesForBuildLife(Handle buildLifeHandle)
                    throws PersistenceException {

            ClassMetaData<BuildLifeNote> md = ClassMetaData.get(BuildLifeNote.class);
            FieldMetaData fmd = null;
            BuildLifeNote[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LinkedList<BuildLifeNote> list = new LinkedList<BuildLifeNote>();

        // A null handle or id gives an empty array.
        if (buildLifeHandle == null || buildLifeHandle.getId() == null) {
            return new BuildLifeNote[0];
        }

        try {
            BuildLifeNote note;
            stmt = getConnection().prepareStatement(getStatement(RESTORE_NOTES_FOR_BUILD_LIFE));
            stmt.setLong (1, buildLifeHandle.getId());

            rs = stmt.executeQuery();
            while (rs.next()) {
                    note = new BuildLifeNote();
            int seq = rs.getInt("SEQ");
            Handle userHandle = DaoSqlHelper.readHandle(rs, UBuildUser.class, "USER_ID");
            Date creationTime = null;
            Timestamp t = rs.getTimestamp("CREATE_DATE");
            if (t != null) {
                    creationTime = new Date(t.getTime());
            }
            String content = rs.getString("CONTENT");
                    // Content, creation time and author handle are set through ClassMetaData by
                    // field name, so renaming those fields in BuildLifeNote breaks this lookup.
                    fmd = md.getFieldMetaData("content");
                    fmd.injectValue(note, content);
                    fmd = md.getFieldMetaData("creationTime");
                    fmd.injectValue(note, creationTime);
                    fmd = md.getFieldMetaData("userHandle");
                    fmd.injectValue(note, userHandle);
                    // SEQ places each note: a value above the current size appends, otherwise the
                    // note is inserted at that index. Example: rows arriving with SEQ 2 then 0
                    // give first [n2], then [n0, n2].
                    if (seq > list.size()) {
                            list.add(note);
                }
                    else {
                            list.add(seq, note);
                    }
                    note.storeOriginalState();
            }
            result = new BuildLifeNote[list.size()];
            list.toArray(result);
        }
            catch (Exception e) {
            throw new PersistenceException("Error restoring parents for a buildlife", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    private void storeBuildLifeNoteArray(long buildLifeId, PersistentList<BuildLifeNote> noteList)
    throws PersistenceException {

        // Notes are stored incrementally; each row is keyed by build life id and the entry's list
        // index.
        ListEntry<BuildLifeNote>[] newEntries = noteList.getInsertedArray();
        ListEntry<BuildLifeNote>[] updatedEntries = noteList.getUpdatedArray();
        ListEntry<BuildLifeNote>[] deletedEntries = noteList.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_NOTE));
            for (ListEntry<BuildLifeNote> newEntry : newEntries) {
                BuildLifeNote note;
                int col = 0;
                note = newEntry.getTarget();
                col++;  stmt.setLong   (col, buildLifeId);
                col++;  stmt.setInt    (col, newEntry.getIndex());
                // A missing author or creation date is written as a typed SQL null so the
                // placeholders stay aligned.
                if (note.getAuthor() != null) {
                    col++;  stmt.setLong (col, note.getAuthor().getId());
                }
                else {
                    col++;  stmt.setNull (col, Types.NUMERIC);
                }
                if (note.getCreationDate() != null) {
                    col++;  stmt.setTimestamp(col, new Timestamp(note.getCreationDate().getTime()));
                }
                else {
                    col++;  stmt.setNull (col, Types.TIMESTAMP);
                }
                col++;  stmt.setString (col, note.getContent());
                stmt.executeUpdate();
                note.storeOriginalState();
            }

            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(UPDATE_NOTE));
            for (ListEntry<BuildLifeNote> updatedEntrie : updatedEntries) {
                int col = 0;
                BuildLifeNote note = updatedEntrie.getTarget();
                if (note.getAuthor() != null) {
                    col++;  stmt.setLong (col, note.getAuthor().getId());
                }
                else {
                    col++;  stmt.setNull (col, Types.NUMERIC);
                }
                if (note.getCreationDate() != null) {
                    col++;  stmt.setTimestamp(col, new Timestamp(note.getCreationDate().getTime()));
                }
                else {
                    col++;  stmt.setNull (col, Types.TIMESTAMP);
                }
                col++;  stmt.setString (col, note.getContent());
                // In the update the data columns come first and the key, build life id and index,
                // last.
                col++;  stmt.setLong   (col, buildLifeId);
                col++;  stmt.setInt    (col, updatedEntrie.getIndex());
                stmt.executeUpdate();
                note.storeOriginalState();
            }

            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_NOTE));
            // Deleted entries are removed by build life id and index only.
            for (ListEntry<BuildLifeNote> deletedEntrie : deletedEntries) {
                int col = 0;
                col++;  stmt.setLong   (col, buildLifeId);
                col++;  stmt.setInt    (col, deletedEntrie.getIndex());
                stmt.executeUpdate();
            }
        }
    catch (Exception e) {
        throw new PersistenceException("Error storing object in database", e);
    }
    finally {
            close(stmt);
        }
    }


    public BuildLifeLink[] restoreAllLinksForBuildLife(Handle buildLifeHandle)
                    throws PersistenceException {

            ClassMetaData<BuildLifeLink> md = ClassMetaData.get(BuildLifeLink.class);
            FieldMetaData fmd = null;
            BuildLifeLink[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LinkedList<BuildLifeLink> list = new LinkedList<BuildLifeLink>();

        // A null handle or id gives an empty array.
        if ( buildLifeHandle == null || buildLifeHandle.getId() == null ) {
            return new BuildLifeLink[0];
        }

        try {
            BuildLifeLink link;
            stmt = getConnection().prepareStatement(getStatement(RESTORE_LINKS_FOR_BUILD_LIFE));
            stmt.setLong (1, buildLifeHandle.getId());

            rs = stmt.executeQuery();
            while (rs.next()) {
                link = new BuildLifeLink();
                int seq = rs.getInt("SEQ");
                String url = rs.getString("LINK_URL");
                String name = rs.getString("LINK_NAME");
                String description = rs.getString("DESCRIPTION");
                // URL, name and description are set through ClassMetaData by field name, so these
                // strings must match the field names in BuildLifeLink.
                fmd = md.getFieldMetaData("url");
                fmd.injectValue(link, url);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(link, name);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(link, description);
                // Same SEQ placement as for notes: a value beyond the current size appends,
                // otherwise the link is inserted at that index.
                if (seq > list.size()) {
                    list.add(link);
                }
                else {
                    list.add(seq, link);
                }
                link.storeOriginalState();
            }
            result = new BuildLifeLink[list.size()];
            list.toArray(result);
        }
            catch (Exception e) {
            throw new PersistenceException(
                            "Error restoring links for a build life", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    private void storeBuildLifeLinkArray(long buildLifeId, PersistentList<BuildLifeLink> linkList)
    throws PersistenceException {
        // Links are stored incrementally, keyed by build life id and list index, like notes.
        ListEntry<BuildLifeLink>[] newEntries = linkList.getInsertedArray();
        ListEntry<BuildLifeLink>[] updatedEntries = linkList.getUpdatedArray();
        ListEntry<BuildLifeLink>[] deletedEntries = linkList.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_LINK));
            for (ListEntry<BuildLifeLink> newEntry : newEntries) {
                int col = 0;
                BuildLifeLink link = newEntry.getTarget();
                col++;  stmt.setLong   (col, buildLifeId);
                col++;  stmt.setInt    (col, newEntry.getIndex());
                col++;  stmt.setString (col, link.getUrl());
                col++;  stmt.setString (col, link.getName());
                col++;  stmt.setString (col, link.getDescription());

                stmt.executeUpdate();
                link.storeOriginalState();
            }
            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(UPDATE_LINK));
            for (ListEntry<BuildLifeLink> updatedEntry : updatedEntries) {
            int col = 0;
            BuildLifeLink link = updatedEntry.getTarget();
            col++;  stmt.setString (col, link.getUrl());
            col++;  stmt.setString (col, link.getName());
            col++;  stmt.setString (col, link.getDescription());
            // The build life id and index are bound last as the key of the row to update.
            col++;  stmt.setLong   (col, buildLifeId);
            col++;  stmt.setInt    (col, updatedEntry.getIndex());

            stmt.executeUpdate();
            link.storeOriginalState();
            }

            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_LINK));
            for (ListEntry<BuildLifeLink> deletedEntry : deletedEntries) {
                int col = 0;
                col++;  stmt.setLong   (col, buildLifeId);
                col++;  stmt.setInt    (col, deletedEntry.getIndex());
                stmt.executeUpdate();
            }
        }
    catch (Exception e) {
        throw new PersistenceException("Error storing object in database", e);
    }
    finally {
            close(stmt);
        }
    }

       /**
         * Helper method to delete a workflow summary for a build lifeId
         *
         * @throws PersistenceException
         */
        private void deleteBuildWorkflowSummary(long buildLifeId)
                        throws PersistenceException {
                // Called by delete before the main row is removed; the build life id is the only
                // parameter.
                PreparedStatement stmt = null;

                try {
                        stmt = getConnection().prepareStatement(
                                        getStatement(DELETE_BUILD_WORKFLOW_SUMMARY));

                        stmt.setLong(1, buildLifeId);

                        stmt.executeUpdate();
                }
                catch (Exception e) {
                        throw new PersistenceException(
                                        "Error removing workflow summary for buildlife.id = '"
                                                        + buildLifeId + "' from the database: "
                                                        + e.getMessage(), e);
                }
                finally {
                        close(stmt);
                }
        }



        /**
         * Helper method to delete all stamps for a build lifeId
         *
         * @throws PersistenceException
         */
        private void deleteStampsForBuildlife(long buildLifeId)
                        throws PersistenceException {
                // Uses the same statement key as the stamp rewrite in storeBuildLifeStampArray,
                // removing every stamp row of the build life.
                PreparedStatement stmt = null;

                try {
                        stmt = getConnection().prepareStatement(
                                        getStatement(DELETE_STAMP_ARRAY_FOR_BUILD_LIFE));

                        stmt.setLong(1, buildLifeId);

                        stmt.executeUpdate();
                }
                catch (Exception e) {
                        throw new PersistenceException(
                                        "Error removing stamps for buildlife.id = '"
                                         + buildLifeId
                                                        + "' from the database: "
                                                        + e.getMessage(), e);
                }
                finally {
                        close(stmt);
                }
        }

        /**
         * Helper method to delete all statuses for a build lifeId
         *
         * @throws PersistenceException
         */
        private void deleteStatusesForBuildlife(long buildLifeId)
                        throws PersistenceException {
                // Uses the same statement key as the status rewrite, removing every status row of
                // the build life.
                PreparedStatement stmt = null;

                try {
                        stmt = getConnection().prepareStatement(
                                        getStatement(DELETE_STATUS_ARRAY_FOR_BUILD_LIFE));

                        stmt.setLong(1, buildLifeId);

                        stmt.executeUpdate();
                }
                catch (Exception e) {
                        throw new PersistenceException(
                                        "Error removing statuses for buildlife.id = '"
                                                        + buildLifeId
                                                        + "' from the database: "
                                                        + e.getMessage(), e);
                }
                finally {
                        close(stmt);
                }
        }

    /**
     * gives you the dep life of the buildlife.
     *
     */
    public CodestationCompatibleBuildLife[] restoreDependencyArrayForBuildLife(Handle buildLifeHandle)
    throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CodestationCompatibleBuildLife> list = new ArrayList<CodestationCompatibleBuildLife>();
        // Build life dependencies are restored through this DAO, and codestation dependencies
        // through the DAO registered for CodestationBuildLife.
        BuildLifeDaoSql blDaoSql = this;
        CodestationBuildLifeDaoSql cblDao = (CodestationBuildLifeDaoSql) Dao.getDao(CodestationBuildLife.class);

        CodestationCompatibleBuildLife[] result = null;
        // The handle must point at a BuildLife, whose project is checked for PROJECT_VIEW before
        // the query.
        BuildLife buildLife = (BuildLife) buildLifeHandle.dereference();
        Authority.getInstance().assertPermission(buildLife.getProjectHandle(), UBuildAction.PROJECT_VIEW);

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_DEPENDENCY_ARRAY_FOR_BUILD_LIFE));
            stmt.setLong (1, buildLifeHandle.getId());

            rs = stmt.executeQuery();

            while (rs.next()) {
            CodestationCompatibleBuildLife depLife = null;
            // Each row names its dependency in one of two columns; DEPENDENCY_ID is checked first.
            // If both are null, depLife stays null and a null element is added to the result.
            Long dependencyLifeId = DaoSqlHelper.readLong(rs, "DEPENDENCY_ID");
                // first see if this is a non codestation buildlife dependency
            if (dependencyLifeId != null) {
                depLife = blDaoSql.restoreDependencyBuildLifeForBuildLife(dependencyLifeId);
            }
            else {
                dependencyLifeId = DaoSqlHelper.readLong(rs, "DEPENDENCY_CS_BUILD_LIFE_ID");
                // if this is a codestation buildlife dependency
                if (dependencyLifeId != null) {
                    depLife = cblDao.restoreDependencyBuildLifeForBuildLife(dependencyLifeId);
                }
            }
            list.add(depLife);
        }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring dependency life for a build!", e);
        }
        finally {
            close(rs, stmt);
        }
        result = new CodestationCompatibleBuildLife[list.size()];
        list.toArray(result);

        return result;
    }

    private void storeBuildLifeDependencyArray(long buildLifeId,
    PersistentList<CodestationCompatibleBuildLife> dependencyList)
    throws PersistenceException {

        // Dependencies are stored incrementally, keyed by build life id and list index.
        ListEntry<CodestationCompatibleBuildLife>[] newEntries = dependencyList.getInsertedArray();
        ListEntry<CodestationCompatibleBuildLife>[] updatedEntries = dependencyList.getUpdatedArray();
        ListEntry<CodestationCompatibleBuildLife>[] deletedEntries = dependencyList.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_DEPENDENCY));
            for (ListEntry<CodestationCompatibleBuildLife> newEntry : newEntries) {
                int col = 0;
                Persistent dependency = (Persistent) newEntry.getTarget();
                col++;  stmt.setLong (col, buildLifeId);
                col++;  stmt.setInt  (col, newEntry.getIndex());
                // The exact class is compared, so only BuildLife itself fills the build life
                // column; any other class, subclasses included, fills the codestation column. The
                // column not used gets a NUMERIC null.
                if (dependency.getClass().equals(BuildLife.class)) {
                    col++;  stmt.setLong(col, dependency.getId());
                    col++;  stmt.setNull(col, Types.NUMERIC);
                }
                else {
                    col++;  stmt.setNull(col, Types.NUMERIC);
                    col++;  stmt.setLong(col, dependency.getId());
                }
                stmt.executeUpdate();
            }

            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(UPDATE_DEPENDENCY));
            // Updates write both dependency columns, one of them null, then the build life id and
            // index as the key.
            for (ListEntry<CodestationCompatibleBuildLife> updatedEntrie : updatedEntries) {
                int col = 0;
                Persistent dependency = (Persistent) updatedEntrie.getTarget();
                if (dependency.getClass().equals(BuildLife.class)) {
                    col++;  stmt.setLong(col, dependency.getId());
                    col++;  stmt.setNull(col, Types.NUMERIC);
                }
                else {
                    col++;  stmt.setNull(col, Types.NUMERIC);
                    col++;  stmt.setLong(col, dependency.getId());
                }
                col++;  stmt.setLong(col, buildLifeId);
                col++;  stmt.setInt(col, updatedEntrie.getIndex());

                stmt.executeUpdate();
            }

            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_DEPENDENCY));
            // Deleted entries are removed by build life id and index.
            for (ListEntry<CodestationCompatibleBuildLife> deletedEntrie : deletedEntries) {
                int col = 0;
                col++;  stmt.setLong(col, buildLifeId);
                col++;  stmt.setInt(col, deletedEntrie.getIndex());

                stmt.executeUpdate();
            }
        }
    catch (Exception e) {
        throw new PersistenceException("Error storing object in database", e);
    }
    finally {
        close(stmt);
        }
    }
}
