/*
 * Maps LockableResource objects to and from database rows, using SQL text that getStatement looks
 * up by key. insert and update bind the same resource fields in a fixed order, and update also
 * applies optimistic versioning. The query methods run a statement and then call
 * restore(ResultSet) over and over. Each call moves the cursor one row and returns null once the
 * rows run out, which ends the loops that build lists. Methods that prepare a statement close it,
 * and any result set, in a finally block, and report failures as PersistenceException.
 */
package com.torrotix.ubuild.domain.lock;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class LockableResourceDaoSql extends DaoSql<LockableResource> {

    private static final Logger log = Logger.getLogger(LockableResourceDaoSql.class.getName());
    

    /**
     * The keys of the SQL statements.
     */
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    /**
     * Used by getActiveProjectNamesForLockRes; its query must return a PROJECT_NAME column and
     * take the resource id as its only parameter.
     */
    static final String GET_ACTIVE_PROJECT_NAMES_USING = "GET_ACTIVE_PROJECT_NAMES_USING";
    /**
     * Chosen by restoreAllLastUsedBeforeForType when type is null; the cutoff timestamp is then
     * its only parameter.
     */
    static final String RESTORE_ALL_LAST_USED_BEFORE = "RESTORE_ALL_LAST_USED_BEFORE";
    /**
     * Chosen when a type is given; the type name binds to parameter 1 and the timestamp to
     * parameter 2, so the SQL must use that order.
     */
    static final String RESTORE_ALL_LAST_USED_BEFORE_FOR_TYPE = "RESTORE_ALL_LAST_USED_BEFORE_FOR_TYPE";
    static final String RESTORE_ALL_FOR_TYPE = "RESTORE_ALL_FOR_TYPE";
    
    /**
     * Writes a new row from the resource's current id and version, followed by name, description,
     * max lock holders, type name and a last-used time of now; the INSERT placeholders must match
     * this order.
     */
    @Override
    public void insert(LockableResource target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;
        try {
            LockableResource myTarget = target;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            int col = 0;
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);

            col++; stmt.setString(col, myTarget.getName());
            col++; stmt.setString(col, myTarget.getDescription());
            col++; stmt.setInt(col, myTarget.getMaxLockHolders());
            // A null type makes getName() throw here, and the catch below wraps that in
            // PersistenceException.
            col++; stmt.setString(col, myTarget.getType().getName());
            // Last-used is stamped only on insert; update binds no last-used value.
            col++; DaoSqlHelper.setTimestamp(stmt, col, new Date());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing LockableResource in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * The new version is bound first and id plus old version last, for the WHERE clause. Example:
     * an object read at version 3 is written as version 4 only if the row still holds 3; if
     * another writer already moved the row to 4, no row matches.
     */
    @Override
    public void update(LockableResource target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);

        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            LockableResource myTarget = target;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            col++; stmt.setLong(col, newVer);

            col++; stmt.setString(col, myTarget.getName());
            col++; stmt.setString(col, myTarget.getDescription());
            col++; stmt.setInt(col, myTarget.getMaxLockHolders());
            col++; stmt.setString(col, myTarget.getType().getName());
            
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();

            if (updateCount == 0) {
                // This is thrown inside the try, so the catch below wraps it, and callers receive
                // a PersistenceException whose cause is the ConcurrentModificationException.
                throw new ConcurrentModificationException();
            }

            // The in-memory version moves only after a row has changed, so a failed update leaves
            // the object at its old version.
            target.setVer(newVer);
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating LockableResource in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public LockableResource[] restoreAll() throws PersistenceException {
        // Turns the base class's generic result into a LockableResource array through
        // cloneArrayAs.
        return cloneArrayAs(super.restoreAll(), LockableResource[].class);
    }

    /**
     * Restore for name.
     * 
     * @param name
     * @return LockableResource
     */
    public LockableResource restoreForName(String name) throws PersistenceException {
        LockableResource result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null name skips the query and returns null.
        if (name != null ) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                // Reads only the first matching row; null when nothing matched.
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex = 
                    new PersistenceException("Error restoring LockableResource from database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }
    
    public LockableResource[] restoreAllLastUsedBeforeForType(Date date, String type) throws PersistenceException {
        LockableResource[] result = null;
        List<LockableResource> resultList = new ArrayList<LockableResource>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            int col = 0;
            // col tracks the parameter index, so the date lands at 2 after a type and at 1 without
            // one.
            if ( type != null ) {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_LAST_USED_BEFORE_FOR_TYPE));
                col++; stmt.setString(col, type);
            }
            else {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_LAST_USED_BEFORE));
            }
            
            col++; DaoSqlHelper.setTimestamp(stmt, col, date);
            
            rs = stmt.executeQuery();
            LockableResource target = null;
            // Stops when restore returns null after the last row.
            while ((target = restore(rs)) != null) { 
                resultList.add(target);
            }
    
            // No matches give a zero-length array, not null.
            result = new LockableResource[resultList.size()];
            resultList.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error restoring LockableResource from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    public LockableResource[] restoreAllForType(String type) throws PersistenceException {
        LockableResource[] result = null;
        List<LockableResource> resultList = new ArrayList<LockableResource>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Unlike the date variant, a null type returns null instead of an array.
        if ( type != null ) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_TYPE));
                stmt.setString(1, type);
                rs = stmt.executeQuery();
                LockableResource target = null;
                while ((target = restore(rs)) != null) { 
                    resultList.add(target);
                }
                
                result = new LockableResource[resultList.size()];
                resultList.toArray(result);
            }
            catch (SQLException e) {
                PersistenceException ex = 
                    new PersistenceException("Error restoring LockableResource from database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }
    
    /**
     * Restore a single LockableResource object from the result set.
     * @param rs
     * @return LockableResource
     * @throws PersistenceException 
     */
    @Override
    public LockableResource restore(ResultSet rs) throws PersistenceException {
        LockableResource result = null;
        try {
            // Consumes one row per call, so repeated calls walk the result set.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");

                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                int maxLockHolders = rs.getInt("MAX_LOCK_HOLDERS");
                String typeName = rs.getString("RES_TYPE");
                Date lastUsed = DaoSqlHelper.readDate(rs, "LAST_USED");
                // The stored type name is turned back into a type through ResourceTypes.forName.
                // Restored objects get false as the third constructor argument, while the factory
                // passes true for resources it creates.
                result = new LockableResource(ResourceTypes.forName(typeName), maxLockHolders, false);
                result.setId(id);
                result.setVer(ver);

                // Fields are set directly, which depends on this class sharing LockableResource's
                // package.
                result.name = name;
                result.description = description;
                result.lastUsed = lastUsed;
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring LockableResource from database", e);
        }
    }

    /**
     * Gets the active project names.
     * @param id - the id of the LockableResource
     * @return the active project names for lock res.
     */
    public String[] getActiveProjectNamesForLockRes(Long id) throws PersistenceException {
        // Collects every PROJECT_NAME row; no matches give an empty array.
        ArrayList<String> resultList = new ArrayList<String>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_PROJECT_NAMES_USING));
            // The Long id is unboxed here, so a null id throws, and the catch wraps it; the
            // factory returns early for a null id before reaching this.
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("PROJECT_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Project Names using a LockableResource from database", e);
        }
        finally {
            close(rs, stmt);
        }
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
}
