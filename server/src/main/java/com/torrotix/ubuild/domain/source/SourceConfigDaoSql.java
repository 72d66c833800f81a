/*
 * Maps SourceConfig objects and their properties to SQL rows, using named statements looked up
 * with getStatement. Writes go through insert or update. Each first rejects a duplicate name
 * within the same build profile, then binds the row columns in statement order, and rewrites the
 * property rows only when the property list is dirty. Reads funnel through restore(ResultSet),
 * which turns one row at a time into a SourceConfig or a TemplatedSourceConfig, so the restore
 * variants and the filtered template-usage query share one mapping. Properties live in separate
 * rows keyed by owner class name and config id, with secure values encrypted on write and
 * decrypted on read.
 */
package com.torrotix.ubuild.domain.source;

import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryResultsSorter;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateUsageQueryFilter;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateUsageQueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SourceConfigDaoSql extends DaoSql<SourceConfig> {
    private static final Logger log = Logger.getLogger(SourceConfigDaoSql.class.getName());

    private static final String RESTORE_ALL_FOR_BUILD_PROFILE = "RESTORE_ALL_FOR_BUILD_PROFILE";
    private static final String RESTORE_ALL_FOR_REPOSITORY = "RESTORE_ALL_FOR_REPOSITORY";
    private static final String RESTORE_ALL_FOR_WORK_DIR_SCRIPT = "RESTORE_ALL_FOR_WORK_DIR_SCRIPT";
    private static final String RESTORE_FOR_PROP_SHEET_ID = "RESTORE_FOR_PROP_SHEET_ID";
    private static final String RESTORE_ALL_FOR_TEMPLATE = "RESTORE_ALL_FOR_TEMPLATE";
    
    /**
     * Property rows are keyed by owner class name plus config id, and every property statement
     * here binds SourceConfig's class name, so a TemplatedSourceConfig's properties use the same
     * key space as a plain config's.
     */
    protected static final String RESTORE_ALL_PROPERTIES = "RESTORE_ALL_PROPERTIES";
    protected static final String DELETE_ALL_PROPERTIES = "DELETE_ALL_PROPERTIES";
    protected static final String INSERT_PROPERTY = "INSERT_PROPERTY";

    /**
     * Inserts a new row with the config's current id and version, which are left unchanged. A name
     * clash, an SQL error or a property failure all reach the caller as PersistenceException,
     * because the catch wraps any exception, including the IllegalArgumentException from
     * checkNameConflict.
     */
    @Override
    public void insert(SourceConfig sourceConfig) throws PersistenceException {
        long id = sourceConfig.getId();
        long ver = sourceConfig.getVer();
        PreparedStatement stmt = null;
        try {
            // Runs before anything is written, so a duplicate name leaves both the config row and
            // the property rows untouched.
            checkNameConflict(sourceConfig);

            // The template id stays null for a plain SourceConfig, and restore later uses a
            // non-null TEMPLATE_ID to choose TemplatedSourceConfig.
            Long templateId = null;
            if (sourceConfig instanceof TemplatedSourceConfig) {
                templateId = ((TemplatedSourceConfig) sourceConfig).getTemplate().getId();
            }

            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Each bind increments col first, giving 1-based indexes 1 through 11, which must
            // match the placeholder order of the INSERT statement.
            int col = 0;
            
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, sourceConfig.getName());
            col++;
            stmt.setString(col, sourceConfig.getDescription());
            col++;
            DaoSqlHelper.setUUID(stmt, col, sourceConfig.pluginId);
            col++;
            DaoSqlHelper.setUUID(stmt, col, sourceConfig.propSheetId);
            col++;
            DaoSqlHelper.setLong(stmt, col, sourceConfig.buildProfileHandle);
            col++;
            DaoSqlHelper.setInteger(stmt, col, sourceConfig.sequence);
            col++;
            DaoSqlHelper.setLong(stmt, col, sourceConfig.workDirConfigHandle);
            col++;
            DaoSqlHelper.setLong(stmt, col, templateId);
            col++;
            // The whole object is also serialized as XML into the DATA column; restore loads it
            // back with the marshaller and then overwrites the column-backed fields.
            DaoSqlHelper.setXml(stmt, col, sourceConfig);

            // Holding the config's monitor keeps other code that synchronizes on the same config
            // from changing propertyList while it is being written.
            synchronized (sourceConfig) {
                storeAllProperties(sourceConfig.getId(), sourceConfig.propertyList);
            }

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Uses optimistic locking: the row is updated only where ID and VERSION still equal the
     * in-memory id and old version, and it is written with version plus one. For example, ver 3
     * writes 4; if another writer has already stored 4, no row matches and the update fails.
     */
    @Override
    public void update(SourceConfig sourceConfig) throws PersistenceException {
        long id = sourceConfig.getId();
        long oldVer = sourceConfig.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            // Same duplicate-name check as insert; the config being saved is not counted against
            // itself because the check compares with equals.
            checkNameConflict(sourceConfig);
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            
            // SET values come first (new version through the XML), then ID and the old version for
            // the WHERE clause, nine placeholders in all. Plugin id, prop sheet id and template id
            // are not among the bound values.
            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, sourceConfig.getName());
            col++;
            stmt.setString(col, sourceConfig.getDescription());
            col++;
            DaoSqlHelper.setLong(stmt, col, sourceConfig.buildProfileHandle);
            col++;
            DaoSqlHelper.setInteger(stmt, col, sourceConfig.sequence);
            col++;
            DaoSqlHelper.setLong(stmt, col, sourceConfig.workDirConfigHandle);
            col++;
            DaoSqlHelper.setXml(stmt, col, sourceConfig);
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            if (updateCount == 0) {
                // Thrown inside the try, so callers receive it wrapped in a PersistenceException
                // rather than directly.
                throw new ConcurrentModificationException();
            }

            synchronized (sourceConfig) {
                storeAllProperties(sourceConfig.getId(), sourceConfig.propertyList);
            }

            // The in-memory version moves forward only after both the row and the properties are
            // written, so a failure leaves the object at its old version.
            sourceConfig.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Combines the RESTORE_ALL statement with the parameter list from
     * getParametersForViewableProjectSecurityCheck, then lets the base class run it and build the
     * array.
     */
    @Override
    public SourceConfig[] restoreAll() throws PersistenceException {

        List<String> securityParameters = getParametersForViewableProjectSecurityCheck();

        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL");

        return super.restoreAllForSQLQuery(sql, SourceConfig[].class, securityParameters);
    }

    /**
     * Reads at most one row: it advances the cursor once and returns null when no row remains,
     * which is how the looping callers detect the end of the results. Column values overwrite
     * whatever the XML in DATA restored.
     */
    @Override
    public SourceConfig restore(ResultSet rs) throws PersistenceException {
        SourceConfig result = null;
        
        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                UUID pluginId = DaoSqlHelper.readUUID(rs, "PLUGIN_ID");
                UUID propSheetId = DaoSqlHelper.readUUID(rs, "PROP_SHEET_ID");
                Handle buildProfileHandle = DaoSqlHelper.readHandle(rs, BuildProfile.class, "BUILD_PROFILE_ID");
                int sequence = rs.getInt("SEQ");
                Handle workDirScriptHandle = DaoSqlHelper.readHandle(rs, WorkDirScript.class, "WORK_DIR_SCRIPT_ID");
                Handle templateHandle = DaoSqlHelper.readHandle(rs, SourceConfigTemplate.class, "TEMPLATE_ID");

                Reader dr = rs.getCharacterStream("DATA");
                // A non-null TEMPLATE_ID selects the TemplatedSourceConfig marshaller, so the XML
                // is loaded into the matching subtype.
                result = getMarshaller(
                        (templateHandle != null) ? TemplatedSourceConfig.class : SourceConfig.class).loadFrom(dr);

                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = description;
                result.pluginId = pluginId;
                result.propSheetId = propSheetId;
                result.buildProfileHandle = buildProfileHandle;
                result.sequence = sequence;
                // The WORK_DIR_SCRIPT_ID column goes into the workDirConfigHandle field, the same
                // field that insert and update bind.
                result.workDirConfigHandle = workDirScriptHandle;

                if (templateHandle != null) {
                    
                    //
                    // Inject the value into the field 
                    //
                    ClassMetaData<TemplatedSourceConfig> md = 
                            ClassMetaData.get(TemplatedSourceConfig.class);                    
                    FieldMetaData fmd = null;

                    // The lookup is by the literal field name templateHandle, so it must stay in
                    // step with the field's name in TemplatedSourceConfig.
                    fmd = md.getFieldMetaData("templateHandle");
                    fmd.injectValue(result, templateHandle);                    
                }
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }


    /**
     * Binds the build profile id as the only parameter; checkNameConflict uses this to find the
     * other configs in the same profile.
     */
    public SourceConfig[] restoreAllForBuildProfile(Long buildProfileId) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_BUILD_PROFILE, SourceConfig[].class, buildProfileId);
    }

    
    /**
     * Needs a non-null repository with a prop sheet, since getPropSheet().getId() is dereferenced
     * and passed along with the security parameters.
     */
    public SourceConfig[] restoreAllForRepository(Repository repository) throws PersistenceException {
        PropSheet repositoryPropSheet = repository.getPropSheet();

        List<String> securityParameters = getParametersForViewableProjectSecurityCheck();

        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_FOR_REPOSITORY");

        return super.restoreAllForSQLQuery(sql, SourceConfig[].class, repositoryPropSheet.getId(), securityParameters);
    }

    
    /**
     * Same pattern as the repository lookup, keyed by the handle's id.
     */
    public SourceConfig[] restoreAllForWorkDirScript(Handle handle) throws PersistenceException {

        List<String> securityParameters = getParametersForViewableProjectSecurityCheck();

        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_FOR_WORK_DIR_SCRIPT");

        return super.restoreAllForSQLQuery(sql, SourceConfig[].class, handle.getId(), securityParameters);
    }

    public SourceConfig[] restoreAllForSourcePlugin(SourcePlugin sourcePlugin) throws PersistenceException {
        return new SourceConfig[0];
    }

    public SourceConfig restoreForPropSheetId(String id) throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_PROP_SHEET_ID, id);
    }

    
    public SourceConfig[] restoreAllForTemplate(SourceConfigTemplate template) throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_TEMPLATE, SourceConfig[].class, template.getId());
    }


    /**
     * Generates SQL from the filter, binds each filter column value wrapped in % wildcards, loads
     * every row through restore, then sorts in memory according to the filter.
     */
    public SourceConfig[] restoreAllForTemplateUsageWithFilter(
            SourceConfigTemplateUsageQueryFilter queryFilter, Long id)
            throws PersistenceException {
        List<SourceConfig> resultList = new ArrayList<SourceConfig>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            SourceConfigTemplateUsageQueryFilterQueryGenerator queryGenerator = 
                    new SourceConfigTemplateUsageQueryFilterQueryGenerator(queryFilter, id);

            String query = queryGenerator.generateQuery();
            stmt = getConnection().prepareStatement(query);
            
            // Parameters are bound in the order getFilterColumns returns them, which must match
            // the placeholder order the generator emitted; for example, a value of git is bound as
            // %git%.
            int index = 1;
            List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                String queryValue = "%" + value + "%";
                DaoSqlHelper.setString(stmt, index++, queryValue);
            }
            
            rs = stmt.executeQuery();
            SourceConfig target;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
            
            // Sorting happens after all rows are loaded, so the final order comes from
            // QueryResultsSorter and the filter, not from the SQL.
            QueryResultsSorter.sort(resultList, queryFilter);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Source Configs from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // Returns an empty array, not null, when nothing matches.
        SourceConfig[] result = new SourceConfig[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Loads every property row owned by this config and sets each property's owner to the passed
     * config. The nested try blocks close the result set before the statement, even on failure.
     * Only SQLException is caught here, so a PersistenceException from restoreProperty passes
     * through unchanged.
     */
    @SuppressWarnings("resource")
    public List<SourceConfigProperty> restoreAllProperties(SourceConfig sourceConfig) 
            throws PersistenceException {
        List<SourceConfigProperty> result = new ArrayList<SourceConfigProperty>();

        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPERTIES));

            try {
                stmt.setString(1, SourceConfig.class.getName());
                stmt.setLong(2, sourceConfig.getId());

                ResultSet rs = stmt.executeQuery();

                try {
                    SourceConfigProperty target = null;
                    while ((target = restoreProperty(rs)) != null) {
                        target.setOwner(sourceConfig);
                        result.add(target);
                    }
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(stmt);
            }

            return result;
        }
        catch (SQLException e) {
            String message = "Error retrieving source config properties from the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }


    /**
     * Reads one property row and returns null at the end of the result set. The short VALUE column
     * wins; LONG_VALUE is read only when VALUE is null. Decryption comes after that choice, so it
     * applies to either column.
     */
    public SourceConfigProperty restoreProperty(ResultSet rs) throws PersistenceException {
        SourceConfigProperty property = null;

        try {
            if (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                boolean secure = DaoSqlHelper.readBoolean(rs, "SECURE");
                String value = DaoSqlHelper.readSecureString(rs, "VALUE");

                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }

                if (secure) {
                    value = CryptStringUtil.decrypt(value);
                }

                property = new SourceConfigProperty(name, description, value, secure);
                // Records the just-loaded values as the property's original state.
                property.storeOriginalState();
            }

            return property;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error restoring source config property from the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }
    
    
    /**
     * Removes every property row for this config id under SourceConfig's class name;
     * storeAllProperties calls it before inserting the whole list again.
     */
    private void deleteAllProperties(long sourceConfigId) throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_PROPERTIES));
            stmt.setString(1, SourceConfig.class.getName());
            stmt.setLong(2, sourceConfigId);

            stmt.execute();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing source config properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }

    
    /**
     * Replaces the stored properties wholesale: when the list is dirty, all existing rows are
     * deleted and every entry is inserted again. A null or clean list writes nothing.
     */
    private void storeAllProperties(long sourceConfigId, PersistentList<SourceConfigProperty> propList) 
            throws PersistenceException {
        if (propList != null && propList.isDirty()) {
            deleteAllProperties(sourceConfigId);

            PreparedStatement stmt = null;

            String className = SourceConfig.class.getName();
            try {
                stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY));

                for (int i = 0; i < propList.size(); i++) {
                    Property target = propList.get(i);
        
                    int col = 0;
                    col++;
                    stmt.setString(col, className);
                    col++;
                    stmt.setLong(col, sourceConfigId);
                    col++;
                    stmt.setString(col, target.getName());
                    col++;
                    stmt.setString(col, target.getDescription());
                    col++;
                    stmt.setInt(col, target.isSecure() ? 1 : 0);

                    String value = target.getValue();
                    // Secure values are encrypted before binding, and restoreProperty decrypts
                    // them on the way back.
                    if (target.isSecure()) {
                        value = CryptStringUtil.encrypt(value);
                    }

                    col++;                    
                    // The helper binds the value to the short and long value columns starting at
                    // col, with 400 as its size argument, and returns an updated column index.
                    col = DaoSqlHelper.setShortAndLongValues(stmt, col, value, 400);

                    stmt.executeUpdate();
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing source config property in the database", e);
            }
            finally {
                close(stmt);
            }

            // Reached only when every row was written, since any failure throws first.
            propList.fixate();
        }
    }
    
    
    /**
     * Rejects a name already used by a different config in the same build profile; comparing with
     * equals keeps the config being updated from clashing with its own stored row. A config
     * without a build profile is not checked. Example: saving a second config named build under a
     * profile that already has one named build throws IllegalArgumentException.
     */
    private void checkNameConflict(SourceConfig sourceConfig) throws Exception {
        BuildProfile profile = sourceConfig.getBuildProfile();
        if (profile != null) {
            String name = sourceConfig.getName();
            SourceConfig[] conflict = restoreAllForBuildProfile(profile.getId());
            if (conflict != null) {
                for (SourceConfig config : conflict) {
                    if (config.getName().equals(name) 
                            && !config.equals(sourceConfig)) {
                        throw new IllegalArgumentException("There is already a source config with the name " + name);
                    }
                }
            }
        }
    }
}
