/*
 * Maps AgentRelay objects to database rows through named SQL statements fetched with getStatement,
 * binding parameters by position. Writes use optimistic versioning: insert stores the object's id
 * and version as given, and update raises the version by one and fails if no row was changed.
 * Every read funnels through restore(ResultSet), which maps one row per call, so the list queries
 * loop until it returns null. The three list queries fetch only relays whose security resource ids
 * the current user may view, and they, insert and delete first assert the system-tab permission.
 */
package com.torrotix.ubuild.domain.agentrelay;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AgentRelayDaoSql extends DaoSql<AgentRelay> {

    // bind var: agent relay id
    protected static final String RESTORE_FOR_AGENT_RELAY_ID = "RESTORE_FOR_AGENT_RELAY_ID";
    // bind vars: viewable security resource ids
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    // bind vars: viewable security resource ids
    protected static final String RESTORE_ALL_INACTIVE = "RESTORE_ALL_INACTIVE";

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(java.lang.Object)
     */
    @Override
    public void insert(AgentRelay target) throws PersistenceException {
        // A null target is a caller error, reported as IllegalArgumentException before any
        // permission check or database work.
        if (target == null) {
            throw new IllegalArgumentException(
                "The parameter target must be non-null.");
        }

        // check permissions
        assertPermission();

        // The id and version must already be set on the object; this method writes them as given
        // and generates neither.
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;
        try {
            // getStatement looks up the SQL text by key, and the other methods use the same scheme
            // with keys such as UPDATE, DELETE and RESTORE.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            try {
                // Bind order must match the placeholders of the INSERT statement: id, version,
                // name, relay id, description, host, active, security resource id.
                int col = 1;
                stmt.setLong(col++, id);
                stmt.setLong(col++, ver);
                stmt.setString(col++, target.getName());
                stmt.setString(col++, target.getAgentRelayId());
                stmt.setString(col++, target.getDescription());
                stmt.setString(col++, target.getHost());
                // The active flag is stored as an integer, 1 for true and 0 for false; restore
                // reads any nonzero value back as true.
                stmt.setInt(col++, target.isActive() ? 1 : 0);
                stmt.setString(col++, target.getSecurityResourceId());

                stmt.executeUpdate();
            }
            finally {
                // Closing in finally frees the statement even when executeUpdate throws, and the
                // SQLException still reaches the outer catch.
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing AgentRelay in database!: "
                        + e.toString(), e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(java.lang.Object)
     */
    @Override
    public void update(AgentRelay target) throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException(
                "The parameter target must be non-null.");
        }

        long id = target.getId();
        long oldVer = target.getVer();
        // Optimistic versioning: the object read at version oldVer is written back as oldVer + 1.
        // Example: an object read at version 4 binds 5 as the new version and 4 as the old one.
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;
        try {
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));

            try {
                int col = 1;
                // The new version is bound first and id and old version last, so the UPDATE
                // statement's placeholders must follow that order; the security resource id is not
                // rewritten.
                pstmt.setLong(col++, newVer);
                pstmt.setString(col++, target.getName());
                pstmt.setString(col++, target.getAgentRelayId());
                pstmt.setString(col++, target.getDescription());
                pstmt.setString(col++, target.getHost());
                pstmt.setInt(col++, target.isActive() ? 1 : 0);
                pstmt.setLong(col++, id);
                pstmt.setLong(col++, oldVer);

                updateCount = pstmt.executeUpdate();
                // Zero updated rows is treated as a concurrent change, and the version bump on the
                // object below is skipped, so it keeps its old version.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }

                // record the new version on the object
                target.setVer(newVer);
            }
            finally {
                pstmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                        "Error updating AgentRelay in database.  "
                                    + "Please check your permissions: "
                                    + e.toString(), e);
            throw ex;
        }
    }

    /**
     * Deletes an <code>AgentRelay</code> from the database.
     * @param target the <code>AgentRelay<code> to delete.
     * @throws IllegalArgumentException if target is null.
     * @throws PersistenceException if there is an error deleting from database.
     */
    @Override
    public void delete(AgentRelay target) throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException(
                "The parameter target must be non-null.");
        }

        // Only the id is bound for the delete, so the stored version is not compared here.
        if (target.getId() == null) {
            throw new IllegalArgumentException(
                "The parameter target must have a non-null id value.");
        }

        // check permissions
        assertPermission();

        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                        getStatement("DELETE"));
            try {
                int col = 1;
                stmt.setLong(col++, target.getId());
                int deleteCount = stmt.executeUpdate();
                // Zero deleted rows, for example an id that is not in the table, is reported as an
                // error instead of passing silently.
                if (deleteCount == 0) {
                    throw new PersistenceException(
                        "Could not delete record.  "
                                    + "Please check your permissions.");
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                        "Error deleting AgentRelay in database: "
                                    + e.toString(), e);
            throw ex;
        }
    }

    /**
     * Restores an object from a current record in the <code>ResultSet</code>.
     * Assume that rs.next() has not yet been called.
     * @param rs the result set containing the AgentRelay's record at the
     *        <code>ResultSet</code>'s current row. <code>
     *        ResultSet.next()</code>
     *        will be called.
     * @return a restored AgentRelay.
     * @throws PersistenceException if anything goes wrong.
     */
    @Override
    public AgentRelay restore(ResultSet rs) throws PersistenceException {
        AgentRelay result = null;
        try {
            // Each call advances the cursor one row and maps it; when no row remains it returns
            // null, which is what ends the loops in the list queries.
            if (rs.next()) {
                Long id = rs.getLong("ID"); //$NON-NLS-1$
                long ver = rs.getLong("VERSION"); //$NON-NLS-1$

                // Uses the protected no-arg constructor and writes fields directly, so restoring
                // neither marks the relay dirty nor runs its permission checks.
                result = new AgentRelay();
                result.setId(id);
                result.setVer(ver);
                result.name = rs.getString("NAME"); //$NON-NLS-1$
                result.agentRelayId = rs.getString("AGENT_RELAY_ID"); //$NON-NLS-1$
                result.host = rs.getString("HOST"); //$NON-NLS-1$
                result.description = rs.getString("DESCRIPTION"); //$NON-NLS-1$
                // Any nonzero ACTIVE value means active.
                result.active = (rs.getInt("ACTIVE") != 0); //$NON-NLS-1$
                result.setSecurityResourceId(rs.getString("RESOURCE_ID")); //$NON-NLS-1$
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                "Error restoring AgentRelay from database", e);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    @Override
    public AgentRelay restore(Long id) throws PersistenceException {
        AgentRelay result = null;
        // A null id returns null without touching the database.
        if (id == null) {
            return result;
        }

        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                        getStatement("RESTORE"));

            try {
                stmt.setLong(1, id.longValue());

                // The result set and statement are each closed in their own finally, so both are
                // released even when restore throws.
                ResultSet rs = stmt.executeQuery();
                try {
                    // Only the first matching row is read; null means no relay has this id.
                    result = restore(rs);
                }
                finally {
                    rs.close();
                    rs = null;
                }
            }
            finally {
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                        "Error restoring AgentRelay from database.: "
                                    + e.toString(), e);
            throw ex;
        }
        return result;
    }

    /**
     * Restore all <code>AgentRelay</code> objects from the database.
     * Uses the sql statement <code>RESTORE_ALL</code>.
     * @return an array with all <code>AgentRelay</code> objects saved in the
     *         database.
     */
    @Override
    public AgentRelay[] restoreAll() throws PersistenceException {
        // check permissions
        assertPermission();

        List<AgentRelay> resultList = new ArrayList<AgentRelay>();
        try {
            // The row filter comes from this id set of viewable relays, while assertPermission
            // above checks only the system tab.
            Set<String> idSet = getAllViewableAgentRelayResourceIdsForUser();
            // The id count is passed so the statement can be built for that many values, and the
            // ids are then bound from parameter 1 onward.
            String stmt = getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
            PreparedStatement pstmt = getConnection().prepareStatement(
                        stmt);
            
            try {
                DaoSqlHelper.setStringCollection(pstmt, 1, idSet);
                
                ResultSet rs = pstmt.executeQuery();
                try {
                    AgentRelay target = null;
                    while ((target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                pstmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                        "Error restoring AgentRelay objects: "
                                    + e.toString(), e);
        }
        // An empty result gives an empty array, never null.
        return resultList.toArray(new AgentRelay[0]);
    }

    /**
     * Restore all active <code>AgentRelay</code> objects from the database.
     * Uses the sql statement <code>RESTORE_ALL_ACTIVE</code>.
     * @return an array with all active <code>AgentRelay</code> objects saved in the
     *         database.
     */
    public AgentRelay[] restoreAllActive()
    throws PersistenceException {

        // check permissions
        assertPermission();

        List<AgentRelay> resultList = new ArrayList<AgentRelay>();
        try {
            Set<String> idSet = getAllViewableAgentRelayResourceIdsForUser();
            // Same flow as restoreAll, but with the statement named RESTORE_ALL_ACTIVE.
            String query = getStatementWithSecurityParameters(RESTORE_ALL_ACTIVE, idSet.size());
            PreparedStatement stmt = getConnection().prepareStatement(
                        query);

            try {
                DaoSqlHelper.setStringCollection(stmt, 1, idSet);

                ResultSet rs = stmt.executeQuery();
                try {
                    AgentRelay target = null;
                    while ((target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                    rs = null;
                }
            }
            finally {
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                        "Error restoring AgentRelay objects: "
                                    + e.toString(), e);
            throw ex;
        }

        // Sizing the array to the list lets toArray fill it directly; an empty list still yields
        // an empty array.
        return resultList.toArray(new AgentRelay[resultList.size()]);
    }

    /**
     * Restore all inactive <code>AgentRelay</code> objects from the database.
     * Uses the sql statement <code>RESTORE_ALL_INACTIVE</code>.
     * @return an array with all inactive <code>AgentRelay</code> objects saved in the
     *         database.
     */
    public AgentRelay[] restoreAllInactive()
    throws PersistenceException {

        // check permissions
        assertPermission();

        List<AgentRelay> resultList = new ArrayList<AgentRelay>();
        try {
            Set<String> idSet = getAllViewableAgentRelayResourceIdsForUser();
            // Same flow as restoreAll, but with the statement named RESTORE_ALL_INACTIVE.
            String query = getStatementWithSecurityParameters(RESTORE_ALL_INACTIVE, idSet.size());
            PreparedStatement stmt = getConnection().prepareStatement(
                        query);

            try {
                DaoSqlHelper.setStringCollection(stmt, 1, idSet);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    AgentRelay target = null;
                    while ((target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                    rs = null;
                }
            }
            finally {
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                        "Error restoring AgentRelay objects: "
                                    + e.toString(), e);
            throw ex;
        }

        return resultList.toArray(new AgentRelay[resultList.size()]);
    }

    /**
     * A null relay id returns null without a query; otherwise the first row matching the relay id
     * is restored, or null if none matches, and the caller casts the Persistent result.
     */
    public Persistent restoreForAgentRelayId(String agentRelayId)
    throws PersistenceException {

        Persistent result = null;
        if (agentRelayId == null) {
            return result;
        }

        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_FOR_AGENT_RELAY_ID));

            try {
                stmt.setString(1, agentRelayId);

                ResultSet rs = stmt.executeQuery();
                try {
                    result = restore(rs);
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                        "Error restoring AgentRelay from database: "
                                    + e.toString(), e);
            throw ex;
        }
        return result;
    }
    
    /**
     * Get a set of security resource ids for Agent Relays that the user can view
     */
    private Set<String> getAllViewableAgentRelayResourceIdsForUser() throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_AGENT_RELAY;
            UBuildAction action = UBuildAction.AGENT_RELAY_VIEW;
            // user is the DAO's inherited user; the returned ids are those for which that user
            // holds the agent-relay view action.
            Set<String> resourceIdSet = helper.getResourceIdsAccessibleForUser(resourceType, action, user);
            
            return resourceIdSet;
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException("Error getting Agent Relay objects the user has access to", e);
        }
    }

    /**
     * Asserts permission for the system tab.
     */
    private void assertPermission() {
        // Checks only the system-tab action; per-relay view rights come separately from the
        // resource id filter in the list queries.
        Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);
    }
}
