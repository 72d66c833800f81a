/*
 * SQL data access for dashboard columns. insert writes the id, version, name, owning view id and
 * index. update changes the name and version under an optimistic lock. restore builds a column
 * from one result row, and restoreColumnsForView returns all of a view's columns. The statement
 * text is looked up by key through getStatement, so the order in which parameters are bound must
 * match those statements. Checked failures become PersistenceException, and runtime exceptions are
 * rethrown unchanged.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

public class DashboardColumnDaoSql extends DaoSql<DashboardColumn> {
    /**
     * Key of the statement used by restoreColumnsForView, looked up like INSERT and UPDATE.
     */
    private static final String RESTORE_ALL_FOR_VIEW = "RESTORE_ALL_FOR_VIEW";
    
    
    @Override
    public void insert(DashboardColumn column) throws PersistenceException {
        long id = column.getId();
        long ver = column.getVer();
        String name = column.getName();
        
        PreparedStatement pstmt = null;
        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            // Only the view's id is stored, and it is read from the handle, so the view object
            // need not be loaded.
            pstmt.setLong(++col, column.viewHandle.getId());
            pstmt.setInt(++col, column.getIndex());

            pstmt.executeUpdate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing dashboard column in database: " + e.getMessage(), e);
        }
        finally {
            close(pstmt);
        }
    }
    

    /**
     * Only the version and name are written; the view id and index stay as they were inserted.
     * With version 3 the row is changed only where its version is 3, and it is set to 4.
     */
    @Override
    public void update(DashboardColumn column) throws PersistenceException {
        if (column == null) {
            throw new IllegalArgumentException("The dashboard column must be non-null.");
        }

        long id = column.getId();
        String name = column.getName();
        long oldVer = column.getVer();
        long newVer = oldVer + 1;
        
        PreparedStatement pstmt = null;
        int updateCount = 0;
        try {
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setLong(++col, id);

            // Where version (optimistic lock)
            pstmt.setLong(++col, oldVer);
            
            updateCount = pstmt.executeUpdate();
            // optimistic lock failed
            if (updateCount == 0) {
                // Zero rows means another writer has already changed the version, or the row has
                // been deleted.
                throw new ConcurrentModificationException();
            }

            // The version is advanced only after a successful update, so on failure the object
            // still matches the row it last read.
            column.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating dashboard column in database: " + e.getMessage(), e);
        }
        finally {
            close(pstmt);
        }
    }
    

    /**
     * Advances the cursor by one row and reads it, returning null when no row is left. The view
     * object and the widgets stay unset and load lazily later.
     */
    @Override
    public DashboardColumn restore(ResultSet rs) throws PersistenceException {
        DashboardColumn result = null;
        
        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                long viewId = rs.getLong("VIEW_ID");
                int viewIndex = rs.getInt("VIEW_INDEX");
    
                // Create object and restore attributes.
                result = new DashboardColumn();
                result.setId(id);
                result.setVer(version);
                result.viewHandle = new Handle(DashboardView.class, viewId);
                result.index = viewIndex;
            }
            
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring dashboard column from database: " + e.getMessage(), e);
        }
    }


    /**
     * The restored array is copied into a PersistentArrayList and fixated before it is returned;
     * DashboardColumnFactory casts the result of its delegate to PersistentList.
     */
    public List<DashboardColumn> restoreColumnsForView(Long viewId) throws PersistenceException {
        DashboardColumn[] array = super.restoreAllForQuery(RESTORE_ALL_FOR_VIEW,
                DashboardColumn[].class, viewId);
        
        PersistentList<DashboardColumn> result = new PersistentArrayList<DashboardColumn>();
        Collections.addAll(result, array);
        result.fixate();
        
        return result;
    }
}
