/*
 * Persists source config templates and their property lists through SQL statements looked up by
 * key, and reads them back. Insert and update check the template's permission and name uniqueness,
 * write the template row, then call storeAllProperties while holding the template's monitor.
 * storeAllProperties first carries removed, renamed, re-valued and added properties over to the
 * source config property value rows tied to the template id. It then rewrites the template's own
 * property rows from the current list. Reads build each template with a lazily filled property
 * list whose delegate names restoreAllProperties, and most lookups are limited to the resource ids
 * the current user may view.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.ComputedPropertyTemplateState;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryResultsSorter;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;

import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/*
 * SQL implementation of the dao methods for persisting source templates in the
 * database.
 */
public class SourceConfigTemplateDaoSql extends DaoSql<SourceConfigTemplate> {
    private static Logger log = Logger.getLogger(SourceConfigTemplateDaoSql.class);
    
    /**
     * Keys of the statements looked up with getStatement.
     */
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected static final String RESTORE_FOR_SOURCE_CONFIG = "RESTORE_FOR_SOURCE_CONFIG";
    protected static final String RESTORE_ALL_FOR_PLUGIN = "RESTORE_ALL_FOR_PLUGIN";
    
    /**
     * Statement keys for the template's own property rows, which are always bound with the
     * SourceConfigTemplate class name as owner type plus the template id.
     */
    protected static final String RESTORE_ALL_PROPERTIES = "RESTORE_ALL_PROPERTIES";
    protected static final String DELETE_ALL_PROPERTIES = "DELETE_ALL_PROPERTIES";
    protected static final String INSERT_PROPERTY = "INSERT_PROPERTY";
    
    /**
     * Statement keys for the source config property value rows, which are bound with the
     * SourceConfig class name plus the template id so that template changes reach those rows.
     */
    protected static final String DELETE_SOURCE_PROPERTY_VALUES = "DELETE_SOURCE_PROPERTY_VALUES";
    protected static final String INSERT_SOURCE_PROPERTY_VALUES = "INSERT_SOURCE_PROPERTY_VALUES";
    protected static final String UPDATE_SOURCE_PROPERTY_VALUES = "UPDATE_SOURCE_PROPERTY_VALUES";
    protected static final String UPDATE_SOURCE_PROPERTY_NAMES = "UPDATE_SOURCE_PROPERTY_NAMES";

    // Length limit that decides whether a value is stored in the VALUE or the LONG_VALUE column
    protected static final int SHORT_LONG_PROP_VALUE_TOGGLE = 400;

