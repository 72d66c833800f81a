/*
 * Maps TriggerCode objects to SQL rows through statements fetched by key: INSERT, UPDATE, DELETE,
 * RESTORE_ALL, RESTORE_FOR_CODE and RESTORE_FOR_OWNER. Each row holds the id, the version, the
 * code, and the owner as class name plus id. restore reads one row from a result set; restoreAll
 * calls it until it returns null, and the lookups by code or owner take just its first result.
 * update uses the version for optimistic locking, and each method catches SQLException and
 * rethrows it as PersistenceException.
 */
package com.torrotix.ubuild.domain.triggercode;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TriggerCodeDaoSql
    extends DaoSql {
    
    private static final Logger log =
        Logger.getLogger(TriggerCodeDaoSql.class.getName());
    /**
     * Keys passed to getStatement; the remaining statement keys are written inline.
     */
    private static final String RESTORE_FOR_OWNER = "RESTORE_FOR_OWNER";
    private static final String RESTORE_FOR_CODE = "RESTORE_FOR_CODE";
        
    public void insert(Persistent target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        TriggerCode trigger = (TriggerCode) target;
        
        PreparedStatement stmt = null;
        // Parameter index advanced after each bind, so the order of the set calls must match the
        // column order of the INSERT statement.
        int col = 1;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            stmt.setLong(col++, id);
            stmt.setLong(col++, ver);
            
            stmt.setString(col++, trigger.getCode());
            // The owner is stored as its class name plus id, the same pair restore uses to rebuild
            // the Handle.
            stmt.setString(col++, trigger.ownerHandle.getTargetClass().getName());
            stmt.setLong(col++, trigger.ownerHandle.getId());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing TriggerCode in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    public void update(Persistent target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Example: an object read at version 3 is written as version 4, and its in-memory version
        // is set to 4 only after the update succeeds.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        TriggerCode trigger = (TriggerCode) target;
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 1;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            stmt.setLong(col++, newVer);
            
            stmt.setString(col++, trigger.getCode());
            stmt.setString(col++, trigger.ownerHandle.getTargetClass().getName());
            stmt.setLong(col++, trigger.ownerHandle.getId());
            
            // The id and the version read earlier are bound last, after the changed columns, to
            // pick out the row being replaced.
            stmt.setLong(col++, id);
            stmt.setLong(col++, oldVer);
            
            updateCount = stmt.executeUpdate();
            // Zero rows means the row is gone or its version has moved on; the
            // ConcurrentModificationException thrown here is caught below and reaches the caller
            // wrapped in a PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating TriggerCode in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    public Persistent restore(ResultSet rs) throws PersistenceException {
        TriggerCode result = null;
        try {
            // Advances the cursor by at most one row per call and returns null once rows run out;
            // callers rely on this either to loop or to take only the first match.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String code = rs.getString("CODE");
                Long ownerId = rs.getLong("OWNER_ID");
                String ownerClassName = rs.getString("OWNER_CLASS");
                // Rebuilt from the stored class name and id; the owner itself is loaded only when
                // TriggerCode.getOwner dereferences it.
                Handle ownerHandle = new Handle(ownerClassName, ownerId);
                
                // false marks the object as already persisted, and the stored code is kept rather
                // than a new one generated.
                result = new TriggerCode(ownerHandle, code, false);
                result.setId(id);
                result.setVer(ver);
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring TriggerCode from database", e);
        }
    }
    
    public Persistent[] restoreAll() throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            rs = stmt.executeQuery();

            Persistent target = null;
            // Loops until restore returns null, collecting one TriggerCode per row.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring TriggerCode", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring TriggerCode", e);
        }
        finally {
            close(rs, stmt);
        }

        // Copied into a TriggerCode[] so callers can cast the declared Persistent[] result.
        TriggerCode[] result = new TriggerCode[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    public TriggerCode restoreForCode(String code)
    throws PersistenceException {
        TriggerCode result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_CODE));
            stmt.setString(1, code);
            rs = stmt.executeQuery();

            // Only the first matching row is read; the result is null when no row has this code.
            result = (TriggerCode) restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring TriggerCode", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring TriggerCode", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    public TriggerCode restoreForOwner(Handle handle)
    throws PersistenceException {
        TriggerCode result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_OWNER));
            // Bound in the same form the owner is stored in: class name, then id.
            stmt.setString(1, handle.getTargetClass().getName());
            stmt.setLong(2, handle.getId());
            rs = stmt.executeQuery();

            result = (TriggerCode) restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring TriggerCode", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring TriggerCode", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    @Override
    public void delete(Persistent target)
    throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            
            // A delete that touches no row is an error; this PersistenceException is not a
            // SQLException, so it passes the catch below unchanged.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete TriggerCode!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting TriggerCode in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
}
