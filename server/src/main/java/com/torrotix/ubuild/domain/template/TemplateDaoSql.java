/*
 * Handles SQL access for templates. isUsed runs a named count query for a template id. Insert and
 * update first scan every stored template for another one with the same name, so a duplicate name
 * stops the write before anything reaches the database.
 */
package com.torrotix.ubuild.domain.template;

import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TemplateDaoSql extends DaoSql<Template> {

    private static final Logger log = Logger.getLogger(TemplateDaoSql.class.getName());


    /**
     * Key passed to getStatement to fetch the SQL text; the query takes one long parameter and
     * returns a USE_COUNT column.
     */
    private final static String GET_USE_COUNT = "GET_USE_COUNT";

    public boolean isUsed(Long templateId) throws PersistenceException {
        boolean result = false;
        // Unboxing here means a null templateId throws NullPointerException before any statement
        // is prepared.
        long id = templateId;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_USE_COUNT));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            // No row, or a count of zero, leaves the result false.
            if (rs.next()) {
                result = rs.getInt("USE_COUNT") > 0;
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error checking template: " +
                                         e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Runs on success and on failure, so the result set and statement are closed even when
            // a PersistenceException is thrown.
            close(rs, stmt);
        }

        return result;
    }

    @Override
    public void insert(Template target) throws PersistenceException {
        checkNameConflict(target);
        super.insert(target);
    }


    @Override
    public void update(Template target) throws PersistenceException {
        checkNameConflict(target);
        super.update(target);
    }


    /**
     * Uses StringUtils.equals, so two null names also count as a clash; the target itself is
     * skipped through equals so an update that keeps its name passes. Saving a second template
     * under a name already taken throws IllegalArgumentException, not PersistenceException.
     */
    private void checkNameConflict(Template target) throws PersistenceException {
        String name = target.getName();
        Template[] templates = TemplateFactory.getInstance().restoreAll();

        for (Template template : templates) {
            if (StringUtils.equals(template.getName(), name) &&
                !template.equals(target)) {
                log.error("There is already a notification template with the name '"
                    + name + "'");
                throw new IllegalArgumentException(
                    "There is already a notification template with the name '"
                    + name + "'");
            }
        }
    }
}
