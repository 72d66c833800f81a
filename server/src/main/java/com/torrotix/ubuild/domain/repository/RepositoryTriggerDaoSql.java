/*
 * Stores and loads RepositoryTrigger rows through SQL statements looked up by key with
 * getStatement. Writes turn the trigger's repository and trigger code handles into their ids, its
 * active flag into an INACTIVE column (0 for active, 1 for inactive), and its priority into the
 * enum's id. Updates use the VERSION column for optimistic locking. restoreForRepository runs the
 * lookup query and hands the result set to restore, which builds a trigger from the first row
 * only.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * SQL DAO for RepositoryTrigger
 * 
 */
public class RepositoryTriggerDaoSql
    extends DaoSql<RepositoryTrigger> {
    
    private static final Logger log = Logger.getLogger(RepositoryTriggerDaoSql.class.getName());
    
    private static final String RESTORE_FOR_REPOSITORY = "RESTORE_FOR_REPOSITORY";

    @Override
    public void insert(RepositoryTrigger target)
        throws PersistenceException {
        
        long id = target.getId();
        long ver = target.getVer();
        
        RepositoryTrigger trigger = target;
        
        PreparedStatement stmt = null;
        
        int col = 1;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(
                    "INSERT"));
            
            // Values are bound in the placeholder order of the INSERT statement: id, version,
            // repository id, trigger code id, inactive flag, priority id; reordering either side
            // stores values in the wrong columns.
            stmt.setLong(col++, id);
            stmt.setLong(col++, ver);
            // The handle fields are read directly, so a trigger without a repository or trigger
            // code fails here with a NullPointerException, which the catch below wraps as a
            // PersistenceException.
            stmt.setLong(col++, trigger.repositoryHandle.getId());
            stmt.setLong(col++, trigger.triggerCodeHandle.getId());
            // The flag is inverted to match the INACTIVE column: an active trigger stores 0.
            stmt.setInt(col++, trigger.isActive()? 0:1);
            stmt.setInt(col++, trigger.getPriority().getId());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing RepositoryTrigger in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(RepositoryTrigger target)
        throws PersistenceException {
        
        long id = target.getId();
        long oldVer = target.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // For example, a row stored at version 3 is matched on 3 and rewritten as 4.
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        RepositoryTrigger trigger = target;
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 1;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement("UPDATE"));
            
            stmt.setLong(col++, newVer);
            stmt.setLong(col++, trigger.repositoryHandle.getId());
            stmt.setLong(col++, trigger.triggerCodeHandle.getId());
            stmt.setInt(col++, trigger.isActive()? 0:1);
            stmt.setInt(col++, trigger.getPriority().getId());
            // id and the old version fill the WHERE placeholders last; if another writer has
            // already raised the version, no row matches.
            stmt.setLong(col++, id);
            stmt.setLong(col++, oldVer);
            
            updateCount = stmt.executeUpdate();
    
            // Zero updated rows means the row was changed or removed since it was loaded; the
            // target keeps its old version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The version advances only after the row is written, so the in-memory version matches
            // the database.
            target.setVer(newVer);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error updating RepositoryTrigger in database", sqle);
        } finally {
            close(stmt);
        }
    }

    @Override
    public RepositoryTrigger restore(ResultSet rs)
        throws PersistenceException {
        
        RepositoryTrigger result = null;
        
        try {
            // Only the first row is read; an empty result set returns null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                
                Handle repositoryHandle = DaoSqlHelper.readHandle(rs, Repository.class, "REPOSITORY_ID");
                Handle triggerCodeHandle = DaoSqlHelper.readHandle(rs, TriggerCode.class, "TRIGGER_CODE_ID");
                boolean isActive = (rs.getInt("INACTIVE") == 0);
                WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(rs.getInt("PRIORITY"));
                
                // Passing false as isNew builds the trigger as an already stored object.
                result = new RepositoryTrigger(false);
                
                result.setId(id);
                result.setVer(ver);
                // Fields are set directly rather than through the setters, so nothing is marked
                // dirty and no handle is dereferenced.
                result.repositoryHandle = repositoryHandle;
                result.triggerCodeHandle = triggerCodeHandle;
                result.priority = priority;
                result.isActive = isActive;
            }
            
            return result;
        }
        catch (Exception sqle) {
            throw new PersistenceException("Error restoring RepositoryTrigger from database", sqle);
        }
    }
    
    public RepositoryTrigger restoreForRepository(Handle handle) throws PersistenceException {
        RepositoryTrigger result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_REPOSITORY));
            
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            result = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring RepositoryTrigger", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring RepositoryTrigger", e);
        }
        finally {
            // The result set and statement are closed even when restore throws.
            close(rs, stmt);
        }

        return result;
    }
}
