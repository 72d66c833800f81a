/*
 * Maps dashboard widgets to table rows through named SQL statements taken by key from the DaoSql
 * base. Insert writes every column, update raises the version under an optimistic check, restore
 * reads one row into a PluginDashboardWidget, and restoreWidgetsForColumn runs a named query for
 * one column's widgets. It reads the widget's protected fields directly, which sharing the package
 * allows. Runtime exceptions pass through unchanged, while checked ones are wrapped in
 * PersistenceException.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Data Access Object for dashboard widgets
 */
public class DashboardWidgetDaoSql extends DaoSql<DashboardWidget> {
    
    /**
     * Key of the named statement that restoreWidgetsForColumn passes to restoreAllForQuery
     * together with the column id.
     */
    private static final String RESTORE_ALL_FOR_COLUMN = "RESTORE_ALL_FOR_COLUMN";

    
    public DashboardWidgetDaoSql() {
        super();
    }

    
    @Override
    public void insert(DashboardWidget widget) throws PersistenceException {
        long id = widget.getId();
        long ver = widget.getVer();
        
        PreparedStatement pstmt = null;
        
        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            
            int col = 0;
            // Parameter order must match the INSERT placeholders: id, version, name, type, prop
            // sheet id, column id, index.
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, widget.getName());
            // The type is always written as "PLUGIN", which matches restore always building a
            // PluginDashboardWidget.
            pstmt.setString(++col, "PLUGIN");
            DaoSqlHelper.setUUID(pstmt, ++col, widget.getPropSheetId());
            // The column id comes from the handle, so this works even when the column object was
            // never loaded.
            DaoSqlHelper.setLong(pstmt, ++col, widget.columnHandle);
            
            pstmt.setInt(++col, widget.index);
            pstmt.executeUpdate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(
                "Error storing dashboard widget in database: " + e.getMessage());
        }
        finally {
            close(pstmt);
        }
    }

    
    @Override
    public void update(DashboardWidget widget) throws PersistenceException {
        if (widget == null) {
            throw new IllegalArgumentException("The dashboard widget must be non-null.");
        }

        long id = widget.getId();
        String name = widget.getName();
        long oldVer = widget.getVer();
        // Optimistic lock: a widget at version 4 is written as version 5 only where the row still
        // holds version 4. If another writer got there first, no row matches, updateCount is 0,
        // and ConcurrentModificationException is thrown.
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;

        try {
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            // Only version, name and index change here; the column and prop sheet id stay as
            // inserted.
            pstmt.setInt(++col, widget.index);
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);

            updateCount = pstmt.executeUpdate();
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after a successful write, so a failed update
            // leaves the old value.
            widget.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating dashboard widget in database: "
                    + e.getMessage(), e);
        }
        finally {
            close(pstmt);
        }
    }

    
    @Override
    public DashboardWidget restore(ResultSet rs) throws PersistenceException {
        DashboardWidget result = null;

        try {
            // Reads at most one row per call and returns null once the result set is exhausted.
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                UUID propSheetId = DaoSqlHelper.readUUID(rs, "PROP_SHEET_ID");
                long columnId = rs.getLong("COLUMN_ID");
                int columnIndex = rs.getInt("COLUMN_INDEX");
                
                // Built with the no-arg constructor and filled field by field, bypassing setName
                // and setIndex, so nothing is marked dirty and the property sheet is not touched.
                result = new PluginDashboardWidget();
                result.setId(id);
                result.setVer(version);
                result.name = name;
                result.propSheetId = propSheetId;
                // Only a handle is kept; getColumn loads the column later.
                result.columnHandle = new Handle(DashboardColumn.class, columnId);
                result.index = columnIndex;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring dashboard widget from database: " + e.getMessage(), e);
        }

        return result;
    }
    
    
    public List<DashboardWidget> restoreWidgetsForColumn(Long columnId)
    throws PersistenceException {
        // Runs the named column query with the id and turns the returned array into a persistent
        // list.
        DashboardWidget[] array = super.restoreAllForQuery(
                RESTORE_ALL_FOR_COLUMN, DashboardWidget[].class, columnId);
        PersistentList<DashboardWidget> result = new PersistentArrayList<DashboardWidget>();
        Collections.addAll(result, array);
        result.fixate();
        return result;
    }
}
