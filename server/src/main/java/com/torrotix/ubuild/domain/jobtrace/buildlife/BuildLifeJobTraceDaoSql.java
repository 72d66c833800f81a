/*
 * Stores and loads build life job traces over JDBC, binding each field to named SQL statements
 * fetched by key. Insert and update write one row plus the trace's property map, and update
 * enforces optimistic locking through the version column. The restore methods either delegate to
 * inherited query helpers or page through a scrollable result set. Each page step calls restore,
 * which reads one row, checks its class column and fills a new trace partly through field
 * metadata. The listing methods for a build life or project assert project-view permission before
 * touching the database.
 */
package com.torrotix.ubuild.domain.jobtrace.buildlife;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceDaoSql;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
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

public class BuildLifeJobTraceDaoSql extends JobTraceDaoSql<BuildLifeJobTrace> {

    private static final Logger log = Logger.getLogger(BuildLifeJobTraceDaoSql.class);

    //*************************************************************************
    // CONSTANTS
    //*************************************************************************
    private static final String RESTORE_ALL_FOR_STATUS = "RESTORE_ALL_FOR_STATUS";
    /**
     * Keys that select named SQL through the inherited query helpers.
     */
    private static final String RESTORE_ALL_FOR_WORKFLOW_CASE = "RESTORE_ALL_FOR_WORKFLOW_CASE";
    private static final String RESTORE_ALL_FOR_WORKFLOW_CASE_AND_WORKFLOW_DEFINITION_JOB_CONFIG = 
        "RESTORE_ALL_FOR_WORKFLOW_CASE_AND_WORKFLOW_DEFINITION_JOB_CONFIG";
    private static final String RESTORE_LATEST_FOR_JOB_AND_AGENT = "RESTORE_LATEST_FOR_JOB_AND_AGENT";

    /**
     * @throws PersistenceException
     * @see com.torrotix.ubuild.domain.jobtrace.JobTraceDaoSql#insert(com.torrotix.ubuild.domain.jobtrace.JobTrace)
     */
    @Override
    public void insert(BuildLifeJobTrace target) throws PersistenceException {
        BuildLifeJobTrace myTarget = target;
        PreparedStatement stmt = null;

        // Field metadata is used to read the stored handle fields straight off the object by name
        // rather than through getters.
        ClassMetaData md = ClassMetaData.get(BuildLifeJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            int col = 0;
            
            long id = myTarget.getId();
            // Parameters are bound by position and must follow the INSERT statement's column
            // order: id, version, class name, start, end, status, three always-null columns,
            // project, build profile, job config, name, workflow case, agent, iteration, priority.
            stmt.setLong(++col, id);
            stmt.setLong(++col, myTarget.getVer());
            stmt.setString(++col, myTarget.getClass().getName());
            
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getStartDate());
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getEndDate());
            
            // A trace without a status is stored with a SQL NULL status rather than a name.
            if (myTarget.getStatus() != null) {
                stmt.setString(++col, myTarget.getStatus().getName());
            } else {
                stmt.setNull(++col, Types.VARCHAR );
            }
            
            // columns always left empty for build life job traces
            stmt.setNull(++col, Types.VARCHAR);
            stmt.setNull(++col, Types.NUMERIC);
            stmt.setNull(++col, Types.VARCHAR);
            
            // The project is derived from the build profile, not read from a stored field.
            DaoSqlHelper.setLong(stmt, ++col, myTarget.getProject());
            
