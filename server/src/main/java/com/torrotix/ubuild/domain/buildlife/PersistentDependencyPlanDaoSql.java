/*
 * Persists dependency plans and their artifact-resolve child rows through SQL text that
 * getStatement looks up by key. insert and update write the plan row first and then call
 * storeArtifactResolves, which writes only the resolves added to or removed from the plan's skip
 * and transfer sets. restore(ResultSet) turns one result row into a plan and runs a second query
 * through restoreArtifactResolves to rebuild both sets. Build lives live in two columns, one for
 * BuildLife and one for CodestationBuildLife, and the handle's target class picks the column.
 * update uses version-based optimistic locking, where zero affected rows means the stored version
 * changed.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Adds plan-specific SQL on top of the inherited build-life DAO support; row deletion itself is
 * left to the superclass.
 */
public class PersistentDependencyPlanDaoSql extends CodestationCompatibleBuildLifeDaoSql {
    private static final Logger log = Logger.getLogger(PersistentDependencyPlanDaoSql.class.getName());

    /**
     * Keys passed to getStatement to fetch SQL text, not the SQL itself.
     */
    protected final static String RESTORE_ALL_DEPENDENT_UPON_BUILDLIFE = "RESTORE_ALL_DEPENDENT_UPON_BUILDLIFE";
    protected final static String DELETE_ARTIFACT_RESOLVE = "DELETE_ARTIFACT_RESOLVE";
    protected final static String DELETE_ARTIFACT_RESOLVE_NULL = "DELETE_ARTIFACT_RESOLVE_NULL";
    protected final static String INSERT_ARTIFACT_RESOLVE = "INSERT_ARTIFACT_RESOLVE";
    protected final static String IS_ARTIFACT_SET_IN_USE = "IS_ARTIFACT_SET_IN_USE";
    