    /**
     * Insert a source template
     * @param  SourceConfigTemplate the entity to insert
     * @throws PersistenceException if the insert fails 
     */
    @Override
    public void insert(SourceConfigTemplate template) throws PersistenceException {
        // Id and version are written exactly as the template holds them; unlike update, insert
        // does not bump the version.
        long id = template.getId();
        long ver = template.getVer();
        String name = template.getName();
        String description = template.getDescription();
        
        PreparedStatement pstmt = null;
        
        // The permission check sits outside the try block, so whatever it throws reaches the
        // caller without being wrapped in a PersistenceException.
        Authority.getInstance().assertPermission(template, UBuildAction.SOURCE_TEMPLATE_CREATE);
        
        try {
            // restoreForName only searches templates the current user may view, so this check only
            // detects a clash with a viewable template of the same trimmed name.
            checkNameConflict(template);

            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            
            // Parameter order must match the INSERT statement: id, version, name, description,
            // source config id, plugin id, security resource id.
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            DaoSqlHelper.setLong(pstmt, ++col, template.sourceConfigHandle);
            DaoSqlHelper.setUUID(pstmt, ++col, template.pluginId);
            pstmt.setString(++col, template.getSecurityResourceId());

            pstmt.executeUpdate();
            
            // The property list is written while holding the template's monitor, so other code
            // that synchronizes on the same template cannot change the list partway through the
            // write.
            synchronized (template) {
                storeAllProperties(template.getId(), template.propertyList);
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions, such as the IllegalArgumentException from a name clash, are
            // rethrown as they are; only checked exceptions are logged and wrapped.
            throw e;
        }
        catch (Exception e) {
            String message = "Error storing source template in the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(pstmt);
        }
    }

    /**
     * Runs a filter query built by the query generator, limited to viewable templates, then sorts
     * the results in memory using the same filter.
     */
    public List<SourceConfigTemplate> restoreWithFilter(SourceConfigTemplateQueryFilter queryFilter) 
            throws PersistenceException {
        List<SourceConfigTemplate> result = new ArrayList<SourceConfigTemplate>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            SourceConfigTemplateQueryFilterQueryGenerator queryGenerator = 
                    new SourceConfigTemplateQueryFilterQueryGenerator(queryFilter);
            String query = queryGenerator.generateQuery();
            
            Set<String> idSet = getViewableSourceTemplateResourceIdsForUser();
            // The generated query is expanded with one security placeholder per viewable resource
            // id, and those placeholders come before the filter parameters.
            String sql = super.getSqlWithSecurityParameters(query, idSet.size());
            stmt = getConnection().prepareStatement(sql);
            
            List<Object> secResourceList = new ArrayList<Object>(Arrays.asList(idSet));
            super.setParameters(stmt, secResourceList);

            // Now set the actual parameter value.
            int index = 1 + idSet.size();
            // Filter parameters start right after the security parameters; for example, with 3
            // viewable ids the first filter value goes to index 4. Each value is wrapped for a
            // substring match, so "git" is bound as "%git%".
            List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                String queryValue = '%' + value + '%';
                DaoSqlHelper.setString(stmt, index++, queryValue);
            }

            rs = stmt.executeQuery();
            
            SourceConfigTemplate target;
            // restore(ResultSet) advances the cursor itself and returns null once no rows remain,
            // which ends this loop.
            while ((target = restore(rs)) != null) {
                result.add(target);
            }
            
            QueryResultsSorter.sort(result, queryFilter);
        }
        catch (Exception e) {
            // Every exception is wrapped here, runtime ones included, and unlike the other methods
            // nothing is logged.
            throw new PersistenceException("Error restoring Source Config templates from database", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }

    /**
     * Restore a source template with the given id
     * 
     * @param  long the key id of the source template
     * @return An SourceConfigTemplate object, null if none exists
     * @throws PersistenceException if the restore fails
     */
    @Override
    public SourceConfigTemplate restore(Long id) throws PersistenceException {
        SourceConfigTemplate template = null;
        // Runs the statement keyed "RESTORE" with the id as its only parameter through the base
        // class.
        template = super.restoreSingleForQuery("RESTORE", id);
        
        return template;
    }

    /**
     * Restore all source templates the user may view
     * @return An array of source templates
     * @throws PersistenceException if the restore fails
     */
    @Override
    public SourceConfigTemplate[] restoreAll() throws PersistenceException {
        // The "RESTORE_ALL" statement is expanded with as many placeholders as there are viewable
        // ids, and those ids are then bound to it.
        Set<String> idSet = getViewableSourceTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
        return super.restoreAllForSQLQuery(sql, SourceConfigTemplate[].class, idSet);
    }

    /**
     * Restore a source template object given the result set After the
     * restore, rs will be pointing to the next available row
     * 
     * @param rs the ResultSet from the query
     * @return the SourceConfigTemplate restored from the database
     */
    @Override
    public SourceConfigTemplate restore(ResultSet rs) throws PersistenceException {            
        SourceConfigTemplate result = null;
        
        try {
            // Each call consumes at most one row and returns null when the cursor is exhausted, so
            // callers loop until null.
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                // SOURCE_CONFIG_ID is read as a handle to a SourceConfig rather than loading the
                // configuration itself.
                Handle sourceConfigHandle = DaoSqlHelper.readHandle(rs, SourceConfig.class, 
                        "SOURCE_CONFIG_ID");
                UUID pluginId = DaoSqlHelper.readUUID(rs, "PLUGIN_ID");
                String resourceId = rs.getString("RESOURCE_ID");

                result = new SourceConfigTemplate();
                result.setId(id);
                result.setVer(version);
                result.name = name;
                result.description = description;
                result.sourceConfigHandle = sourceConfigHandle;
                result.pluginId = pluginId;
                result.setSecurityResourceId(resourceId);
                // Property rows are not read here. The list is given a delegate that names
                // restoreAllProperties with this template as its argument, so reading a set of
                // templates issues no property queries.
                result.propertyList = 
                    new LazyPersistentArrayList<SourceConfigTemplateProperty>(
                        new GenericNonPersistentDelegate(
                            SourceConfigTemplate.class, "restoreAllProperties", 
                            new Class[] {SourceConfigTemplate.class}, result), 
                            result);
            }
            
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error restoring source template from the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Update a source template
     * 
     * @param  SourceConfigTemplate the source template to update 
     * @throws PersistenceException if the update fails
     */
    @Override
    public void update(SourceConfigTemplate template) throws PersistenceException {
        // The null check comes before the permission check, which would otherwise be handed a null
        // template.
        if (template == null) {
            throw new IllegalArgumentException("The source template can not be null.");
        }
        
        Authority.getInstance().assertPermission(template, UBuildAction.SOURCE_TEMPLATE_EDIT);

        long id = template.getId();
        String name = template.getName();
        String description = template.getDescription();
        
        // Optimistic locking: the row is written with version oldVer + 1 only where the stored
        // version still equals oldVer. For example, a template at version 4 is saved as 5, and if
        // another writer already moved it to 5, no row matches.
        long oldVer = template.getVer();
        long newVer = oldVer + 1;
        
        PreparedStatement pstmt = null;
        int updateCount = 0;
        
        try {
            checkNameConflict(template);
            
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Parameter order must match the UPDATE statement: the SET values new version, name,
            // description and source config id, then id and old version for the WHERE clause.
            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            DaoSqlHelper.setLong(pstmt, ++col, template.sourceConfigHandle);
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);
            
            updateCount = pstmt.executeUpdate();
            
            if (updateCount == 0) {
                // Zero updated rows means the id or the old version did not match; this exception
                // passes through unwrapped because the catch below rethrows runtime exceptions.
                throw new ConcurrentModificationException();
            }
            else {
                synchronized (template) {
                    storeAllProperties(template.getId(), template.propertyList);
                }

                // The in-memory version is advanced only after the property rows were stored, so
                // if storing them fails, the template keeps its old version.
                template.setVer(newVer);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error updating source template in the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(pstmt);
        }
    }
    
    /**
     * Delete a source template 
     * 
     * @param  SourceConfigTemplate the source template entity to delete 
     * @throws PersistenceException if the delete fails
     */
    @Override
    public void delete(SourceConfigTemplate template) throws PersistenceException {
        // Editing permission also covers deletion. The template's property rows are removed before
        // the template row itself; deleteAllProperties touches only rows owned by
        // SourceConfigTemplate, not source config value rows.
        Authority.getInstance().assertPermission(template, UBuildAction.SOURCE_TEMPLATE_EDIT);
        deleteAllProperties(template.getId());
        super.delete(template);
    }
    
    /**
     * Restore source template for a given name
     * @param  name Name of the source template
     * @return SourceConfigTemplate The template for the given name, null if none exists
     * @throws PersistenceException
     */
    public SourceConfigTemplate restoreForName(String name) throws PersistenceException {
        // Blank names are rejected up front, and the name is trimmed before the lookup, so " main
        // " and "main" find the same template among those the user may view.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        Set<String> idSet = getViewableSourceTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME, idSet.size());
        return super.restoreSingleForSQLQuery(sql, name.trim(), idSet);
    }

    /**
     * Restore all source templates for the given plugin 
     * @param  SourcePlugin for which to restore the source templates
     * @return Array of all SourceConfigTemplates for the given plugin
     * @throws PersistenceException
     */
    public SourceConfigTemplate[] restoreAllForPlugin(SourcePlugin plugin)
        throws PersistenceException {
        // Looks templates up by the plugin's id alone, through the unfiltered statement, with no
        // viewable-id parameters added.
        return restoreAllForQuery(RESTORE_ALL_FOR_PLUGIN, SourceConfigTemplate[].class, plugin.getId());
    }
    
    /**
     * Restore source template for a given source config element
     * @param  sourceConfig 
     * @return SourceConfigTemplate The template when given configuration is used, null if not using a 
     *         source template
     * @throws PersistenceException
     */
    public SourceConfigTemplate restoreForSourceConfig(SourceConfig sourceConfig)
        throws PersistenceException {
        SourceConfigTemplate result = null;
        // Looks the template up by the source configuration's id; the result is null when that
        // configuration uses no template.
        result = restoreSingleForQuery(RESTORE_FOR_SOURCE_CONFIG, sourceConfig.getId());
        return result;
    }
    
    /**
     * Loads the template's property rows, attaches the template as owner of each one, and returns
     * them in a new list. The nested finally blocks close the result set before the statement.
     * Only SQLException is wrapped here, because restoreProperty already throws
     * PersistenceException.
     */
    public List<SourceConfigTemplateProperty> restoreAllProperties(SourceConfigTemplate sourceConfigTemplate) 
            throws PersistenceException {
        List<SourceConfigTemplateProperty> result = new ArrayList<SourceConfigTemplateProperty>();
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_PROPERTIES));
            try {
                stmt.setString(1, SourceConfigTemplate.class.getName());
                stmt.setLong(2, sourceConfigTemplate.getId());

                ResultSet rs = stmt.executeQuery();
                try {
                    SourceConfigTemplateProperty target = null;
                    while ((target = restoreProperty(rs)) != null) {
                        target.setOwner(sourceConfigTemplate);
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
            String message = "Error retrieving source template properties from the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Restore a SourceConfigTemplateProperty object given the result set
     * After the restore, rs will be pointing to the next available row
     * 
     * @param  rs the ResultSet from the query
     * @return the SourceConfigTemplateProperty object restored from the database
     */
    public SourceConfigTemplateProperty restoreProperty(ResultSet rs) throws PersistenceException {            
        // Rebuilds one property from a row: the XML in the DATA column is unmarshalled first, and
        // then the column values are injected over it through field metadata, so where both hold a
        // field, the columns win.
        SourceConfigTemplateProperty result = null;

        try {
            FieldMetaData fmd;
    
            if (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String label = rs.getString("LABEL");
                // REQUIRED is stored as an integer, so any non-zero value counts as true.
                boolean required = (rs.getInt("REQUIRED") != 0);
                boolean secure = DaoSqlHelper.readBoolean(rs, "SECURE");
                // A value is in either the VALUE or the LONG_VALUE column; LONG_VALUE is read only
                // when VALUE comes back null, matching the split made when storing against the
                // 400-character limit.
                String value = DaoSqlHelper.readSecureString(rs, "VALUE");
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                
                PropertyValue propertyValue = new PropertyValue(value, secure);
                Reader dr = rs.getCharacterStream("DATA");
                try {
                    result =
                        getMarshaller(SourceConfigTemplateProperty.class).loadFrom(dr);
                }
                finally {
                    dr.close();
                }
    
                // Set the properties and persist info manually from the DB 
                ClassMetaData<SourceConfigTemplateProperty> cmd 
                    = ClassMetaData.get(SourceConfigTemplateProperty.class);
                fmd = null;
    
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
    
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, description);
    
                fmd = cmd.getFieldMetaData("value");
                fmd.injectValue(result, propertyValue.getValue());
                
                fmd = cmd.getFieldMetaData("secure");
                fmd.injectValue(result, propertyValue.isSecure());
                
                fmd = cmd.getFieldMetaData("label");
                fmd.injectValue(result, label);
                
                fmd = cmd.getFieldMetaData("required");
                fmd.injectValue(result, required);
                
                // Records the state just read as the original, which the name-change and
                // default-value checks in storeAllProperties later compare against.
                result.storeOriginalState();
            }
            
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error restoring source template property from the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    
    /**
     * Delete all properties for a given source template
     * @param  long source template id
     * @throws PersistenceException
     */
    private void deleteAllProperties(long sourceConfigTemplateId) throws PersistenceException {
        // Removes every property row owned by the template, matched on the SourceConfigTemplate
        // class name and the given id.
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_PROPERTIES));
            stmt.setString(1, SourceConfigTemplate.class.getName());
            stmt.setLong(2, sourceConfigTemplateId);
            stmt.execute();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing source template properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Find the source-config-template-properties that have been removed from list
     * @param propList     List of source-config-properties
     * @return List of source-config-properties to be deleted
     */
    private List<SourceConfigTemplateProperty> getDeletedList(
            PersistentList<SourceConfigTemplateProperty> propList) {
        // Returns the elements of the list's original snapshot that the current list no longer
        // contains, using the elements' equality; for example, original [a, b, c] and current [a,
        // c] give [b].
        List<SourceConfigTemplateProperty> deleted = new ArrayList<SourceConfigTemplateProperty>();
        List<SourceConfigTemplateProperty> originalList = propList.getOriginal();
        for (SourceConfigTemplateProperty originalElement : originalList) {
            if (!propList.contains(originalElement)) {
                deleted.add(originalElement);
            }
        }
        
        return deleted;
    }
    
    /**
     * Save all properties for a given source-config-template instance
     * @param sourceConfigTemplateId long source-config-template id
     * @param propList PersistentList<SourceConfigTemplateProperty> to save
     * @throws PersistenceException
     */
    private void storeAllProperties(long sourceConfigTemplateId,
            PersistentList<SourceConfigTemplateProperty> propList) throws PersistenceException {
        // A null or clean list causes no writes at all, and its original-state snapshot is not
        // refreshed either.
        if (propList == null || !propList.isDirty()) {
            return;
        }
        
        // The SourceConfig class name, together with the template id, selects the source config
        // property value rows that belong to this template.
        String sourceConfigClassName = SourceConfig.class.getName();
        // For each property removed from the template, the matching source config value rows with
        // that property name are deleted.
        for (SourceConfigTemplateProperty target : getDeletedList(propList)) {
            PreparedStatement stmt = null;
            int col = 0;
            
            try {
                stmt = getConnection().prepareStatement(getStatement(DELETE_SOURCE_PROPERTY_VALUES));
                stmt.setString(++col, sourceConfigClassName);
                stmt.setLong(++col, sourceConfigTemplateId);
                stmt.setString(++col, target.getName());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException("Error deleting source config properties in the database", e);
            }
            finally {
                close(stmt);
            }
        }
        
        // For each updated property, a rename is carried over first and a changed default value
        // second, both applied to the source config value rows.
        for (ListEntry<SourceConfigTemplateProperty> entry : propList.getUpdatedArray()) {
            SourceConfigTemplateProperty target = entry.getTarget();
            if (target.isNameChanged()) {
                PreparedStatement stmt = null;
                int col = 0;
                
                try {
                    String originalValue = target.getOriginalValue();
                    String value = target.getValue();
                    if (target.isSecure()) {
                        originalValue = CryptStringUtil.encrypt(originalValue);
                        value = CryptStringUtil.encrypt(value);
                    }
                    
                    // Binds the new name first, then the owner class, the template id and the name
                    // as it was when last stored.
                    stmt = getConnection().prepareStatement(getStatement(UPDATE_SOURCE_PROPERTY_NAMES));
                    stmt.setString(++col, target.getName());
                    stmt.setString(++col, sourceConfigClassName);
                    stmt.setLong(++col, sourceConfigTemplateId);
                    stmt.setString(++col, target.getOriginalName());
                    stmt.executeUpdate();
                }
                catch (Exception e) {
                    throw new PersistenceException("Error updating source config properties in the database", e);
                }
                finally {
                    close(stmt);
                }
            }

            // The previous value is bound as the last parameter, and for secure properties both
            // old and new values are encrypted, so they are handled in the same stored form.
            if (target.shouldUpdateDefaultValue()) {
                PreparedStatement stmt = null;
                int col = 0;

                try {
                    String originalValue = target.getOriginalValue();
                    String value = target.getValue();
                    if (target.isSecure()) {
                        originalValue = CryptStringUtil.encrypt(originalValue);
                        value = CryptStringUtil.encrypt(value);
                    }

                    stmt = getConnection().prepareStatement(getStatement(UPDATE_SOURCE_PROPERTY_VALUES));

                    // The index is moved to the first free placeholder before the helper call;
                    // setShortAndLongValues returns the last index it used, so each later ++ lands
                    // on the next placeholder.
                    col ++;
                    col = DaoSqlHelper.setShortAndLongValues(stmt, col, value, SHORT_LONG_PROP_VALUE_TOGGLE);
                    col ++;
                    stmt.setString(col, sourceConfigClassName);
                    col ++;
                    stmt.setLong(col, sourceConfigTemplateId);
                    col ++;
                    stmt.setString(col, target.getName());
                    col ++;
                    DaoSqlHelper.setShortValue(stmt, col, originalValue, SHORT_LONG_PROP_VALUE_TOGGLE);

                    int count = stmt.executeUpdate();
                    log.debug("update property:" + target.getName() + " old value:" + originalValue
                        + " by new value:" + value + " AffectedCount:" + count);
                }
                catch (Exception e) {
                    throw new PersistenceException("Error updating source config properties in the database", e);
                }
                finally {
                    close(stmt);
                }
            }
        }

        // For each added property, a source config value row is inserted with its name,
        // description, value and secure flag, followed by the template id, owner class and name.
        for (ListEntry<SourceConfigTemplateProperty> entry : propList.getInsertedArray()) {
            SourceConfigTemplateProperty target = entry.getTarget();
            PreparedStatement stmt = null;
            int col = 0;

            try {
                stmt = getConnection().prepareStatement(getStatement(INSERT_SOURCE_PROPERTY_VALUES));
                stmt.setString(++col, sourceConfigClassName);
                stmt.setString(++col, target.getName());
                stmt.setString(++col, target.getDescription());
                String value = null;
                // A scripted value is computed from the template's other property values instead
                // of being taken directly from the property.
                if (target.isScriptedValue()) {
                    value = getNewScriptedPropValue(sourceConfigTemplateId, target);
                }
                else {
                    value = target.getValue();
                }
                // Encryption is applied after any scripted value is computed, so what gets
                // encrypted is the final value.
                if (target.isSecure()) {
                    value = CryptStringUtil.encrypt(value);
                }
                col ++;
                col = DaoSqlHelper.setShortAndLongValues(stmt, col, value, SHORT_LONG_PROP_VALUE_TOGGLE);
                stmt.setBoolean(++col, target.isSecure());

                stmt.setLong(++col, sourceConfigTemplateId);
                stmt.setString(++col, sourceConfigClassName);
                stmt.setString(++col, target.getName());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException("Error inserting source config properties in the database", e);
            }
            finally {
                close(stmt);
            }
        }

        // After the source config rows are handled, all of the template's own property rows are
        // dropped and written again, so each row's position column matches the current list order.
        deleteAllProperties(sourceConfigTemplateId);

        PreparedStatement stmt = null;
        String className = SourceConfigTemplate.class.getName();
        
        try {
            // One prepared statement is reused for every row, and all of its parameters are bound
            // again on each pass.
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY));
            
            for (int i = 0; i < propList.size(); i++) {
                SourceConfigTemplateProperty target = propList.get(i);
                int col = 0;
                
                stmt.setString(++col, className);
                stmt.setLong(++col, sourceConfigTemplateId);
                stmt.setString(++col, target.getName());
                stmt.setInt(++col, propList.indexOf(target));
    
                stmt.setString(++col, target.getDescription());
                stmt.setString(++col, target.getLabel());
                stmt.setInt(++col, (target.isRequired() ? 1 : 0));
                stmt.setInt(++col, (target.isSecure() ? 1 : 0));
                
                ++col;
                // The property's stored value form is what gets written, split across the VALUE
                // and LONG_VALUE columns by the same limit.
                col = DaoSqlHelper.setShortAndLongValues(stmt, col, 
                    target.getPropertyValue().getStoredValue(), SHORT_LONG_PROP_VALUE_TOGGLE);

                ++col;
                // The whole property is also serialized to XML in the last column, which
                // restoreProperty unmarshals from DATA before overwriting fields from the other
                // columns.
                DaoSqlHelper.setXml(stmt, col, target);
                
                stmt.executeUpdate();
                
                target.storeOriginalState();
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing source template property in the database", e);
        }
        finally {
            close(stmt);
        }
            
        // The current list becomes the new baseline, so a following save with no further changes
        // finds nothing deleted, updated or inserted.
        propList.fixate();
        for (SourceConfigTemplateProperty property : propList) {
            property.storeOriginalState();
        }
    }

    /**
     * Re-reads the template through this DAO and maps each of its property names to its value, so
     * the helper can compute the target's value from the other selections. Inside
     * storeAllProperties, the template's property rows are rewritten only after the inserted
     * entries are handled, so anything read back from those rows reflects the state before this
     * save.
     */
    private String getNewScriptedPropValue(long sourceConfigTemplateId,
                                           SourceConfigTemplateProperty target) throws PersistenceException,
            GeneralSecurityException, IOException {

        String value = "";
        SourceConfigTemplate sourceConfigTemplate = this.restore(Long.valueOf(sourceConfigTemplateId));
        SourceConfigTemplatePropertyConfigurationHelper configHelper = new SourceConfigTemplatePropertyConfigurationHelper(
            sourceConfigTemplate);

        Map<String, String> prop2SelectedValue = new HashMap<String, String>();
        for (SourceConfigTemplateProperty prop : sourceConfigTemplate.getPropertyList()) {
            prop2SelectedValue.put(prop.getName(), prop.getValue());
        }

        ComputedPropertyTemplateState propState = configHelper.calculateFieldState(target, prop2SelectedValue);
        // The computed state's value is cast to String; a non-String value would fail here with a
        // ClassCastException.
        value = (String) propState.getValue();
        return value;
    }

    /**
     * Collects the ids of the template resources on which the current user holds the view action;
     * the security exception is wrapped so callers only deal with PersistenceException.
     */
    private Set<String> getViewableSourceTemplateResourceIdsForUser()
        throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_SOURCE_TEMPLATE;
            UBuildAction action = UBuildAction.SOURCE_TEMPLATE_VIEW;
            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException("Error getting source templates the user has access to.", e);
        }
    }
    
    /**
     * A template with the same name is not a conflict when it equals the template being saved,
     * which lets an update keep its own name. The IllegalArgumentException thrown here passes
     * through insert and update unwrapped.
     */
    private void checkNameConflict(SourceConfigTemplate template) throws Exception {
        SourceConfigTemplate conflict = restoreForName(template.getName());
        if (conflict != null && !conflict.equals(template)) {
            throw new IllegalArgumentException("A source template already exists with name '"
                + template.getName() + "'");
        }
    }
}
