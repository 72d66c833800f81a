/*
 * Maps BuildRequest objects to and from database rows through named SQL statements, along with the
 * name-to-property rows that belong to each request. insert and update bind the request's fields
 * by position. update also uses the stored version as an optimistic lock. Both then write only the
 * inserted, updated and deleted property entries before calling fixate on the map. The list and
 * single-row readers pass each row through restore(ResultSet), which rebuilds a BuildRequest that
 * holds Handles to related objects. Several readers assert project view permission, and delete
 * asserts project edit and runtime-history delete rights before removing anything.
 */
package com.torrotix.ubuild.domain.buildrequest;

import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BuildRequestDaoSql extends DaoSql<BuildRequest> {

    private static final Logger log = Logger.getLogger(BuildRequestDaoSql.class.getName());
    /**
     * Each of these constants is a key handed to getStatement, or to
     * getStatementWithSecurityParameters, to fetch SQL text, and its value equals its name. The
     * keys INSERT, UPDATE, RESTORE, RESTORE_ALL and DELETE are passed as literals instead.
     */
    private static final String RESTORE_DELAYED_BUILDS = "RESTORE_DELAYED_BUILDS";

    private static final String RESTORE_FOR_PROJECT_AND_STATUS = 
        "RESTORE_FOR_PROJECT_AND_STATUS";
    private static final String RESTORE_FOR_PROJECT = 
        "RESTORE_FOR_PROJECT";
    private static final String RESTORE_FOR_STATUS = 
        "RESTORE_FOR_STATUS";
    private static final String RESTORE_FOR_BUILD_LIFE = 
        "RESTORE_FOR_BUILD_LIFE";
    private static final String RESTORE_ALL_FOR_BUILD_LIFE = 
        "RESTORE_ALL_FOR_BUILD_LIFE";
    private static final String RESTORE_ALL_MADE_BY = 
        "RESTORE_ALL_MADE_BY";
    private static final String RESTORE_ALL_BY_STATUS =
        "RESTORE_ALL_BY_STATUS";

    private static final String DELETE_ALL_PROPS_FOR_BUILD_REQUEST = 
        "DELETE_ALL_PROPS_FOR_BUILD_REQUEST";
    private static final String RESTORE_ALL_PROPS_FOR_BUILD_REQUEST = 
        "RESTORE_ALL_PROPS_FOR_BUILD_REQUEST";
    private static final String DELETE_PROP = 
        "DELETE_PROP";
    private static final String UPDATE_PROP = 
        "UPDATE_PROP";
    private static final String INSERT_PROP = 
        "INSERT_PROP";
    
    private static final String RESTORE_ALL_FOR_CONTEXT = "RESTORE_ALL_FOR_CONTEXT";
    
    private static final String RESTORE_FOR_BUILD_PROFILE_AND_CONTEXT = "RESTORE_FOR_BUILD_PROFILE_AND_CONTEXT";
    
    private static final String RESTORE_ALL_FOR_RECOVERY = "RESTORE_ALL_FOR_RECOVERY";
    private static final String GET_MAXIMUM_BATCH_ID = "GET_MAXIMUM_BATCH_ID";
    private static final String RESTORE_FOR_BUILD_PROFILE = "RESTORE_FOR_BUILD_PROFILE";
    private static final String RESTORE_ALL_FOR_BUILD_CONFIGURATION = "RESTORE_ALL_FOR_BUILD_CONFIGURATION";

    private static final String COUNT_FOR_BUILD_CONFIGURATION = "COUNT_FOR_BUILD_CONFIGURATION";

    public BuildRequestDaoSql() {
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void insert(BuildRequest target) throws PersistenceException {
        // The id and version are written exactly as the object holds them; insert does not bump
        // the version the way update does.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        try {
            // col is advanced before every bind, in both branches of each nullable field, so each
            // field keeps a fixed position. The order is: id 1, version 2, profile 3, build life
            // 4, workflow 5, user 6, source 7, requester class 8, requester id 9, dates 10 to 12,
            // forced 13, status 14, delay 15, batch 16, source change 17, dependency change 18,
            // priority 19, preflight 20, build configuration 21. The INSERT statement must expect
            // this order.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            // A missing profile, build life or workflow is stored as a NUMERIC NULL.
            // restore(ResultSet) detects it with wasNull and turns it back into a null handle.
            if (target.getBuildProfile() != null) {
                col++;
                stmt.setLong(col, target.getBuildProfile().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            BuildLife buildLife = target.getBuildLife();
            if (buildLife != null) {
                col++;
                stmt.setLong(col, buildLife.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            Workflow workflow = target.getWorkflow();
            if (workflow != null) {
                col++;
                stmt.setLong(col, workflow.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            // User, request source and priority are dereferenced without a null check. A request
            // missing any of them fails here with a NullPointerException, which the
            // RuntimeException catch rethrows unwrapped.
            Long userId = target.getUser().getId();
            col++;
            stmt.setLong(col, userId);
            col++;
            stmt.setString(col, target.getRequestSource().name());
            
            // The requester fills two parameters: its runtime class name and its id.
            // restoreAllBuildLifeRequestsMadeBy later matches on exactly this pair, and
            // restore(ResultSet) rebuilds a Handle from it.
            Persistent requester = target.getRequester();
            if (requester != null) {
                col++;
                stmt.setString(col, requester.getClass().getName());
                col++;
                stmt.setLong(col, requester.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            // Each optional date is converted to a Timestamp through its millisecond value. A null
            // date leaves the Timestamp null, so that column gets no date.
            Timestamp workspaceTime = null;
            if (target.getWorkspaceDate() != null) {
                workspaceTime = new Timestamp(target.getWorkspaceDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, workspaceTime);
            Timestamp quietTime = null;
            if (target.getQuietPeriodDate() != null) {
                quietTime = new Timestamp(target.getQuietPeriodDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, quietTime);
            Timestamp startTime = null;
            if (target.getStartDate() != null) {
                startTime = new Timestamp(target.getStartDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, startTime);
            col++;
            // Forced is written as the text "true" or "false". restore(ResultSet) reads it back
            // with Boolean.valueOf, so any other stored text comes back as false.
            stmt.setString(col, String.valueOf(target.isForced()));
            BuildRequestStatusEnum status = target.getStatus();

            // The status is stored by its name and mapped back with
            // BuildRequestStatusEnum.getEnum; a null status becomes VARCHAR NULL.
            if (status != null) {
                col++;
                stmt.setString(col, target.getStatus().getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            Timestamp delayUntilTime = null;
            if (target.getDelayUntilDate() != null) {
                delayUntilTime = new Timestamp(target.getDelayUntilDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, delayUntilTime);              
            // A null batch id is written as NUMERIC NULL and read back as null, not 0.
            Long batchId = target.getRequestBatchId();
            if (batchId != null) {
                col++;
                stmt.setLong(col, batchId);
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            // The boolean flags are stored as the integers 1 or 0, and restore(ResultSet) treats
            // any nonzero value as true.
            col++;
            stmt.setInt(col, target.isSourceChange() ? 1 : 0);

            col++;
            stmt.setInt(col, target.isDependencyChange() ? 1 : 0);
            
            // Priority is stored as its numeric id and mapped back by
            // WorkflowPriorityEnum.getEnum.
            col++;
            stmt.setInt(col, target.getPriority().getId());

            col++;
            stmt.setInt(col, target.isPreflight() ? 1 : 0);
            
            BuildConfiguration buildConfig = target.getBuildConfiguration();
            col++;
            // Unlike the fields above, the build configuration is handed to DaoSqlHelper.setLong
            // as the object itself rather than as an id.
            DaoSqlHelper.setLong(stmt, col, buildConfig);

            // The request row is executed before any property row is written, so property rows are
            // only stored for a request whose insert succeeded.
            stmt.executeUpdate();

            // name2property is read straight from the field and cast to PersistentHashMap. Only
            // entries the map reports as inserted, updated or deleted are written. fixate runs
            // only after storeBuildRequestPropMap returns, so it is skipped when any property
            // write throws.
            PersistentHashMap<String, CascadablePropertyValue> propMap =
                (PersistentHashMap) target.name2property;
            if (propMap != null) {
                storeBuildRequestPropMap(id, propMap);
                propMap.fixate();
            }
        }  catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
           
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(BuildRequest target) throws PersistenceException {
        long id = target.getId();
        // The version held by the object is the one expected in the row, and the row is written
        // with oldVer + 1. For example, a request at version 4 is saved as 5, but only if its row
        // still holds 4.
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", " + 
            "newVer: " + newVer);
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            // The binds follow insert's order without the leading id: new version 1, profile 2 and
            // so on up to build configuration 20. The id follows at 21 and the old version at 22.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++;
            stmt.setLong(col, newVer);
            if (target.getBuildProfile() != null) {
                col++;
                stmt.setLong(col, target.getBuildProfile().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            BuildLife buildLife = target.getBuildLife();
            if (buildLife != null) {
                col++;
                stmt.setLong(col, buildLife.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            Workflow workflow = target.getWorkflow();
            if (workflow != null) {
                col++;
                stmt.setLong(col, workflow.getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            Long userId = target.getUser().getId();
            col++;
            stmt.setLong(col, userId);
            col++;
            stmt.setString(col, target.getRequestSource().name());
            if (target.getRequester() != null) {
                col++;
                stmt.setString(col, target.getRequester().getClass().getName());
                col++;
                stmt.setLong(col, target.getRequester().getId());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }

            Timestamp workspaceTime = null;
            if (target.getWorkspaceDate() != null) {
                workspaceTime = new Timestamp(target.getWorkspaceDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, workspaceTime);
            Timestamp quietTime = null;
            if (target.getQuietPeriodDate() != null) {
                quietTime = new Timestamp(target.getQuietPeriodDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, quietTime);
            Timestamp startTime = null;
            if (target.getStartDate() != null) {
                startTime = new Timestamp(target.getStartDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, startTime);
            col++;
            stmt.setString(col, String.valueOf(target.isForced()));
            
            BuildRequestStatusEnum status = target.getStatus();

            if (status != null) {
                col++;
                stmt.setString(col, target.getStatus().getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            Timestamp delayUntilTime = null;
            if (target.getDelayUntilDate() != null) {
                delayUntilTime = new Timestamp(target.getDelayUntilDate().getTime());
            }
            col++;
            stmt.setTimestamp(col, delayUntilTime);
            
            Long batchId = target.getRequestBatchId();
            if (batchId != null) {
                col++;
                stmt.setLong(col, batchId);
            }
            else {
                col++;
                stmt.setNull(col, Types.NUMERIC);
            }
            
            col++;
            stmt.setInt(col, target.isSourceChange() ? 1 : 0);

            col++;
            stmt.setInt(col, target.isDependencyChange() ? 1 : 0);
            
            col++;
            stmt.setInt(col, target.getPriority().getId());

            col++;
            stmt.setInt(col, target.isPreflight() ? 1 : 0);
            
            BuildConfiguration buildConfig = target.getBuildConfiguration();
            col++;
            DaoSqlHelper.setLong(stmt, col, buildConfig);

            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            // Zero updated rows means no row had this id at oldVer, for instance after another
            // save already moved it to 5. That case is reported as a
            // ConcurrentModificationException, which a catch below wraps in a
            // PersistenceException.
            updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                throw new ConcurrentModificationException(
                    "Invalid version '" + oldVer +
                    "' of BuildRequest " + target.getId());
            }
            // The in-memory version advances only after the row update reported a match. A stale
            // or failed row update leaves the object at its old version.
            target.setVer(newVer);

            // As in insert, only changed property entries are written, and fixate follows the
            // writes.
            PersistentHashMap<String, CascadablePropertyValue> propMap =
                (PersistentHashMap) target.name2property;
            if (propMap != null) {
                storeBuildRequestPropMap(id, propMap);
                propMap.fixate();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (ConcurrentModificationException e) {
            throw new PersistenceException(e);
        }
        catch (Exception e) {
            log.error("Error updating object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error updating object in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * The requests of the projects the user can view, as restoreBuildLifeRequests reads them.
     */
    @Override
    public BuildRequest[] restoreAll() throws PersistenceException {
        // All four filters are null, so the RESTORE_ALL branch runs with no paging. Arrays.copyOf
        // then retypes the Persistent[] as BuildRequest[], which holds because restore(ResultSet)
        // only produces BuildRequest objects.
        Persistent[] all = restoreBuildLifeRequests(null, null, null, null);
        return Arrays.copyOf(all, all.length, BuildRequest[].class);
    }

    /**
     * Looks up one request by id. A null id skips the query and returns null, and so does an id
     * with no row. Project view permission is asserted only after the row is rebuilt, because the
     * project is reached through the restored request. Any exception from the lookup or the assert
     * is wrapped in PersistenceException.
     */
    @Override
    public BuildRequest restore(Long id) throws PersistenceException {
        BuildRequest result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    result = restore(rs);
                }
                if(result != null) {
                    Authority.getInstance().assertPermission(result.getProject(), UBuildAction.PROJECT_VIEW);
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }

    /**
     * Overload that applies no status filter.
     */
    public Persistent[] restoreBuildLifeRequests(Long projectId, Integer start, Integer quantity) 
        throws PersistenceException {
        return restoreBuildLifeRequests(projectId, null, start, quantity);
    }

    /**
     * Picks one of four statements depending on which filters are non-null: project and status,
     * project only, status only, or neither. Only the two branches with a project assert view
     * permission on that project. The other two bind the inherited user's id into two parameters.
     * Every branch asks for a scroll-insensitive result set, so the start offset can be applied
     * with absolute.
     */
    public Persistent[] restoreBuildLifeRequests(Long projectId, String statusName, Integer start, Integer quantity) 
        throws PersistenceException {

        List<Persistent> buildLifeRequestSummaryList = new ArrayList<Persistent>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            if (projectId != null && statusName != null) {
                Authority.getInstance().assertPermission(new Handle(
                    Project.class, projectId), UBuildAction.PROJECT_VIEW);
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_PROJECT_AND_STATUS),
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId);
                pstmt.setString(2, statusName);
            }
            else if (projectId != null) {
                Authority.getInstance().assertPermission(new Handle(
                    Project.class, projectId), UBuildAction.PROJECT_VIEW);
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_PROJECT),
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId);
            }
            else if (statusName != null) {
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_STATUS),
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setString(1, statusName);
                // The same user id fills two parameters here and in the branch below; the
                // statement text decides how each occurrence is used.
                pstmt.setLong(2, user.getId());
                pstmt.setLong(3, user.getId());
            }
            else {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, user.getId());
                pstmt.setLong(2, user.getId());
            }

            rs = pstmt.executeQuery();
            
            // absolute(start) places the cursor on row start, and the next() below moves past it,
            // so start rows are skipped. With start 10, the first request returned is row 11. A
            // null or non-positive start reads from row 1.
            if (start != null && start > 0) {
                rs.absolute(start);
            }
            while (rs.next()) {
                // The cap is checked before each row is rebuilt, so at most quantity requests are
                // returned. A quantity of 0 returns none, and null means no limit.
                if (quantity != null && buildLifeRequestSummaryList.size() >= quantity) {
                    break;
                }
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        // toArray fills the presized array, so no matches give a zero-length array, never null.
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        return result;
    }
    
    /**
     * Loads the profile first to find its project, and asserts view permission before any
     * statement is opened. Both calls sit outside the try, so their exceptions are not wrapped as
     * SQL failures are.
     */
    public BuildRequest[] restoreBuildLifeRequestsForBuildProfile(Long profileId) throws PersistenceException{
        
        List<BuildRequest> buildLifeRequestSummaryList = new ArrayList<BuildRequest>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        BuildProfile profile = BuildProfileFactory.getInstance().restore(profileId);
        Authority.getInstance().assertPermission(profile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_BUILD_PROFILE));
            pstmt.setLong(1, profileId);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add((BuildRequest) blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        BuildRequest[] result = new BuildRequest[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        return result;
    }

    /**
     * Returns every request whose stored requester class name and id equal the handle's target
     * class name and id, the same pair insert and update write. There is no paging.
     */
    public Persistent[] restoreAllBuildLifeRequestsMadeBy(Handle requester) 
        throws PersistenceException {

        List<Persistent> buildLifeRequestSummaryList = new ArrayList<Persistent>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_MADE_BY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            pstmt.setString(1, requester.getTargetClass().getName());
            pstmt.setLong(2, requester.getId());

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        return result;
    }

    /**
     * Runs the same four statements as restoreBuildLifeRequests, with the same permission asserts
     * and user bindings, and counts the rows they return. The count therefore covers exactly the
     * rows that the paged reader steps through.
     */
    public Integer countBuildLifeRequests(Long projectId, String statusName) 
        throws PersistenceException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            if (projectId != null && statusName != null) {
                Authority.getInstance().assertPermission(new Handle(
                    Project.class, projectId), UBuildAction.PROJECT_VIEW);
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_PROJECT_AND_STATUS),
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId);
                pstmt.setString(2, statusName);
            }
            else if (projectId != null) {
                Authority.getInstance().assertPermission(new Handle(
                    Project.class, projectId), UBuildAction.PROJECT_VIEW);
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_PROJECT),
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, projectId);
            }
            else if (statusName != null) {
                pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_STATUS),
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setString(1, statusName);
                pstmt.setLong(2, user.getId());
                pstmt.setLong(3, user.getId());
            }
            else {
                pstmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"),
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(1, user.getId());
                pstmt.setLong(2, user.getId());
            }

            rs = pstmt.executeQuery();
            
            // last() moves to the final row, and getRow reports its 1-based number, which equals
            // the row count. On an empty result last() finds no row and getRow gives 0. This
            // depends on the scroll-insensitive type chosen above.
            rs.last();
            result = rs.getRow();

        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build request count from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        return result;
    }

    /**
     * Returns the request from the first row the statement yields for this build life, or null
     * when there is none; any further rows are ignored. buildLifeId is unboxed by setLong, so it
     * must not be null.
     */
    public Persistent restoreForBuildLife(Long buildLifeId) 
        throws PersistenceException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Persistent result = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_BUILD_LIFE),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            pstmt.setLong(1, buildLifeId);

            rs = pstmt.executeQuery();
            
            if (rs.next()) {
                result = restore(rs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build request from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        return result;
    }

    /**
     * Returns every request row for the build life, possibly an empty array but never null.
     */
    public Persistent[] restoreAllForBuildLife(Long buildLifeId)
            throws PersistenceException {

        List<Persistent> requestList = new ArrayList<Persistent>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_BUILD_LIFE),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            pstmt.setLong(1, buildLifeId);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                requestList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build request from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        Persistent[] result = new Persistent[requestList.size()];
        requestList.toArray(result);
        return result;
    }

    public Persistent[] restoreAllForBuildConfiguration(Long buildConfigId)
            throws PersistenceException {

        List<Persistent> requestList = new ArrayList<Persistent>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Prepared without the scroll-insensitive options used elsewhere, which is enough here
            // because the rows are only read forward once.
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_BUILD_CONFIGURATION));
            pstmt.setLong(1, buildConfigId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Persistent buildRequest = restore(rs);
                requestList.add(buildRequest);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build request from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        Persistent[] result = new Persistent[requestList.size()];
        requestList.toArray(result);
        return result;
    }
    
    /**
     * Restore all build request summaries with the given status.
     * @param status the status to look for.
     * @return the set of build request summaries for the status, or an 
     * empty set, but never null.
     * @throws PersistenceException
     */
    public Persistent[] restoreAllBuildLifeRequestsByStatus(BuildRequestStatusEnum status) throws PersistenceException{
        List<Persistent> buildLifeRequestSummaryList = new ArrayList<Persistent>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_BY_STATUS),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // The inherited user's id fills both the second and third parameters, as in the status
            // branch of restoreBuildLifeRequests. A null status fails earlier, on getName, with a
            // NullPointerException.
            pstmt.setString(1, status.getName());
            pstmt.setLong(2, user.getId());
            pstmt.setLong(3, user.getId());

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        return result;
    }

    /**
     * Restore all build requests needed for recovery.
     * @return the set of build requests, or an 
     * empty set, but never null.
     * @throws PersistenceException
     */
    public Persistent[] restoreAllForRecovery() throws PersistenceException{
        List<Persistent> requestList = new ArrayList<Persistent>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The statement takes no parameters, so the RESTORE_ALL_FOR_RECOVERY SQL alone decides
            // which rows come back.
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_RECOVERY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                requestList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        Persistent[] result = new Persistent[requestList.size()];
        requestList.toArray(result);
        return result;
    }

    /**
     * Returns all requests for the context id, or an empty array; contextId is unboxed by setLong
     * and must not be null.
     */
    public Persistent[] restoreAllForContext(Long contextId) throws PersistenceException {
        List<Persistent> requestList = new ArrayList<Persistent>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_CONTEXT),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            pstmt.setLong(1, contextId);
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                requestList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        Persistent[] result = new Persistent[requestList.size()];
        requestList.toArray(result);
        return result;
    }

    /**
     * Returns the request from the first row for the profile and context pair, or null if there is
     * none. Both ids are unboxed, so neither may be null.
     */
    public BuildRequest restoreForBuildProfileAndContext(Long buildProfileId, Long contextId) throws PersistenceException {
        BuildRequest result = null;
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_BUILD_PROFILE_AND_CONTEXT),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            pstmt.setLong(1, buildProfileId);
            pstmt.setLong(2, contextId);
            
            rs = pstmt.executeQuery();

            if (rs.next()) {
                result = restore(rs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        return result;
    }

    public Persistent[] restoreDelayedBuilds() throws PersistenceException {
        List<Persistent> buildLifeRequestSummaryList = new ArrayList<Persistent>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // The parameter list is built before the statement is prepared, because the same list
            // supplies the values that setStringCollection binds from parameter 1 onward.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();

            pstmt = getConnection()
                    .prepareStatement(getStatementWithSecurityParameters(RESTORE_DELAYED_BUILDS),
                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            DaoSqlHelper.setStringCollection(pstmt, 1, securityParams);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Persistent blrs = restore(rs);
                buildLifeRequestSummaryList.add(blrs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        Persistent[] result = new Persistent[buildLifeRequestSummaryList.size()];
        buildLifeRequestSummaryList.toArray(result);
        return result;
    }

    /**
     * Rebuilds one BuildRequest from the current row without moving the cursor, so callers must
     * first position it with next or absolute. Related objects become Handles holding a class and
     * an id. Any exception is wrapped in PersistenceException, for example one from
     * RequestSourceEnum.valueOf on unexpected text.
     */
    @Override
    public BuildRequest restore(ResultSet rs) throws PersistenceException {
        BuildRequest result = null;
        try {
            Long id = rs.getLong("ID");
            long ver = rs.getLong("VERSION");

            // getLong returns 0 for SQL NULL, so wasNull, checked right after each read, is what
            // separates a missing reference from id 0. The check must follow its own column's
            // read, because it reports only on the last column read.
            long buildProfId = rs.getLong("PROFILE_ID");
            Handle profileHandle = null;
            if (rs.wasNull() == false) {
                profileHandle = new Handle(BuildProfile.class, Long.valueOf(buildProfId));
            }
            long buildLifeLong = rs.getLong("BUILD_LIFE");
            Handle buildLifeHandle = null;
            if (rs.wasNull() == false) {
                buildLifeHandle = new Handle(BuildLife.class, Long.valueOf(buildLifeLong));
            }
            long workflowId = rs.getLong("WORKFLOW_ID");
            Handle workflowHandle = null;
            if (rs.wasNull() == false) {
                workflowHandle = new Handle(Workflow.class, Long.valueOf(workflowId));
            }
            // userId is boxed from getLong and is never null itself, so a NULL column is
            // recognised only through wasNull.
            Long userId = rs.getLong("USER_ID");
            Handle userHandle = null;
            if (rs.wasNull() == false) {
                userHandle = new Handle(UBuildUser.class, userId);
            }
            RequestSourceEnum requestSourceType = RequestSourceEnum.valueOf(rs.getString("REQUESTER_TYPE"));
            Long requesterId = rs.getLong("REQUESTER_ID");
            // The class name is read after the id, so the wasNull below tests REQUESTER_CLASS. A
            // handle is built whenever a class name was stored, using whatever the id column
            // returned.
            String requesterClass = rs.getString("REQUESTER_CLASS");
            Handle requesterHandle = null;
            if (rs.wasNull() == false) {
                requesterHandle = new Handle(requesterClass, requesterId);
            }

            Timestamp workspaceTime = rs.getTimestamp("WORKSPACE_DATE");
            Date workspaceDate = null;
            if (workspaceTime != null) {
                workspaceDate = new Date(workspaceTime.getTime());
            }
            Timestamp quietPeriodTime = rs.getTimestamp("QUIET_PERIOD_DATE");
            Date quietPeriodDate = null;
            if (quietPeriodTime != null) {
                quietPeriodDate = new Date(quietPeriodTime.getTime());
            }
            Timestamp startTime = rs.getTimestamp("START_DATE");
            Date startDate = null;
            if (startTime != null) {
                startDate = new Date(startTime.getTime());
            }
            // Boolean.valueOf ignores case, and it yields false for NULL or for any text other
            // than "true".
            Boolean isForced = Boolean.valueOf(rs.getString("Forced"));
            
            String statusString = rs.getString("STATUS");
            BuildRequestStatusEnum status = null;
            // A NULL status stays null instead of being passed to getEnum.
            if (statusString != null) {
                status = BuildRequestStatusEnum.getEnum(statusString);
            }
            Timestamp delayUntilTime = rs.getTimestamp("DELAY_UNTIL_DATE");
            Date delayUntilDate = null;
            if (delayUntilTime != null) {
                delayUntilDate = new Date(delayUntilTime.getTime());
            }
            // BATCH_ID is kept as a plain Long rather than a Handle, and NULL becomes null,
            // matching insert's null branch.
            Long batchId = rs.getLong("BATCH_ID");
            if (rs.wasNull()) { batchId = null; }
            
            Long buildConfigId = rs.getLong("BUILD_CONFIGURATION_ID");
            Handle buildConfigHandle = null;
            if (rs.wasNull() == false) {
                buildConfigHandle = new Handle(BuildConfiguration.class, Long.valueOf(buildConfigId.longValue()));
            }
            
            // Any nonzero integer counts as true, mirroring the 1 or 0 that insert and update
            // write.
            boolean sourceChange = rs.getInt("SOURCE_CHANGE") != 0;
            
            boolean depChange = rs.getInt("DEP_CHANGE") != 0;
            
            WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(
                rs.getInt("PRIORITY"));

            boolean preflight = rs.getInt("PREFLIGHT") != 0;
            
            // Fields are assigned directly, so the request stores Handles rather than the
            // referenced objects.
            result = new BuildRequest(false);
            result.setId(id);
            result.setVer(ver);
            result.buildProfileHandle = profileHandle;
            result.buildLifeHandle = buildLifeHandle;
            result.workflowHandle = workflowHandle;
            result.userHandle = userHandle;
            result.requestSource = requestSourceType;
            result.requesterHandle = requesterHandle;
            // Each date is cloned once more, so the request does not share a Date instance with
            // the locals built above.
            result.workspaceDate = (workspaceDate == null) ? null : (Date) workspaceDate.clone();
            result.quietPeriodDate = (quietPeriodDate == null) ? null : (Date) quietPeriodDate.clone();
            result.startDate = (startDate == null) ? null : (Date) startDate.clone();
            result.isForced = isForced;
            result.status = status;
            result.delayUntilDate = (delayUntilDate == null) ? null : (Date) delayUntilDate.clone();
            result.batchId = batchId;
            result.sourceChange = sourceChange;
            result.dependencyChange = depChange;
            result.preflight = preflight;
            result.priority = priority;
            result.buildConfigurationHandle = buildConfigHandle;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        return result;
    }

    /**
     * Both permission checks run before any row is touched. A zero count of deleted request rows
     * raises a PersistenceException, and the next catch rethrows that exception unchanged along
     * with any other PersistenceException. All remaining exceptions are wrapped with their
     * message.
     */
    @Override
    public void delete(BuildRequest target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            Authority.getInstance().assertPermission(target.getProject(), UBuildAction.PROJECT_EDIT);
            SystemFunction.assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);
            
            // Property rows are removed before the request row, so no property row keyed to this
            // id is left behind once the request is gone.
            deleteAllProps(target);
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            int deletedRows = stmt.executeUpdate();
            if (deletedRows == 0) {
                throw new PersistenceException("Unknown error removing " +
                    "BuildRequest object in database");
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing " +
                "BuildRequest object in database " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Reads column 1 of the first row. A SQL NULL there, or no row at all, gives null rather than
     * 0, so a caller can tell that no batch id has been recorded.
     */
    public Long getMaximumBatchId() throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long result = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_MAXIMUM_BATCH_ID));

            rs = stmt.executeQuery();
            if (rs.next()) {
                long max = rs.getLong(1);
                if (!rs.wasNull()) {
                    result = Long.valueOf(max);
                }
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error getting maximum batch id from database", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    /**
     * Takes the first column of the first row as the count and boxes it into an Integer on return.
     */
    public Integer countBuildRequestsForBuildConfiguration(Long buildConfigId) throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try {
            pstmt = getConnection().prepareStatement(getStatement(COUNT_FOR_BUILD_CONFIGURATION));
            
            pstmt.setLong(1, buildConfigId);

            rs = pstmt.executeQuery();
            
            rs.next();
            
            result = Integer.valueOf(rs.getInt(1));
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build requests from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        return result;
    }
    
    /**
     * Writes the map's pending changes in three passes, each with its own prepared statement run
     * once per entry: inserted entries, then updated entries, then deleted entries. An empty array
     * simply skips its pass. A failure stops the remaining passes, and this method does not undo
     * entries already executed.
     */
    protected void storeBuildRequestPropMap(long buildRequestId,
            PersistentHashMap propMap) throws PersistenceException {
        MapEntry<String,PropertyValue>[] newEntries = 
            (MapEntry<String,PropertyValue>[]) propMap.getInsertedArray();
        MapEntry<String,PropertyValue>[] updatedEntries = 
            (MapEntry<String,PropertyValue>[]) propMap.getUpdatedArray();
        MapEntry<String,PropertyValue>[] deletedEntries = 
            (MapEntry<String,PropertyValue>[]) propMap.getDeletedArray();

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROP));
            for (MapEntry<String,PropertyValue> entry : newEntries) {
                PropertyValue propertyValue = entry.getValue();
                int col = 0;
                col++;
                stmt.setLong(col, buildRequestId);
                col++;
                stmt.setString(col, entry.getKey());
                // col is reassigned from setShortAndLongValues because the value may fill more
                // than one parameter, with 400 passed as the short-column length.
                // restoreAllBuildRequestProps reads the value back from column 3, falls back to
                // column 4, and then reads the flags from 5 and 6.
                int maxShortStringLength = 400;
                col++;
                col = DaoSqlHelper.setShortAndLongValues(stmt, col, propertyValue.getStoredValue(), maxShortStringLength);
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isSecure());
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isCascaded());
                stmt.executeUpdate();
            }
            // The previous statement is closed before stmt is reassigned; otherwise the finally
            // block would close only the last of the three.
            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(UPDATE_PROP));
            for (MapEntry<String,PropertyValue> entry : updatedEntries) {
                PropertyValue propertyValue = entry.getValue();
                int col = 0;
                col++;
                // UPDATE_PROP binds the value and flags first and the request id and key last, the
                // reverse of INSERT_PROP's order.
                col = DaoSqlHelper.setShortAndLongValues(stmt, col, propertyValue.getStoredValue(), 400);
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isSecure());
                col++;
                DaoSqlHelper.setBoolean(stmt, col, propertyValue.isCascaded());
                col++;
                stmt.setLong(col, buildRequestId);
                col++;
                stmt.setString(col, entry.getKey());
                stmt.executeUpdate();
            }
            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_PROP));
            // A deleted entry needs only the request id and the key.
            for (MapEntry<String,PropertyValue> entry : deletedEntries) {
                int col = 0;
                col++;
                stmt.setLong(col, buildRequestId);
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
    }

    /**
     * Returns null for a null handle. Otherwise it returns a map keyed by property name, which is
     * empty when no rows exist. If a name appears on two rows, the later row's value wins.
     */
    public PersistentHashMap<String,PropertyValue> restoreAllBuildRequestProps(Handle buildRequestHandle) throws PersistenceException {
        PersistentHashMap<String,PropertyValue> result = null;
        if (buildRequestHandle != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPS_FOR_BUILD_REQUEST));
                stmt.setLong(1, buildRequestHandle.getId());
                Map<String,PropertyValue> name2value = new HashMap<String,PropertyValue>();
                String name = null;
                String value = null;
                boolean secure = false;
                boolean cascade = false;

                rs = stmt.executeQuery();
                while (rs.next()) {
                    name = rs.getString(2);
                    // The short value column is read first, and the CLOB column 4 is consulted
                    // only when it is null.
                    value = DaoSqlHelper.readSecureString(rs, 3);
                    if (value == null) {
                        value = DaoSqlHelper.readClobAsString(rs, 4);
                    }
                    secure = DaoSqlHelper.readBoolean(rs, 5);
                    cascade = DaoSqlHelper.readBoolean(rs, 6);
                    // Each restored value becomes a CascadablePropertyValue carrying the secure
                    // and cascade flags from columns 5 and 6.
                    name2value.put(name, new CascadablePropertyValue(value, secure, cascade));
                }
                result = new PersistentHashMap<String,PropertyValue>(name2value);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }
    
    /**
     * A null target is ignored. Otherwise every property row for the target's id is removed in one
     * statement; delete calls this before removing the request row.
     */
    protected void deleteAllProps(BuildRequest target) throws PersistenceException {
        if (target != null) {
            PreparedStatement stmt = null;
            try {
                stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_PROPS_FOR_BUILD_REQUEST));
                stmt.setLong(1, target.getId());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new PersistenceException("Error deleting object", e);
            }
            finally {
                close(stmt);
            }
        }
    }
}