    /**
     * Writes the plan row with the id and version already on the target, without bumping the
     * version; booleans are stored as 1 or 0.
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        try {
            PersistentDependencyPlan pdp = (PersistentDependencyPlan) target;
            // Placeholders are bound in this order: id, version, fail, warn, transitive flag,
            // conflict message.
            String query = getStatement("INSERT");
            PreparedStatement stmt = getConnection().prepareStatement(query);
            try {
                int col = 0;
                col++; stmt.setLong(col, id);
                col++; stmt.setLong(col, ver);
                col++; DaoSqlHelper.setLong(stmt, col, pdp.fail ? 1L : 0L);
                col++; DaoSqlHelper.setLong(stmt, col, pdp.warn ? 1L : 0L);
                col++; DaoSqlHelper.setLong(stmt, col, pdp.transitiveEnabled ? 1L : 0L);
                col++; stmt.setString(col, pdp.conflictMessage);
                
                if (stmt.executeUpdate() == 0) {
                    throw new ConcurrentModificationException("Error inserting persistent-dependency-plan " + id + " in database");
                }
                
                // Called inside the try, so the plan statement is closed even if storing the
                // resolves throws.
                storeArtifactResolves(pdp);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }

    /**
     * Optimistic update: with oldVer 3 the row is written with version 4 only if its stored
     * version is still 3; otherwise zero rows change, ConcurrentModificationException is thrown,
     * and the target keeps version 3.
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        final long id = target.getId();
        final long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        final long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        try {
            PersistentDependencyPlan pdp = (PersistentDependencyPlan) target;
            // Binds the new values first, then id and oldVer, which fill the WHERE placeholders
            // last.
            String query = getStatement("UPDATE");
            PreparedStatement stmt = getConnection().prepareStatement(query);
            try {
                int col = 0;
                col++; stmt.setLong(col, newVer);
                col++; DaoSqlHelper.setLong(stmt, col, pdp.fail ? 1L : 0L);
                col++; DaoSqlHelper.setLong(stmt, col, pdp.warn ? 1L : 0L);
                col++; DaoSqlHelper.setLong(stmt, col, pdp.transitiveEnabled ? 1L : 0L);
                col++; stmt.setString(col, pdp.conflictMessage);
                col++; stmt.setLong(col, id);
                col++; stmt.setLong(col, oldVer);
                
                if (stmt.executeUpdate() == 0) {
                    throw new ConcurrentModificationException("Error updating persistent-dependency-plan " + id + " in database");
                }
                
                // The version on the object is raised only after the row update succeeded, but
                // before the resolves are stored, so a failure there leaves the object at newVer.
                target.setVer(newVer);
                
                storeArtifactResolves(pdp);
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }
    
    /**
     * Finds plans tied to the given build life. A LinkedHashSet keeps query order and merges plans
     * that are equal. Exactly one of the two parameters carries the life id.
     */
    public PersistentDependencyPlan[] restoreAllDependentUponBuildLife(CodestationCompatibleBuildLife life) throws PersistenceException {
        Set<PersistentDependencyPlan> result = new LinkedHashSet<PersistentDependencyPlan>();
        try {
            String query = getStatement(RESTORE_ALL_DEPENDENT_UPON_BUILDLIFE);
            PreparedStatement stmt = getConnection().prepareStatement(query);
            try {
                // For a BuildLife with id 42 the parameters are (42, Long.MIN_VALUE); for a
                // CodestationBuildLife with id 42 they are (Long.MIN_VALUE, 42).
                if (life instanceof BuildLife) {
                    DaoSqlHelper.setLong(stmt, 1, life.getId());
                    DaoSqlHelper.setLong(stmt, 2, Long.MIN_VALUE);
                } else if (life instanceof CodestationBuildLife) {
                    DaoSqlHelper.setLong(stmt, 1, Long.MIN_VALUE);
                    DaoSqlHelper.setLong(stmt, 2, life.getId());
                } else {
                    // Not a SQLException, so it reaches the caller as is rather than wrapped in
                    // PersistenceException.
                    throw new IllegalArgumentException("Can not handle buildlife of class " + life.getClass());
                }
                
                ResultSet rs = stmt.executeQuery();
                try {
                    PersistentDependencyPlan plan = null;
                    // Each restore(rs) call moves the cursor by one row and returns null once rows
                    // run out, which ends the loop; each call also runs the resolve query while
                    // this result set is still open.
                    while ((plan = (PersistentDependencyPlan) restore(rs)) != null) {
                        result.add(plan);
                    }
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
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        
        // Returns an empty array when no rows match.
        return result.toArray(new PersistentDependencyPlan[0]);
    }
    
    /**
     * Reads only the first matching row and returns null if none exists; a null id fails on
     * unboxing in setLong.
     */
    @Override
    public Persistent restore(Long id) throws PersistenceException {
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("RESTORE"));
            try {
                stmt.setLong(1, id);
                ResultSet rs = stmt.executeQuery();
                try {
                    Persistent result = restore(rs);
                    return result;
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
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
    }
    
    /**
     * Uses at most one row per call, so callers can call it repeatedly to walk a result set.
     * Integer flag columns map to true when nonzero.
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        try {
            PersistentDependencyPlan result;
            if (rs.next()) {
                // The constructor arguments are placeholders; every field is then overwritten from
                // the row.
                result = new PersistentDependencyPlan(null, false);
                result.setId(DaoSqlHelper.readLong(rs, "ID"));
                result.setVer(DaoSqlHelper.readLong(rs, "VERSION"));
                result.warn = rs.getInt("DO_WARN") != 0;
                result.fail = rs.getInt("DO_FAIL") != 0;
                result.transitiveEnabled = rs.getInt("TRANSITIVE_ENABLED") != 0;
                result.conflictMessage = rs.getString("CONFLICT_MESSAGE");
                // Runs its own query and replaces the plan's skipSet and transferSet.
                restoreArtifactResolves(result);
            }
            else {
                result = null;
            }
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    /**
     * Empties both resolve sets in memory, then hands the deletion to the superclass; this method
     * issues no SQL for resolve rows itself.
     */
    @Override
    public void delete(Persistent target) throws PersistenceException {
        PersistentDependencyPlan pdp = (PersistentDependencyPlan) target;
        pdp.skipSet.clear();
        pdp.transferSet.clear();
        super.delete(target);
    }

    /**
     * Returns true only when the first column of the first row is above zero, e.g. 2 gives true; 0
     * or no row gives false.
     */
    public boolean isArtifactSetInUseByDependency(Handle artifactSetHandle) throws PersistenceException {
        boolean result = false;
        try {
            String query = getStatement(IS_ARTIFACT_SET_IN_USE);
            PreparedStatement stmt = getConnection().prepareStatement(query);
            try {
                DaoSqlHelper.setLong(stmt, 1, artifactSetHandle.getId());
                ResultSet rs = stmt.executeQuery();
                try {
                    if (rs.next()) {
                        result = rs.getLong(1) > 0;
                    }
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
            throw new PersistenceException("Error querying artifact set usage in database: " + e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Save the resolves.
     * 
     * @param plan the plan to save the resolves for
     * @throws PersistenceException if something goes wrong
     */
    protected void storeArtifactResolves(PersistentDependencyPlan plan) throws PersistenceException {
        // Writes only the changes: entries from getInsertedSet are inserted and entries from
        // getDeletedSet are deleted, all inserts before any delete; untouched resolves cause no
        // SQL.
        try {
            PersistentSet<PersistentDependencyPlanArtifactResolve> skipSet = plan.skipSet;
            PersistentSet<PersistentDependencyPlanArtifactResolve> transferSet = plan.transferSet;
            
            PreparedStatement insertStmt = getConnection().prepareStatement(getStatement(INSERT_ARTIFACT_RESOLVE));
            try {
                for (PersistentDependencyPlanArtifactResolve resolve : skipSet.getInsertedSet()) {
                    setArtifactResolveInsertParameters(insertStmt, plan, resolve);
                    
                    insertStmt.executeUpdate();
                    // Records the state just written, right after that resolve's own insert
                    // succeeds.
                    resolve.storeOriginalState();
                }
                
                for (PersistentDependencyPlanArtifactResolve resolve : transferSet.getInsertedSet()) {
                    setArtifactResolveInsertParameters(insertStmt, plan, resolve);

                    insertStmt.executeUpdate();
                    resolve.storeOriginalState();
                }
            }
            finally {
                close(insertStmt);
            }
            
            // Two delete statements are needed because a NULL directory never matches by SQL
            // equality; the null variant binds one fewer parameter, since directory is skipped in
            // setArtifactResolveDeleteParameters.
            PreparedStatement delStmt = getConnection().prepareStatement(getStatement(DELETE_ARTIFACT_RESOLVE));
            try {
                PreparedStatement delStmtNull = getConnection().prepareStatement(getStatement(DELETE_ARTIFACT_RESOLVE_NULL));
                try {
                    // Skip-set deletes ignore the affected row count.
                    for (PersistentDependencyPlanArtifactResolve resolve : skipSet.getDeletedSet()) {
                        if (resolve.directory == null) {
                            delStmtNull.clearParameters();
                            setArtifactResolveDeleteParameters(delStmtNull, plan, resolve);
                            delStmtNull.executeUpdate();
                        }
                        else {
                            delStmt.clearParameters();
                            setArtifactResolveDeleteParameters(delStmt, plan, resolve);
                            delStmt.executeUpdate();
                        }
                    }
                    
                    // Transfer-set deletes must affect at least one row; otherwise an
                    // IllegalArgumentException escapes unwrapped.
                    for (PersistentDependencyPlanArtifactResolve resolve : transferSet.getDeletedSet()) {
                        if (resolve.directory == null) {
                            delStmtNull.clearParameters();
                            setArtifactResolveDeleteParameters(delStmtNull, plan, resolve);
                            int updateCount = delStmtNull.executeUpdate();
                            if (updateCount == 0) {
                                throw new IllegalArgumentException("Failed to delete artifact resolve");
                            }
                        }
                        else {
                            delStmt.clearParameters();
                            setArtifactResolveDeleteParameters(delStmt, plan, resolve);
                            int updateCount = delStmt.executeUpdate();
                            if (updateCount == 0) {
                                throw new IllegalArgumentException("Failed to delete artifact resolve");
                            }
                        }
                    }
                }
                finally {
                    close(delStmtNull);
                }
            }
            finally {
                close(delStmt);
            }
            
            // Reached only after every insert and delete above succeeded.
            skipSet.fixate();
            transferSet.fixate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    /**
     * Binds seven placeholders: plan id, BuildLife id, Codestation life id, set id, directory,
     * skip flag, transitive flag. With a null lifeHandle both life columns get NULL. A handle
     * whose target is a BuildLife subclass fills the first column and nulls the second; any other
     * class throws IllegalStateException.
     */
    private void setArtifactResolveInsertParameters(PreparedStatement insertStmt, PersistentDependencyPlan plan, PersistentDependencyPlanArtifactResolve resolve) throws SQLException {
        int col = 0;
        // The statement is reused across loop passes, so earlier values are cleared before
        // binding.
        insertStmt.clearParameters();
        col++; DaoSqlHelper.setLong(insertStmt, col, plan);
        if (resolve.lifeHandle == null) {
            col++; insertStmt.setNull(col, Types.NUMERIC);
            col++; insertStmt.setNull(col, Types.NUMERIC);
        }
        else if (BuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++; DaoSqlHelper.setLong(insertStmt, col, resolve.lifeHandle);
            col++; insertStmt.setNull(col, Types.NUMERIC);
        }
        else if (CodestationBuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++; insertStmt.setNull(col, Types.NUMERIC);
            col++; DaoSqlHelper.setLong(insertStmt, col, resolve.lifeHandle);
        }
        else {
            throw new IllegalStateException("Can not handle class " + resolve.lifeHandle.getTargetClass());
        }
        col++; DaoSqlHelper.setLong(insertStmt, col, resolve.setHandle);
        col++; insertStmt.setString(col, resolve.directory);
        col++; insertStmt.setInt(col, resolve.doSkip ? 1 : 0);
        col++; insertStmt.setInt(col, resolve.transitive ? 1 : 0);
    }

    /**
     * Mirrors the insert binding, but the unused life slot gets Long.MIN_VALUE instead of NULL.
     * Directory is bound only when non-null, giving seven placeholders with a directory and six
     * without. The caller must call clearParameters first.
     */
    private void setArtifactResolveDeleteParameters(PreparedStatement delStmt, PersistentDependencyPlan plan, PersistentDependencyPlanArtifactResolve resolve) throws SQLException {
        int col = 0;
        col++; DaoSqlHelper.setLong(delStmt, col, plan);
        if (resolve.lifeHandle == null) {
            col++; delStmt.setNull(col, Types.NUMERIC);
            col++; delStmt.setNull(col, Types.NUMERIC);
        }
        else if (BuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++; DaoSqlHelper.setLong(delStmt, col, resolve.lifeHandle);
            col++; DaoSqlHelper.setLong(delStmt, col, Long.MIN_VALUE);
        }
        else if (CodestationBuildLife.class.isAssignableFrom(resolve.lifeHandle.getTargetClass())) {
            col++; DaoSqlHelper.setLong(delStmt, col, Long.MIN_VALUE);
            col++; DaoSqlHelper.setLong(delStmt, col, resolve.lifeHandle);
        }
        else {
            throw new IllegalStateException("Can not handle class " + resolve.lifeHandle.getTargetClass());
        }
        col++; DaoSqlHelper.setLong(delStmt, col, resolve.setHandle);
        if (resolve.directory != null) {
            col++; delStmt.setString(col, resolve.directory);
        }
        col++; delStmt.setInt(col, resolve.doSkip ? 1 : 0);
        col++; delStmt.setInt(col, resolve.transitive ? 1 : 0);
    }
    
    /**
     * Builds new sets from the resolve rows of this plan: rows with a nonzero DO_SKIP go to
     * skipSet and the rest to transferSet.
     */
    protected void restoreArtifactResolves(PersistentDependencyPlan plan) throws PersistenceException {
        PersistentSet<PersistentDependencyPlanArtifactResolve> skipSet = new PersistentHashSet<PersistentDependencyPlanArtifactResolve>();
        PersistentSet<PersistentDependencyPlanArtifactResolve> transferSet = new PersistentHashSet<PersistentDependencyPlanArtifactResolve>();
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement("RESTORE_ARTIFACT_RESOLVES"));
            try {
                DaoSqlHelper.setLong(stmt, 1, plan);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        // A null BuildLife column sends the lookup to the Codestation column, so
                        // each row yields one life handle or null.
                        Handle lifeHandle = DaoSqlHelper.readHandle(rs, BuildLife.class, "DEP_LIFE_ID");
                        if (lifeHandle == null) {
                            lifeHandle = DaoSqlHelper.readHandle(rs, CodestationBuildLife.class, "DEP_CS_LIFE_ID");
                        }
                        Handle setHandle = DaoSqlHelper.readHandle(rs, ArtifactSet.class, "SET_ID");
                        String directory = rs.getString("DIRECTORY");
                        boolean doSkip = rs.getInt("DO_SKIP") != 0;
                        boolean transitive = rs.getInt("TRANSITIVE") != 0;
                        
                        PersistentDependencyPlanArtifactResolve resolve = new PersistentDependencyPlanArtifactResolve(
                                lifeHandle, setHandle, directory, doSkip, transitive);
                        
                        if (doSkip) {
                            skipSet.add(resolve);
                        }
                        else {
                            transferSet.add(resolve);
                        }
                        
                        // Each resolve gets the plan as owner and records its loaded state before
                        // the sets are fixated.
                        resolve.setOwner(plan);
                        resolve.storeOriginalState();
                    }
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
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        // Fixated after all rows are added; storeArtifactResolves later writes only what
        // getInsertedSet and getDeletedSet report for these sets.
        skipSet.fixate();
        transferSet.fixate();
        
        // Assigned only after the query completes, so on a SQLException the plan keeps its
        // previous sets.
        plan.skipSet = skipSet;
        plan.transferSet = transferSet;
    }
}
