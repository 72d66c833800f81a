/*
 * Maps Repository objects to and from SQL rows. insert and update bind fields by position into
 * named statements, and restore turns at most one result-set row into a new Repository. The lookup
 * methods pass named statements to the base DAO's single or multi-row restore helpers. update uses
 * the version column for optimistic locking. Name and list lookups are limited to the repository
 * resource ids the user may view, which are expanded into the SQL as security parameters; lookup
 * by resource id checks view permission after loading instead, and update and delete assert edit
 * permission first.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RepositoryDaoSql extends DaoSql<Repository> {

    private static final Logger log = Logger.getLogger(RepositoryDaoSql.class);

    /**
     * Keys of named SQL statements, resolved through getStatement or
     * getStatementWithSecurityParameters.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_ALL_FOR_PLUGIN = "RESTORE_ALL_FOR_PLUGIN";
    private static final String GET_PROJECT_NAMES_USING_REPOSITORY = "GET_PROJECT_NAMES_USING_REPOSITORY";
    private static final String RESTORE_FOR_PROP_SHEET = "RESTORE_FOR_PROP_SHEET";
    private static final String RESTORE_FOR_RESOURCE_ID = "RESTORE_FOR_RESOURCE_ID";


    /**
     * Columns are bound in a fixed order that must match the INSERT statement: id, version, name,
     * description, plugin id, prop sheet id and security resource id.
     */
    @Override
    public void insert(Repository target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;

        // col is incremented before each bind, so the first parameter gets index 1, as JDBC
        // parameters start at 1.
        int col = 0; // incremented first

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            ++col; stmt.setLong(col, id);
            ++col; stmt.setLong(col, ver);
            ++col; stmt.setString(col, target.getName());
            ++col; stmt.setString(col, target.getDescription());
            // The plugin and prop sheet ids are stored as UUID text, which restore reads back with
            // UUID.fromString.
            ++col; DaoSqlHelper.setString(stmt, col, target.pluginId.toString());
            ++col; DaoSqlHelper.setString(stmt, col, target.propSheetId.toString());
            ++col; stmt.setString(col, target.getSecurityResourceId());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Every exception, including runtime ones, goes through throwPersistenceException,
            // which rethrows runtime and PersistenceException instances unchanged and wraps any
            // other exception with this message.
            throwPersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Applies optimistic locking: the row is written only if its stored version still equals the
     * object's version.
     */
    @Override
    public void update(Repository target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        // Example: an object loaded at version 3 writes version 4, and the write succeeds only if
        // the row still holds version 3.
        long newVer = oldVer + 1;

        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 0; // incremented first

        // The permission is asserted before any statement is prepared, so a caller without
        // REPO_EDIT fails before any SQL runs.
        Authority.getInstance().assertPermission(target, UBuildAction.REPO_EDIT);

        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            ++col; stmt.setLong(col, newVer);
            // Only version, name and description change; plugin id, prop sheet id and resource id
            // keep the values written by insert.
            ++col; stmt.setString(col, target.getName());
            ++col; stmt.setString(col, target.getDescription());

            // The id and the expected old version are bound after the new values, so the UPDATE
            // statement must take its parameters in that order.
            ++col; stmt.setLong(col, id);
            ++col; stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();

            // No row matched, so either the row is gone or another writer has already raised its
            // version; the catch below passes this exception to throwPersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version is raised only after the update succeeds, so a failed update
            // leaves the object at its old version.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throwPersistenceException("Error updating Repository in database", e);
        }
        finally {
            close (stmt);
        }
    }

    @Override
    public Repository restore(ResultSet rs) throws PersistenceException {
        Repository result = null;

        try {
            if (rs.next()) {
                // getLong returns 0 for a SQL NULL, so a missing id or version is read as 0 rather
                // than null.
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");

                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");

                String pluginIdStr = rs.getString("PLUGIN_ID");
                // A null plugin id column gives a null pluginId, whereas the prop sheet id is
                // parsed without a null check, so that column must hold a UUID.
                UUID pluginId = null;
                if (pluginIdStr != null) {
                    pluginId = UUID.fromString(pluginIdStr);
                }

                UUID propSheetId = UUID.fromString(rs.getString("PROP_SHEET_ID"));
                String resourceId = rs.getString("RESOURCE_ID");

                // The no-arg constructor and direct field writes bypass setName and
                // setDescription, which call setDirty and so assert edit permission; a restored
                // object is therefore not marked dirty and needs no edit rights.
                result = new Repository();

                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = description;
                result.pluginId = pluginId;
                result.propSheetId = propSheetId;
                result.setSecurityResourceId(resourceId);
            }
        }
        catch (SQLException e) {
            throwPersistenceException("Error restoring Repository from database", e);
        }

        return result;
    }

    public Repository restoreForName(String name) throws PersistenceException {
        // The statement gets one security parameter per viewable resource id; the name is bound
        // first, then the id set.
        Set<String> idSet = getViewableRepositoryResourceIdsForUser();

        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME, idSet.size());
        return super.restoreSingleForSQLQuery(sql, name, idSet);
    }

    public Repository restoreForResourceId(String resourceId)
            throws PersistenceException {
        String sql = super.getStatement(RESTORE_FOR_RESOURCE_ID);
        // The query's result is passed to hasPermission below, so a repository the user may not
        // view yields null.
        Repository repository = super.restoreSingleForSQLQuery(sql, resourceId);
        
        // The query itself is not filtered by security, so check here that
        // the user can actually view this repository.
        return Authority.getInstance().hasPermission(repository, UBuildAction.REPO_VIEW) ? repository : null;
    }

    public Repository restoreForPropSheetId(UUID propSheetId) throws PersistenceException {
        // Neither this lookup nor restore by id filters by viewable ids or checks a permission.
        return super.restoreSingleForQuery(RESTORE_FOR_PROP_SHEET, propSheetId.toString());
    }

    @Override
    public Repository restore(Long repoId) throws PersistenceException {
        return super.restoreSingleForQuery("RESTORE", repoId);
    }

    @Override
    public Repository[] restoreAll() throws PersistenceException {
        Set<String> idSet = getViewableRepositoryResourceIdsForUser();

        // Only repositories whose resource ids the user may view with REPO_VIEW are returned.
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
        return super.restoreAllForSQLQuery(sql, Repository[].class, idSet);
    }

    /**
     * Checks edit permission before deleting the Repository.
     * 
     * @see com.torrotix.ubuild.domain.persistent.Dao#delete(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void delete(Repository target) throws PersistenceException {
        // An authorization failure is rethrown as a checked PersistenceException, with its message
        // appended to a fixed prefix.
        try {
            Authority.getInstance().assertPermission(target, UBuildAction.REPO_EDIT);
        }
        catch (AuthorizationRuntimeException are) {
            throw new PersistenceException("Could not delete the Repository. " + are.getMessage(), are);
        }
        super.delete(target);
    }


    public Repository[] restoreAllForPlugin(String pluginId) throws PersistenceException {
        Set<String> idSet = getViewableRepositoryResourceIdsForUser();

        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_FOR_PLUGIN, idSet.size());
    
        // The plugin id is bound before the viewable-id set, matching the order in which the
        // statement takes its parameters.
        return super.restoreAllForSQLQuery(sql, Repository[].class, pluginId, idSet);
    }

    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        return super.restoreNamedHandle(Repository.class, id);
    }

    /**
     * Restores the names of the active projects using the given repository.
     * @param repository
     * @return Array of project names.
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForRepository(Repository repository) throws PersistenceException {
        // Returns an empty array when no projects match; the result is never null.
        ArrayList<String> result = new ArrayList<String>();

        PropSheet repositoryPropSheet = repository.getPropSheet();
        
        String sql;
        PreparedStatement stmt = null;

        try {
            sql = getStatement(GET_PROJECT_NAMES_USING_REPOSITORY);
            stmt = getConnection().prepareStatement(sql);

            try {
                // Projects are matched by the repository's prop sheet id, which is the only
                // statement parameter, not by the repository id.
                DaoSqlHelper.setUUID(stmt, 1, repositoryPropSheet.getId());
                ResultSet rs = stmt.executeQuery();

                try {
                    while (rs.next()) {
                        result.add(rs.getString("NAME"));
                    }
                }
                finally {
                    // The nested finally blocks close the result set, then the statement, even
                    // when reading a row throws.
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            // Only SQLException is converted here; any other exception propagates unchanged.
            throwPersistenceException("Error restoring Project names from database", e);
        }

        return result.toArray(new String[0]);
    }

    /**
     * Runtime exceptions and PersistenceExceptions pass through as they are; a checked exception
     * such as SQLException is wrapped with the given message.
     */
    protected void throwPersistenceException(String message, Exception e)
            throws PersistenceException {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        else if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        else {
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Collects the resource ids of repositories that the DAO's user may view with REPO_VIEW, and
     * converts a security failure into a PersistenceException.
     */
    private Set<String> getViewableRepositoryResourceIdsForUser()
            throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_REPOSITORY;
            UBuildAction action = UBuildAction.REPO_VIEW;
            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        } catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException(
            "Error getting Repository objects the user has access to", e);
        }
    }

}
