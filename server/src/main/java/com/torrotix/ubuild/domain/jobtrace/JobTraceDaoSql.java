/*
 * Loads job traces from JDBC result sets. Each row becomes a BuildLifeJobTrace or VanillaJobTrace
 * according to its CLASS column, and the DAO for that subclass then reads its own columns. restore
 * consumes at most one row per call, and restoreAll calls it repeatedly on a positioned scrollable
 * cursor to page through the RESTORE_ALL query. delete checks permissions before removing a trace.
 * Property storage writes the map's inserted, updated and deleted entries and then fixates the
 * map, while restoreAllJobTraceProps builds a fresh map from the property rows.
 */
package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.persistent.Dao;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the logic for manipulating persistent JobTrace objects.
 */
public class JobTraceDaoSql <JT extends JobTrace> extends DaoSql<JT> {
	
	/**
	 * Keys that getStatement and getStatementWithSecurityParameters resolve to SQL text.
	 */
	protected static final String RESTORE_ALL_JOB_TRACES_FOR_BUILD_LIFE = "RESTORE_ALL_JOB_TRACES_FOR_BUILD_LIFE";
	protected static final String RESTORE_ALL_JOB_TRACES_FOR_PROJECT = "RESTORE_ALL_JOB_TRACES_FOR_PROJECT";
	protected static final String RESTORE_JOB_TRACE_FOR_REQUESTER = "RESTORE_JOB_TRACE_FOR_REQUESTER";
	
	protected static final String INSERT_PROP = "INSERT_PROP";
	protected static final String RESTORE_ALL_PROPS_FOR_JOB_TRACE = "RESTORE_ALL_PROPS_FOR_JOB_TRACE";
	protected static final String UPDATE_PROP = "UPDATE_PROP";
	protected static final String DELETE_PROP = "DELETE_PROP";

    /**
     * Advances the cursor one row and returns null when no row is left, which is how restoreAll
     * detects the end. Any failure, including the IllegalStateException for an unrecognised CLASS
     * value, reaches the caller as a PersistenceException.
     */
    @Override
    public JT restore(ResultSet rs) throws PersistenceException {
        JobTrace result = null;
        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                int ver = rs.getInt("VER");
                String className = rs.getString("CLASS");
                String name = rs.getString("JOB_NAME");
                int priority = rs.getInt("PRIORITY");
                
                // The subclass is chosen by exact class-name match, so a row naming any other
                // class is rejected.
                if (className.equals(BuildLifeJobTrace.class.getName())) {
                	result = new BuildLifeJobTrace(false);
                }
                else if (className.equals(VanillaJobTrace.class.getName())) {
                	result = new VanillaJobTrace(false);
                }
                else {
                    throw new IllegalStateException("Unknown JobTrace subclass");
                }
                result.setId(id);
                result.setVer(ver);
                
                result.name = name;
                result.priority = WorkflowPriorityEnum.getEnum(priority);
                
                // The DAO registered for the row's concrete class gets the same result set, still
                // on this row, to fill subclass-specific fields; the base injectStateFromResultSet
                // does nothing.
                @SuppressWarnings("unchecked")
				Class<? extends JobTrace> clazz = (Class<? extends JobTrace>) Class.forName(className);
                JobTraceDaoSql dao = (JobTraceDaoSql) Dao.getDao(clazz);
                dao.injectStateFromResultSet(rs, result);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        @SuppressWarnings("unchecked")
        JT resultJt = (JT) result;
        return resultJt;
    }

    /**
     * Override if you need to extend JobTrace and inject state from the ResultSet.
     * The @param rs, at the start of this method, will contain the data of the 
     * Factory DAO (e.g. JobTraceDaoSql)
     */
    protected void injectStateFromResultSet(ResultSet rs, JobTrace jt) 
            throws SQLException, ClassNotFoundException {
        // no op
    }
    
    /**
     * Returns at most count traces after skipping the first start rows that the security
     * parameters allow. It returns an empty array when nothing matches or count is zero.
     */
    public JobTrace[] restoreAll(int start, int count) throws PersistenceException {
    	JobTrace[] result = null;
		List<JobTrace> resultList = new ArrayList<JobTrace>();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	try {
			List<String> securityParams = getParametersForViewableProjectSecurityCheck();
    		String sql = getStatementWithSecurityParameters("RESTORE_ALL");
        	// A scroll-insensitive cursor is needed so that absolute can jump over the skipped
        	// rows.
        	stmt = getConnection().prepareStatement(sql, 
            		ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DaoSqlHelper.setStringCollection(stmt, 1, securityParams);
    		rs = stmt.executeQuery();
    		
	        // absolute(start) leaves the cursor on row start, so the rs.next inside restore reads
	        // row start + 1. For example, start = 10 skips rows 1 to 10, while start = 0 puts the
	        // cursor before row 1.
	        if (start == 0) {
	        	rs.beforeFirst();
	        }
	        else {
	        	rs.absolute(start);
	        }
	        
	        int counter = 0;
	        JobTrace target = null;
	        // restore runs before the counter test, so once count traces are collected one more
	        // row is read and not added. The loop also stops early when restore returns null.
	        while (((target = restore(rs)) != null) && (counter < count)) {
	        	resultList.add(target);
	        	counter++;
	        }
    	}
		catch (SQLException e) {
			throw new PersistenceException(
					"Error restoring JobTrace objects: " + e.toString(), e);
		}
    	finally {
    		// Closes the cursor and statement whether restore succeeded or threw.
    		close(rs, stmt);
    	}
    	result = new JobTrace[resultList.size()];
    	resultList.toArray(result);
    	return result;
    }

	/**
	 * The project edit check applies only when the trace has a project, but the runtime-history
	 * right is checked on every call. A PersistenceException passes through unchanged, while any
	 * other exception is printed and wrapped.
	 */
	@Override
	public void delete(JT target) throws PersistenceException {
		try {
			if (target.getProject() != null) {
				Authority.getInstance().assertPermission(target.getProject(), UBuildAction.PROJECT_EDIT);
			}
			SystemFunction.assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);
			super.delete(target);
		}
		catch(PersistenceException e) {
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new PersistenceException("Error removing JobTrace object in database", e);
		}
	}

