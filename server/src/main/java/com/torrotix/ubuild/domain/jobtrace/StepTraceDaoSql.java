/*
 * Stores step traces and their named property values in SQL tables through JDBC, using statements
 * looked up by key with getStatement. insert and update first write the step row and then call
 * storeStepTraceProperties, which replays the property map's pending inserts, updates and deletes.
 * delete removes the property rows before the step row. restore(ResultSet) builds a StepTrace from
 * one row and loads its properties with a second query keyed by the step id. update uses the
 * version column for optimistic locking, and checked exceptions are wrapped in
 * PersistenceException while runtime exceptions pass through unchanged.
 */
package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.commons.util.IO;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data Access Object for SQL (JDBC).
 */
public class StepTraceDaoSql
    extends DaoSql<StepTrace> {
    private static final Logger log = Logger.getLogger(StepTraceDaoSql.class);

    /**
     * Statement keys for operations on all steps of one job trace; they are package-visible, and
     * the restore key is used by restoreAllStepTracesForJobTrace.
     */
    static final String RESTORE_ALL_STEP_TRACES_FOR_JOB_TRACE = "RESTORE_ALL_STEP_TRACES_FOR_JOB_TRACE";
    static final String DELETE_ALL_STEP_TRACES_FOR_JOB_TRACE = "DELETE_ALL_STEP_TRACES_FOR_JOB_TRACE";
    
    /**
     * Statement keys for the property table, used only by the private property helpers below.
     */
    private static final String RESTORE_ALL_PROPS_FOR_STEP_TRACE = "RESTORE_ALL_PROPS_FOR_STEP_TRACE";
    private static final String INSERT_STEP_TRACE_PROP = "INSERT_STEP_TRACE_PROP";
    private static final String UPDATE_STEP_TRACE_PROP = "UPDATE_STEP_TRACE_PROP";
    private static final String DELETE_STEP_TRACE_PROP = "DELETE_STEP_TRACE_PROP";
    private static final String DELETE_ALL_STEP_TRACE_PROPS = "DELETE_ALL_STEP_TRACE_PROPS";
    
    /**
     * @see DaoSql#insert(Persistent)
     */
    @Override
    public void insert(StepTrace stepTrace) 
    throws PersistenceException {
        long id = stepTrace.getId();
        long ver = stepTrace.getVer();
        
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // set the parameters
            int col = 0;
            // Parameter order must match the INSERT statement: id, version, job trace handle,
            // sequence, name, start and end timestamps, status name, then the two flags.
            DaoSqlHelper.setLong(stmt, ++col, id);
            DaoSqlHelper.setLong(stmt, ++col, ver);
            DaoSqlHelper.setLong(stmt, ++col, stepTrace.jobTraceHandle);
            stmt.setInt(++col, stepTrace.stepSeq);
            stmt.setString(++col, stepTrace.getName());
            DaoSqlHelper.setTimestamp(stmt, ++col, stepTrace.getStartDate());
            DaoSqlHelper.setTimestamp(stmt, ++col, stepTrace.getEndDate());
            stmt.setString(++col, stepTrace.getStatus().getName());
            // Flags are stored as 1 or 0, and restore reads them back with getBoolean.
            stmt.setInt(++col, stepTrace.isIgnoreMyFailures() ? 1 : 0);
            stmt.setInt(++col, stepTrace.isParallelExecution() ? 1 : 0);

            stmt.executeUpdate();
            
            // Properties are written only after the step row, so their rows carry an existing step
            // id; a PersistenceException thrown here is not a RuntimeException, so the catch below
            // wraps it again.
            storeStepTraceProperties(stepTrace);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = 
                new PersistenceException("Error storing step in database: " + e.getMessage());
            // initCause keeps the original exception reachable from the PersistenceException.
            ex.initCause(e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Closing in finally releases the statement on both success and failure.
            close(stmt);
        }
    }

    /**
     * @see DaoSql#restore(Long)
     */
    @Override
    public StepTrace restore(Long id) 
    throws PersistenceException {
        // The base class runs the statement registered under "RESTORE" with the id and passes the
        // result to restore(ResultSet).
        return super.restoreSingleForQuery("RESTORE", id);
    }

    /**
     * @see DaoSql#restoreAll()
     */
    @Override
    public StepTrace[] restoreAll()
    throws PersistenceException {
        // we don't restore all steps at once
        throw new UnsupportedOperationException("Restore all steps is not supported");
    }

    /**
     * @see DaoSql#restore(ResultSet)
     */
    @Override
    public StepTrace restore(ResultSet rs)
    throws PersistenceException {
        StepTrace result = null;
        
        try {
            // Only the first row is read; if the result set is empty, null is returned.
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VER");
                long jobTraceId = rs.getLong("JOB_TRACE_ID");
                Integer stepSeq = DaoSqlHelper.readInteger(rs, "STEP_SEQ");
                String name = rs.getString("NAME");
                Date startDate = DaoSqlHelper.readDate(rs, "START_DATE");
                Date endDate = DaoSqlHelper.readDate(rs, "END_DATE");
                // The stored status name is turned back into the enum, mirroring
                // getStatus().getName() in insert and update.
                JobStatusEnum status = JobStatusEnum.getEnum(rs.getString("STATUS"));
                boolean ignoreMyFailures = rs.getBoolean("IGNORE_FAILURES");
                boolean parallelExecution = rs.getBoolean("PARALLEL_EXEC");

                // Only a Handle to the owning job trace is built here; the JobTrace itself is not
                // loaded.
                Handle jobTraceHandle = new Handle(JobTrace.class, jobTraceId);
                
                result = new StepTrace(jobTraceHandle, name, stepSeq);
                // The id must be set before restoreStepTraceProperties runs, because that query is
                // keyed by stepTrace.getId().
                result.setId(id);
                result.setVer(version);
                
                result.name = name;
                result.startDate = startDate;
                result.endDate = endDate;
                result.status = status;
                result.ignoreMyFailures = ignoreMyFailures;
                result.parallelExecution = parallelExecution;
                // Property values come from a separate query against the property table.
                result.name2propertyValue = restoreStepTraceProperties(result);
            }
            
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error restoring project from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }
    
    /**
     * @see DaoSql#update(Persistent)
     */
    @Override
    public void update(StepTrace stepTrace) 
    throws PersistenceException {
        if (stepTrace == null) {
            throw new IllegalArgumentException("Step execution is required to update.");
        }
        
        long id = stepTrace.getId();
        long oldVer = stepTrace.getVer();
        // For example, a trace read at version 4 is written with version 5, but only where the row
        // still has version 4. If another writer has already moved it to 5, no row matches and
        // updateCount is 0.
        long newVer = oldVer + 1;
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // set the parameters
            int col = 0;
            // Only version, name, dates and status are changed; job trace, sequence and the two
            // flags keep their inserted values. The new values come first and the id and old
            // version come last as keys.
            stmt.setLong(++col, newVer);
            stmt.setString(++col, stepTrace.getName());
            DaoSqlHelper.setTimestamp(stmt, ++col, stepTrace.getStartDate());
            DaoSqlHelper.setTimestamp(stmt, ++col, stepTrace.getEndDate());
            stmt.setString(++col, stepTrace.getStatus().getName());
            
            // the keys
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            // No matching row means the id is gone or the version is stale, and the update is
            // rejected.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The object's version is advanced only after the row update matched, and before
            // properties are written.
            stepTrace.setVer(newVer);
            storeStepTraceProperties(stepTrace);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error updating step execution in database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see DaoSql#delete(Persistent)
     */
    @Override
    public void delete(StepTrace stepTrace) 
    throws PersistenceException {
        // Property rows for the step are removed before the base class deletes the step row.
        deleteStepTraceProperties(stepTrace);
        super.delete(stepTrace);
    }

    public StepTrace[] restoreAllStepTracesForJobTrace(Handle jobTraceHandle) 
    throws PersistenceException {
        // Rows are selected by the job trace's id, and each row becomes one StepTrace in the
        // returned array.
        return restoreAllForQuery(RESTORE_ALL_STEP_TRACES_FOR_JOB_TRACE,
                StepTrace[].class, jobTraceHandle.getId());
    }

    private void storeStepTraceProperties(StepTrace stepTrace) 
    throws PersistenceException {
        // The map's inserted, updated and deleted entries are sent as three separate passes, each
        // with its own prepared statement. Empty arrays skip a pass's loop, but its statement is
        // still prepared and closed.
        PersistentMap<String, PropertyValue> propMap = stepTrace.name2propertyValue;
        
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_STEP_TRACE_PROP));
            
            try {
                for (MapEntry<String, PropertyValue> entry : propMap.getInsertedArray()) {
                    PropertyValue propertyValue = entry.getValue();
                    
                    int col = 0;
                    stmt.setLong(++col, stepTrace.getId());
                    stmt.setString(++col, entry.getKey());
                    String value = entry.getValue().getStoredValue();
                    // The value is bound as a character stream of known length;
                    // restoreStepTraceProperties reads it back with getCharacterStream.
                    stmt.setCharacterStream(++col, new StringReader(value), value.length());
                    stmt.setInt(++col, propertyValue.isSecure() ? 1 : 0);
                    stmt.executeUpdate();
                }
            }
            finally {
                // Each statement is closed in its own finally before the variable is reused for
                // the next pass.
                close(stmt);
            }
            
            stmt = getConnection().prepareStatement(getStatement(UPDATE_STEP_TRACE_PROP));
            try {
                for (MapEntry<String, PropertyValue> entry : propMap.getUpdatedArray()) {
                    PropertyValue propertyValue = entry.getValue();
                    
                    int col = 0;
                    String value = entry.getValue().getStoredValue();
                    // UPDATE binds the value and secure flag first, then the step id and property
                    // name as keys, which is the reverse of the INSERT order.
                    stmt.setCharacterStream(++col, new StringReader(value), value.length());
                    stmt.setInt(++col, propertyValue.isSecure() ? 1 : 0);
                    stmt.setLong(++col, stepTrace.getId());
                    stmt.setString(++col, entry.getKey());
                    stmt.executeUpdate();
                }
            }
            finally {
                close(stmt);
            }
            
            stmt = getConnection().prepareStatement(getStatement(DELETE_STEP_TRACE_PROP));
            try {
                // Deletion needs only the step id and the property name.
                for (MapEntry<String, PropertyValue> entry : propMap.getDeletedArray()) {
                    int col = 0;
                    stmt.setLong(++col, stepTrace.getId());
                    stmt.setString(++col, entry.getKey());
                    stmt.executeUpdate();
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (Exception e) {
            // throwPersistenceException always throws, so fixate below is reached only when all
            // three passes succeeded.
            throwPersistenceException("Error persisting step execution properties.", e);
        }
        
        propMap.fixate();
    }
    
    private PersistentHashMap<String, PropertyValue>
    restoreStepTraceProperties(StepTrace stepTrace)
    throws PersistenceException {
        // Rows are collected in a plain HashMap; if a name appears twice, the later row replaces
        // the earlier one.
        Map<String, PropertyValue> result = new HashMap<String, PropertyValue>();
        
        try {
            PreparedStatement stmt = 
                getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPS_FOR_STEP_TRACE));
            
            try {
                stmt.setLong(1, stepTrace.getId());
                ResultSet rs = stmt.executeQuery();
                
                try {
                    while (rs.next()) {
                        String name = rs.getString("NAME");
                        boolean secure = rs.getInt("SECURE") != 0;
                        Reader valueReader = rs.getCharacterStream("VALUE");
                        // A null VALUE column becomes the empty string.
                        String value = (valueReader == null) ? "" : IO.readText(valueReader);
                        // Every restored value is built with true as its second argument, and the
                        // secure flag is set when the column holds any non-zero number.
                        result.put(name, new PropertyValue(value, true, secure));
                    }
                }
                finally {
                    // The nested finally blocks close the result set before the statement.
                    close(rs);
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (Exception e) {
            throwPersistenceException("Error restoring step execution properties.", e);
        }
        
        // The plain map is wrapped in a PersistentHashMap, whose change arrays are used by
        // storeStepTraceProperties.
        return new PersistentHashMap<String, PropertyValue>(result);
    }
    
    private void deleteStepTraceProperties(StepTrace stepTrace)
    throws PersistenceException {
        try {
            PreparedStatement stmt = 
                getConnection().prepareStatement(getStatement(DELETE_ALL_STEP_TRACE_PROPS));
            
            try {
                // A single statement removes every property row of this step id.
                stmt.setLong(1, stepTrace.getId());
                stmt.executeUpdate();
            }
            finally {
                close(stmt);
            }
        }
        catch (Exception e) {
            throwPersistenceException("Error deleting step excecution properties.", e);
        }
    }
    
    /**
     * Always throws: runtime exceptions and existing PersistenceExceptions are rethrown as they
     * are, so an error is never wrapped twice, and any other exception is wrapped with the given
     * message.
     */
    private void throwPersistenceException(String message, Exception e)
    throws PersistenceException {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        
        throw new PersistenceException(message, e);
    }
}
