/*
 * SQL data access for dashboard views that stores only the id, version and name; columns are
 * written by their own DAO. insert binds those three values, and update writes a new name under an
 * optimistic version check. restore turns one result row into a view whose columns load on first
 * use.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DashboardViewDaoSql extends DaoSql<DashboardView> {
    
    
    @Override
    public void insert(DashboardView view) throws PersistenceException {
        // The view must already have an id and version, because they are unboxed into primitive
        // longs here.
        long id = view.getId();
        long ver = view.getVer();
        String name = view.getName();
        
        PreparedStatement pstmt = null;
        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);

            pstmt.executeUpdate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing dashboard in database: " + e.getMessage(), e);
        }
        finally {
            close(pstmt);
        }
    }
    

    /**
     * With version 5 in the object, the row is changed only where its version is 5, and it is
     * written as 6. If zero rows change, a ConcurrentModificationException is thrown and the
     * object keeps version 5.
     */
    @Override
    public void update(DashboardView view) throws PersistenceException {
        if (view == null) {
            throw new IllegalArgumentException("The dashboard must be non-null.");
        }

        long id = view.getId();
        String name = view.getName();
        long oldVer = view.getVer();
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
                throw new ConcurrentModificationException();
            }

            // The version is advanced only after the row has actually changed.
            view.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating dashboard in database: " + e.getMessage(), e);
        }
        finally {
            close(pstmt);
        }
    }
    

    /**
     * Reads only the next row, and a null return means no row was there. Columns are left null so
     * that initColumns loads them later.
     */
    @Override
    public DashboardView restore(ResultSet rs) throws PersistenceException {
        DashboardView result = null;
        
        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                
                // Create object and restore attributes.
                result = new DashboardView();
                result.setId(id);
                result.setVer(version);
                result.name = name;
            }
            
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring dashboard from database: " + e.getMessage(), e);
        }
    }
}
