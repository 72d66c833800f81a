/*
 * Stores and loads Label rows over JDBC, using SQL text looked up by key through getStatement.
 * Every statement binds or reads the columns in the fixed order id, ver, name, description, and
 * the SQL must keep that order. Updates use an optimistic version check: the row is matched on id
 * and the old version, and a miss throws. Both restoreForName and restore(ResultSet) build at most
 * one Label from the first row found.
 */
package com.torrotix.ubuild.domain.label;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class LabelDaoSql extends DaoSql<Label> {
    private static final Logger log = Logger.getLogger(LabelDaoSql.class.getName());

    /**
     * Statement key for the by-name query. It is reached through LabelFactory's GenericDelegate,
     * which names "restoreForName" with a String parameter.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    @Override
    public void insert(Label label) throws PersistenceException {
        long id = label.getId();
        long ver = label.getVer();
        PreparedStatement stmt = null;

        log.debug("inserting label id: " + label.getId() + ", name: " + label.getName());
        try {
            // bind insert variables
            int col = 0;
            // Placeholders are bound 1 to 4 as id, ver, name, description; the INSERT text must
            // list its columns in that order.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; stmt.setString(col, label.getName());
            col++; stmt.setString(col, label.getDescription());

            stmt.executeUpdate();
        } catch (Exception e) {
            throw new PersistenceException("Error inserting label in database", e);
        } finally {
            close(stmt);
        }
    }

    @Override
    public void update(Label label) throws PersistenceException {
        long id = label.getId();
        long oldVer = label.getVer();
        // Optimistic lock: for a label at version 3, the row is written with version 4 only where
        // id matches and ver is still 3.
        long newVer = oldVer + 1;

        log.debug("updating label id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, label.getName());
            col++; stmt.setString(col, label.getDescription());
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            // No matching row means the stored version no longer equals oldVer, or the row is
            // gone, so the change is rejected.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after the row was actually updated.
            label.setVer(newVer);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error updating label in database", sqle);
        } finally {
            close(stmt);
        }
    }

    public Label restoreForName(String name) throws PersistenceException {
        Label result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            // Returns null when no row has the name. If several rows match, only the first is
            // used.
            result = restore(rs);

        } catch (SQLException e) {
            throw new PersistenceException("Error restoring label by name from database.", e);
        } catch (Exception e) {
            throw new PersistenceException("Error restoring label by name from database.", e);
        } finally {
            close(rs, stmt);
        }

        return result;
    }

    @Override
    public Label restore(ResultSet rs) throws PersistenceException {
        Label result = null;

        try {
            // Only one row is consumed, and columns are read by position, so the SELECT must
            // return id, ver, name, description in that order.
            if (rs.next()) {
                int col = 0;
                col++; Long id = rs.getLong(col);
                col++; long ver = rs.getLong(col);
                col++; String name = rs.getString(col);
                col++; String description = rs.getString(col);

                result = new Label(false);

                result.setId(id);
                result.setVer(ver);
                // Fields are set directly instead of through the setters, so a freshly restored
                // label is not marked dirty.
                result.name = name;
                result.description = description;
            }

            return result;
        } catch (Exception e) {
            throw new PersistenceException("Error restoring label from database.", e);
        }
    }

    @Override
    public void delete(Label label) throws PersistenceException {
        PreparedStatement stmt = null;

        log.debug("deleting label id: " + label.getId() + ", name: " + label.getName());

        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            // The row is deleted by id alone, with no version check.
            stmt.setLong(1, label.getId());
            stmt.executeUpdate();
        } catch (Exception e) {
            throw new PersistenceException("Error removing label from database.", e);
        } finally {
            close(stmt);
        }
    }
}
