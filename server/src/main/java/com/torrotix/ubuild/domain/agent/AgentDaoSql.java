/*
 * Stores Agent records and their named properties in SQL tables. Every statement text is looked up
 * by key through getStatement from the DaoSql base. Each call to restore reads at most one row, so
 * every multi-row query calls it in a loop until it returns null. insert and update first assert
 * agent-management permission and reject a name held by a different agent. They then write the
 * agent row, apply the property map's pending inserts, updates and deletes, and mark the map as
 * fixed. update uses the version number as an optimistic lock.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class AgentDaoSql extends DaoSql<Agent> {
    
    /**
     * Used only by update, for debug output of the old and new versions.
     */
    private static final Logger log = Logger.getLogger(AgentDaoSql.class.getName());
    
    /**
     * SQL Constants
     */    
    private static final String RESTORE_FOR_ENDPOINT = "RESTORE_FOR_ENDPOINT";
    /**
     * Each constant here is a key passed to getStatement, not SQL text; the same lookup also takes
     * the literal keys "INSERT", "UPDATE", "DELETE" and "RESTORE_ALL".
     */
    private static final String RESTORE_ALL_NOT_IGNORED = "RESTORE_ALL_NOT_IGNORED";
    private static final String RESTORE_ALL_CONFIGURED = "RESTORE_ALL_CONFIGURED";
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_ALL_WHERE_NAME_HOST_DESC_LIKE = "RESTORE_ALL_WHERE_NAME_HOST_DESC_LIKE";
    private static final String RESTORE_ALL_AVAILABLE_WHERE_NAME_HOST_DESC_LIKE = "RESTORE_ALL_AVAILABLE_WHERE_NAME_HOST_DESC_LIKE";
    private static final String RESTORE_FOR_AGENT_POOL = "RESTORE_FOR_AGENT_POOL";

    private static final String RESTORE_AGENT_PROPERTIES = "RESTORE_ALL_AGENT_PROPERTIES_FOR_AGENT";
    private static final String INSERT_AGENT_PROPERTY = "INSERT_AGENT_PROPERTY";
    private static final String UPDATE_AGENT_PROPERTY = "UPDATE_AGENT_PROPERTY";
    private static final String DELETE_AGENT_PROPERTY = "DELETE_AGENT_PROPERTY";

    /**
     * Property names are cut to this length before every insert, update and delete. Two names that
     * share their first 256 characters therefore address the same row.
     */
    private static final int MAX_PROP_NAME_LENGTH = 256;
    
    protected AgentDaoSql() {
        super();
    }
    
    /**
     * Insert Agent.
     */
    @Override
    public void insert(Agent target) throws PersistenceException {
        // id and version are written exactly as the caller set them; insert neither assigns an id
        // nor changes the version.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        int col = 0;
        // Runs before the try, so a permission failure escapes as thrown rather than being wrapped
        // in a PersistenceException.
        checkPermission();

        try {
            // Must run before the row is written, so a duplicate name stops the insert with no
            // database change. Its IllegalArgumentException passes through the RuntimeException
            // clause below unwrapped.
            checkNameConflict(target);
            Agent agent = target;
            // Binds 13 parameters in this order: id, version, hostname, the unused column,
            // endpoint id, name, description, throughput, max jobs, ignored flag, configured flag,
            // startup time, online time. restore reads result columns in this same order.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);

            stmt.setString(++col, agent.getHostname());
            stmt.setInt(++col, 0); // unused column, always 0

            stmt.setString(++col, agent.getEndpointId());
            
            stmt.setString(++col, agent.getName());
            stmt.setString(++col, agent.getDescription());
            stmt.setInt(++col, agent.getThroughputMetric());
            stmt.setInt(++col, agent.getMaxJobs());
            // Booleans are stored as 1 or 0; restore treats any non-zero value as true.
            stmt.setInt(++col, agent.isIgnored() ? 1 : 0);
            stmt.setInt(++col, agent.isConfigured() ? 1 : 0);
            DaoSqlHelper.setTimestamp(stmt, ++col, agent.getLastStartupTime());
            DaoSqlHelper.setTimestamp(stmt, ++col, agent.getLastOnlineTime());
            stmt.executeUpdate();

            // Properties are written only after the agent row exists. A null map skips the
            // property step entirely.
            PersistentHashMap<String, AgentPropertyValue> propMap = target.getPropertyMap();
            if (propMap != null) {
                storeAllPropertiesForAgent(agent.getId(), propMap);
            }
        }
        catch (RuntimeException re) {
            // Rethrown so runtime errors, such as the name conflict, keep their own type instead
            // of being wrapped by the clause below.
            throw re;
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Update Agent.
     */
    @Override
    public void update(Agent target) throws PersistenceException {
        checkPermission();
        long id = target.getId();
        long oldVer = target.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // For example, an agent read at version 4 is written as version 5, but only where the row
        // still has version 4.
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 0;
        try {
            checkNameConflict(target);
            Agent agent = target;
            // The new version is bound first, the 11 data columns follow, and id and old version
            // come last as the match condition, 14 parameters in all.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(++col, newVer);

            stmt.setString(++col, agent.getHostname());
            stmt.setInt(++col, 0); // unused column, always 0

            stmt.setString(++col, agent.getEndpointId());

            stmt.setString(++col, agent.getName());
            stmt.setString(++col, agent.getDescription());
            stmt.setInt(++col, agent.getThroughputMetric());
            stmt.setInt(++col, agent.getMaxJobs());
            stmt.setInt(++col, agent.isIgnored() ? 1 : 0);
            stmt.setInt(++col, agent.isConfigured() ? 1 : 0);
            DaoSqlHelper.setTimestamp(stmt, ++col, agent.getLastStartupTime());
            DaoSqlHelper.setTimestamp(stmt, ++col, agent.getLastOnlineTime());
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            updateCount = stmt.executeUpdate();
            
            // No row matched id and old version, meaning another write already moved the version
            // on or the row is gone. The in-memory version stays unchanged.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // Set only after the row update succeeds, so a later update of the same object matches
            // the version now stored.
            target.setVer(newVer);

            PersistentHashMap<String, AgentPropertyValue> propMap = target.getPropertyMap();
            if (propMap != null) {
                storeAllPropertiesForAgent(id, propMap);
            }
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating agent in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Delete Agent.
     */
    @Override
    public void delete(Agent target) throws PersistenceException {
        // Deletes by id alone, with no version check. Property rows are not touched by this
        // method.
        checkPermission();
        long id = target.getId(); 
        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            String sql = getStatement("DELETE");
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            if (deleteCount == 0) {
                // Thrown inside the try, but only SQLException is caught, so this exception
                // reaches the caller as is.
                throw new PersistenceException("Could not delete Agent!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting agent in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Restore Agent.
     */
    @Override
    public Agent restore(ResultSet rs) throws PersistenceException {
        Agent result = null;

        try {
            // Advances the cursor by one row, so callers can call restore repeatedly on the same
            // ResultSet. It returns null once the rows are exhausted, or when the set is empty.
            if (rs.next()) {
                int col = 0;
               
                Long id = rs.getLong(++col);
                long ver = rs.getLong(++col);
                String hostname = rs.getString(++col);
                // The value is read and discarded only to keep col in step with the later columns.
                rs.getInt(++col); // unused column
                String endpointId = rs.getString(++col);
                String name = rs.getString(++col);
                String description = rs.getString(++col);
                int throughput = rs.getInt(++col);
                int maxJobs = rs.getInt(++col);
                Boolean isIgnored = rs.getInt(++col) != 0 ? true : false;
                Boolean isConfigured = rs.getInt(++col) != 0 ? true : false;
                Date lastStartupTime = DaoSqlHelper.readDate(rs, ++col);
                Date lastOnlineTime = DaoSqlHelper.readDate(rs, ++col);

                result = new Agent(false);

                result.setId(id);
                result.setVer(ver);
                result.endpointId = endpointId;
                result.name = name;
                result.description = description;
                result.hostname = hostname;
                result.throughputMetric = throughput;
                result.maxJobs = maxJobs;
                // The loaded max-jobs value is also kept in originalMaxJobs, so the object holds
                // both the stored and the current value.
                result.originalMaxJobs = result.maxJobs;
                result.isIgnored = isIgnored;
                result.isConfigured = isConfigured;
                // Same for the configured flag: originallyConfigured keeps the value as loaded.
                result.originallyConfigured = result.isConfigured;
                // A null database time stays null; otherwise the Date becomes its millisecond
                // value.
                result.lastStartupTime = lastStartupTime == null ? null : lastStartupTime.getTime();
                result.lastOnlineTime = lastOnlineTime == null ? null : lastOnlineTime.getTime();
            }
    
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    /**
     * Restore Multiple Agents.
     */
    public Agent[] restoreMultiple(ResultSet rs) throws PersistenceException {
        Agent[] result = null;
        List<Agent> resultList = new ArrayList<>();
        try {
            // Loops until restore returns null. A result set with no rows yields a zero-length
            // array, never null.
            Agent restoredAgent = restore(rs);
            while (restoredAgent != null) {
                resultList.add(restoredAgent);
                restoredAgent = restore(rs);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        result = resultList.toArray(new Agent[0]);
        return result;
    }
    
    /**
     * Restore Agent For Agent Name.
     */
    public Agent restoreForName(String name) throws PersistenceException {
        Agent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null name returns null without touching the database. If several rows match, only the
        // first is returned.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                result = restore(rs);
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
     * Restore Agent For Endpoint Id.
     */
    public Agent restoreByEndpointId(String endpointId) throws PersistenceException {
        Agent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null endpoint id returns null without a query. Only the first matching row is used.
        if (endpointId != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_ENDPOINT));
                stmt.setString(1, endpointId);
                rs = stmt.executeQuery();
                result = restore(rs);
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
     * Restore for Agent Pool.
     */
    public Agent[] restoreForAgentPool(Handle agentPoolHandle) throws PersistenceException {
        Agent[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The inner try closes the result set and statement before the outer catch runs. Only
            // SQLException is wrapped here; PersistenceException from restoreMultiple passes
            // through. The handle must be non-null, since its id is read directly.
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_AGENT_POOL));
                stmt.setLong(1, agentPoolHandle.getId());
                rs = stmt.executeQuery();
                result = restoreMultiple(rs);
            }
            finally {
                close(rs, stmt);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Agents for Agent Pool", e);
        }
        return result;
    }
    
    /**
     * Restore all Agents.
     */
    @Override
    public Agent[] restoreAll() throws PersistenceException {
        List<Agent> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
             stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
             rs = stmt.executeQuery();
             Agent target = null;
             // Each pass reads one row through restore; the loop ends when restore returns null at
             // the end of the rows.
             while ((target = restore(rs)) != null) {
                 resultList.add(target);
             }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            close(rs, stmt);
        }

        // An empty table gives a zero-length array.
        return resultList.toArray(new Agent[resultList.size()]);
    }
    
    /**
     * Restore All Configured Agents.
     */
    public Agent[] restoreAllConfigured() throws PersistenceException {
        List<Agent> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
             stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_CONFIGURED));
             rs = stmt.executeQuery();
             Agent target = null;
             // The filtering on the configured flag lives in the statement text, not in this loop.
             while ((target = restore(rs)) != null) {
                 resultList.add(target);
             }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Restore All not Ignored Agents.
     */
    public Agent[] restoreAllNotIgnored() throws PersistenceException {
        List<Agent> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
             stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_NOT_IGNORED));
             rs = stmt.executeQuery();
             Agent target = null;
             // Which agents count as ignored is decided by the stored statement; every row it
             // returns is kept.
             while ((target = restore(rs)) != null) {
                 resultList.add(target);
             }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Restore All where Name, Host or Description Like.
     */
    public Agent[] restoreAllWhereNameHostDescLike(String query) throws PersistenceException {
        
        List<Agent> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The base-class helper turns the user pattern into a lower-case LIKE pattern before the
        // try, so its failures are not wrapped.
        String fixedQuery = getLowerCaseSqlLikePatternForUserPattern(query);
        
        try {
            int i = 1;
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_WHERE_NAME_HOST_DESC_LIKE));
            // The same pattern is bound to all three placeholders, one each for name, host and
            // description.
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            rs = stmt.executeQuery();
            Agent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            close(rs, stmt);
        }

        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
     /**
     * Restore Available Where Like.
     */
    public Agent[] restoreAllAvailableWhereNameHostDescLike(String query) throws PersistenceException {
        
        List<Agent> resultList = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // query must be non-null: it is lower-cased before the try, so a null query raises
        // NullPointerException rather than PersistenceException.
        String fixedQuery = getSqlLikePatternForUserPattern(query.toLowerCase());
        try {
            int i = 1;
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_AVAILABLE_WHERE_NAME_HOST_DESC_LIKE));
            // As in the non-available variant, one pattern fills three placeholders. The
            // availability filter lives in the statement text.
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            rs = stmt.executeQuery();
            Agent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            close(rs, stmt);
        }

        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Restore all properties for a given agent.
     */
    public PersistentMap<String, AgentPropertyValue> restoreAllPropertiesForAgent(Agent agent) throws PersistenceException {
        PersistentMap<String, AgentPropertyValue> result = new PersistentHashMap<String, AgentPropertyValue>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_AGENT_PROPERTIES));
            stmt.setLong(1, agent.getId());
            rs = stmt.executeQuery();
            
            String name = null;
            String value = null;
            boolean secure = false;
            boolean serverOverride = false;
            // Reads columns 2 to 6; column 1 is not used here. A repeated name in the rows would
            // replace the earlier entry in the map.
            while (rs.next()) {
                name = rs.getString(2);
                value = rs.getString(3);
                // The value comes from the short column when present; otherwise it is read from
                // the CLOB in column 4. This matches the short/long split made when storing.
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, 4);
                }
                // Only exactly 1 counts as true for these flags, unlike the agent row flags, where
                // any non-zero value is true.
                secure = rs.getInt(5) == 1;
                serverOverride = rs.getInt(6) == 1;

                result.put(name, new AgentPropertyValue(value, true, secure, serverOverride));
            }
            
            // The returned map is a new PersistentHashMap built from the filled one.
            result = new PersistentHashMap<String, AgentPropertyValue>(result);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring agent properties", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Store all properties in the property map for the given agent.
     */
    private void storeAllPropertiesForAgent(long agentId, PersistentHashMap<String, AgentPropertyValue> propMap) throws PersistenceException {
        // The three change sets are taken before any SQL runs. The arrays drive one statement type
        // each, in the order insert, update, delete.
        MapEntry<String, AgentPropertyValue>[] newEntries = propMap.getInsertedArray();
        MapEntry<String, AgentPropertyValue>[] updatedEntries = propMap.getUpdatedArray();
        MapEntry<String, AgentPropertyValue>[] deletedEntries = propMap.getDeletedArray();
        
        PreparedStatement stmt = null;
        
        try {
            // One prepared statement is reused for every entry of a phase, with its parameters
            // rebound each time, and is closed before the next phase prepares its own.
            stmt = getConnection().prepareStatement(getStatement(INSERT_AGENT_PROPERTY));
            for (MapEntry<String, AgentPropertyValue> entry : newEntries) {
                AgentPropertyValue propertyValue = entry.getValue();
                int col = 0;
                stmt.setLong(++col, agentId);
                stmt.setString(++col, StringUtil.trimToLength(entry.getKey(), MAX_PROP_NAME_LENGTH));
                // Splits the stored value across the short and long value columns with 400 as the
                // limit, and returns the last column index it filled, so the following ++col
                // continues after it.
                col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, propertyValue.getStoredValue(), 400);
                stmt.setInt(++col, propertyValue.isSecure() ? 1 : 0);
                stmt.setInt(++col, propertyValue.isServerOverride() ? 1 : 0);
                stmt.executeUpdate();
            }
            close(stmt);
            
            // Parameter order differs from the insert: the value and flags come first, and agent
            // id and trimmed name come last as the match condition.
            stmt = getConnection().prepareStatement(getStatement(UPDATE_AGENT_PROPERTY));
            for (MapEntry<String, AgentPropertyValue> entry : updatedEntries) {
                AgentPropertyValue propertyValue = entry.getValue();
                int col = 0;
                col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, propertyValue.getStoredValue(), 400);
                stmt.setInt(++col, propertyValue.isSecure() ? 1 : 0);
                stmt.setInt(++col, propertyValue.isServerOverride() ? 1 : 0);
                stmt.setLong(++col, agentId);
                stmt.setString(++col, StringUtil.trimToLength(entry.getKey(), MAX_PROP_NAME_LENGTH));
                stmt.executeUpdate();
            }
            close(stmt);
            
            stmt = getConnection().prepareStatement(getStatement(DELETE_AGENT_PROPERTY));
            // For example, a map with inserted key "os", no updates and deleted key "tmp" runs one
            // INSERT, no UPDATE and one DELETE.
            for (MapEntry<String, AgentPropertyValue> entry : deletedEntries) {
                int col = 0;
                stmt.setLong(++col, agentId);
                stmt.setString(++col, StringUtil.trimToLength(entry.getKey(), MAX_PROP_NAME_LENGTH));
                stmt.executeUpdate();
            }
            
            // Reached only after all three phases succeed. On any failure the map keeps its
            // pending changes, so they are still reported the next time the agent is stored.
            propMap.fixate();
        }
        catch (SQLException e) {
            // Each of the three checked failure types is wrapped with the agent id in the message.
            throw new PersistenceException("Error storing agent property in database for agent.id='" 
                    + agentId + "'.", e);
        }
        catch (IOException e) {
            throw new PersistenceException("Error storing agent property in database for agent.id='" 
                    + agentId + "'.", e);
        }
        catch (GeneralSecurityException e) {
            throw new PersistenceException("Error storing agent property in database for agent.id='" 
                    + agentId + "'.", e);
        }
        finally {
            // Closes whichever statement is current: the delete statement normally, or the one
            // open when an exception struck.
            close(stmt);
        }
    }

    /**
     * Called at the start of insert, update and delete; none of the restore methods check
     * permission.
     */
    protected void checkPermission() {
        Authority.getInstance().assertPermission(UBuildAction.AGENT_MANAGEMENT);
    }
    
    /**
     * Verifies that there are no agents that already exist with the given name.
     * 
     * @param agent an Agent
     * @throws Exception if an error occurred loading or comparing any Agents
     */
    private void checkNameConflict(Agent agent) throws Exception {
        // A null name makes restoreForName return null, so no conflict is reported.
        String name = agent.getName();
        Agent conflict = restoreForName(name);
        // A row with the same name counts as a conflict only when it is not equal to the agent
        // being saved. An update that keeps its own name therefore passes whenever equals matches
        // the stored copy.
        if (conflict != null && !conflict.equals(agent)) {
            throw new IllegalArgumentException("An agent already exists with name '" + name + "'");
        }
    }
}
