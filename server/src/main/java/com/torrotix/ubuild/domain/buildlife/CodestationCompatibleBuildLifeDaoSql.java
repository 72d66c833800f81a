/*
 * Gives SQL DAOs two lookups that restore a Codestation-compatible build life related to a given
 * build life id: its dependency or its parent. Both methods follow the same steps. They fetch a
 * named statement through getStatement, bind the id as the single parameter, run the query and
 * hand the ResultSet to restore. The result set and statement are closed in finally. A null id
 * returns null without a query, and any failure is wrapped in PersistenceException.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public abstract class CodestationCompatibleBuildLifeDaoSql<P extends Persistent> extends DaoSql<P> {
    /**
     * Keys looked up through getStatement, and each statement takes the target build life id as
     * its one parameter.
     */
    private static final String PROTECTED_RESTORE_AS_DEPENDENCY = "PROTECTED_RESTORE_AS_DEPENDENCY";
    private static final String PROTECTED_RESTORE_AS_PARENT = "PROTECTED_RESTORE_AS_PARENT";

    /**
     * Retrieve a dependency buildlife
     * @param targetId
     * @return dependency buildlife
     * @throws PersistenceException
     */
    protected CodestationCompatibleBuildLife restoreDependencyBuildLifeForBuildLife(Long targetId)
    throws PersistenceException {
        CodestationCompatibleBuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null id skips the database entirely and returns null.
        if (targetId != null) {
            try {
                stmt = getConnection().prepareStatement(
                        getStatement(PROTECTED_RESTORE_AS_DEPENDENCY));
                stmt.setLong(1, targetId.longValue());
                rs = stmt.executeQuery();
                // restore decides what the result set yields, and the cast requires a
                // CodestationCompatibleBuildLife.
                result = (CodestationCompatibleBuildLife) restore(rs);
            }
            catch (Exception e) {
                // Catches every Exception, including SQL errors and a failed cast, and rethrows it
                // as PersistenceException with the cause kept.
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                // Runs on both success and failure, so the statement and result set are released
                // even when the query throws.
                close(rs, stmt);
            }
        }
        return result;
    }

    /**
     * @param targetId
     * @return depender buildlife
     * @throws PersistenceException
     */
    protected CodestationCompatibleBuildLife restoreParentBuildLifeForBuildLife(Long targetId)
    throws PersistenceException {
        CodestationCompatibleBuildLife result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Same steps as the dependency lookup, differing only in the statement key used.
        if (targetId != null) {
            try {
                stmt = getConnection().prepareStatement(
                        getStatement(PROTECTED_RESTORE_AS_PARENT));
                stmt.setLong(1, targetId.longValue());
                rs = stmt.executeQuery();
                result = (CodestationCompatibleBuildLife) restore(rs);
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
}