	/**
	 * Stores the properties map of a job trace.
	 * @param jobTrace The job trace for which to store the properties. 
	 */
	protected void storeJobTracePropMap(JobTrace jobTrace) throws PersistenceException {
		// Nothing is written when the trace has no property map. fixate runs only after all writes
		// succeed, because a failure throws before reaching it.
		if (jobTrace.name2property != null) {
			// store key/value pairs for job trace object
			storeJobTracePropMap(jobTrace.getId().longValue(), jobTrace.name2property);
			
			// notify persistent map that its state has been fixated
			jobTrace.name2property.fixate();
		}
	}
	
	/**
	 * Stores the properties of a job trace
	 * @param jobTraceId The id of the job trace for which to store the properties.
	 * @param propMap The properties of the job trace to store.
	 */
	protected void storeJobTracePropMap(long jobTraceId, PersistentMap<String, PropertyValue> propMap) throws PersistenceException {
		
		// The three change arrays are read up front. Inserts, updates and deletes then run in that
		// order, each with its own prepared statement executed once per entry.
		@SuppressWarnings("unchecked")
		MapEntry<String, PropertyValue>[] 
			newEntries = propMap.getInsertedArray();
		@SuppressWarnings("unchecked")
		MapEntry<String, PropertyValue>[] 
			updatedEntries = propMap.getUpdatedArray();
		@SuppressWarnings("unchecked")
		MapEntry<String, PropertyValue>[] 
			deletedEntries = propMap.getDeletedArray();
		
		PreparedStatement stmt = null;
		try {
			// insert new entries
			stmt = getConnection().prepareStatement(getStatement(INSERT_PROP));
			for (MapEntry<String, PropertyValue> newEntry : newEntries) {
				PropertyValue propertyValue = newEntry.getValue();
				
				// INSERT binds the trace id, the key, the value columns and then the secure flag
				// as 1 or 0. The index that setShortAndLongValues returns is what the next ++col
				// increments.
				int col = 0;
				stmt.setLong(++col, jobTraceId);
				stmt.setString(++col, newEntry.getKey());
				col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, propertyValue.getStoredValue(), 400);
				stmt.setInt(++col, propertyValue.isSecure() ? 1 : 0);
				
				stmt.executeUpdate();
			}
			
			// Each statement is closed before the next is prepared, because the finally block only
			// closes the last one.
			close(stmt);
			// update existing entries
			stmt = getConnection().prepareStatement(getStatement(UPDATE_PROP));
			for (MapEntry<String, PropertyValue> updatedEntry : updatedEntries) {
				PropertyValue propertyValue = updatedEntry.getValue();
				
				// The bind order differs from INSERT: value columns and secure flag come first,
				// then trace id and key.
				int col = 0;
				col = DaoSqlHelper.setShortAndLongValues(stmt, ++col,	propertyValue.getStoredValue(), 400);
				stmt.setInt(++col, propertyValue.isSecure() ? 1 : 0);
				stmt.setLong(++col, jobTraceId);
				stmt.setString(++col, updatedEntry.getKey());
				
				stmt.executeUpdate();
			}
			
			close(stmt);
			// delete deleted entries
			stmt = getConnection().prepareStatement(getStatement(DELETE_PROP));
			for (MapEntry<String, PropertyValue> deletedEntry : deletedEntries) {
				// A delete is identified by trace id and key alone.
				int col = 0;
				stmt.setLong(++col, jobTraceId);
				stmt.setString(++col, deletedEntry.getKey());
				
				stmt.executeUpdate();
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new PersistenceException("Error storing object in database", e);
		}
		finally {
			close(stmt);
		}
	}
	
	/**
	 * Restores all property name/value-set-mappings of a job trace specified by its handle.
	 * @param jobTraceHandle The handle of the job trace for which the properties will be restored.
	 * @return A map containing all property name/value mappings of a job trace.
	 */
	public PersistentHashMap<String, PropertyValue> restoreAllJobTraceProps(Handle jobTraceHandle) throws PersistenceException {
		
		PersistentHashMap<String, PropertyValue> result = null;
		
		// A null handle yields null rather than an empty map, while a trace with no property rows
		// yields an empty map.
		if (jobTraceHandle != null) {
			PreparedStatement stmt = null;
    		ResultSet rs = null;
	        
	        try {
	        	stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPS_FOR_JOB_TRACE));
	        	stmt.setLong(1, jobTraceHandle.getId());
	        	
	        	Map<String, PropertyValue> name2value = new HashMap<String, PropertyValue>();
	        	String name = null;
	        	String value = null;
				boolean secure = false;
				rs = stmt.executeQuery();
	        	while (rs.next()) {
	        		// Column 2 holds the name and column 3 the short value, which falls back to
	        		// the CLOB in column 4 when null. Column 5 is 1 for secure values.
	        		name = rs.getString(2);
	        		
	        		value = rs.getString(3);
	        		
	        		if (value == null) {
	        			value = DaoSqlHelper.readClobAsString(rs, 4);
	        		}
	        		secure = (rs.getInt(5) == 1 ? true : false);
	        		// If a name repeats, the last row read wins.
	        		name2value.put(name, new PropertyValue(value, true, secure));
	        	}
	        	result = new PersistentHashMap<String, PropertyValue>(name2value);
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
}
