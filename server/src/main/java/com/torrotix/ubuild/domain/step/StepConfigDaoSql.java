/*
 * Persists step configurations to SQL and rebuilds them, along with each step's name/value custom
 * properties, which are read and written by their own statements. Insert and update bind the same
 * common columns, plus nullable columns that are filled only when the step is a plugin command
 * step or a stamp step, or carries a status or a work-dir script, and the whole object serialized
 * as XML. Restore works the other way: the stored class name picks the XML marshaller, and column
 * values are then written straight into fields over what the XML gave. Both writes store the
 * custom properties after the row statement succeeds, and restore loads them last.
 */
package com.torrotix.ubuild.domain.step;

import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.WithStatus;
import com.torrotix.ubuild.domain.workdir.WithWorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import org.apache.log4j.Logger;

public class StepConfigDaoSql extends DaoSql<StepConfig> {
    private static final Logger log = Logger.getLogger(StepConfigDaoSql.class.getName());
    
    /**
     * Statement keys handed to the inherited query helpers by the finder methods near the end of
     * the class.
     */
    private static final String RESTORE_ALL_FOR_JOB_CONFIG = "RESTORE_ALL_FOR_JOB_CONFIG";
    private static final String RESTORE_ALL_FOR_PLUGIN = "RESTORE_ALL_FOR_PLUGIN";
    private static final String RESTORE_ALL_FOR_PLUGIN_COMMAND = "RESTORE_ALL_FOR_PLUGIN_COMMAND";
    private static final String RESTORE_FOR_PROP_SHEET_ID = "RESTORE_FOR_PROP_SHEET_ID";
    
