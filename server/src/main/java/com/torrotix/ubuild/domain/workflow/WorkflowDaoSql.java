/*
 * Stores and loads Workflow objects in SQL tables and runs the workflow queries the application
 * needs. insert and update write one row that holds column values plus the whole object as XML,
 * then, under the workflow's lock, write its two property collections: an ordered list kept by
 * position and a name-to-value map. restore(ResultSet) reverses this, first unmarshalling the XML
 * and then overwriting it with the column values, and attaches lazy collections whose delegates
 * call restoreAllProperties and restoreAllWorkflowProps. Most query methods first assert project
 * permissions through Authority. The paged queries use scrollable result sets to jump to a page
 * and then count all rows. Multi-row methods call restore repeatedly until it returns null.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.LazyPersistentHashMap;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.ubuild.dashboard.OriginatingWorkflowSummary;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryResultsSorter;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.workflow.template.ProcessTemplateUsageQueryFilter;
import com.torrotix.ubuild.domain.workflow.template.ProcessTemplateUsageQueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * SQL-backed DAO for Workflow; the string constants are keys that getStatement and the inherited
 * restore helpers resolve into statement text, so the placeholders bound below must match that
 * text in count and order.
 */
public class WorkflowDaoSql
    extends DaoSql<Workflow> {
    // **********************************************************************
    // Constants
    // **********************************************************************

    /**
     * Log4j logger
     */
    private static final Logger log = Logger.getLogger(WorkflowDaoSql.class
        .getName());

    /**
     * Keys for the whole-workflow row queries, used through the inherited restoreAll,
     * restoreSingle and restoreFirst helpers or through getStatement.
     */
    private static final String RESTORE_ALL = "RESTORE_ALL";
    private static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_WORKFLOW_TEMPLATE = "RESTORE_ALL_FOR_WORKFLOW_TEMPLATE";
    private static final String RESTORE_ALL_ACTIVE_FOR_PROJECT = "RESTORE_ALL_ACTIVE_FOR_PROJECT";
    private static final String RESTORE_ALL_ORIGINATING_ACTIVE_FOR_PROJECT = "RESTORE_ALL_ORIGINATING_ACTIVE_FOR_PROJECT";
    private static final String RESTORE_ALL_EXECUTABLE_FOR_PROJECT = "RESTORE_ALL_EXECUTABLE_FOR_PROJECT";
    private static final String RESTORE_FOR_PROJECT_AND_WORKFLOW_NAME = "RESTORE_FOR_PROJECT_AND_WORKFLOW_NAME";
    private static final String RESTORE_FOR_RESOURCE_ID = "RESTORE_FOR_RESOURCE_ID";
    private static final String RESTORE_PREFLIGHT_ORIGINAL_WORKFLOWS_FOR_USER = "RESTORE_PREFLIGHT_ORIGINAL_WORKFLOWS_FOR_USER";
    private static final String RESTORE_PREFLIGHT_COPY_FOR_ORIGINAL_ID = "RESTORE_PREFLIGHT_COPY_FOR_ORIGINAL_ID";

    /**
     * Keys for optional WHERE fragments that generateWorkflowFilter appends, each one only when
     * its matching user filter is not blank.
     */
    private static final String WORKFLOW_NAME_FILTER = "WORKFLOW_NAME_FILTER";
    private static final String WORKFLOW_DESC_FILTER = "WORKFLOW_DESC_FILTER";
    private static final String WORKFLOW_PROJECT_FILTER = "WORKFLOW_PROJECT_FILTER";

    /**
     * Base query and appendable fragments for the originating-workflow summary page; the FILTER
     * fragments are added once per active filter and at most one ORDER fragment is added, followed
     * by ASC or DESC.
     */
    private static final String ORIGINATING_WORKFLOW_SUMMARIES_FOR_PROJECT = "ORIGINATING_WORKFLOW_SUMMARIES_FOR_PROJECT";
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_WF_NAME = "ORIG_WF_SUM_FOR_PROJ_FILTER_WF_NAME";
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_WF_DESCRIPTION = "ORIG_WF_SUM_FOR_PROJ_FILTER_WF_DESCRIPTION";
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STAMP = "ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STAMP";
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_BW_STATUS = "ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STATUS";
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_WF_NAME = "ORIG_WF_SUM_FOR_PROJ_ORDER_WF_NAME";
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_WF_DESCRIPTION = "ORIG_WF_SUM_FOR_PROJ_ORDER_WF_DESCRIPTION";
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STAMP = "ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STAMP";
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STATUS = "ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STATUS";
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_BL_END_DATE = "ORIG_WF_SUM_FOR_PROJ_ORDER_BL_END_DATE";

    private static final String FILTERED_AND_PAGED_ORIGINATING_WORKFLOWS_BY_NAME = "FILTERED_AND_PAGED_ORIGINATING_WORKFLOWS_BY_NAME";
    private static final String RESTORE_WITH_FILTER = "RESTORE_WITH_FILTER";

    /**
     * Statements for the name-to-value property map, written by storeWorkflowPropMap and read by
     * restoreAllWorkflowProps.
     */
    private static final String INSERT_PROP = "INSERT_PROP";
    private static final String RESTORE_ALL_PROPS_FOR_WORKFLOW = "RESTORE_ALL_PROPS_FOR_WORKFLOW";
    private static final String UPDATE_PROP = "UPDATE_PROP";
    private static final String DELETE_PROP = "DELETE_PROP";

    /**
     * Statements for the ordered property list, whose rows are keyed by the owner's class name and
     * the workflow id; deleteAllProperties, storeAllProperties and restoreAllProperties use them.
     */
    protected static final String RESTORE_ALL_PROPERTIES = "RESTORE_ALL_PROPERTIES";
    protected static final String DELETE_ALL_PROPERTIES = "DELETE_ALL_PROPERTIES";
    protected static final String INSERT_PROPERTY = "INSERT_PROPERTY";

    protected static final String RESTORE_FOR_PROJECT_TEMPLATE_AND_NAME = "RESTORE_FOR_PROJECT_TEMPLATE_AND_NAME";

    /**
     * Writes a new workflow row and then its properties. The caller needs PROJECT_EDIT on the
     * workflow's project, and no other workflow in that project may share the name. The twelve
     * parameters follow the INSERT statement's column order: id, version, name, description,
     * hidden, notification scheme, project, inactive flag, priority script, template, security
     * resource id and XML data.
     */
    @Override
    public void insert(Workflow target) throws PersistenceException {
        PreparedStatement stmt = null;
        long id = target.getId();
        long ver = target.getVer();

        try {
            int col = 0;
            Handle projectHandle = target.getProjectHandle();
            // The permission check runs before anything is prepared, so a denied caller writes
            // nothing.
            Authority.getInstance().assertPermission(projectHandle,
                    UBuildAction.PROJECT_EDIT);

            // Throws IllegalArgumentException on a duplicate name. Being a RuntimeException, it is
            // rethrown unchanged by the first catch below instead of being wrapped.
            checkNameConflict(target);
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            col++;
            stmt.setInt(col, target.isHidden() ? 1 : 0);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.getNotificationSchemeHandle());
            col++;
            DaoSqlHelper.setLong(stmt, col, projectHandle);
            col++;
            // The column records inactivity, so the flag is inverted: an active workflow stores 0
            // and an inactive one stores 1, which restore reads back with INACTIVE == 0.
            stmt.setInt(col, !target.isActive() ? 1 : 0);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.priorityScriptHandle);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.templateHandle);
            col++;
            stmt.setString(col, target.getSecurityResourceId());
            col++;
            // The serialized object goes last; restore later lets the individual columns override
            // what this XML holds.
            DaoSqlHelper.setXml(stmt, col, target);
            
            stmt.executeUpdate();

            // Holds the workflow's monitor while both property collections are written, so other
            // code that also synchronizes on this workflow cannot change them partway through the
            // write.
            synchronized (target) {
                // The list is written before the map. Each store method returns at once when its
                // collection is null or not dirty.
                storeAllProperties(target.getId(), target.propertyList);
                storeWorkflowPropMap(id, target.name2property);
            }

        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            // Checked failures, mostly SQLException, are wrapped in a PersistenceException and
            // logged before being thrown.
            PersistenceException ex = new PersistenceException(
                "Error storing Workflow in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Saves changes using optimistic locking. The row is written with version oldVer + 1 and
     * matched on id and the version the caller loaded. For example, a workflow loaded at version 3
     * writes version 4 only if the row still holds version 3. If another save already moved it to
     * 4, no row is updated and the call fails.
     */
    @Override
    public void update(Workflow target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            Handle projectHandle = target.getProjectHandle();
            Authority.getInstance().assertPermission(projectHandle,
                    UBuildAction.PROJECT_EDIT);

            checkNameConflict(target);

            int col = 0;
            // Parameter order differs from insert: the project comes before the notification
            // scheme here, and the security resource id is not written, so it keeps its inserted
            // value.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            col++;
            stmt.setInt(col, target.isHidden() ? 1 : 0);

            col++;
            DaoSqlHelper.setLong(stmt, col, projectHandle);

            Handle notificationSchemeHandle = target.getNotificationSchemeHandle();
            col++;
            DaoSqlHelper.setLong(stmt, col, notificationSchemeHandle);

            col++;
            stmt.setInt(col, !target.isActive() ? 1 : 0);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.priorityScriptHandle);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.templateHandle);
            col++;
            DaoSqlHelper.setXml(stmt, col, target);

            col++;
            // The last two parameters are the match criteria, the id and the version seen when the
            // workflow was loaded.
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();

            // A zero update count is treated as a concurrent change (or a deleted row) and
            // reported as ConcurrentModificationException before any property is touched.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            synchronized (target) {
                storeAllProperties(target.getId(), target.propertyList);
                storeWorkflowPropMap(id, target.name2property);
            }

            // The in-memory version advances only after the row and both property collections have
            // been written without an exception.
            target.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception sqle) {
            PersistenceException ex = new PersistenceException(
                "Error storing Workflow in database: " + sqle.getMessage(),
                sqle);
            log.error(ex.getMessage(), sqle);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see DaoSql#restore(Long)
     */
    @Override
    public Workflow restore(Long id) throws PersistenceException {
        return super.restoreSingleForQuery("RESTORE", id);
    }

    /**
     * Reads at most one row: it advances the cursor once and returns null when no row is left. The
     * multi-row methods rely on that null to end their loops, and the paged methods rely on it
     * after positioning the cursor.
     */
    @Override
    public Workflow restore(ResultSet rs)
            throws PersistenceException {
        Workflow result = null;

        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");

                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                // Any non-zero HIDDEN value counts as hidden.
                boolean hidden = rs.getInt("HIDDEN") != 0; 
                // INACTIVE holds the inverse of isActive, mirroring the inverted write in insert
                // and update.
                boolean isActive = rs.getInt("INACTIVE") == 0;
                Handle priorityScriptHandle = 
                        DaoSqlHelper.readHandle(rs, WorkflowPriorityScript.class, "PRIORITY_SCRIPT_ID");
                Handle projectHandle = DaoSqlHelper.readHandle(rs, Project.class,
                    "PROJECT_ID");
                Handle profileHandle = DaoSqlHelper.readHandle(rs, BuildProfile.class,
                    "BUILD_PROFILE_ID");
                Handle nsHandle = DaoSqlHelper.readHandle(rs,
                    NotificationScheme.class, "NOTIFICATION_SCHEME_ID");
                Handle templateHandle = DaoSqlHelper.readHandle(rs,
                        WorkflowTemplate.class, "WORKFLOW_TEMPLATE_ID"); 
                String resourceId = rs.getString("RESOURCE_ID");
                
                // The XML in DATA rebuilds the object; the reader is closed in finally even when
                // unmarshalling fails.
                Reader dr = rs.getCharacterStream("DATA");
                try {
                    result = getMarshaller(Workflow.class).loadFrom(dr);
                } finally {
                    dr.close();
                }
                
                // NOTE: These must be done AFTER the entry is restored!
                result.setId(id);
                result.setVer(ver);
                
                // These column values replace whatever the XML held for the same fields, so the
                // columns take precedence when the two disagree.
                result.name = name;
                result.description = description;
                result.hidden = hidden;
                result.isActive = isActive;
                result.priorityScriptHandle = priorityScriptHandle;
                result.projectHandle = projectHandle;
                result.profileHandle = profileHandle;
                result.notificationSchemeHandle = nsHandle;
                result.templateHandle = templateHandle;
                result.setSecurityResourceId(resourceId);

                // NOTE: These must be done AFTER the above!
                result.name2property = new LazyPersistentHashMap<String, CascadablePropertyValue>(
                    new GenericNonPersistentDelegate(Workflow.class,
                        "restoreAllWorkflowProps", new Class[]{Long.class}, id));
                result.propertyList = new LazyPersistentArrayList<WorkflowProperty>(
                    new GenericNonPersistentDelegate(Workflow.class,
                        "restoreAllProperties", new Class[]{Workflow.class}, result),
                    result);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring Workflow from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        return result;
    }

    /**
     * @see DaoSql#delete(Persistent)
     */
    @Override
    public void delete(Workflow target) throws PersistenceException {
        // The workflow row is removed first, then its ordered-list property rows, and finally its
        // security resource through the security configuration's resource factory.
        super.delete(target);

        deleteAllProperties(target.getId());

        SecurityResource resource = target.getSecurityResource();
        SecurityConfiguration.getResourceFactory().deleteResource(resource);
    }

    /**
     * Returns every workflow in projects the current user may view. The list of viewable project
     * ids is built first and then supplied as both statement text and parameters by the inherited
     * helpers.
     */
    @Override
    public Workflow[] restoreAll() throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL);
        return super.restoreAllForSQLQuery(sql, Workflow[].class, securityParams);
    }

    /**
     * Same security-filtered query as restoreAll, but using the active-only statement.
     */
    public Workflow[] restoreAllActive() throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_ACTIVE);
        return super.restoreAllForSQLQuery(sql, Workflow[].class, securityParams);
    }

    /**
     * Requires PROJECT_VIEW on the project handle before querying; a failed assertion stops the
     * call before any SQL runs.
     */
    public Workflow[] restoreAllForProject(Handle handle) throws PersistenceException {
        Authority.getInstance().assertPermission(handle, UBuildAction.PROJECT_VIEW);
        return super.restoreAllForQuery(RESTORE_ALL_FOR_PROJECT, Workflow[].class, handle);
    }

    /**
     * Runs the template-scoped statement with the template handle as its single parameter.
     */
    public Workflow[] restoreAllForWorkflowTemplate(Handle handle) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_TEMPLATE, Workflow[].class, handle);
    }

    /**
     * Returns one page of a project's originating workflows plus the total count of matches.
     * Parameter 1 is the project id, and each filter then binds only the first of its values, cast
     * to String, in filter order. Field names are not examined here, so the filters must line up
     * with the placeholders in the statement.
     */
    public QueryResult<Workflow> restoreAllOriginatingForProjectWithFilter(
            Handle projectHandle, QueryFilter filter)
            throws PersistenceException {
        Authority.getInstance().assertPermission(projectHandle,
                UBuildAction.PROJECT_VIEW);

        QueryResult<Workflow> result = new QueryResult<Workflow>(filter);
        List<Workflow> resultList = new ArrayList<Workflow>();

        String sql = getStatement(FILTERED_AND_PAGED_ORIGINATING_WORKFLOWS_BY_NAME);

        if (log.isDebugEnabled()) {
            log.debug("Using sql " + sql);
        }

        try {
            // Scroll-insensitive and read-only, so that absolute() and last() can move the cursor
            // for paging and counting.
            PreparedStatement stmt = getConnection().prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = null;

            try {
                int i = 0;
                i++;
                DaoSqlHelper.setLong(stmt, i, projectHandle.getId());

                if (log.isDebugEnabled()) {
                    log.debug(i + " = " + projectHandle.getId());
                }

                for (QueryFilter.Filter field : filter.getFilters()) {
                    String filterValue = (String) field.getValues().get(0);
                    i++;
                    stmt.setString(i, filterValue);

                    if (log.isDebugEnabled()) {
                        log.debug(i + " = " + filterValue);
                    }
                }

                rs = stmt.executeQuery();
                // Fetch size follows the page size but is capped at 1000 rows.
                rs.setFetchSize(Math.min(filter.getRowsPerPage(), 1000));

                if (log.isDebugEnabled()) {
                    log.debug("Page number = " + filter.getPageNumber());
                    log.debug("Page row count = " + filter.getRowsPerPage());
                }

                // Converts a one-based page number into the row to land on before reading. With
                // page 3 and 25 rows per page this gives 50: absolute(50) rests on row 50, so the
                // first restore reads row 51.
                int firstRow = (filter.getPageNumber() - 1)
                        * filter.getRowsPerPage();
                if (log.isDebugEnabled()) {
                    log.debug("First row " + firstRow);
                }

                // Page 1 gives 0, and a page number of 0 or less gives a negative value; both
                // cases start before the first row.
                if (firstRow < 1) {
                    rs.beforeFirst();
                }
                else {
                    rs.absolute(firstRow);
                }

                int j;
                // Reads up to a full page and stops early when restore finds no further row, which
                // also happens when the requested page lies past the end.
                for (j = 0; j < filter.getRowsPerPage(); j++) {
                    Workflow workflow = this.restore(rs);

                    if (workflow == null) {
                        break;
                    }
                    else {
                        resultList.add(workflow);
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Added " + j + " rows");
                }

                // Jumping to the last row makes getRow report how many rows matched in total, not
                // just the page size. With an empty result, last() finds no row and getRow returns
                // 0.
                rs.last();

                if (log.isDebugEnabled()) {
                    log.debug("Last row " + rs.getRow());
                }

                result.setTotalRecords(rs.getRow());
                result.setResults(resultList);

                return result;
            }
            finally {
                close(rs, stmt);
            }
        }
        catch (SQLException e) {
            // Only SQLException is wrapped here; a PersistenceException from restore passes
            // through unchanged.
            PersistenceException ex = new PersistenceException(
                    "Error retrieving Workflows from database: " + e.getMessage(), e);
            throw ex;
        }
    }

    /**
     * Lists workflows that match a template-usage filter. The generator builds both the SQL and
     * its placeholder order from the filter and id, and each filter column value is then bound in
     * that same order.
     */
    public Workflow[] restoreAllForTemplateUsageWithFilter(
                   ProcessTemplateUsageQueryFilter queryFilter, Long id) throws PersistenceException {
        List<Workflow> resultList = new ArrayList<Workflow>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            
            ProcessTemplateUsageQueryFilterQueryGenerator queryGenerator = 
                    new ProcessTemplateUsageQueryFilterQueryGenerator(queryFilter, id);
            String query = queryGenerator.generateQuery();
            stmt = getConnection().prepareStatement(query);
            int index = 1;
            
            List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                // Percent signs are the SQL LIKE wildcard, so "abc" becomes "%abc%" and matches
                // the value anywhere in the column.
                String queryValue = "%" + value + "%";
                DaoSqlHelper.setString(stmt, index++, queryValue);
            }

            rs = stmt.executeQuery();
            
            Workflow target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            // Every exception, runtime ones included, is wrapped in a single PersistenceException.
            throw new PersistenceException("Error restoring Workflows from database", e);
        }
        finally {
            close(rs, stmt);
        }

        Workflow[] result = new Workflow[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Requires PROJECT_VIEW on the project before running the active-only project query.
     */
    public Workflow[] restoreAllActiveForProject(Handle handle) throws PersistenceException {
    	Authority.getInstance().assertPermission(handle, UBuildAction.PROJECT_VIEW);
        return super.restoreAllForQuery(RESTORE_ALL_ACTIVE_FOR_PROJECT, Workflow[].class, handle);
    }

    /**
     * Runs the originating-and-active statement with the project handle as its only parameter.
     */
    public Workflow[] restoreAllOriginatingActiveForProject(Handle handle) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_ORIGINATING_ACTIVE_FOR_PROJECT,
                Workflow[].class, handle);
    }

    /**
     * Works in two passes. It first collects the ids returned by the executable-for-project query,
     * then restores each workflow by id and keeps only those on which the current user holds
     * WORKFLOW_RUN.
     */
    public Workflow[] restoreAllExecutableForProject(Handle handle) throws PersistenceException {
        Authority.getInstance().assertPermission(handle, UBuildAction.PROJECT_VIEW);

        Workflow[] result = null;
        List<Workflow> resultList = new ArrayList<Workflow>();

        try {
            String sql = getStatement(RESTORE_ALL_EXECUTABLE_FOR_PROJECT);
            PreparedStatement stmt = getConnection().prepareStatement(sql);
            ResultSet rs = null;
            try {
                DaoSqlHelper.setLong(stmt, 1, handle.getId());
                rs = stmt.executeQuery();

                List<Long> workflowIdList = new ArrayList<Long>();
                while (rs.next()) {
                    workflowIdList.add(DaoSqlHelper.readLong(rs, "ID"));
                }
                
                // Closed as soon as the ids are read, before the per-id restores open their own
                // statements; the finally block calls close on them again.
                close(rs, stmt);

                UserFactory factory = SecurityConfiguration.getUserFactory();
                SecurityUser user = this.user.getSecurityUser();
                Action runAction = UBuildAction.WORKFLOW_RUN.getSecurityAction();
                
                for (Long workflowId : workflowIdList) {
                    Workflow workflow = restore(workflowId);
                    // An id whose workflow can no longer be restored yields null and is skipped
                    // rather than passed to the access check.
                    SecurityResource res = workflow != null ? workflow.getSecurityResource() : null;
                    if (workflow != null && factory.checkUserAccess(user, runAction, res)) {
                        resultList.add(workflow);
                    }
                }
            }
            finally {
                close(rs, stmt);
            }
        }
        catch (com.torrotix.security.SecurityException e) {
            PersistenceException ex = new PersistenceException(
                "Error retrieving Workflows from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error retrieving Workflows from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        result = new Workflow[resultList.size()];
        result = resultList.toArray(result);
        return result;
    }

    /**
     * Requires PROJECT_VIEW and binds the project and the name. checkNameConflict relies on this
     * method, so insert and update also depend on that view permission.
     */
    public Workflow restoreForProjectAndWorkflowName(Project handle, String workflowName)
            throws PersistenceException {
        Authority.getInstance().assertPermission(handle, UBuildAction.PROJECT_VIEW);
        return super.restoreSingleForQuery(RESTORE_FOR_PROJECT_AND_WORKFLOW_NAME,
                handle, workflowName);
    }

    /**
     * Looks up a workflow by security resource id, but returns null when the workflow found has no
     * project as well as when none exists.
     */
    public Workflow restoreForResourceId(String resourceId) throws PersistenceException {
        Workflow result = null;
        String sql = super.getStatement(RESTORE_FOR_RESOURCE_ID);
        Workflow workflow = super.restoreSingleForSQLQuery(sql, resourceId);
        if (workflow != null) {
            result = (workflow.getProject() != null) ? workflow : null;
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * @param project
     * @param filter
     * @return A query result containing OriginatingWorkflowSummary entries.
     * @throws SQLException
     * @throws PersistenceException
     */
    public QueryResult<OriginatingWorkflowSummary> restoreForOriginatingWorkflowFilterAndProject(
            Project project,
            QueryFilter filter) throws SQLException, PersistenceException {
        // Assembles SQL at runtime: the base summary query plus one fragment per recognised filter
        // and optionally one ordering fragment. The values queued in substitutions are bound after
        // the project id, in the order their fragments were appended.
        QueryResult<OriginatingWorkflowSummary> result = new QueryResult<OriginatingWorkflowSummary>(filter);
        List<OriginatingWorkflowSummary> resultList = new ArrayList<OriginatingWorkflowSummary>();

        String statement = getStatement(ORIGINATING_WORKFLOW_SUMMARIES_FOR_PROJECT);

        ArrayList<String> substitutions = new ArrayList<String>();

        for (QueryFilter.Filter field : filter.getFilters()) {
            String fieldName = field.getFieldName();
            // Only the first value of each filter is used. It is queued before the field name is
            // examined.
            String filterValue = (String) field.getValues().get(0);
            substitutions.add(filterValue);

            // The recognised filter names are name, description, stamp and status.
            if ("name".equals(fieldName)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_WF_NAME);
            }
            else if ("description".equals(fieldName)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_WF_DESCRIPTION);
            }
            else if ("stamp".equals(fieldName)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STAMP);
            }
            else if ("status".equals(fieldName)) {
                String sqlFragment;
                // StringUtils.isEmpty is true for both null and "". An empty status filter
                // therefore becomes "IS NULL" and its queued value is removed, so a filter of
                // status "" selects rows without a status and binds nothing.
                if (StringUtils.isEmpty(filterValue)) {
                    sqlFragment = getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_BW_STATUS)
                            .replace("= ?", "IS NULL");
                    substitutions.remove(substitutions.size() - 1);
                }
                else {
                    sqlFragment = getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_BW_STATUS);
                }
                statement += sqlFragment;
            }
        }

        String orderField = filter.getOrderField();
        // Sort direction comes from the filter. The keyword follows the ordering fragment after a
        // single space.
        String orderType = filter.isDescending() ? "DESC" : "ASC";

        // The recognised order fields are name, description, stamp, status and date. For any other
        // value no ORDER fragment is added.
        if (orderField != null) {
            if ("name".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_WF_NAME) + " " + orderType;
            }
            else if ("description".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_WF_DESCRIPTION) + " " + orderType;
            }
            else if ("stamp".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STAMP) + " " + orderType;
            }
            else if ("status".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STATUS) + " " + orderType;
            }
            else if ("date".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_BL_END_DATE) + " " + orderType;
            }
        }

        PreparedStatement stmt = getConnection().prepareStatement(statement,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = null;
        try {
        
        int index = 0;
        index++;
        // The project id always fills the first placeholder, which belongs to the base statement.
        stmt.setLong(index, project.getId());
        for (String s : substitutions) {
            index++;
            stmt.setString(index, s);
        }

        rs = stmt.executeQuery();
        rs.setFetchSize(Math.min(filter.getRowsPerPage(), 1000));

        // Page 1 gives 0 and is skipped, leaving a fresh cursor before the first row. Page 2 with
        // 10 rows per page gives 10, so reading resumes at row 11.
        int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();
        if (firstRow > 0) {
            int row = firstRow;
            if (row < 1) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(row);
            }
        }

        for (int i = 0; i < filter.getRowsPerPage(); i++) {
            // restore advances the cursor, so the BL_ columns read below belong to the same row as
            // this workflow.
            Workflow workflow = this.restore(rs);

            if (workflow == null) {
                break;
            }

            OriginatingWorkflowSummary result2 = new OriginatingWorkflowSummary();
            result2.setWorkflow(workflow);
            // getLong returns 0 when BL_ID is SQL NULL, so a workflow with no build life gets an
            // id of 0.
            result2.setBuildLifeId(rs.getLong("BL_ID"));
            result2.setLatestStampValue(rs.getString("BL_STAMP"));

            WorkflowStatusEnum status = WorkflowStatusEnum.getEnum(rs.getString("BL_STATUS"));
            result2.setBuildLifeStatus(status);
            result2.setEndDate(rs.getDate("BL_END_DATE"));

            resultList.add(result2);
        }

        // The total is the position of the last row, i.e. all matches regardless of paging.
        rs.last();
        result.setTotalRecords(rs.getRow());
        result.setResults(resultList);

        return result;
        }
        finally {
            // SQLException is not wrapped in this method; it reaches the caller directly, as the
            // signature declares.
            close(rs, stmt);
        }
    }

    /**
     * Restores all workflows matching, the specified filter object.
     * @param queryFilter
     * @return list of Workflows matching filter.
     * @throws PersistenceException
     */
    public List<Workflow> restoreWithFilter(ProcessQueryFilter queryFilter) 
            throws PersistenceException {
        List<Workflow> resultList = new ArrayList<Workflow>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The generator supplies the base SQL; getSqlWithSecurityParameters then adds the
            // viewable-project restriction whose placeholders come first.
            ProcessQueryFilterQueryGenerator queryGenerator = new ProcessQueryFilterQueryGenerator(queryFilter);
            String query = queryGenerator.generateQuery();
            
            // The security ids take the first placeholders. Filter values start right after them,
            // at 1 + securityParams.size(), and the project id comes last when present.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            String sql = getSqlWithSecurityParameters(query);
            stmt = getConnection().prepareStatement(sql);
            List<Object> secResourceList = new ArrayList<Object>(Arrays.asList(securityParams));
            super.setParameters(stmt, secResourceList);
            int index = 1 + securityParams.size();
            
            List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                String queryValue = "%" + value + "%";
                DaoSqlHelper.setString(stmt, index++, queryValue);
            }
            
            Handle projectHandle = queryFilter.getProjectHandle();
            if (projectHandle != null) {
                DaoSqlHelper.setLong(stmt, index++, projectHandle.getId());
            }

            rs = stmt.executeQuery();
            Workflow target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            
            // Sorting happens in memory after every match is loaded, using the ordering held in
            // the filter rather than SQL ORDER BY.
            QueryResultsSorter.sort(resultList, queryFilter);
        }
        catch (Exception e) {
            // Any failure, runtime ones included, is wrapped in a single PersistenceException.
            throw new PersistenceException("Error restoring Workflows from database", e);
        }
        finally {
            close(rs, stmt);
        }
        return resultList;
    }
    
    /**
     * Runs a named statement after literally replacing every token key in its text with the mapped
     * value. The bind order is: agent pool id, then the non-blank name, project and description
     * filters, then the viewable-project ids as one collection parameter.
     */
    protected Workflow[] restoreAllForQueryReplaceTokens(String statementName,
            AgentPool serverGroup, Map<String, String> tokenName2Value, String nameFilter,
            String projectFilter, String desciptionFilter) throws PersistenceException {
        Workflow[] result = null;

        List<Workflow> resultList = new ArrayList<Workflow>();

        // Non-blank filters are lower-cased before being turned into LIKE patterns; blank or null
        // filters are passed to the conversion unchanged.
        String fixedNameFilter = getSqlLikePatternForUserPattern(
                StringUtils.isNotBlank(nameFilter) ? nameFilter.toLowerCase() : nameFilter);
        String fixedProjectFilter = getSqlLikePatternForUserPattern(
                StringUtils.isNotBlank(projectFilter) ? projectFilter.toLowerCase() : projectFilter);
        String fixedDescriptionFilter = getSqlLikePatternForUserPattern(
                StringUtils.isNotBlank(desciptionFilter) ? desciptionFilter.toLowerCase() : desciptionFilter);

        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            String statementStr = getStatementWithSecurityParameters(statementName);
            for (Map.Entry<String, String> entry : tokenName2Value.entrySet()) {
                // String.replace swaps every occurrence of the token. Because this happens before
                // prepareStatement, the inserted values become part of the SQL text.
                statementStr = statementStr.replace(entry.getKey(), entry.getValue());
            }

            PreparedStatement stmt = getConnection().prepareStatement(statementStr);

            try {
                int col = 0;

                col++;
                stmt.setLong(col, serverGroup.getId());

                // A placeholder is bound only for a non-blank pattern. The name, project,
                // description order matches the order in which generateWorkflowFilter appends its
                // fragments.
                if (StringUtils.isNotBlank(fixedNameFilter)) {
                    col++;
                    stmt.setString(col, fixedNameFilter);
                }

                if (StringUtils.isNotBlank(fixedProjectFilter)) {
                    col++;
                    stmt.setString(col, fixedProjectFilter);
                }

                if (StringUtils.isNotBlank(fixedDescriptionFilter)) {
                    col++;
                    stmt.setString(col, fixedDescriptionFilter);
                }

                col++;
                // The security ids are bound last, after however many filter placeholders were
                // used.
                DaoSqlHelper.setStringCollection(stmt, col, securityParams);

                ResultSet rs = stmt.executeQuery();

                try {
                    Workflow target = null;
                    while ((target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error retrieving Workflows from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        result = new Workflow[resultList.size()];
        result = resultList.toArray(result);

        return result;
    }

    /**
     * @return An array of Workflow Named Handles. Never returns null.
     * @throws PersistenceException
     */
    public NamedHandle[] restoreExecutablePreflightOriginalWorkflowNamedHandles()
            throws PersistenceException {
        // Builds display handles for the workflows returned by the preflight-originals query for
        // the DAO's current user.
        List<NamedHandle> temp = new ArrayList<NamedHandle>();

        try {
            String sql = getStatement(RESTORE_PREFLIGHT_ORIGINAL_WORKFLOWS_FOR_USER);
            PreparedStatement stmt = getConnection().prepareStatement(sql);

            ResultSet rs = null;
            try {
                DaoSqlHelper.setLong(stmt, 1, user);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    // Columns are read by position: 1 is the workflow id, 2 the workflow name, 3
                    // the project name.
                    Long workflowId = rs.getLong(1);
                    String workflowName = rs.getString(2);
                    String projectName = rs.getString(3);

                    // The label joins project and workflow names, so project "Core" and workflow
                    // "Nightly" give "Core: Nightly".
                    NamedHandle handle = new NamedHandle(Workflow.class, workflowId,
                        projectName + ": " + workflowName);

                    temp.add(handle);
                }
            }
            finally {
                close(rs, stmt);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error retrieving Workflows from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        // When nothing matched, this yields an empty array, never null.
        NamedHandle[] result = temp.toArray(new NamedHandle[0]);

        return result;
    }

    /**
     * @param originalWorkflowId
     * @return the preflight Workflow for the original or null if it doesn't
     *         exist.
     * @throws PersistenceException
     */
    public Workflow restorePreflightWorkflowForOriginalId(Long originalWorkflowId)
            throws PersistenceException {
        Workflow result = null;
        // Requests at most one result and returns null when the array is empty.
        Workflow[] workflows = super.restoreFirstResultsForQuery(
                RESTORE_PREFLIGHT_COPY_FOR_ORIGINAL_ID, Workflow[].class, 1, originalWorkflowId);
        if (workflows.length > 0) {
            result = workflows[0];
        }

        return result;
    }

    /**
     * Returns the WHERE fragments for the non-blank filters, each preceded by a space, in name,
     * project, description order. Name and description set with project blank gives " <name
     * fragment> <description fragment>"; all blank gives "".
     */
    protected String generateWorkflowFilter(String nameFilter, String projectFilter,
            String descriptionFilter) {
        StringBuilder stringBuilder = new StringBuilder();
        
        if (StringUtils.isNotBlank(nameFilter)) {
            stringBuilder.append(" " + getStatement(WORKFLOW_NAME_FILTER));
        }
        
        if (StringUtils.isNotBlank(projectFilter)) {
            stringBuilder.append(" " + getStatement(WORKFLOW_PROJECT_FILTER));
        }
        
        if (StringUtils.isNotBlank(descriptionFilter)) {
            stringBuilder.append(" " + getStatement(WORKFLOW_DESC_FILTER));
        }
        
        return stringBuilder.toString();
    }

    /**
     * Loads the name-to-value property map for one workflow. A null id returns null without
     * querying. No code shown here calls it directly; restore names it in the delegate for the
     * lazy map.
     */
    @SuppressWarnings("unused")
    public PersistentHashMap<String, CascadablePropertyValue> restoreAllWorkflowProps(
            Long workflowId) throws PersistenceException {
        PersistentHashMap<String, CascadablePropertyValue> result = null;

        if (workflowId != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_PROPS_FOR_WORKFLOW));
                stmt.setLong(1, workflowId);

                Map<String, CascadablePropertyValue> name2value = new HashMap<String, CascadablePropertyValue>();
                String name = null;
                String value = null;
                boolean secure = false;
                rs = stmt.executeQuery();
                while (rs.next()) {
                    // Columns are read by position: 2 is the name, 3 the short value, 4 the long
                    // value, 5 the secure flag.
                    name = rs.getString(2);

                    // Note the stored value is used.
                    value = rs.getString(3);
                    // The writer splits values at 400 characters between a short column and a
                    // CLOB, and only one of them is expected to hold the value, so a null short
                    // value sends the read to the CLOB.
                    if (value == null) {
                        // The value must be from the CLOB column.
                        value = DaoSqlHelper.readClobAsString(rs, 4);
                    }

                    // Only a stored 1 means secure.
                    secure = rs.getInt(5) == 1;

                    // Secure values are decrypted before being returned.
                    if (secure) {
                        value = CryptStringUtil.decrypt(value);
                    }

                    // A name that appears on several rows keeps the value from the last row read.
                    name2value.put(name, new CascadablePropertyValue(value, secure, false));
                }

                result = new PersistentHashMap<String, CascadablePropertyValue>(name2value);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring workflow properties", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * Writes only the changes recorded in the map: inserted, updated and deleted entries, each
     * kind with its own statement. Nothing happens when the map is null or not dirty.
     */
    private void storeWorkflowPropMap(long workflowId,
            PersistentMap<String, CascadablePropertyValue> propMap)
            throws PersistenceException {
        if (propMap != null && propMap.isDirty()) {
            MapEntry<String, CascadablePropertyValue>[] newEntries = propMap.getInsertedArray();

            MapEntry<String, CascadablePropertyValue>[] updatedEntries = propMap.getUpdatedArray();

            MapEntry<String, CascadablePropertyValue>[] deletedEntries = propMap.getDeletedArray();

            PreparedStatement stmt = null;
            try {

                // new entries
                stmt = this.getConnection().prepareStatement(getStatement(INSERT_PROP));

                for (MapEntry<String, CascadablePropertyValue> entry : newEntries) {
                    CascadablePropertyValue propertyValue = entry.getValue();

                    int col = 0;
                    col++;
                    stmt.setLong(col, workflowId);
                    col++;
                    stmt.setString(col, entry.getKey());
                    col++;
                    // setShortAndLongValues binds the stored value across the short and long
                    // columns with a 400-character split; its return value becomes the current
                    // column, and the following increment moves past it.
                    col = DaoSqlHelper.setShortAndLongValues(stmt, col,
                        propertyValue.getStoredValue(), 400);
                    col++;
                    // The secure flag is stored as 1 or 0, matching the == 1 test in
                    // restoreAllWorkflowProps.
                    stmt.setInt(col, (propertyValue.isSecure() ? 1 : 0));
                    stmt.executeUpdate();
                }

                // updated entries
                close(stmt);
                // The update binds the new value and flag first, followed by the workflow id and
                // key that pick out the row.
                stmt = this.getConnection().prepareStatement(getStatement(UPDATE_PROP));

                for (MapEntry<String, CascadablePropertyValue> entry : updatedEntries) {
                    CascadablePropertyValue propertyValue = entry.getValue();

                    int col = 0;
                    col++;
                    col = DaoSqlHelper.setShortAndLongValues(stmt, col,
                        propertyValue.getStoredValue(), 400);
                    col++;
                    stmt.setInt(col, (propertyValue.isSecure() ? 1 : 0));
                    col++;
                    stmt.setLong(col, workflowId);
                    col++;
                    stmt.setString(col, entry.getKey());
                    stmt.executeUpdate();
                }

                // deleted entries
                close(stmt);
                // A deletion needs only the workflow id and the key.
                stmt = this.getConnection().prepareStatement(getStatement(DELETE_PROP));

                for (MapEntry<String, CascadablePropertyValue> entry : deletedEntries) {
                    int col = 0;
                    col++;
                    stmt.setLong(col, workflowId);
                    col++;
                    stmt.setString(col, entry.getKey());
                    stmt.executeUpdate();
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e);
            }
            finally {
                close(stmt);
            }

            // flag dirty entries as clean
            propMap.fixate();
        }
    }

    /**
     * Loads the ordered property list rows owned by this workflow class and id, attaches each one
     * to the workflow, and returns them in the order the statement yields them. No rows gives an
     * empty list.
     */
    public List<WorkflowProperty> restoreAllProperties(
            Workflow workflow) throws PersistenceException {
        List<WorkflowProperty> result = new ArrayList<WorkflowProperty>();
        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_PROPERTIES));

            try {
                stmt.setString(1, Workflow.class.getName());
                stmt.setLong(2, workflow.getId());

                ResultSet rs = stmt.executeQuery();

                try {
                    WorkflowProperty target = null;
                    while ((target = this.restoreProperty(rs)) != null) {
                        // The owner is set after restoreProperty has already recorded the original
                        // state, so that state is recorded again once the owner is in place.
                        target.setOwner(workflow);
                        target.storeOriginalState();
                        result.add(target);
                    }
                }
                finally {
                    close(rs);
                }

            }
            finally {
                close(stmt);
            }

            return result;
        }
        catch (SQLException e) {
            // Only SQLException is wrapped here; a PersistenceException from restoreProperty
            // propagates as is.
            String message = "Error retrieving workflow properties from database: "
                    + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Reads one property row, or returns null when no row is left. The object is rebuilt from its
     * DATA XML, and the column values are then written into its fields by name through
     * ClassMetaData, so the columns take precedence over the XML.
     */
    public WorkflowProperty restoreProperty(ResultSet rs)
            throws PersistenceException {
        WorkflowProperty result = null;

        try {
            if (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String label = rs.getString("LABEL");
                boolean required = rs.getInt("REQUIRED") != 0; 
                boolean secure = DaoSqlHelper.readBoolean(rs, "SECURE");

                // VALUE holds short values; when it is null the value lives in LONG_VALUE,
                // mirroring the 400-character split used when storing.
                String value = rs.getString("VALUE");
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }

                // Secure values are stored encrypted and decrypted here, so the injected value is
                // plain text.
                if (secure) {
                    value = CryptStringUtil.decrypt(value);
                }

                PropertyValue propertyValue = new PropertyValue(value, secure);
                
                Reader dr = rs.getCharacterStream("DATA");
                try {
                    result = getMarshaller(WorkflowProperty.class).loadFrom(dr);
                } finally {
                    dr.close();
                }
                
                ClassMetaData<WorkflowProperty> cmd = ClassMetaData.get(WorkflowProperty.class);
                FieldMetaData fmd = null;

                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, description);

                // The value and secure flag are injected from the PropertyValue built above rather
                // than from the raw column.
                fmd = cmd.getFieldMetaData("value");
                fmd.injectValue(result, propertyValue.getValue());

                fmd = cmd.getFieldMetaData("secure");
                fmd.injectValue(result, Boolean.valueOf(propertyValue.isSecure()));
                
                fmd = cmd.getFieldMetaData("label");
                fmd.injectValue(result, label);
                
                fmd = cmd.getFieldMetaData("required");
                fmd.injectValue(result, Boolean.valueOf(required));

                // Called only after every field has been injected, so the recorded state includes
                // the column values.
                result.storeOriginalState();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(
                "Error restoring workflow property from database: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Removes every ordered-list property row owned by this workflow, matching on class name and
     * id.
     */
    private void deleteAllProperties(long workflowId) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_PROPERTIES));

            stmt.setString(1, Workflow.class.getName());
            stmt.setLong(2, workflowId);

            stmt.execute();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing process properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Replaces the whole ordered property list whenever it is dirty: every existing row is
     * deleted, then each element is inserted with its list index as position. For example,
     * removing the first of [a, b] and saving rewrites b at position 0.
     */
    private void storeAllProperties(long workflowId, PersistentList<WorkflowProperty> propList)
            throws PersistenceException {
        if (propList != null && propList.isDirty()) {
            // TODO: do proper deletion and insertion of list elements

            // delete all existing properties
            deleteAllProperties(workflowId);

            PreparedStatement stmt = null;
            String className = Workflow.class.getName();
            try {
                stmt = this.getConnection().prepareStatement(getStatement(INSERT_PROPERTY));
                for (int i = 0; i < propList.size(); i++) {
                    WorkflowProperty target = propList.get(i);

                    int col = 0;
                    col++;
                    stmt.setString(col, className);
                    col++;
                    stmt.setLong(col, workflowId);
                    col++;
                    stmt.setString(col, target.getName());
                    col++;
                    // The position is the element's index in the list.
                    stmt.setInt(col, i);
                    col++;
                    stmt.setString(col, target.getDescription());
                    col++;
                    stmt.setString(col, target.getLabel());
                    col++;
                    stmt.setInt(col, target.isRequired() ? 1 : 0);
                    col++;
                    stmt.setInt(col, (target.isSecure() ? 1 : 0));

                    String value = target.getPropertyValue().getStoredValue();
                    col++;
                    // Value and long value take one or two columns depending on the 400-character
                    // split, and the returned column keeps the XML parameter in its place.
                    col = DaoSqlHelper.setShortAndLongValues(stmt, col, value, 400);

                    col++;
                    DaoSqlHelper.setXml(stmt, col, target);

                    stmt.executeUpdate();

                    // Each element records its state right after its own row is written.
                    target.storeOriginalState();
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing process properties in the database",
                    e);
            }
            finally {
                close(stmt);
            }

            // Reached only when every insert has succeeded; if one fails, the list is not fixated.
            propList.fixate();
        }
    }

    /**
     * Asks SecurityHelper for the ids of project-template resources on which the current user
     * holds PROJECT_TEMPLATE_VIEW, wrapping security failures in PersistenceException.
     */
    private Set<String> getViewableProjectTemplateResourceIdsForUser() throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_PROJECT_TEMPLATE; 
            UBuildAction action = UBuildAction.PROJECT_TEMPLATE_VIEW;
            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException(
                    "Error getting Project Template objects the user has access to", e);
        }
    }
    /**
     * Looks up a workflow with the same name in the same project. A found workflow counts as a
     * conflict only when it is not equal to the one being saved, so saving "Nightly" beside a
     * different workflow named "Nightly" throws IllegalArgumentException.
     */
    private void checkNameConflict(Workflow process) throws Exception{
		String name = process.getName();
		Project project = process.getProject();
		Workflow conflict = this.restoreForProjectAndWorkflowName(project, name);
		if (conflict != null && ! conflict.equals(process))
			throw new IllegalArgumentException("A process already exists with name '" + name + "'");
    }
}
