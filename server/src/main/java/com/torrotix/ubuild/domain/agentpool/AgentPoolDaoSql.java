/*
 * Stores and loads agent pools through SQL statements looked up by name. insert and update write
 * the shared pool columns in a fixed order and put a dynamic pool's group rule into the data
 * column as XML. For fixed pools they then sync the membership link rows through storeAgentSet.
 * restore(ResultSet) reads the same column order back and picks the subclass from the dynamic
 * flag. Most list and name queries are limited to the pool resource ids the current user may view.
 * Updates use the version column for optimistic locking.
 */
package com.torrotix.ubuild.domain.agentpool;

import com.torrotix.persistence.collections.LazyPersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentpool.rule.group.GroupRule;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.persistence.GenericDelegate;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AgentPoolDaoSql extends DaoSql<AgentPool> {
    
    /**
     * Keys passed to getStatement or getStatementWithSecurityParameters; each must match a named
     * SQL statement available to the DAO.
     */
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    static final String INSERT_ENDPOINT = "INSERT_ENDPOINT";
    static final String RESTORE_ENDPOINT_SET = "RESTORE_ENDPOINT_SET";
    static final String RESTORE_ENDPOINT_SET_FOR_USER = "RESTORE_ENDPOINT_SET_FOR_USER";
    static final String DELETE_ENDPOINT = "DELETE_ENDPOINT";
    static final String DELETE_ENDPOINT_SET = "DELETE_ENDPOINT_SET";
    static final String RESTORE_ALL_DYNAMIC = "RESTORE_ALL_DYNAMIC";
    static final String RESTORE_ALL_FIXED = "RESTORE_ALL_FIXED";
    static final String RESTORE_ALL_FOR_AGENT = "RESTORE_ALL_FOR_AGENT";
    static final String RESTORE_ALL_FOR_WORKFLOW = "RESTORE_ALL_FOR_WORKFLOW";
    static final String RESTORE_PROJECT_WORKFLOW_TRIGGER_NAME_FOR_AGENT_POOL = "RESTORE_PROJECT_WORKFLOW_TRIGGER_NAME_FOR_AGENT_POOL";
    static final String RESTORE_FOR_RESOURCE_ID = "RESTORE_FOR_RESOURCE_ID";

    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void insert(AgentPool target) throws PersistenceException { 
        PreparedStatement stmt = null;
        try {
            try {
                // Insert checks the global SYSTEM_TAB action, whereas update and delete check
                // AGENT_POOL_EDIT on the pool itself.
                Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);
                
                // Runs before any write. A clash throws IllegalArgumentException, which the outer
                // catch wraps into PersistenceException.
                checkNameConflict(target);
                
                // insert record into table
                stmt = getConnection().prepareStatement(getStatement("INSERT"));
                
                // Parameters are bound by a running counter in this order: id, version, name,
                // description, security resource id, dynamic flag, data. This order must match the
                // INSERT statement.
                int col = 0;
                
                long id = target.getId();
                
                col++;
                stmt.setLong(col, id);
                
                col++;
                stmt.setLong(col, target.getVer());
                
                col++;
                stmt.setString(col, target.getName());

                col++;
                stmt.setString(col, target.getDescription());

                col++;
                stmt.setString(col, target.getSecurityResourceId());
                
                col++;
                // Stored as 1 or 0; restore treats only 1 as dynamic.
                stmt.setInt(col, target.isDynamic() ? 1 : 0);

                // A dynamic pool's group rule is written as XML. A fixed pool binds null in the
                // same position, so the parameter count is the same for both kinds.
                if (target.isDynamic()) {
                    col++;
                    DaoSqlHelper.setXml(stmt, col, ((DynamicAgentPool) target).getGroup());
                } else {
                    col++;
                    stmt.setString(col, null);
                }
                
                stmt.executeUpdate();
                // Membership link rows are written only after the pool row, and only for fixed
                // pools. The cast relies on every non-dynamic pool being a FixedAgentPool.
                if (!target.isDynamic()) {
                    FixedAgentPool fixedPool = (FixedAgentPool) target;
                    PersistentSet<Agent> agentSet = fixedPool.agentSet;
                    storeAgentSet(id, agentSet);
                }
            }
            finally {
                // The statement is closed whether or not the insert succeeds. Any exception,
                // including a name clash or a failed cast, reaches the catch below as a
                // PersistenceException.
                close(stmt);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void update(AgentPool target) throws PersistenceException {
        // Optimistic locking: the row is matched on id and the old version and gets the new one.
        // For example, a pool loaded at version 4 writes version 5, but only if the row still
        // holds 4.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            try {
                Authority.getInstance().assertPermission(target, UBuildAction.AGENT_POOL_EDIT);
                
                checkNameConflict(target);
                
                // Bound in order: new version, name, description, data, id, old version. The
                // dynamic flag and the security resource id are never rewritten here.
                stmt = getConnection().prepareStatement(getStatement("UPDATE"));
                
                int col = 0;
                long id = target.getId();
                
                col++;
                stmt.setLong(col, newVer);

                col++;
                stmt.setString(col, target.getName());

                col++;
                stmt.setString(col, target.getDescription());
                
                if (target.isDynamic()) {
                    col++;
                    DaoSqlHelper.setXml(stmt, col, ((DynamicAgentPool) target).getGroup());
                } else {
                    col++;
                    stmt.setString(col, null);
                }                

                col++;
                stmt.setLong(col, id);
                
                col++;
                stmt.setLong(col, oldVer);
                
                updateCount = stmt.executeUpdate();
                // Zero rows means the row was changed or removed since this copy was loaded. The
                // ConcurrentModificationException is wrapped at the catch below, and the link rows
                // are left untouched.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                } else {
                    if (!target.isDynamic()) {
                        FixedAgentPool fixedPool = (FixedAgentPool) target;
                        PersistentSet<Agent> agentSet = fixedPool.agentSet;
                        storeAgentSet(id, agentSet);
                    }
                }
            }
            finally {
                close(stmt);
            }
            // The in-memory version advances only after the row and links are written. Any earlier
            // exception leaves the old version on the object.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    @Override
    public AgentPool restore(Long id) throws PersistenceException {
        // get the agent pool using the default restore sql
        AgentPool env = super.restoreSingleForQuery("RESTORE", id);
        
        return env;
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public AgentPool restore(ResultSet rs) throws PersistenceException {
        AgentPool result = null;

        try {
            // Only the first row is read; an empty result gives null.
            if (rs.next()) {
                int col = 0;
                
                col++;
                Long id = rs.getLong(col);

                col++;
                long ver = rs.getLong(col);
                
                col++;
                String name = rs.getString(col);
                
                col++;
                String description = rs.getString(col);

                col++;
                String resourceId = rs.getString(col);
                
                col++;
                // Any value other than 1 is read as a fixed pool.
                boolean dynamic = rs.getInt(col) == 1;
                
                if (dynamic) {
                    result = new DynamicAgentPool();
                    
                    // The group rule is read from the DATA column by name rather than by position.
                    // It is unmarshalled and its owner set back to the new pool.
                    Reader dr = rs.getCharacterStream("DATA");
                    GroupRule rule = getMarshaller(GroupRule.class).loadFrom(dr);
                    ((DynamicAgentPool) result).group = rule;
                    ((DynamicAgentPool) result).group.setOwner(result);
                } else {
                    result = new FixedAgentPool();
                    
                    // Fixed pool membership is not queried here. The set gets a delegate naming
                    // Agent's restoreForAgentPool with a handle to this pool.
                    GenericDelegate delegate = new GenericDelegate(
                            Agent.class, "restoreForAgentPool", 
                            new Class[]{Handle.class}, Handle.valueOf(result));
                    ((FixedAgentPool) result).agentSet = new LazyPersistentHashSet<Agent>(delegate, result);
                }
                
                result.setId(id);
                result.setVer(ver);
                
                // Fields are assigned directly instead of through setName and setDescription. A
                // freshly restored pool is therefore not marked dirty, and its resource name is
                // not touched.
                result.name = name;
                result.description = description;
                result.setSecurityResourceId(resourceId);
            }
            
            return result;
        }
        catch (Exception sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }
    }

    public AgentPool restoreForName(String name) throws PersistenceException {
        // The statement is built for the number of viewable pool resource ids, and those ids are
        // bound along with the name. A pool the user cannot view is not returned.
        Set<String> idSet = getViewableEnvironmentResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME, idSet.size());
        return super.restoreSingleForSQLQuery(sql, name, idSet);
    }

    @Override
    public AgentPool[] restoreAll() throws PersistenceException {        
        Set<String> idSet = getViewableEnvironmentResourceIdsForUser();
        // Same security filtering as restoreForName, applied to every pool.
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
        return super.restoreAllForSQLQuery(sql, AgentPool[].class, idSet);
    }
    
    public List<DynamicAgentPool> restoreAllDynamic() throws PersistenceException {
        Set<String> idSet = getViewableEnvironmentResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_DYNAMIC, idSet.size());
        // Arrays.asList gives a fixed-size list backed by the array, so add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(super.restoreAllForSQLQuery(sql, DynamicAgentPool[].class, idSet));
    }
    
    public List<FixedAgentPool> restoreAllFixed() throws PersistenceException {
        Set<String> idSet = getViewableEnvironmentResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_FIXED, idSet.size());
        return Arrays.asList(super.restoreAllForSQLQuery(sql, FixedAgentPool[].class, idSet));
    }

    public AgentPool[] restoreAllForAgent(Long agentId) throws PersistenceException {
        Set<String> idSet = getViewableEnvironmentResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_FOR_AGENT, idSet.size());
        // Binds the agent id ahead of the viewable resource ids, giving the viewable pools linked
        // to that agent.
        return super.restoreAllForSQLQuery(sql, AgentPool[].class, agentId, idSet);
    }    

    public AgentPool restoreForResourceId(String resourceId) throws PersistenceException {
        String sql = super.getStatement(RESTORE_FOR_RESOURCE_ID);
        // The lookup by resource id is not filtered by the user. Instead, the single pool is
        // returned only if the user holds AGENT_POOL_VIEW on it, and null otherwise.
        AgentPool pool = super.restoreSingleForSQLQuery(sql, resourceId);
        return Authority.getInstance().hasPermission(pool, UBuildAction.AGENT_POOL_VIEW) ? pool : null;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#delete(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void delete(AgentPool target) throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            // Order: permission check, link rows, pool row, then the pool's security resource.
            // Link rows go first so that no membership rows remain for a removed pool.
            Authority.getInstance().assertPermission(target, UBuildAction.AGENT_POOL_EDIT);
            
            deleteAgentPoolEndpointSet(target);
            
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
            
            SecurityResource resource = target.getSecurityResource();
            SecurityConfiguration.getResourceFactory().deleteResource(resource);
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing AgentPool object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Given set of agents, store or update them for the specified agent pool.
     * 
     * @param      poolId is a db identifier of the agent pool in question
     * @param      agents is the set of Agent objects
     * @exception  PersistenceException if an error occurs
     */
    private void storeAgentSet(long poolId, PersistentSet<Agent> agents) throws PersistenceException {
        // A set with no pending changes writes nothing and is not fixated.
        if(!agents.isDirty()) {
            return;
        }
        
        // get the set of agents
        Set<Agent> newAgents = agents.getInsertedSet();
        Set<Agent> deletedAgents = agents.getDeletedSet();
        
        // store the endpoints to the links
        PreparedStatement stmt = null;
        try {
            try {
                // insert just the new endpoints
                stmt = getConnection().prepareStatement(getStatement(INSERT_ENDPOINT));
                for (Agent newAgent : newAgents) {
                    int col = 0;
                    col++;
                    stmt.setLong(col, poolId);
                    
                    col++;
                    stmt.setLong(col, newAgent.getId());
                    
                    stmt.executeUpdate();
                }

            } finally {
                // The insert statement is closed before the delete statement is prepared into the
                // same variable. The outer finally closes that second statement.
                close(stmt);
            }
            
            // delete the requested ones
            stmt = getConnection().prepareStatement(getStatement(DELETE_ENDPOINT));
            for (Agent deletedAgent : deletedAgents) {
                int col = 0;
                col++;
                stmt.setLong(col, poolId);
                
                col++;
                stmt.setLong(col, deletedAgent.getId());
                
                stmt.executeUpdate();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
        
        // indicate that the update was successful.
        agents.fixate();
    }
    
    
    private void deleteAgentPoolEndpointSet(AgentPool target)
        throws PersistenceException {
        // A null target does nothing.
        if (target != null) {

            PreparedStatement stmt = null;
            try {
                stmt = getConnection().prepareStatement(
                    getStatement(DELETE_ENDPOINT_SET));
                stmt.setLong(1, target.getId());

                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException("Error deleting object", e);
            }
            finally {
                // A failure while closing is swallowed, so it cannot replace the result of the
                // delete.
                if(stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     *  Execute the given sql query.
     * @param statementName
     * @param paramValues
     * @return An array of Persistent objects
     * @throws PersistenceException 
     */
     protected AgentPool[] restoreAllForQuery(
             String statementName, Object... paramValues) 
             throws PersistenceException {
        // Narrows the inherited query helper to return an AgentPool array.
        return super.restoreAllForQuery(statementName, AgentPool[].class, paramValues);
    }

    private Set<String> getViewableEnvironmentResourceIdsForUser() throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_AGENT_POOL;
            UBuildAction action = UBuildAction.AGENT_POOL_VIEW;
            // Uses the DAO's user field to collect the pool resource ids that user may view. A
            // security failure is rethrown as PersistenceException.
            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException(
                    "Error getting Agent Pool objects the user has access to",
                    e);
        }
    }
    
    /**
     * Check that the given agent pool name is unique. 
     */
    private void checkNameConflict(AgentPool pool) throws Exception {
        String name = pool.getName();
        // The lookup goes through restoreForName and its view filtering. A match equal to the pool
        // itself, as when an update keeps its name, is not treated as a clash.
        AgentPool conflict = restoreForName(pool.getName());

        if (conflict != null && !conflict.equals(pool)) {
            throw new IllegalArgumentException("There is already an agent pool with the name "
                    + name);
        }
    }

}