    /**
     * Insert a StepConfig in the database
     */
    @Override
    public void insert(StepConfig stepConfig) throws PersistenceException {
        try {
            // Placeholders are bound in a fixed order by pre-incrementing col, so this order must
            // match the INSERT statement's column list: 21 values, from id and version through to
            // the XML data last.
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("INSERT"));
            try {
                int col = 0;
                stmt.setLong(++col, stepConfig.getId());
                stmt.setLong(++col, stepConfig.getVer());
                DaoSqlHelper.setLong(stmt, ++col, stepConfig.getJobConfig());
                stmt.setInt(++col, stepConfig.getSeq());
                // The concrete class name is stored so that restore can pick the right subclass
                // metadata and marshaller.
                stmt.setString(++col, stepConfig.getClass().getName());
                // The two plugin columns are either both written as strings or both nulled, which
                // keeps the placeholder count the same for every step type; the prop sheet id is
                // stored via String.valueOf, and restore parses it back with UUID.fromString.
                if (stepConfig instanceof PluginCommandStepConfig) {
                    PluginCommandStepConfig pluginStepConfig = (PluginCommandStepConfig)stepConfig;
                    PluginCommand pluginCommand = pluginStepConfig.getPluginCommand();
                    DaoSqlHelper.setString(stmt, ++col, pluginCommand.getId().toString());
                    DaoSqlHelper.setString(stmt, ++col, String.valueOf(pluginStepConfig.getPropSheetId()));
                }
                else {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.VARCHAR);
                }
                stmt.setString(++col, stepConfig.getName());
                stmt.setString(++col, stepConfig.getDescription());
                // Flags are stored as 1 or 0, and restore treats any nonzero value as true.
                stmt.setInt(++col, stepConfig.isIgnoreMyFailures() ? 1 : 0);
                DaoSqlHelper.setLong(stmt, ++col, new Long(stepConfig.getTimeout()));
                stmt.setInt(++col, stepConfig.isActive() ? 1 : 0);
                stmt.setInt(++col, stepConfig.isRunInPreflight() ? 1 : 0);
                stmt.setInt(++col, stepConfig.isRunInPreflightOnly() ? 1 : 0);
                stmt.setInt(++col, stepConfig.isRunInParallel() ? 1 : 0);
                DaoSqlHelper.setLong(stmt, ++col, stepConfig.getPreConditionScript());
                DaoSqlHelper.setLong(stmt, ++col, stepConfig.getPostProcessScript());
                // stamp step specific fields
                if (stepConfig instanceof StampStepConfig) {
                    // Stamp steps keep their raw value in the STAMP column, which restore injects
                    // into the value field.
                    DaoSqlHelper.setString(stmt, ++col, ((StampStepConfig) stepConfig).getRawValue());
                } else {
                    stmt.setNull(++col, Types.VARCHAR);
                }
                // optional status
                if (stepConfig instanceof WithStatus) {
                    // Status and work-dir script handles go into BIGINT columns, which are nulled
                    // when the step lacks the matching interface.
                    DaoSqlHelper.setLong(stmt, ++col, ((WithStatus) stepConfig).getStatusHandle());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                // optional workDirScript
                if (stepConfig instanceof WithWorkDirScript) {
                    DaoSqlHelper.setLong(stmt, ++col, ((WithWorkDirScript) stepConfig).getWorkDirScript());
                } else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                // data
                DaoSqlHelper.setXml(stmt, ++col, stepConfig);
    
                stmt.executeUpdate();
                
                // Custom properties are written only after the step row is inserted, and are
                // skipped if executeUpdate throws.
                storeCustomPropertiesForStepConfig(stepConfig);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            // SQL and marshalling failures are both logged and rethrown as PersistenceException,
            // with the cause kept.
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        catch (MarshallingException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }
    
    /**
     * Update a StepConfig in the database
     */
    @Override
    public void update(StepConfig stepConfig) throws PersistenceException {
        // Optimistic locking: the row is written with version oldVer + 1 only where its stored
        // version still equals oldVer. For example, a step read at version 3 writes version 4 with
        // the old version 3 in the WHERE clause; if another writer already moved the row to 4, no
        // row matches.
        long id = stepConfig.getId();
        long oldVer = stepConfig.getVer();
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        try {
            int col = 0;
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            try {
                // Binding starts at the version column, and unlike insert, no job config value is
                // bound, so this statement does not set that column. The order must match the
                // UPDATE statement: 19 SET values, then the id and the old version.
                stmt.setLong(++col, newVer);
                stmt.setInt(++col, stepConfig.getSeq());
                stmt.setString(++col, stepConfig.getClass().getName());
                if (stepConfig instanceof PluginCommandStepConfig) {
                    PluginCommandStepConfig pluginStepConfig = (PluginCommandStepConfig)stepConfig;
                    PluginCommand pluginCommand = pluginStepConfig.getPluginCommand();
                    DaoSqlHelper.setString(stmt, ++col, pluginCommand.getId().toString());
                    DaoSqlHelper.setString(stmt, ++col, String.valueOf(pluginStepConfig.getPropSheetId()));
                }
                else {
                    stmt.setNull(++col, Types.VARCHAR);
                    stmt.setNull(++col, Types.VARCHAR);
                }
                stmt.setString(++col, stepConfig.getName());
                stmt.setString(++col, stepConfig.getDescription());
                // Flags go through DaoSqlHelper.setLong here as 1L or 0L, the same 1/0 encoding
                // that insert writes with setInt.
                DaoSqlHelper.setLong(stmt, ++col, (stepConfig.isIgnoreMyFailures() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, stepConfig.getTimeout());
                DaoSqlHelper.setLong(stmt, ++col, (stepConfig.isActive() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, stepConfig.isRunInPreflight() ? 1L : 0L);
                DaoSqlHelper.setLong(stmt, ++col, (stepConfig.isRunInPreflightOnly() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, (stepConfig.isRunInParallel() ? 1L : 0L));
                DaoSqlHelper.setLong(stmt, ++col, stepConfig.getPreConditionScript());
                DaoSqlHelper.setLong(stmt, ++col, stepConfig.getPostProcessScript());
                // stamp step specific fields
                if (stepConfig instanceof StampStepConfig) {
                    DaoSqlHelper.setString(stmt, ++col, ((StampStepConfig) stepConfig).getRawValue());
                } else {
                    stmt.setNull(++col, Types.VARCHAR);
                }
                // optional status
                if (stepConfig instanceof WithStatus) {
                    DaoSqlHelper.setLong(stmt, ++col, ((WithStatus) stepConfig).getStatusHandle());
                }
                else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                // optional workDirScript
                if (stepConfig instanceof WithWorkDirScript) {
                    DaoSqlHelper.setLong(stmt, ++col, ((WithWorkDirScript) stepConfig).getWorkDirScript());
                } else {
                    stmt.setNull(++col, Types.BIGINT);
                }
                DaoSqlHelper.setXml(stmt, ++col, stepConfig);
                // where clause
                stmt.setLong(++col, id);
                stmt.setLong(++col, oldVer);
                
                int updateCount = stmt.executeUpdate();
                // Zero rows means the id is missing or its version has moved on; this surfaces as
                // ConcurrentModificationException, and the custom properties and the in-memory
                // version are left untouched.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }
                storeCustomPropertiesForStepConfig(stepConfig);
            }
            finally {
                stmt.close();
            }
            // The in-memory version is bumped only after the row and the properties were written,
            // so a failed update leaves the object holding oldVer.
            stepConfig.setVer(newVer);
        }
        catch (MarshallingException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
    }
    
    /**
     * Custom properties are cleared and stored before the inherited delete removes the step row,
     * so the property changes are written while the step still exists.
     */
    @Override
    public void delete(StepConfig target) throws PersistenceException {
        //delete all custom properties
        target.getCustomPropertiesMap().clear();
        storeCustomPropertiesForStepConfig(target);
        super.delete(target);
    }

    /**
     * Restore a StepConfig from the database
     */
    @Override
    public StepConfig restore(ResultSet rs)
        throws PersistenceException {
        // At most one row is read: an empty result set gives null, and any rows after the first
        // are ignored.
        StepConfig result = null;
        try {
            if (rs.next()) {
	            // The CLASS column written by insert and update selects the class metadata, and
	            // through it the XML marshaller, for the concrete subclass.
	            @SuppressWarnings("unchecked")
	            ClassMetaData<StepConfig> cmd = (ClassMetaData<StepConfig>) ClassMetaData.get(rs.getString("CLASS"));
	            
	            XMLMarshallerFactory factory = XMLMarshallerFactory.getInstance();
	            @SuppressWarnings("unchecked")
	            XMLMarshaller<? extends StepConfig> marshaller = factory.getXMLMarshaller(cmd.getTargetClass());
	            
	            // The XML in the DATA column rebuilds the object, and the assignments below then
	            // override the fields it set.
	            result = (StepConfig) marshaller.loadFrom(rs.getCharacterStream("DATA"));
	            result.setNew(false);
	            
	            if (result instanceof PluginCommandStepConfig) {
	                // These two columns are read only for plugin command steps, whose ids insert
	                // and update store as strings; they are parsed back with UUID.fromString and
	                // injected through the class metadata.
	                UUID pluginCommandId = UUID.fromString(rs.getString("PLUGIN_COMMAND_ID"));
	                cmd.injectFieldValue(result, "pluginCommandId", pluginCommandId);
	                
	                UUID propSheetId = UUID.fromString(rs.getString("PROP_SHEET_ID"));
	                cmd.injectFieldValue(result, "propSheetId", propSheetId);
	            }
	            
	            result.setId(rs.getLong("ID"));
	            result.setVer(rs.getLong("VERSION"));
	
	            //use direct field access rather than the mutator/accessor methods
	            result.jobConfigHandle = DaoSqlHelper.readHandle(rs, JobConfig.class, "JOB_CONFIG_ID");
                // Column values are assigned straight to the fields, bypassing the setters; the
                // job config and script references come back as handles, not as loaded objects.
                result.seq = DaoSqlHelper.readInteger(rs, "SEQ");
                result.name = rs.getString("NAME");
                result.description = rs.getString("DESCRIPTION");
                // Any nonzero flag column reads as true.
                result.ignoreMyFailures = (rs.getInt("IGNORE_FAILURES") != 0);
                result.timeout = rs.getInt("TIMEOUT");
                result.active = (rs.getInt("ACTIVE") != 0);
                result.runInPreflight = (rs.getInt("RUN_IN_PREFLIGHT") != 0);
                result.runInPreflightOnly = (rs.getInt("RUN_IN_PREFLIGHT_ONLY") != 0);
                result.runInParallel = (rs.getInt("RUN_IN_PARALLEL") != 0);
                result.preConditionScriptHandle = DaoSqlHelper.readHandle(rs, StepPreConditionScript.class, "STEP_PRE_CONDITION_SCRIPT_ID");
                result.postProcessScriptHandle = DaoSqlHelper.readHandle(rs, PostProcessScript.class, "POST_PROCESS_SCRIPT_ID");
	
	            // stamp specific fields
	            if (result instanceof StampStepConfig) {
	                String rawStampValue = rs.getString("STAMP");
	                cmd.injectFieldValue(result, "value", rawStampValue);
	            }
	            // optional status
	            if (result instanceof WithStatus) {
	                Handle statusHandle = DaoSqlHelper.readHandle(rs, Status.class, "STATUS_ID");
	                cmd.injectFieldValue(result, "statusHandle", statusHandle);
	            }
	            // optional workDirScript
	            if (result instanceof WithWorkDirScript) {
	                // The work-dir handle field is looked up as workDirConfigHandle first and as
	                // workDirScriptHandle if that is absent, so whichever of the two names a class
	                // declares receives the WORK_DIR_SCRIPT_ID column.
	                FieldMetaData fmd = cmd.getFieldMetaData("workDirConfigHandle");
	                if (fmd == null) {
                        fmd = cmd.getFieldMetaData("workDirScriptHandle");
	                }
	                fmd.injectValue(result, DaoSqlHelper.readHandle(rs, WorkDirScript.class, "WORK_DIR_SCRIPT_ID"));
	            }
	            
	            // Custom properties are loaded last, after the id is set, because the property
	            // query is bound from this step.
	            result.customProperties = restorePropertiesForStepConfig(result);
            }
        }
        catch (ClassNotFoundException e) {
        	throw new PersistenceException("Error restoring object from database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        catch (MarshallingException e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }

    /**
     * Each finder passes a statement key and the expected array type to the inherited query
     * helper; the job config finder takes a handle, and the plugin finders take a UUID.
     */
    public StepConfig[] restoreAllForJobConfig(Handle handle) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_JOB_CONFIG, StepConfig[].class, handle);
    }

    public PluginCommandStepConfig[] restoreAllForPluginCommand(UUID pluginId) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_PLUGIN_COMMAND, PluginCommandStepConfig[].class, pluginId);
    }

    public PluginCommandStepConfig[] restoreAllForPlugin(UUID pluginId) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_PLUGIN, PluginCommandStepConfig[].class, pluginId);
    }
    
    /**
     * Looks up a single step by prop sheet id, given as a string, and casts the result to
     * PluginCommandStepConfig.
     */
    public PluginCommandStepConfig restoreForPropSheetId(String id) throws PersistenceException {
        return (PluginCommandStepConfig)restoreSingleForQuery(RESTORE_FOR_PROP_SHEET_ID, id);
    }
    
    protected PersistentMap<String, String> restorePropertiesForStepConfig(StepConfig stepconfig) 
            throws PersistenceException {
        // Builds a fresh map from the NAME and VALUE rows stored for this step and fixates it once
        // every row has been read, as the store method does after writing; with no rows, the map
        // stays empty.
        PersistentMap<String, String> result = new PersistentHashMap<String, String>();
        
        try {
            // The call returns a result set from the database. We will then read from
            // the result set until there is nothing left to read.
            String sql = getStatement("RESTORE_ALL_PROPS_FOR_STEP_CONFIG");
            PreparedStatement stmt = getConnection().prepareStatement(sql);
            try {
                int col = 0;
                // Set the SQL arguments
                DaoSqlHelper.setLong(stmt, ++col, stepconfig);
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        result.put(rs.getString("NAME"), rs.getString("VALUE"));
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
            result.fixate();
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring StepConfig object from database.", e);
        }
    }
    
    /**
     * Writes pending custom-property changes in three passes, inserts first, then updates, then
     * deletes, each using its own statement that is closed in finally. Every row write must affect
     * at least one row, otherwise a PersistenceException stops the remaining writes; fixate runs
     * only after all three passes succeed.
     */
    protected void storeCustomPropertiesForStepConfig(StepConfig stepconfig) throws PersistenceException {
        PersistentMap<String, String> set = stepconfig.getCustomPropertiesMap();
        try {
            // Start by executing inserts
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("INSERT_CUSTOM_PROPERTY"));
            try {
                for (MapEntry<String, String> entry : set.getInsertedArray()) {
                    int col = 0;
                    // Set the SQL arguments
                    stmt.setLong(++col, stepconfig.getId());
                    stmt.setString(++col, entry.getKey());
                    stmt.setString(++col, entry.getValue());
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Insert a Custom Property");
                    }
                }
            }
            finally {
                stmt.close();
            }
            
            // Followed by updates
            stmt = getConnection().prepareStatement(getStatement("UPDATE_CUSTOM_PROPERTY"));
            try {
                // Update binds the value first and the step id and key after it, matching the
                // statement's SET and WHERE order.
                for (MapEntry<String, String> entry : set.getUpdatedArray()) {
                    int col = 0;
                    // Set the SQL arguments
                    stmt.setString(++col, entry.getValue());
                    stmt.setLong(++col, stepconfig.getId());
                    stmt.setString(++col, entry.getKey());
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Update a Custom Property");
                    }
                }
            }
            finally {
                stmt.close();
            }
    
            // Followed by deletes
            stmt = getConnection().prepareStatement(getStatement("DELETE_CUSTOM_PROPERTY"));
            try {
                for (MapEntry<String, String> entry : set.getDeletedArray()) {
                    int col = 0;
                    // Set the SQL arguments
                    stmt.setLong(++col, stepconfig.getId());
                    stmt.setString(++col, entry.getKey());
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Delete a Custom Property");
                    }
                }
            }
            finally {
                stmt.close();
            }
            
            set.fixate();
        }
        catch (SQLException e) {
            // SQL failures are rethrown with the exception's text as the message.
            throw new PersistenceException(e.toString(), e);
        }
    }
}