            fmd = md.getFieldMetaData("buildProfileHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            DaoSqlHelper.setLong(stmt, ++col, handle);

            fmd = md.getFieldMetaData("workflowDefinitionJobConfigHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            DaoSqlHelper.setLong(stmt, ++col, handle);

            stmt.setString(++col, myTarget.getName());
            
            fmd = md.getFieldMetaData("workflowCaseHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            DaoSqlHelper.setLong(stmt, ++col, handle);

            fmd = md.getFieldMetaData("agentHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            DaoSqlHelper.setLong(stmt, ++col, handle);
            stmt.setInt(++col, myTarget.getIteration());

            // Priority is stored as its numeric id; restore maps it back with
            // WorkflowPriorityEnum.getEnum.
            stmt.setInt(++col, myTarget.getPriority().getId()); 

            stmt.executeUpdate();

            // Properties are written only after the row insert succeeded; any exception before
            // this skips them.
            storeJobTracePropMap(myTarget);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " 
                + e.getMessage(), e);
        }
        finally {
            // A failure to close is only logged, so it cannot replace an exception already
            // propagating from the try block.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close statement: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void update(BuildLifeJobTrace target) throws PersistenceException {
        // copy out the value
        BuildLifeJobTrace myTarget = target;

        // increment the version
        long oldVer = target.getVer();
        // Optimistic locking: with a stored version of 3, the row is written with VER 4 only where
        // VER is still 3.
        long newVer = oldVer + 1;

        ClassMetaData md = ClassMetaData.get(BuildLifeJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            
            long id = myTarget.getId();
            // The UPDATE binds the new version first and ends with id and old version for its
            // WHERE clause; unlike insert, no job config handle is bound here.
            stmt.setLong(++col, newVer);
            stmt.setString(++col, myTarget.getClass().getName());
            stmt.setString(++col, myTarget.getName());
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getStartDate());
            DaoSqlHelper.setTimestamp(stmt, ++col, myTarget.getEndDate());
            
            if (myTarget.getStatus() != null) {
                stmt.setString(++col, myTarget.getStatus().getName());
            } else {
                stmt.setNull(++col, Types.VARCHAR );
            }
                
            // columns always left empty for build life job traces
            stmt.setNull(++col, Types.VARCHAR);
            stmt.setNull(++col, Types.NUMERIC);
            stmt.setNull(++col, Types.NUMERIC);

            DaoSqlHelper.setLong(stmt, ++col, myTarget.getProject());
            
            fmd = md.getFieldMetaData("buildProfileHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            DaoSqlHelper.setLong(stmt, ++col, handle);
            
            fmd = md.getFieldMetaData("workflowCaseHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            DaoSqlHelper.setLong(stmt, ++col, handle);

            fmd = md.getFieldMetaData("agentHandle");
            handle = (Handle) fmd.extractValue(myTarget);
            DaoSqlHelper.setLong(stmt, ++col, handle);
            
            stmt.setInt(++col, myTarget.getIteration());
            stmt.setInt(++col, myTarget.getPriority().getId()); 

            // These last two parameters identify the row and the version the caller last read.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            updateCount = stmt.executeUpdate();
            // Zero updated rows means the row is missing or another writer already bumped the
            // version, e.g. a concurrent save moved it from 3 to 4; the object's own version is
            // then left unchanged.
            if (updateCount == 0) {
                throw new ConcurrentModificationException("Version " + oldVer
                        + " is not up to date for build life job trace " + id);
            }
            // update the version and store the job trace properties
            target.setVer(newVer);
            storeJobTracePropMap(myTarget);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " 
                + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Matches traces by the status's name and also passes the id of this DAO's user to the query.
     */
    public BuildLifeJobTrace[] restoreAllForStatus(JobStatusEnum status) throws PersistenceException {
        return restoreAllForQuery(
                RESTORE_ALL_FOR_STATUS, BuildLifeJobTrace[].class,
                status.getName(), BuildLifeJobTrace.class, user.getId());
    }
    

    public BuildLifeJobTrace[] restoreAllForBuildLife(Handle buildLifeHandle, 
            int start, int count)
            throws PersistenceException {
        BuildLifeJobTrace[] result = null;
        List<BuildLifeJobTrace> resultList = 
            new ArrayList<BuildLifeJobTrace>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Dereferencing and the permission check run outside the try block, so their exceptions
        // propagate unwrapped, and a failed check stops the method before any SQL runs.
        BuildLife buildLife = (BuildLife) buildLifeHandle.dereference();
        Authority.getInstance().assertPermission(
            buildLife.getProfile().getProjectNamedHandle(), 
            UBuildAction.PROJECT_VIEW);
        
        try {
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_BUILD_LIFE");
            // A scroll-insensitive cursor is needed for the absolute positioning used for paging.
            stmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            stmt.setLong(1, buildLifeHandle.getId());
            rs = stmt.executeQuery();
            
            // With start 0 the cursor sits before the first row; with start 20, absolute(20) sits
            // on row 20, and the next call to restore yields row 21, so a page always begins at
            // row start plus one.
            if (start == 0) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(start);
            }
            
            // restore advances the cursor and returns null once rows run out. It is evaluated
            // before the counter test, so when count is reached one more row is read and dropped,
            // and a count of 0 yields an empty array.
            int counter = 0;
            BuildLifeJobTrace target = null;
            
            // While there are more rows
            while ((target = restore(rs)) != null && 
                       counter < count) {
                
                resultList.add(target);
                counter++;
            }
        }
        catch (Exception e) {
            throw new PersistenceException(
                "Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        result = new BuildLifeJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Paging works as in restoreAllForBuildLife, but the permission is asserted directly on the
     * given project handle without dereferencing anything.
     */
    public BuildLifeJobTrace[] restoreAllForProject(Handle projectHandle, 
            int start, int count)
            throws PersistenceException {
        BuildLifeJobTrace[] result = null;
        List<BuildLifeJobTrace> resultList = 
            new ArrayList<BuildLifeJobTrace>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Authority.getInstance().assertPermission(
            projectHandle, 
            UBuildAction.PROJECT_VIEW);
        
        try {
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_PROJECT");
            stmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            stmt.setLong(1, projectHandle.getId());
            rs = stmt.executeQuery();
            
            if (start == 0) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(start);
            }
            
            int counter = 0;
            BuildLifeJobTrace target = null;
            
            // While there are more rows
            while ((target = restore(rs)) != null && 
                       counter < count) {
                
                resultList.add(target);
                counter++;
            }
        }
        catch (Exception e) {
            throw new PersistenceException(
                "Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        result = new BuildLifeJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Both ids go straight to the named query as parameters, in this order.
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCaseAndJobConfig(
            Long workflowCaseId, Long workflowJobConfigId) throws PersistenceException {
        return restoreAllForQuery(
                RESTORE_ALL_FOR_WORKFLOW_CASE_AND_WORKFLOW_DEFINITION_JOB_CONFIG, 
                BuildLifeJobTrace[].class, workflowCaseId, workflowJobConfigId);
    }

    public BuildLifeJobTrace[] restoreAllForWorkflowCase(Long workflowCaseId) 
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_CASE, 
                BuildLifeJobTrace[].class, workflowCaseId);
    }
    
    
    public BuildLifeJobTrace restoreLatestForJobAndAgent(Long jobConfigId, Long agentId) 
            throws PersistenceException {
        return restoreSingleForQuery(RESTORE_LATEST_FOR_JOB_AND_AGENT, 
                jobConfigId, agentId);
    }

    /**
     * @see com.torrotix.ubuild.domain.jobtrace.JobTraceDaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public BuildLifeJobTrace restore(ResultSet rs) throws PersistenceException {
        BuildLifeJobTrace result = null;
        try {
            // Each call consumes at most one row, and a null result signals the end of the result
            // set to the paging loops.
            if (rs.next()) {
                
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VER");

                String className = rs.getString("CLASS");
                String name = rs.getString("JOB_NAME");
                
                // A row written for another job trace class is rejected rather than loaded as this
                // type; String.valueOf renders a NULL class column as "null". This exception is
                // not wrapped here.
                if (!BuildLifeJobTrace.class.getName().equals(className)) {
                    throw new IllegalArgumentException("Class from database was " 
                            + "not BuildLifeJobTrace class: " 
                            + String.valueOf(className));
                }


                // The false flag marks the trace as already existing in the database.
                result = new BuildLifeJobTrace(false);
                result.setId(id);
                result.setVer(ver);
                
                // The name field is looked up in JobTrace's metadata rather than this class's, and
                // written by field name instead of through setName.
                ClassMetaData cmd = ClassMetaData.get(JobTrace.class);
                // set the name field directly
                FieldMetaData fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                injectStateFromResultSet(rs, result);
            }
        }
        catch (ClassNotFoundException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }

        return result;
    }

    /**
     *
     * @see com.torrotix.ubuild.domain.jobtrace.JobTraceDaoSql#injectStateFromResultSet(ResultSet,
     *      JobTrace)
     */
    @Override
    protected void injectStateFromResultSet(ResultSet rs, JobTrace jt) 
    throws SQLException, ClassNotFoundException {
        Timestamp startDate = rs.getTimestamp("START_DATE");
        Timestamp endDate = rs.getTimestamp("END_DATE");
        // The status is rebuilt from the name that insert and update stored.
        JobStatusEnum status = JobStatusEnum.getEnum(rs.getString("STATUS"));
        // JDBC getLong returns 0 for SQL NULL; only AGENT_ID is checked with wasNull, so a NULL in
        // the other id columns becomes a handle with id 0.
        Long buildProfileId = rs.getLong("BUILD_PROFILE_ID");
        Handle buildProfileHandle = new Handle(BuildProfile.class,
                buildProfileId);
        Long workflowDefinitionJobConfigId = rs
                .getLong("WORKFLOW_DEF_JOB_CONFIG_ID");
        Handle workflowDefinitionJobConfigHandle = new Handle(
                WorkflowDefinitionJobConfig.class,
                workflowDefinitionJobConfigId);
        Long workflowCaseId = rs.getLong("WORKFLOW_CASE_ID");
        Handle workflowCaseHandle = new Handle(WorkflowCase.class,
                workflowCaseId);

        Handle agentHandle = null;
        Long agentId = rs.getLong("AGENT_ID");
        // wasNull reports on the most recent read, so it must come directly after the AGENT_ID
        // read; a missing agent leaves the handle null.
        if (!rs.wasNull()) {
            agentHandle = new Handle(Agent.class,
                    agentId);
        }
        // The stored numeric id is mapped back to the priority enum, mirroring what insert and
        // update write.
        int priorityValue = rs.getInt("PRIORITY");
        WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(priorityValue);
        Integer iteration = rs.getInt("ITERATION");

        // All values are written by field name through metadata.
        ClassMetaData md = ClassMetaData.get(BuildLifeJobTrace.class);
        FieldMetaData fmd = null;
        fmd = md.getFieldMetaData("startDate");
        fmd.injectValue(jt, startDate);
        fmd = md.getFieldMetaData("endDate");
        fmd.injectValue(jt, endDate);
        fmd = md.getFieldMetaData("status");
        fmd.injectValue(jt, status);
        fmd = md.getFieldMetaData("buildProfileHandle");
        fmd.injectValue(jt, buildProfileHandle);
        fmd = md.getFieldMetaData("workflowDefinitionJobConfigHandle");
        fmd.injectValue(jt, workflowDefinitionJobConfigHandle);
        fmd = md.getFieldMetaData("workflowCaseHandle");
        fmd.injectValue(jt, workflowCaseHandle);
        fmd = md.getFieldMetaData("agentHandle");
        fmd.injectValue(jt, agentHandle);
        fmd = md.getFieldMetaData("priority");
        fmd.injectValue(jt, priority);
        fmd = md.getFieldMetaData("iteration");
        fmd.injectValue(jt, iteration);
    }

}
