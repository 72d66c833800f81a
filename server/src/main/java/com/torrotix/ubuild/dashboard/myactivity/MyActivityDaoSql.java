/*
 * Reads the current user's activity through named SQL statements fetched with getStatement, and
 * builds MyActivity objects from the rows. Three lookups (all activity, by project and by
 * workflow) each choose a normal or preflight statement. They bind the user id first and any
 * project or workflow id second, then hand the result set to restoreActivity, which walks every
 * row to count them and keeps only the rows inside the requested Page. getMyActivityWithFilter
 * instead appends filter and order fragments to a summary statement, binds parameters in the order
 * the fragments were appended, and pages with a scrollable cursor. Each method closes its
 * statement in a finally block and ignores errors from close.
 */
package com.torrotix.ubuild.dashboard.myactivity;

import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyActivityDaoSql extends DaoSql {

    /**
     * Keys handed to getStatement to look up SQL text; the strings are names, not SQL.
     */
    private static final String GET_ACTIVITY = "GET_ACTIVITY";
    private static final String GET_ACTIVITY_FOR_PROJECT = "GET_ACTIVITY_FOR_PROJECT";
    private static final String GET_ACTIVITY_FOR_WORKFLOW = "GET_ACTIVITY_FOR_WORKFLOW";

    private static final String GET_PREFLIGHT_ACTIVITY = "GET_PREFLIGHT_ACTIVITY";
    private static final String GET_PREFLIGHT_ACTIVITY_FOR_PROJECT = "GET_PREFLIGHT_ACTIVITY_FOR_PROJECT";
    private static final String GET_PREFLIGHT_ACTIVITY_FOR_WORKFLOW = "GET_PREFLIGHT_ACTIVITY_FOR_WORKFLOW";

    private static final String MYACTIVITY_SUMMARY = "MYACTIVITY_SUMMARY";

    /**
     * Fragments appended to MYACTIVITY_SUMMARY by getMyActivityWithFilter: each FILTER fragment
     * adds one bound parameter, and each ORDER fragment is followed by ASC or DESC.
     */
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID";
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP";
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS";
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID";
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP";
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS";
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_USER = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_USER";
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_USER = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_USER";

    /**
     * Method getMyActivity.
     * @param page Page
     * @param preflight boolean
     * @return PageQueryResult
     * @throws PersistenceException
     */
    public PageQueryResult getMyActivity(Page page, boolean preflight) throws PersistenceException {
        // Rejects a null page before any connection or statement is used.
        if (page == null) {
            throw new NullPointerException("page");
        }

        String sql = null;
        // Both choices take the user id as their only parameter.
        if (preflight) {
            sql = getStatement(GET_PREFLIGHT_ACTIVITY);
        }
        else {
            sql = getStatement(GET_ACTIVITY);
        }

        try {
            Connection conn = getConnection();

            PreparedStatement pstmt = conn.prepareStatement(sql);

            try {
                // Parameter 1 is the id of the user held by this DAO.
                pstmt.setLong(1, this.user.getId());

                ResultSet rs = pstmt.executeQuery();

                // restoreActivity reads the whole result set before the finally block closes the
                // statement.
                return restoreActivity(rs, page);
            }
            finally {
                try {
                    // Errors from close are dropped so they cannot replace the returned value or
                    // an SQLException already being thrown.
                    pstmt.close();
                }
                catch (Throwable t) {
                    // swallow
                }
            }
        }
        catch (SQLException e) {
            // Any SQLException from preparing, binding or reading is wrapped in
            // PersistenceException.
            throw new PersistenceException("Error restoring build from database", e);
        }
    }

    /**
     * Method getMyActivityWithFilter.
     * @param filter QueryFilter
     * @param workflowId Long
     * @return QueryResult<MyActivity>
     * @throws PersistenceException
     * @throws SQLException
     */
    public QueryResult<MyActivity> getMyActivityWithFilter(QueryFilter filter, Long workflowId) throws SQLException, PersistenceException {
        // Created around the filter; the page's rows and the total count are set on it at the end.
        QueryResult<MyActivity> result = new QueryResult<MyActivity>(filter);
        List<MyActivity> resultList = new ArrayList<MyActivity>();

        String statement = this.getStatement(MYACTIVITY_SUMMARY);
        List<Object> substitutions = new ArrayList<Object>();

        String orderField;
        String orderType;
        String fieldName;
        String filterValue;

        // Obtain and tack on filter conditions
        for (QueryFilter.Filter field : filter.getFilters()) {
            fieldName = field.getFieldName();
            // Each filter must carry at least one value; only the first one is used, and it is
            // cast to String.
            filterValue = (String) field.getValues().get(0);

            if ("id".equals(fieldName)) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID);
                // The id value is bound as a Long, and Long.valueOf throws NumberFormatException
                // on non-numeric text. The continue skips the shared String add below so the value
                // is not added twice.
                substitutions.add(Long.valueOf(filterValue));
                continue;
            }
            else if ("stamp".equals(fieldName)) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP);
            }
            else if ("status".equals(fieldName)) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS);
            }
            else if ("user".equals(fieldName)) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_USER);
            }
            else {
                // Unknown field names add neither SQL nor a parameter, which keeps fragments and
                // parameters in step.
                continue;
            }
            // Reached only for stamp, status and user, whose values bind as strings.
            substitutions.add(filterValue);
        }


        orderField = filter.getOrderField();
        orderType = filter.isDescending() ? "DESC" : "ASC";

        // With no order field, or one not listed here, no ORDER fragment is added and orderType is
        // unused.
        if (orderField != null) {
            if (orderField.equals("id")) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID) + " " + orderType;
            }
            else if (orderField.equals("stamp")) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP) + " " + orderType;
            }
            else if (orderField.equals("status")) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS) + " " + orderType;
            }
            else if (orderField.equals("date")) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE) + " " + orderType;
            }
            else if (orderField.equals("user")) {
                statement += this.getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_USER) + " " + orderType;
            }
        }


        // A scroll-insensitive cursor lets the code jump to the start of a page with absolute and
        // reach the end with last to count all rows.
        PreparedStatement stmt = this.getConnection().prepareStatement(statement, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {

        int index = 0;

        index++;

        // Parameters 1 and 2 are always the user id and workflowId, and a null workflowId fails
        // with NullPointerException when it is unboxed. Filter values follow from 3 in the order
        // their fragments were appended: filters stamp then id bind 3 to the stamp string and 4 to
        // the Long id.
        stmt.setLong(index, this.user.getId());

        index++;
        stmt.setLong(index, workflowId);

        // add where clause parameters
        for (Object o : substitutions) {
            if (o instanceof String) {
                index++;
                stmt.setString(index, (String) o);
            }
            else if (o instanceof Long) {
                index++;
                stmt.setLong(index, (Long) o);
            }
        }

        ResultSet rs = stmt.executeQuery();

        rs.setFetchSize(filter.getRowsPerPage());
        // Zero-based index of the page's first row: page 3 at 20 rows per page gives 40, and
        // absolute(40) leaves the cursor on row 40 so the next call to next reads row 41. For page
        // 1 the value is 0 and the cursor stays before the first row.
        int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();
        if (firstRow > 0) {
            // position the cursor on the last row of the previous page
            int row = firstRow;
            if (row < 1) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(row);
            }
        }

        // Reads at most rowsPerPage rows and stops early when the results run out.
        for (int i = 0; i < filter.getRowsPerPage(); ++i) {
            if (!rs.next()) {
                break;
            }

            Long requestId = DaoSqlHelper.readLong(rs, "REQ_ID");
            Long buildLifeId = DaoSqlHelper.readLong(rs, "BL_ID");
            Long workflowCaseId = DaoSqlHelper.readLong(rs, "WC_ID");
            String project = rs.getString("P_NAME");
            Long projectId = DaoSqlHelper.readLong(rs, "P_ID");
            String workflow = rs.getString("W_NAME");
            String requestStatus = rs.getString("REQ_STATUS");
            String workflowStatus = rs.getString("WC_STATUS");
            String stamp = rs.getString("BL_STAMP");
            Date startDate = rs.getTimestamp("WC_START_DATE");
            Date endDate = rs.getTimestamp("WC_END_DATE");

            // Here the workflow id comes from the argument for every row, not from a W_ID column.
            MyActivity activity = new MyActivity(requestId, buildLifeId, workflowCaseId, project,
                    projectId, workflow, workflowId, BuildRequestStatusEnum.getEnum(requestStatus), WorkflowStatusEnum.getEnum(workflowStatus), stamp,
                    startDate, endDate);

            resultList.add(activity);
        }
        // On the last row, getRow gives the total number of rows across all pages; on an empty
        // result there is no current row and getRow returns 0.
        rs.last();
        result.setTotalRecords(rs.getRow());

        result.setResults(resultList);

        return result;
        }
        finally {
            try {
                // Close errors are ignored, so a closing failure cannot hide the result or an
                // exception from the body.
                stmt.close();
            }
            catch (Throwable t) {
                // swallow
            }
        }

    }


    /**
     * Method getMyActivityForProject.
     * @param page Page
     * @param projectId long
     * @param preflight boolean
     * @return PageQueryResult
     * @throws PersistenceException
     */
    public PageQueryResult getMyActivityForProject(Page page, long projectId, boolean preflight)
            throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        String sql = null;
        // This statement binds the user id then projectId; preflight only changes which named
        // statement is used.
        if (preflight) {
            sql = getStatement(GET_PREFLIGHT_ACTIVITY_FOR_PROJECT);
        }
        else {
            sql = getStatement(GET_ACTIVITY_FOR_PROJECT);
        }

        try {
            Connection conn = getConnection();

            PreparedStatement pstmt = conn.prepareStatement(sql);

            try {
                pstmt.setLong(1, this.user.getId());
                pstmt.setLong(2, projectId);

                ResultSet rs = pstmt.executeQuery();

                return restoreActivity(rs, page);
            }
            finally {
                try {
                    pstmt.close();
                }
                catch (Throwable t) {
                    // swallow
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build from database", e);
        }
    }


    /**
     * Method getMyActivityForWorkflow.
     * @param page Page
     * @param workflowId long
     * @param preflight boolean
     * @return PageQueryResult
     * @throws PersistenceException
     */
    public PageQueryResult getMyActivityForWorkflow(Page page, long workflowId, boolean preflight)
            throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        String sql = null;
        if (preflight) {
            sql = getStatement(GET_PREFLIGHT_ACTIVITY_FOR_WORKFLOW);
        }
        else {
            sql = getStatement(GET_ACTIVITY_FOR_WORKFLOW);
        }

        try {
            Connection conn = getConnection();

            PreparedStatement pstmt = conn.prepareStatement(sql);

            try {
                pstmt.setLong(1, this.user.getId());
                // Same binding order as the project lookup: the user id first, then workflowId.
                pstmt.setLong(2, workflowId);

                ResultSet rs = pstmt.executeQuery();

                return restoreActivity(rs, page);
            }
            finally {
                try {
                    pstmt.close();
                }
                catch (Throwable t) {
                    // swallow
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build from database", e);
        }
    }


    /**
     * Method restoreActivity.
     * @param rs ResultSet
     * @param page Page
     * @return PageQueryResult
     * @throws SQLException
     */
    protected PageQueryResult restoreActivity(ResultSet rs, Page page) throws SQLException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        // Ends as the total number of rows, because the loop reads every row, including rows
        // outside the page.
        int count = 0;

        List<MyActivity> activityList = new ArrayList<MyActivity>();

        while (rs.next()) {
            count++;

            // count - 1 gives each row a zero-based index (0 for the first row), which
            // page.contains tests, so only rows inside the page are turned into objects.
            if (page.contains(count - 1)) {
                Long requestId = DaoSqlHelper.readLong(rs, "REQ_ID");
                Long buildLifeId = DaoSqlHelper.readLong(rs, "BL_ID");
                Long workflowCaseId = DaoSqlHelper.readLong(rs, "WC_ID");
                String project = rs.getString("P_NAME");
                Long projectId = DaoSqlHelper.readLong(rs, "P_ID");
                String workflow = rs.getString("W_NAME");
                // Unlike the filtered query, each row here supplies its own workflow id from W_ID.
                Long workflowId = DaoSqlHelper.readLong(rs, "W_ID");
                String requestStatus = rs.getString("REQ_STATUS");
                String workflowStatus = rs.getString("WC_STATUS");
                String stamp = rs.getString("BL_STAMP");
                Date startDate = rs.getTimestamp("WC_START_DATE");
                Date endDate = rs.getTimestamp("WC_END_DATE");

                MyActivity activity = new MyActivity(requestId, buildLifeId, workflowCaseId, project,
                        projectId, workflow, workflowId, BuildRequestStatusEnum.getEnum(requestStatus),
                        WorkflowStatusEnum.getEnum(workflowStatus), stamp,
                        startDate, endDate);

                activityList.add(activity);
            }
        }

        // The result pairs the full row count and the page with only the activities that fall
        // inside that page.
        return new PageQueryResult<MyActivity>(count, page, activityList);
    }
}
