/*
 * Maps VanillaJobTrace objects to and from job trace rows through named SQL statements supplied by
 * the JobTraceDaoSql base class. insert and update bind every column by position and then store
 * the trace's property map, with update refusing to write over a row whose version has moved on.
 * Every read funnels through restore, which reads one row per call, returns null once rows run
 * out, and hands the remaining columns to injectStateFromResultSet. The list and count queries
 * either assert view permission on a single project or bind the current user's viewable-project
 * parameters, and they page through scroll-insensitive result sets by jumping the cursor to an
 * offset.
 */
package com.torrotix.ubuild.domain.jobtrace.vanilla;

import com.torrotix.integration.origami.commons.util.ArrayUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceDaoSql;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VanillaJobTraceDaoSql extends JobTraceDaoSql<VanillaJobTrace> {
    private static Logger log = Logger.getLogger(VanillaJobTraceDaoSql.class);
    
    /**
     * Keys passed to getStatement or getStatementWithSecurityParameters to look up the SQL text;
     * the two misc keys are shared by the list and count methods, so changing one query changes
     * both.
     */
    private static final String RESTORE_ALL_FOR_STATUS = "RESTORE_ALL_FOR_STATUS";
    private static final String RESTORE_ALL_MISC_JOB_TRACE = "RESTORE_ALL_MISC_JOB_TRACE";
    private static final String RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT =
        "RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_PROFILE_AND_CLASS =
        "RESTORE_ALL_FOR_PROFILE_AND_CLASS";
    private static final String GET_IDS_MISC_FOR_PROJECT = "GET_IDS_MISC_FOR_PROJECT";
    
    /**
     * insert the target into the data store
     * @param target the value object representing the state to insert
     * @throws PersistenceException if there is an error
     */
    @Override
    public void insert(VanillaJobTrace target) throws PersistenceException {
        // Widened to JobTrace so the base-class getters and storeJobTracePropMap see it as a plain
        // trace; the metadata lookups below still use VanillaJobTrace's field metadata.
        JobTrace myTarget = target;
        PreparedStatement stmt = null;
        ClassMetaData<VanillaJobTrace> md = ClassMetaData.get(VanillaJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;

        try {
            // Columns are bound strictly by position, so the order of the set calls below must
            // match the placeholder order in the INSERT statement: id, ver, class, start, end,
            // status, requester class, requester id, requester type, project, build profile, a
            // null number, name, a null number, agent, -1, priority.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            int col = 0;
            long id = myTarget.getId();
            stmt.setLong(++col, id);
            stmt.setLong(++col, myTarget.getVer());
            // The runtime class name is stored so restore can check the row belongs to
            // VanillaJobTrace before building the object.
            stmt.setString(++col, myTarget.getClass().getName());
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getStartDate());
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getEndDate());
            if (myTarget.getStatus() != null) {
                stmt.setString(++col, myTarget.getStatus().getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            // The requester handle and type are read through field metadata rather than getters; a
            // missing handle still binds two nulls, so the column count stays the same either way.
            fmd = md.getFieldMetaData("requesterHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            if (handle != null) {
                stmt.setString(++col, handle.getTargetClass().getName());
                stmt.setLong(++col, handle.getId());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
                stmt.setNull(++col, Types.NUMERIC);
            }
            
            fmd = md.getFieldMetaData("requesterType");
            RequestSourceEnum type = (RequestSourceEnum) fmd.extractValue(myTarget);
            if (type != null) {
                stmt.setString(++col, type.name());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            DaoSqlHelper.setLong(stmt, ++col, myTarget.getProject());
            
            DaoSqlHelper.setLong(stmt, ++col, myTarget.getBuildProfileHandle());
            stmt.setNull(++col, Types.NUMERIC);
            stmt.setString(++col, myTarget.getName());
            stmt.setNull(++col, Types.NUMERIC);
            DaoSqlHelper.setLong(stmt, ++col, myTarget.getAgent());
            stmt.setInt(++col, -1);
            // getPriority() is dereferenced with no null check, so a trace without a priority
            // fails here with a runtime exception, which is rethrown unwrapped.
            stmt.setInt(++col, myTarget.getPriority().getId());

            stmt.executeUpdate();
            
            // Runs only after executeUpdate returns, so the property map is written only once the
            // main row insert has gone through.
            storeJobTracePropMap(myTarget);
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through as they are; only checked exceptions are logged and
            // wrapped in PersistenceException below.
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex =
                new PersistenceException("Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * update the data store with the state of the target
     * @param target the value object representing the state to update
     * @throws PersistenceException if there is an error
     */
    @Override
    public void update(VanillaJobTrace target) throws PersistenceException {
        JobTrace myTarget = target;
        // Optimistic locking: the row is written with ver+1 but matched on the old version, e.g. a
        // trace at ver 3 writes VER=4 where ID=id and VER=3.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        ClassMetaData<VanillaJobTrace> md = ClassMetaData.get(VanillaJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            // Placeholder order differs from INSERT: the new version comes first, the name moves
            // up to third, and id and old version close the list for the WHERE clause.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            long id = myTarget.getId();
            stmt.setLong(++col, newVer);
            stmt.setString(++col, myTarget.getClass().getName());
            stmt.setString(++col, myTarget.getName());
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getStartDate());
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getEndDate());
            if (myTarget.getStatus() != null) {
                stmt.setString(++col, myTarget.getStatus().getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            fmd = md.getFieldMetaData("requesterHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            if (handle != null) {
                stmt.setString(++col, handle.getTargetClass().getName());
                stmt.setLong(++col, handle.getId());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
                stmt.setNull(++col, Types.NUMERIC);
            }
            
            fmd = md.getFieldMetaData("requesterType");
            RequestSourceEnum type = (RequestSourceEnum) fmd.extractValue(myTarget);
            if (type != null) {
                stmt.setString(++col, type.name());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            DaoSqlHelper.setLong(stmt, ++col, myTarget.getProject());

            DaoSqlHelper.setLong(stmt, ++col, myTarget.getBuildProfileHandle());
            stmt.setNull(++col, Types.NUMERIC);
            DaoSqlHelper.setLong(stmt, ++col, myTarget.getAgent());
            stmt.setInt(++col, -1);
            stmt.setInt(++col, myTarget.getPriority().getId());

            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            updateCount = stmt.executeUpdate();

            // Zero matched rows means the row's stored version no longer equals oldVer, or the row
            // is gone; the in-memory version is then left unchanged.
            if (updateCount == 0) {
                // the record has been updated by
                // another transaction
                throw new ConcurrentModificationException();
            }

            // Set only after the row write succeeds, so a failed update leaves the object at its
            // old version.
            target.setVer(newVer);
            
            // Called after the version bump, so the property map is stored only for a trace whose
            // row update went through.
            storeJobTracePropMap(myTarget);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex =
                new PersistenceException("Error storing object in database: " + e.toString(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @param status the status to find job traces for
     * @return the job traces with the given status in viewable projects
     * @throws PersistenceException if there is an error
     */
    public VanillaJobTrace[] restoreAllForStatus(JobStatusEnum status)
        throws PersistenceException {
        // The security parameters are bound inside restoreAllForSQLQuery together with the status
        // name, so results are limited to projects the current user can view.
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = getStatementWithSecurityParameters(RESTORE_ALL_FOR_STATUS);
        return super.restoreAllForSQLQuery(sql,
                VanillaJobTrace[].class, status.getName(), VanillaJobTrace.class, securityParams);
    }

    /**
     * @return an array of job trace value objects from the data store
     * @throws PersistenceException if there is an error
     */
    public VanillaJobTrace[] restoreAllForProject(Handle projectHandle, int start, int count)
        throws PersistenceException {
        // Returns up to count traces starting after the first start rows; view permission on the
        // project is asserted before any SQL runs.
        VanillaJobTrace[] result = null;
        List<VanillaJobTrace> resultList = new ArrayList<VanillaJobTrace>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // security check
        Authority.getInstance().assertPermission(projectHandle,
                UBuildAction.PROJECT_VIEW);

        try {
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_PROJECT");
            // A scroll-insensitive result set is needed so the cursor can jump straight to the
            // offset with absolute().
            stmt = getConnection().prepareStatement(sql, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                    java.sql.ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, projectHandle.getId());
           

            rs = stmt.executeQuery();
            // absolute(start) leaves the cursor on row start, so the next restore reads row
            // start+1; e.g. start=20 skips 20 rows. start=0 instead rewinds to before the first
            // row.
            if (start == 0) {
                rs.beforeFirst();
            } 
            else {
                rs.absolute(start);
            }
            
            int counter = 0;
            VanillaJobTrace target = null;
            
            // restore is called before the counter test, so the loop ends either on the first null
            // (rows exhausted) or once count traces have been collected.
            while ((target = restore(rs)) != null && counter < count) {
                resultList.add(target);
                counter++;
            }
        }
        catch(SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        result = new VanillaJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Binds the requester's class and the handle to the requester statement and expects a single
     * matching trace.
     */
    public VanillaJobTrace restoreForRequester(Handle requester)
        throws PersistenceException {
        return super.restoreSingleForQuery(
            "RESTORE_JOB_TRACE_FOR_REQUESTER", requester.getTargetClass(), requester);
    }
    
    /**
     * Same statement and parameters as restoreForRequester, but returns every matching trace as an
     * array.
     */
    public VanillaJobTrace[] restoreAllForRequester(Handle requester)
        throws PersistenceException {
        return super.restoreAllForQuery(
            "RESTORE_JOB_TRACE_FOR_REQUESTER", VanillaJobTrace[].class, requester.getTargetClass(),
            requester);
    }

    /**
     * @param start start offset
     * @param quantity number to fetch
     * @return the array of misc job traces between said indexes
     * @throws PersistenceException if there is an error
     */
    public VanillaJobTrace[] restoreAllMisc(Integer start, Integer quantity)
    	throws PersistenceException {
        // A null or non-positive start reads from the first row; a null quantity reads every
        // remaining row.
        List<VanillaJobTrace> resultList = new ArrayList<VanillaJobTrace>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        	String sql = getStatementWithSecurityParameters(RESTORE_ALL_MISC_JOB_TRACE);
            stmt = getConnection().prepareStatement( sql,
                java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY);
            
            // The viewable-project parameters fill placeholders from position 1 on, which limits
            // the misc traces to projects the current user can view.
            DaoSqlHelper.setStringCollection(stmt, 1, securityParams);
            rs = stmt.executeQuery();
            // The cursor is moved only for a positive offset; otherwise it stays before the first
            // row where executeQuery leaves it, e.g. start=5 makes the first trace come from row
            // 6.
            if (start != null && start.intValue() > 0) {
            	rs.absolute(start);
            }

            VanillaJobTrace result = null;

            // quantity is checked against the list size after each restore, so with quantity=10
            // the loop stops once ten traces are held.
            while ((result = restore(rs)) != null && (quantity == null ||
            		resultList.size() < quantity.intValue())) {
                resultList.add(result);
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        VanillaJobTrace[] resultArray = new VanillaJobTrace[resultList.size()];
        resultList.toArray(resultArray);

        return resultArray;
    }
    
    /**
     * Gets all of the misc job traces for a certain project
     * @param projectHandle the project to used to find misc job traces.
     * <code>null</code> will return any misc job trace associated project
     * @param start starting position for the list
     * @param quantity number of job traces to get
     * @return the array of misc job traces between said indexes
     * @throws PersistenceException
     */
    public VanillaJobTrace[] restoreAllMiscForProject(Handle projectHandle,
    		Integer start, Integer quantity) throws PersistenceException {

        // Paging works as in restoreAllMisc, but a non-null project narrows the query to that one
        // project.
        VanillaJobTrace[] result = null;
        List<VanillaJobTrace> resultList = new ArrayList<VanillaJobTrace>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	// With a project handle, view permission on it is checked and the project query is bound
        	// by ID; without one, results are limited to projects the current user can view.
        	if (projectHandle != null) { 
	        	// The explicit permission check stands in for the viewable-project filter, which
	        	// this branch does not bind.
	        	Authority.getInstance().assertPermission(projectHandle,
	        	        UBuildAction.PROJECT_VIEW);
	        	String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT);
	            stmt = getConnection().prepareStatement(sql, 
	                java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
	                java.sql.ResultSet.CONCUR_READ_ONLY);
	            stmt.setLong(1, projectHandle.getId());
        	}
        	else {
        		List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        		String sql = getStatementWithSecurityParameters(RESTORE_ALL_MISC_JOB_TRACE);
        		stmt = getConnection().prepareStatement( sql,
    	                java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
    	                java.sql.ResultSet.CONCUR_READ_ONLY);
                            
        		DaoSqlHelper.setStringCollection(stmt, 1, securityParams);
        	}


            rs = stmt.executeQuery();
            if (start != null && start.intValue() > 0) {
            	// A positive start skips that many rows; otherwise beforeFirst makes reading begin
            	// at row 1.
            	rs.absolute(start);
            }
            else {
                rs.beforeFirst();
            }
            
            VanillaJobTrace target = null;
            
            // Stops at the end of the rows or when the list reaches quantity; a null quantity
            // reads to the end.
            while ((target = restore(rs)) != null && (quantity == null ||
            		resultList.size() < quantity.intValue())) {
                resultList.add(target);
            }
        }
        catch(SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        result = new VanillaJobTrace[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * Counts the misc job traces for a certain project
     * @param projectHandle the project to used to find misc job traces.
     * <code>null</code> will count any misc job trace associated project
     * @return the number of misc job traces
     * @throws PersistenceException
     */
    public Integer getAllMiscCountForProject(Handle projectHandle) throws PersistenceException {

      // Counts the rows of the same query restoreAllMiscForProject pages through, by scrolling to
      // the last row instead of reading each one.
      int result;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
          if (projectHandle != null) {
              String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT);
              stmt = getConnection().prepareStatement(sql, 
                  java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                  java.sql.ResultSet.CONCUR_READ_ONLY);
              stmt.setLong(1, projectHandle.getId());
          }
          else {
              List<String> securityParams = getParametersForViewableProjectSecurityCheck();
              String sql = getStatementWithSecurityParameters(RESTORE_ALL_MISC_JOB_TRACE);
              stmt = getConnection().prepareStatement( sql,
                      java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                      java.sql.ResultSet.CONCUR_READ_ONLY);
                              
              DaoSqlHelper.setStringCollection(stmt, 1, securityParams);
          }


          rs = stmt.executeQuery();
          // On a scroll-insensitive set, last() moves to the final row and getRow() gives its
          // 1-based number, which equals the row count; with no rows, getRow() returns 0.
          rs.last();
          result = rs.getRow();
          
         
      }
      catch(SQLException e) {
          PersistenceException ex = new PersistenceException(
                  "Error restoring object from database: " + e.getMessage(), e);
          log.error(ex.getMessage(), e);
          throw ex;
      }
      finally {
          close(rs, stmt);
      }
      
      return result;
  }
    
    /**
     * @return the number of misc job traces in viewable projects
     * @throws PersistenceException
     */
    public Integer getAllMiscCount() throws PersistenceException {
		
    	// Counts the same viewable-project misc query that restoreAllMisc pages through, so the
    	// count and the pages match.
    	int result;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        	String sql = getStatementWithSecurityParameters(RESTORE_ALL_MISC_JOB_TRACE);

            stmt = getConnection().prepareStatement( sql,
                java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY);
                            
        	DaoSqlHelper.setStringCollection(stmt, 1, securityParams);
        	rs = stmt.executeQuery();
            // The row number of the last row is the total; an empty result makes getRow() return
            // 0.
            rs.last();
            result = rs.getRow();
        }
        catch(SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    /**
     * @param rs a ResultSet positioned before the next record
     * @return an instance of the value object for the class that implements this method,
     * or null if no records remain
     * @throws PersistenceException if there is an error
     */
    @Override
    public VanillaJobTrace restore(ResultSet rs) throws PersistenceException {
        // Each call advances the cursor by one row, so callers loop on it until null marks the end
        // of the rows.
        VanillaJobTrace result = null;
        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VER");
                String className = rs.getString("CLASS");
                String name = rs.getString("JOB_NAME");
                
                // Rows written for other trace classes are rejected with a runtime exception,
                // which is not wrapped in PersistenceException.
                if (! VanillaJobTrace.class.getName().equals(className)) {
                    throw new IllegalArgumentException("Class from database was not VanillaJobTrace class: " + className);
                }
                
                result = new VanillaJobTrace(false);
                result.setId(id);
                result.setVer(ver);
                
                // The name is injected through JobTrace's metadata rather than VanillaJobTrace's,
                // while every other field goes through injectStateFromResultSet.
                ClassMetaData cmd = ClassMetaData.get(JobTrace.class);
                FieldMetaData fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);                

                injectStateFromResultSet(rs, result);
            }
            return result;
        }
        catch (ClassNotFoundException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object: " + e.getMessage(),
                    e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }
    
    /**
     * populate the target with values from the result set
     * @param rs a ResultSet positioned at a valid row
     * @param trace the object to populate
     * @throws SQLException when the result set doesn't contain the right columns or values
     * @throws ClassNotFoundException when the class of a Persitent field is missing
     */
    @Override
    public void injectStateFromResultSet(ResultSet rs, JobTrace trace) throws SQLException,
        ClassNotFoundException {
        // Reads every column first and injects afterwards; a null STATUS string is passed to
        // JobStatusEnum.getEnum as it is.
        Timestamp startDate = rs.getTimestamp("START_DATE");
        Timestamp endDate = rs.getTimestamp("END_DATE");
        JobStatusEnum status = JobStatusEnum.getEnum(rs.getString("STATUS"));
        
        String requesterClassName = rs.getString("REQUESTER_CLASS");
        // getLong returns 0 for SQL NULL, so the requester handle is built only when the class
        // column is present, and the id alone is never checked.
        Long requesterId = rs.getLong("REQUESTER_ID");
        Handle requesterHandle = null;
        if (requesterClassName != null) {
            requesterHandle = new Handle(requesterClassName, requesterId);
        }

        RequestSourceEnum requesterType = null;
        String requesterTypeName = rs.getString("REQUESTER_TYPE");
        if (requesterTypeName != null) {
            // valueOf needs the stored text to equal an enum constant name exactly, which matches
            // insert and update binding type.name().
            requesterType = RequestSourceEnum.valueOf(requesterTypeName);
        }
        
        Long projectId = rs.getLong("PROJECT_ID");
        // The handle is built first and dropped afterwards when wasNull shows PROJECT_ID was SQL
        // NULL; wasNull refers to the getLong just before it, since building the Handle reads no
        // column.
        Handle projectHandle = new Handle(Project.class, projectId);
        if (rs.wasNull()) {
            projectHandle = null;
        }
        
        
        Long buildProfileId = rs.getLong("BUILD_PROFILE_ID");
        // Same null handling as the project: a NULL BUILD_PROFILE_ID yields a null handle rather
        // than one with id 0.
        Handle buildProfileHandle = new Handle(BuildProfile.class, buildProfileId);
        if (rs.wasNull()) {
            buildProfileHandle = null;
        }

        
        Handle agentHandle = null;
        Long agentId = rs.getLong("AGENT_ID");
        // The agent handle is created only when AGENT_ID is not NULL, so no handle with id 0 is
        // built.
        if (!rs.wasNull()) {
            agentHandle = new Handle(Agent.class, agentId);
        }

        
        // getInt returns 0 for SQL NULL, so a missing priority is looked up as 0.
        int priorityValue = rs.getInt("PRIORITY");
        WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(priorityValue);
        
        // Each field is written through VanillaJobTrace's field metadata, using the same field
        // names that insert and update read.
        ClassMetaData md = ClassMetaData.get(VanillaJobTrace.class);
        FieldMetaData fmd = null;
        fmd = md.getFieldMetaData("startDate");
        fmd.injectValue(trace, startDate);
        fmd = md.getFieldMetaData("endDate");
        fmd.injectValue(trace, endDate);
        fmd = md.getFieldMetaData("status");
        fmd.injectValue(trace, status);
        fmd = md.getFieldMetaData("requesterHandle");
        fmd.injectValue(trace, requesterHandle);
        fmd = md.getFieldMetaData("requesterType");
        fmd.injectValue(trace, requesterType);
        fmd = md.getFieldMetaData("projectHandle");
        fmd.injectValue(trace, projectHandle);
        fmd = md.getFieldMetaData("buildProfileHandle");
        fmd.injectValue(trace, buildProfileHandle);
        fmd = md.getFieldMetaData("agentHandle");
        fmd.injectValue(trace, agentHandle);
        fmd = md.getFieldMetaData("priority");
        fmd.injectValue(trace, priority);
    }
    
    /**
     * @param profileHandle handle to find job traces for
     * @return array of job traces correlated with given profile handle
     * @throws PersistenceException 
     */
    public VanillaJobTrace[] restoreAllForProfile(Handle profileHandle) throws PersistenceException {
        
        // The handle is dereferenced to find the owning project, because view permission is
        // granted per project rather than per profile.
        BuildProfile profile = (BuildProfile) profileHandle.dereference();
        Authority.getInstance().assertPermission(
            profile.getProjectNamedHandle(), UBuildAction.PROJECT_VIEW);
        
        // Binds the profile handle and the VanillaJobTrace class, so traces of other classes tied
        // to the same profile are excluded.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_PROFILE_AND_CLASS,
                VanillaJobTrace[].class, profileHandle, VanillaJobTrace.class);
    }
    
    /**
     * Gets ids of all misc jobs traces for a project
     * @param handle project handle
     * @return array of ids for all misc job traces for a project
     * @throws PersistenceException
     */
    public long[] getIdsMiscForProject(Handle handle) throws PersistenceException {

    	PreparedStatement stmt = null;
        ResultSet rs = null;
        long[] result = null;

        try {
            
            // The buffer starts with 16 slots; ensure is called before each write so there is room
            // for one more id, and the array grows only as the rows need.
            long[] buf = new long[16];
            int len = 0;

            stmt = getConnection().prepareStatement(getStatement(GET_IDS_MISC_FOR_PROJECT));
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Reads the first selected column by position, so the statement must put the id
                // first.
                long id = rs.getLong(1);
                
                buf = ArrayUtil.ensure(buf, len, 1);
                buf[len++] = id;
            }

            // The buffer is trimmed to the number of ids read, e.g. 3 ids in a 16-slot buffer give
            // an array of length 3.
            result = ArrayUtil.resize(buf, len);
        }
        catch (SQLException e) {
            // Unlike the other methods, SQL errors here are wrapped without being logged and
            // without the driver's message in the text.
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
	}
}
