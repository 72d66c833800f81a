/*
 * Stores and loads saved current-activity filters together with their criteria using named SQL
 * statements. insert and update write the filter row and then rewrite every criteria row through
 * storeFilterCriteria; update also applies an optimistic version check. restore(ResultSet) reads
 * one row per call and loads that filter's criteria with a second query, and both restore(Long)
 * and restoreAllForUser go through it. Criteria have no identity in the table: they are always
 * deleted and reinserted as a whole, in list order.
 */
package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CurrentActivityFilterDaoSql
        extends DaoSql<CurrentActivityFilter> {
    // **********************************************************************
    // Class data
    // **********************************************************************
    
    private static final Logger log = Logger.getLogger(CurrentActivityFilterDaoSql.class);
    
    /**
     * Statement keys for getStatement, beyond the INSERT, UPDATE, DELETE and RESTORE keys used by
     * the overridden methods.
     */
    private static final String RESTORE_ALL_FOR_USER = "RESTORE_ALL_FOR_USER";
    private static final String RESTORE_ALL_CRITERIA_FOR_FILTER = "RESTORE_ALL_CRITERIA_FOR_FILTER";
    private static final String DELETE_ALL_CRITERIA_FOR_FILTER = "DELETE_ALL_CRITERIA_FOR_FILTER";
    private static final String INSERT_FILTER_CRITERIA = "INSERT_FILTER_CRITERIA";
    
    
    // **********************************************************************
    // Public methods
    // **********************************************************************

    /**
     * Inserts the object into the database.
     * @param filter the object to insert.
     * @throws PersistenceException on error.
     */
    @Override
    public void insert(CurrentActivityFilter filter) 
    throws PersistenceException {
        // insert writes the object's current version unchanged; only update advances it.
        long id = filter.getId();
        long ver = filter.getVer();

        PreparedStatement stmt = null;
        try {
            int col = 0;
            // Placeholders are bound in the INSERT statement's order: id, version, user id, name,
            // group-by.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            DaoSqlHelper.setLong(stmt, ++col, filter.userHandle);
            stmt.setString(++col, filter.getName());
            // The group-by is stored as its String.valueOf text, or null when unset; restore
            // parses it back with CurrentActivityGroupBy.valueOf, so this text must stay
            // acceptable to valueOf.
            stmt.setString(++col, (filter.getGroupBy() == null) ? null : String.valueOf(filter.getGroupBy()));

            stmt.executeUpdate();
            // Criteria rows, which carry the filter's id, are written after the filter row.
            storeFilterCriteria(filter);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing user activity filter in database: " 
                    + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Updates the object in the database.
     * @param filter the object to update.
     * @throws PersistenceException on error.
     */
    @Override
    public void update(CurrentActivityFilter filter) 
    throws PersistenceException {
        long id = filter.getId();
        long oldVer = filter.getVer();
        // Optimistic locking: a filter loaded at version 3 is written as version 4 only where its
        // row still has version 3; if another writer already moved it to 4, no row matches.
        long newVer = oldVer+1;

        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            // Bound in the UPDATE statement's order: new version, name, group-by, then id and old
            // version.
            stmt.setLong(++col, newVer);
            stmt.setString(++col, filter.getName());
            stmt.setString(++col, (filter.getGroupBy() == null) ? null : String.valueOf(filter.getGroupBy()));
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            int updateCount = stmt.executeUpdate();
            // Zero updated rows means the row changed or vanished since it was read; the criteria
            // are then left untouched because the exception comes before storeFilterCriteria.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            storeFilterCriteria(filter);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating user activity filter in database: " 
                    + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Deletes the object in the database.
     * @param filter the object to delete.
     * @throws PersistenceException on error.
     */
    @Override
    public void delete(CurrentActivityFilter filter) 
    throws PersistenceException {
        long id = filter.getId();
        PreparedStatement stmt = null;
        try {
            int col = 0;
            // Deletion goes by id alone, with no version check; a missing row still raises
            // ConcurrentModificationException.
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(++col, id);

            int updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error deleting user activity filter in database: " 
                    + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Restores the object from the database.
     * @param id the id of the object to restore.
     * @return the restored object.
     * @throws PersistenceException on error.
     */
    @Override
    public CurrentActivityFilter restore(Long id)
    throws PersistenceException {
        CurrentActivityFilter filter = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            int col = 0;
            // restore(ResultSet) reads only the first row of the result, and no row gives null.
            stmt = getConnection().prepareStatement(getStatement("RESTORE"));
            stmt.setLong(++col, id);
            rs = stmt.executeQuery();
            filter = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error deleting user activity filter in database: " 
                    + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }

        return filter;
    }

    /**
     * Restores an object from the database.
     * @param rs the ResultSet positioned before the row to restore.
     * @return the restored object, or null if no rows remain.
     * @throws PersistenceException on error.
     */
    @Override
    public CurrentActivityFilter restore(ResultSet rs) 
    throws PersistenceException {
        CurrentActivityFilter filter = null;
        try {
            // Each call consumes one row, which lets restoreAllForUser call this repeatedly until
            // it returns null.
            if (rs.next()) {
                // Restore database state
                Long id = DaoSqlHelper.readLong(rs, "ID");
                long ver = rs.getLong("VERSION");
                Handle userHandle = DaoSqlHelper.readHandle(rs, UBuildUser.class, "USER_ID");
                String name = rs.getString("NAME");
                CurrentActivityGroupBy groupBy = null;
                
                String groupByStr = rs.getString("GROUP_BY");
                // An unrecognised group-by value is logged and left null so the rest of the filter
                // still restores.
                if (groupByStr != null) {
                    try {
                        groupBy = CurrentActivityGroupBy.valueOf(groupByStr);
                    }
                    catch (Exception e) {
                        log.warn("Error restoring saved current activity filter group by: " 
                                + groupByStr + ". Exception is " + e.toString());
                    }
                }

                // Load relationships
                filter = new CurrentActivityFilter(false);
                // The filter was built with the not-new constructor and is filled through its
                // fields rather than its setters, so restoring does not mark it dirty.
                filter.setId(id);
                filter.setVer(ver);
                filter.name = name;
                filter.userHandle = userHandle;
                filter.groupBy = groupBy;
                
                // Criteria come from one further query per filter, run while the outer result set
                // is still open.
                for (CurrentActivityFilterCriteria criteria : restoreAllCriteriaForFilter(filter)) {
                    filter.criteriaList.add(criteria);
                }
                // fixate is called once the loaded criteria are in the list, as
                // storeFilterCriteria does after writing them.
                filter.criteriaList.fixate();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring user activity filter from database: " 
                    + e.getMessage(), e);
        }
        
        return filter;
    }

    public CurrentActivityFilter[] restoreAllForUser(Long userId)
    throws PersistenceException {
        List<CurrentActivityFilter> resultList = new ArrayList<CurrentActivityFilter>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getStatement(RESTORE_ALL_FOR_USER);
            stmt = getConnection().prepareStatement(sql);
            // userId is unboxed when bound, so a null id throws NullPointerException before any
            // query runs.
            stmt.setLong(1, userId);

            rs = stmt.executeQuery();
            CurrentActivityFilter filter = null;
            while ((filter = restore(rs)) != null) {
                resultList.add(filter);
            }
        }
        catch (SQLException e) {
            // Unlike the other methods here, this path logs the wrapped error before rethrowing
            // it.
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return resultList.toArray(new CurrentActivityFilter[resultList.size()]);
    }

    
    // **********************************************************************
    // Private methods
    // **********************************************************************

    /**
     * Stores the filter's criteria.
     * @param object the filter containing the criteria to store.
     * @throws PersistenceException on error.
     */
    private void storeFilterCriteria(CurrentActivityFilter object) 
    throws PersistenceException {
        // Rewrites the criteria by delete-then-insert: for a filter whose criteria went from
        // [Project "abc", Status "fail"] to [Project "abc"], both old rows are deleted and one row
        // is inserted.
        PersistentArrayList<CurrentActivityFilterCriteria> criteriaList = object.criteriaList;
        long filterId = object.getId();
        PreparedStatement stmt = null;
        try {
            // delete all previously persisted criteria of this filter
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_CRITERIA_FOR_FILTER));
            // The delete statement is closed here before the same variable is reused for the
            // insert statement.
            try {
                stmt.setLong(1, filterId);
                stmt.executeUpdate();
            }
            finally {
                close(stmt);
            }
                
            // store all criteria
            stmt = getConnection().prepareStatement(getStatement(INSERT_FILTER_CRITERIA));
            try {
                // Rows are inserted in the list's order, with one executeUpdate for each
                // criterion.
                for (ListEntry<CurrentActivityFilterCriteria> entry : criteriaList.getArray()) {
                    CurrentActivityFilterCriteria criteria = entry.getTarget();
                    
                    // store to database and backup state
                    int col = 0;
                    stmt.setLong(++col, filterId);
                    // The kind is stored by toString, which for this enum is the constant name,
                    // such as "Workflow" rather than its display name "Process";
                    // restoreAllCriteriaForFilter reads it back with valueOf.
                    stmt.setString(++col, criteria.getFilterBy().toString());
                    stmt.setString(++col, criteria.getFilterValue());
                    stmt.executeUpdate();
                    criteria.storeOriginalState();
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing user activity filter criteria", e);
        }
        // fixate the new list
        criteriaList.fixate();
    }
    
    /**
     * Restores the object's FilterCriteria from the database.
     * @param filter the CurrentActivityFilter that loads in the CurrentActivityFilterCriteria.
     * @return the restored criteria.
     * @throws PersistenceException on error.
     */
    private CurrentActivityFilterCriteria[] restoreAllCriteriaForFilter(CurrentActivityFilter filter)
    throws PersistenceException {
        List<CurrentActivityFilterCriteria> resultList = new ArrayList<CurrentActivityFilterCriteria>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getStatement(RESTORE_ALL_CRITERIA_FOR_FILTER);
            stmt = getConnection().prepareStatement(sql);
            // Criteria are looked up by the filter id, which restore has already set on the
            // filter.
            stmt.setLong(1, filter.getId());
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Restore database state
                CurrentActivityFilterBy filterBy = null;
                String filterByStr = rs.getString("FILTER_BY");
                String filterValue = rs.getString("FILTER_VALUE");
                
                try {
                    // valueOf throws for an unknown name or a NULL column; the exception is logged
                    // and that row is skipped.
                    filterBy = CurrentActivityFilterBy.valueOf(filterByStr);
                }
                catch (Exception e) {
                    log.warn("Error restoring saved current activity filter filter by: " 
                            + filterByStr + ". Exception is " + e.toString());
                }

                // A skipped row is lost for good at the next store of this filter, because
                // storeFilterCriteria deletes every old row and rewrites only what the list holds.
                if (filterBy != null) {
                    CurrentActivityFilterCriteria criteria = new CurrentActivityFilterCriteria(filterBy, filterValue);
                    resultList.add(criteria);
                    criteria.storeOriginalState();
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring user activity filter criteria from database: " 
                    + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }

        return resultList.toArray(new CurrentActivityFilterCriteria[resultList.size()]);
    }
}
