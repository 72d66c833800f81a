/*
 * Persists build configurations to SQL using statement text looked up by key with getStatement,
 * mapping each object's id, version, name, description, build profile handle, property sheet id
 * and inactive flag to columns. Insert, update and delete first check that the caller may run the
 * profile's workflow. Insert and update then reject a second configuration with the same name on
 * the same build profile, which runs this class's own by-profile-and-name query. Update uses the
 * version column for optimistic locking. The query methods pass a statement key and parameters to
 * inherited helpers that call restore to turn rows into objects.
 */
package com.torrotix.ubuild.domain.buildconfiguration;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BuildConfigurationDaoSql extends DaoSql<BuildConfiguration> {
    
    private static final Logger log = Logger.getLogger(BuildConfigurationDaoSql.class);
    
    /**
     * Keys handed to getStatement or to the inherited query helpers to select the SQL text for
     * each lookup; each value equals its constant's name.
     */
    private static final String RESTORE_ALL_ACTIVE_FOR_BUILD_PROFILE = "RESTORE_ALL_ACTIVE_FOR_BUILD_PROFILE";
    private static final String RESTORE_ALL_INACTIVE_FOR_BUILD_PROFILE = "RESTORE_ALL_INACTIVE_FOR_BUILD_PROFILE";
    private static final String RESTORE_ALL_FOR_BUILD_PROFILE = "RESTORE_ALL_FOR_BUILD_PROFILE";
    private static final String RESTORE_FOR_PROP_SHEET_ID = "RESTORE_FOR_PROP_SHEET_ID";
    private static final String RESTORE_FOR_PROFILE_AND_NAME = "RESTORE_FOR_PROFILE_AND_NAME";
    private static final String RESTORE_FOR_PROFILE = "RESTORE_FOR_PROFILE";

    /**
     * Binds seven values in the order id, version, name, description, profile id, property sheet
     * id as text, and inactive. That order must match the INSERT statement's placeholders. The
     * object's current version is stored unchanged, whereas update increments it.
     */
    @Override
    public void insert(BuildConfiguration target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;

        // Called before the try block, so whatever it throws propagates as is and is neither
        // logged nor wrapped.
        assertWritePermission(target);
        
        try {
            // Queries the database for a same-named configuration on the profile; the
            // IllegalArgumentException it may throw is a RuntimeException and passes through the
            // first catch unchanged.
            checkNameConflict(target);
            
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, target.name);
            col++;
            stmt.setString(col, target.description);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.buildProfileHandle);
            col++;
            // propSheetId is dereferenced here, so it must be set before insert is called.
            stmt.setString(col, target.propSheetId.toString());
            col++;
            DaoSqlHelper.setBoolean(stmt, col, target.inactive);

            stmt.executeUpdate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Writes version oldVer+1 together with name, description and inactive, then binds id and
     * oldVer last as the row key and the expected version. For example, a target at version 3
     * writes 4 only where the stored version is still 3; if another writer already moved the row
     * to 4, no row matches.
     */
    @Override
    public void update(BuildConfiguration target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        assertWritePermission(target);

        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            checkNameConflict(target);
            
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            col++;
            DaoSqlHelper.setBoolean(stmt, col, target.isInactive());
            
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            
            // Zero affected rows means the id/version pair no longer matches, so this is treated
            // as a concurrent change and the target keeps oldVer.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version is bumped only after the database write succeeds, which keeps
            // object and row in step.
            target.setVer(newVer);
        }
        catch (ConcurrentModificationException cme) {
            throw cme;
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        catch (Exception e) {
            String message = "Error updating build configuration in the database: " + e.getMessage();
            
            log.error(message, e);
            
            throw new PersistenceException(message, e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Deletes by id alone, with no version check; zero affected rows is reported as a
     * PersistenceException.
     */
    @Override
    public void delete(BuildConfiguration target) throws PersistenceException {
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        assertWritePermission(target);
        
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            
            deleteCount = stmt.executeUpdate();
            
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete BuildConfiguration!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Advances the cursor once and maps at most one row, returning null when no row is left;
     * fields are assigned directly rather than through setters.
     */
    @Override
    public BuildConfiguration restore(ResultSet rs) throws PersistenceException {
        BuildConfiguration result = null;

        try {
            if (rs.next()) {
                Long id;
                long ver;
                String name;
                String desc;
                Handle buildProfileHandle;
                UUID propSheetId;
                boolean inactive;
                
                id = rs.getLong("ID");
                ver = rs.getLong("VERSION");
                name = rs.getString("NAME");
                desc = rs.getString("DESCRIPTION");
                buildProfileHandle = DaoSqlHelper.readHandle(rs, BuildProfile.class, "BUILD_PROFILE_ID");
                propSheetId = DaoSqlHelper.readUUID(rs, "PROP_SHEET_ID");
                inactive = DaoSqlHelper.readBoolean(rs, "INACTIVE");
               
                result = new BuildConfiguration(false);
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = desc;
                result.buildProfileHandle = buildProfileHandle;
                result.propSheetId = propSheetId;
                result.inactive = inactive;
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    /**
     * Returns only active configurations; the next two methods differ only in statement key,
     * returning inactive ones only, then both kinds.
     */
    public BuildConfiguration[] restoreAllForBuildProfile(Handle buildProfileHandle) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_ACTIVE_FOR_BUILD_PROFILE, BuildConfiguration[].class,
                buildProfileHandle);
    }
    
    public BuildConfiguration[] restoreAllInactiveForBuildProfile(Handle buildProfileHandle) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_INACTIVE_FOR_BUILD_PROFILE, BuildConfiguration[].class,
                buildProfileHandle);
    }
    
    public BuildConfiguration[] restoreAllForBuildProfileWithInactive(Handle buildProfileHandle)
            throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_BUILD_PROFILE, BuildConfiguration[].class,
                buildProfileHandle);
    }
    
    /**
     * checkNameConflict calls this and compares the result with the configuration being saved.
     */
    public BuildConfiguration restoreForBuildProfileAndName(Long profileId, String name) throws PersistenceException {
        return restoreSingleForQuery(RESTORE_FOR_PROFILE_AND_NAME, profileId, name);
    }
    
    public BuildConfiguration restoreForPropSheetId(String propSheetId) throws PersistenceException {
        return restoreSingleForQuery(RESTORE_FOR_PROP_SHEET_ID, propSheetId);
    }
    
    public List<BuildConfiguration> restoreAllForBuildProfileAndProperties(
            Long profileId, Map<String, String> properties) throws PersistenceException {
        String statement = getStatement(RESTORE_FOR_PROFILE);

        List<String> params = new ArrayList<String>();
        List<String> propsQueries = new ArrayList<String>();

        params.add(profileId.toString());
        
        String propWhereSql = getStatement("PROPS_WHERE");

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            propsQueries.add(propWhereSql);

            params.add(entry.getKey());
            params.add(entry.getValue());
        }

        String propsSql = StringUtils.join(propsQueries, " AND ");
        // The prefix is added only when at least one fragment exists, so an empty map leaves no
        // dangling AND.
        if (StringUtils.isNotEmpty(propsSql)) {
            propsSql = " AND " + propsSql;
        }
        
        statement = statement.replace("@PROPS@", propsSql);
        
        return Arrays.asList(restoreAllForSQLQuery(statement, BuildConfiguration[].class, params));
    }
    
    /**
     * Looks up by the profile's id and the config's name. A hit equal to buildConfig is allowed as
     * the object itself, and any other hit is reported as a duplicate name.
     */
    private void checkNameConflict(BuildConfiguration buildConfig) throws Exception {
        String name = buildConfig.getName();
        BuildProfile profile = buildConfig.getBuildProfile();

        BuildConfiguration conflict = restoreForBuildProfileAndName(
                profile.getId(), name);
        
        if (conflict != null && !conflict.equals(buildConfig)) {
            throw new IllegalArgumentException("A build configuration already exists with "
                    + "name '" + name + "' on the build profile");
        }
    }

    /**
     * Writing requires the WORKFLOW_RUN action on the workflow of the configuration's build
     * profile, so that profile must be resolvable.
     */
    protected void assertWritePermission(BuildConfiguration target) {
        Authority.getInstance().assertPermission(
                target.getBuildProfile().getWorkflow(), UBuildAction.WORKFLOW_RUN);
    }
}
