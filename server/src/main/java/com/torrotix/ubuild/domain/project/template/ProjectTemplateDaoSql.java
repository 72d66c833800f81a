/*
 * Stores and loads project templates and their ordered property lists, using SQL statements looked
 * up by key. Lookups that return lists, or that search by name, bind the set of resource IDs the
 * current user may view into the query; lookup by resource ID instead checks view permission after
 * loading. insert and update first reject a name already held by another template, then write the
 * main row with the template serialized as XML into DATA. While holding the template's lock, they
 * then replay property deletions, renames, value changes and inserts, and finally rewrite every
 * property row in list order. Loaded templates get a property list backed by restoreAllProperties,
 * so restore(ResultSet) itself reads no property rows.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.ComputedPropertyTemplateState;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryResultsSorter;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class ProjectTemplateDaoSql
extends DaoSql<ProjectTemplate> {
    private static Logger log = Logger.getLogger(ProjectTemplateDaoSql.class);

    /**
     * These are keys, not SQL text: each is resolved by getStatement or
     * getStatementWithSecurityParameters into the statement that is actually run.
     */
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected static final String RESTORE_FOR_RESOURCE_ID = "RESTORE_FOR_RESOURCE_ID";
    protected static final String RESTORE_ALL_PROPERTIES = "RESTORE_ALL_PROPERTIES";
    protected static final String DELETE_ALL_PROPERTIES = "DELETE_ALL_PROPERTIES";
    protected static final String INSERT_PROPERTY = "INSERT_PROPERTY";

    /**
     * Keys for statements bound with this template's ID and a property name, run by
     * storeAllProperties for each deleted, renamed, re-valued or inserted property before the
     * template's own property rows are rewritten.
     */
    protected static final String DELETE_PROJECT_PROPERTY_VALUES = "DELETE_PROJECT_PROPERTY_VALUES";
    protected static final String INSERT_PROJECT_PROPERTY_VALUES = "INSERT_PROJECT_PROPERTY_VALUES";
    protected static final String UPDATE_PROJECT_PROPERTY_VALUES = "UPDATE_PROJECT_PROPERTY_VALUES";
    protected static final String UPDATE_PROJECT_PROPERTY_NAMES = "UPDATE_PROJECT_PROPERTY_NAMES";

    /**
     * @param target The target.
     * @throws PersistenceException if a problem occurs
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#insert(
     *      com.torrotix.ubuild.domain.persistent.PersistentObject)
     */
    public void insert(ProjectTemplate target)
    throws PersistenceException {
        ProjectTemplate template = target;
        long id = template.getId();
        long ver = template.getVer();
        String name = template.getName();
        String description = template.getDescription();

        PreparedStatement pstmt = null;
        try {
            // check for conflicts with name
            checkNameConflict(target);

            // The name check above runs before anything is written, so a duplicate name throws
            // with no row inserted. Columns are bound in the order ID, version, name, description,
            // security resource ID, and finally the template serialized as XML.
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);

            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            pstmt.setString(++col, template.getSecurityResourceId());

            DaoSqlHelper.setXml(pstmt, ++col, target);

            pstmt.executeUpdate();

            // insert or update properties
            synchronized (target) {
                // Properties are written only after the template row exists. This happens under
                // the template's monitor, so other code synchronizing on the same template cannot
                // change it while rows are written and original states are snapshotted.
                this.storeAllProperties(target.getId(), target.propertyList);

                if (template.preProcessConfig != null) {
                    template.preProcessConfig.storeOriginalState();
                }
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unwrapped, including the IllegalArgumentException
            // from checkNameConflict; checked ones are logged and wrapped in PersistenceException.
            throw e;
        }
        catch (Exception e) {
            String message =
                    "Error storing project template in the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(pstmt);
        }
    }


    /**
     * @param id The ID to find.
     * @return The restored Object or null if not found.
     * @throws PersistenceException on error.
     */
    public ProjectTemplate restore(Long id) throws PersistenceException {
        // Looks up by primary key through the statement keyed RESTORE; unlike the list and name
        // lookups, no viewable-ID set is bound here.
        ProjectTemplate template = super.restoreSingleForQuery("RESTORE", id);

        return template;
    }


    /**
     * @return An array of Project Templates.
     * @throws PersistenceException on error.
     */
    public ProjectTemplate[] restoreAll()
    throws PersistenceException {
        // Only templates whose security resource ID is in the user's viewable set are returned.
        // The set's size tells getStatementWithSecurityParameters how many ID parameters to
        // provide, and the same set supplies their values.
        Set<String> idSet = getViewableProjectTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
        return super.restoreAllForSQLQuery(sql, ProjectTemplate[].class, idSet);
    }


    /**
     * @return An array of active Project Templates.
     * @throws PersistenceException on error.
     */
    public ProjectTemplate[] restoreAllActive()
    throws PersistenceException {
        Set<String> idSet = getViewableProjectTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_ACTIVE, idSet.size());
        return super.restoreAllForSQLQuery(sql, ProjectTemplate[].class, idSet);
    }


    /**
     * @param name The name.
     * @return The Object or null if not found.
     * @throws PersistenceException on error.
     */
    public ProjectTemplate restoreForName(String name) throws PersistenceException {
        // A blank or null name throws IllegalArgumentException before any query runs. The name is
        // trimmed, so " Build " is looked up as "Build".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        Set<String> idSet = getViewableProjectTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME, idSet.size());
        return super.restoreSingleForSQLQuery(sql, name.trim(), idSet);
    }


    /**
     * @param resourceId The resourceId.
     * @return The Object or null if not found or the User isn't authorized to view this Object
     * @throws PersistenceException on error.
     */
    public ProjectTemplate restoreForResourceId(String resourceId) throws PersistenceException {
        // The query binds only the resource ID, with no viewable-ID filter; visibility is decided
        // afterwards by the permission check below.
        String sql = super.getStatement(RESTORE_FOR_RESOURCE_ID);
        ProjectTemplate template = super.restoreSingleForSQLQuery(sql, resourceId);

        // we might have restored a Project Template that we are not authorized to view
        return Authority.getInstance().hasPermission(template, UBuildAction.PROJECT_TEMPLATE_VIEW)
            ? template : null;
    }


    /**
     * @param queryFilter The query filter.
     * @return An array of Project Templates.
     * @throws PersistenceException on error.
     */
    public ProjectTemplate[] restoreWithFilter(ProjectTemplateQueryFilter queryFilter)
    throws PersistenceException {
        List<ProjectTemplate> resultList = new ArrayList<ProjectTemplate>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The generator builds the SQL text from the filter, and security parameters are then
            // added to that text by getSqlWithSecurityParameters.
            ProjectTemplateQueryFilterQueryGenerator queryGenerator =
                    new ProjectTemplateQueryFilterQueryGenerator(queryFilter);
            String query = queryGenerator.generateQuery();
            Set<String> idSet = getViewableProjectTemplateResourceIdsForUser();
            String sql = super.getSqlWithSecurityParameters(query, idSet.size());
            stmt = getConnection().prepareStatement(sql);

            List<Object> secResourceList = new ArrayList<Object>(Arrays.asList(idSet));
            super.setParameters(stmt, secResourceList);

            // The first idSet.size() placeholders take the viewable IDs, so filter values start
            // right after them; with 3 viewable IDs, the first filter value goes to index 4.
            int index = 1 + idSet.size();
            List<FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                // Each filter value is wrapped in percent signs, so web is bound as %web%. Values
                // are bound in getFilterColumns order, which has to line up with the placeholders
                // the generator emitted.
                String queryValue = "%" + value + "%";
                DaoSqlHelper.setString(stmt, index++, queryValue);
            }

            rs = stmt.executeQuery();
            ProjectTemplate target;
            // restore(ResultSet) advances the cursor itself and returns null once rows run out, so
            // this loop collects every row.
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }

            // Sorting is done in memory on the fetched list, according to the filter.
            QueryResultsSorter.sort(resultList, queryFilter);
        }
        catch (Exception e) {
            // Every exception, runtime ones included, is wrapped here, unlike in insert and
            // update.
            throw new PersistenceException("Error restoring Project Templates from database", e);
        }
        finally {
            close(rs, stmt);
        }

        ProjectTemplate[] result = new ProjectTemplate[resultList.size()];
        resultList.toArray(result);
        return result;
    }


    /**
     * @param rs The result set.
     * @return The restored Object or null if none.
     * @throws PersistenceException on error.
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public ProjectTemplate restore(ResultSet rs)
    throws PersistenceException {
        ProjectTemplate result = null;
        try {
            // Reads at most one row per call: the cursor is advanced once, and an exhausted result
            // set yields null, which callers use to end their loops.
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                // The table keeps an INACTIVE flag, so it is negated here; update writes the
                // matching inverse, 0 for active and 1 for inactive.
                boolean isActive = !DaoSqlHelper.readBoolean(rs, "INACTIVE");
                String resourceId = rs.getString("RESOURCE_ID");

                Reader dr = rs.getCharacterStream("DATA");
                // The object is first rebuilt from its XML DATA, then the column values overwrite
                // the matching fields, so the columns win if they differ. Property rows are not
                // read here: the list built below holds a delegate naming restoreAllProperties,
                // with this template as its argument.
                result = getMarshaller(ProjectTemplate.class).loadFrom(dr);
                result.setId(id);
                result.setVer(version);
                result.name = name;
                result.description = description;
                result.isActive = isActive;
                result.setSecurityResourceId(resourceId);

                // set up the property list
                result.propertyList = new LazyPersistentArrayList<ProjectTemplateProperty>(
                        new GenericNonPersistentDelegate(ProjectTemplate.class,
                        "restoreAllProperties", new Class[] { ProjectTemplate.class }, result), result);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message =
                    "Error restoring project template from the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }

        return result;
    }


    /**
     * @param target The target to update.
     * @throws PersistenceException if a problem occurs
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#update(
     *      com.torrotix.ubuild.domain.persistent.PersistentObject)
     */
    public void update(ProjectTemplate target)
    throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }

        // Edit permission is asserted before anything is read or written, so an unauthorized
        // caller changes nothing.
        Authority.getInstance().assertPermission(target, UBuildAction.PROJECT_TEMPLATE_EDIT);

        long id = target.getId();
        String name = target.getName();
        String description = target.getDescription();
        long oldVer = target.getVer();
        // Optimistic locking: the row is written only where its version still equals oldVer, and
        // the version is raised by one. A template loaded at version 4 writes version 5; if
        // another save has already moved the row to 5, no row matches.
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;
        try {
            // check for conflicts with name
            checkNameConflict(target);

            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            // Stored as the INACTIVE flag: 0 when active, 1 when not, the inverse of what
            // restore(ResultSet) reads.
            pstmt.setLong(++col, target.isActive() ? 0 : 1);
            DaoSqlHelper.setXml(pstmt, ++col, target);
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);

            updateCount = pstmt.executeUpdate();

            // Zero updated rows means no row had this ID together with oldVer, so nothing was
            // changed and the properties below are not touched.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // insert or update properties
            synchronized (target) {
                this.storeAllProperties(target.getId(), target.propertyList);

                if (target.preProcessConfig != null) {
                    target.preProcessConfig.storeOriginalState();
                }
            }

            // The in-memory version is raised only after the row and all properties were stored,
            // so any exception above leaves it at oldVer.
            target.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message =
                "Error updating project template in the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(pstmt);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.DaoSql#delete
     *      (com.torrotix.ubuild.domain.persistent.PersistentObject)
     */
    public void delete(ProjectTemplate target) throws PersistenceException {
        // Permission is checked before anything is deleted. Removal then runs in this order:
        // property rows, then the security resource, then super.delete.
        Authority.getInstance().assertPermission(target, UBuildAction.PROJECT_TEMPLATE_EDIT);

        deleteAllProperties(target.getId());

        // delete the Security Resource associated with the Project Template
        SecurityResource resource = target.getSecurityResource();
        SecurityConfiguration.getResourceFactory().deleteResource(resource);

        super.delete(target);
    }


//
//  Property
//


    /**
     * @param projectTemplate The project template.
     * @return A list containing the restored properties.
     * @throws PersistenceException on failure
     */
    public List<ProjectTemplateProperty> restoreAllProperties(ProjectTemplate projectTemplate)
    throws PersistenceException {
        List<ProjectTemplateProperty> result = new ArrayList<ProjectTemplateProperty>();

        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_PROPERTIES));

            try {
                // The owner is identified by both class name and ID, matching the OWNER_CLASS_NAME
                // and OWNER_ID columns that storeAllProperties writes. Only SQLException is
                // wrapped below; a PersistenceException from restoreProperty propagates as is.
                stmt.setString(1, ProjectTemplate.class.getName());
                stmt.setLong(2, projectTemplate.getId());

                ResultSet rs = stmt.executeQuery();
                try {
                    ProjectTemplateProperty target = null;
                    while ((target = restoreProperty(rs)) != null) {
                        target.setOwner(projectTemplate);
                        result.add(target);
                    }
                }
                finally {
                    // The nested finally blocks close the result set before the statement, even
                    // when reading a property fails.
                    close(rs);
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (SQLException e) {
            String message =
                "Error retrieving project template properties from the database: "
                + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }

        return result;
    }


    /**
     * @param rs The result set.
     * @return The restored entity or null if none.
     * @throws PersistenceException if a problem occurs
     */
    public ProjectTemplateProperty restoreProperty(ResultSet rs)
    throws PersistenceException {
        ProjectTemplateProperty result = null;
        try {
            // Like restore(ResultSet), this reads one row per call and returns null at the end.
            if (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String label = rs.getString("LABEL");
                // REQUIRED counts any non-zero integer as true, while SECURE goes through
                // readBoolean; storeAllProperties writes both as 1 or 0.
                boolean required = rs.getInt("REQUIRED") != 0;
                boolean secure = DaoSqlHelper.readBoolean(rs, "SECURE");

                // The short VALUE column is tried first through readSecureString; when it yields
                // null, the LONG_VALUE CLOB is read instead, pairing with setShortAndLongValues on
                // the write side.
                String value = DaoSqlHelper.readSecureString(rs, "VALUE");

                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }

                PropertyValue propertyValue = new PropertyValue(value, secure);

                Reader dr = rs.getCharacterStream("DATA");

                try {
                    result = getMarshaller(ProjectTemplateProperty.class).loadFrom(dr);
                }
                finally {
                    // Closing the reader in finally releases the DATA stream even when
                    // unmarshalling fails.
                    dr.close();
                }

                // Field values are injected through class metadata rather than setters,
                // overwriting whatever the XML supplied for these six fields: name, description,
                // value, secure, label and required.
                ClassMetaData<ProjectTemplateProperty> cmd =
                    ClassMetaData.get(ProjectTemplateProperty.class);

                FieldMetaData fmd = null;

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

                // The snapshot is taken last, after every injected field holds its stored value.
                result.storeOriginalState();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message =
                "Error restoring project template property from the database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }

        return result;
    }


    /**
     * @param projectTemplateId The ID of the Project Template to delete Properties of.
     * @throws PersistenceException on error
     */
    private void deleteAllProperties(long projectTemplateId)
    throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_PROPERTIES));
            // Removes every property row owned by this template, identified by owner class name
            // and ID; used both by delete and by the full rewrite in storeAllProperties.
            stmt.setString(1, ProjectTemplate.class.getName());
            stmt.setLong(2, projectTemplateId);

            stmt.execute();
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing project template properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @param propList list of properties to compare to its original list.
     * @return A list containing the original ProjectTemplateProperties no longer in the list.
     */
    private List<ProjectTemplateProperty> getDeletedList(
            PersistentList<ProjectTemplateProperty> propList) {
        // An original list [A, B, C] against a current list [A, C, D] yields [B]; D, being new, is
        // not included. Membership uses contains, so it depends on the property's equals.
        List<ProjectTemplateProperty> deleted = new ArrayList<ProjectTemplateProperty>();

        List<ProjectTemplateProperty> originalList = propList.getOriginal();

        for (ProjectTemplateProperty originalElement : originalList) {
            if (!propList.contains(originalElement)) {
                deleted.add(originalElement);
            }
        }

        return deleted;
    }

    /**
     * @param projectTemplateId The ID of the Project Template to store Properties of.
     * @param propList Ordered list of the template properties.
     * @throws PersistenceException on error
     */
    private void storeAllProperties(
            long projectTemplateId, PersistentList<ProjectTemplateProperty> propList)
    throws PersistenceException {
        // When the list is null or not dirty, no property statement runs at all, not even the full
        // rewrite at the end.
        if (propList == null || !propList.isDirty()) {
            return;
        }

        // First phase: for each property removed from the list, DELETE_PROJECT_PROPERTY_VALUES
        // runs with the template ID and that property's name.
        for (ProjectTemplateProperty target : getDeletedList(propList)) {
            PreparedStatement stmt = null;
            int col = 0;

            try {
                stmt = getConnection().prepareStatement(
                        getStatement(DELETE_PROJECT_PROPERTY_VALUES));

                stmt.setLong(++col, projectTemplateId);
                stmt.setString(++col, target.getName());

                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException(
                        "Error deleting project properties in the database", e);
            }
            finally {
                close(stmt);
            }
        }

        for (ListEntry<ProjectTemplateProperty> entry : propList.getUpdatedArray()) {
            ProjectTemplateProperty target = entry.getTarget();

            // The rename binds the new name, the template ID and the original name. It runs before
            // the value update for the same entry, which then binds the new name.
            if (target.isNameChanged()) {
                PreparedStatement stmt = null;
                int col = 0;

                try {
                    stmt = getConnection().prepareStatement(
                            getStatement(UPDATE_PROJECT_PROPERTY_NAMES));

                    stmt.setString(++col, target.getName());
                    stmt.setLong(++col, projectTemplateId);
                    stmt.setString(++col, target.getOriginalName());

                    stmt.executeUpdate();
                }
                catch (Exception e) {
                    throw new PersistenceException(
                            "Error updating project properties in the database", e);
                }
                finally {
                    close(stmt);
                }
            }

            if (target.shouldUpdateDefaultValue()) {
                PreparedStatement stmt = null;
                int col = 0;

                try {
                    // For a secure property, both the old and the new value are encrypted before
                    // binding, so the statement receives them in encrypted form.
                    String originalValue = target.getOriginalValue();
                    String value = target.getValue();
                    if (target.isSecure()) {
                        originalValue = CryptStringUtil.encrypt(originalValue);
                        value = CryptStringUtil.encrypt(value);
                    }
                    stmt = getConnection().prepareStatement(
                            getStatement(UPDATE_PROJECT_PROPERTY_VALUES));

                    // setShortAndLongValues fills the value columns starting at col and returns
                    // the last index it used, so the following ++col continues after it; 255 is
                    // the length passed for these values.
                    col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, value, 255);
                    stmt.setLong(++col, projectTemplateId);
                    stmt.setString(++col, target.getName());
                    DaoSqlHelper.setShortValue(stmt, ++col, originalValue, 255);

                    // The affected count is only logged; zero matching rows is not treated as an
                    // error.
                    int count = stmt.executeUpdate();
                    log.debug("update property:" + target.getName() + " old value:" + originalValue + " by new value:" + value + " AffectedCount:" + count);
                }
                catch (Exception e) {
                    throw new PersistenceException(
                            "Error updating project properties in the database", e);
                }
                finally {
                    close(stmt);
                }
            }
        }

        for (ListEntry<ProjectTemplateProperty> entry : propList.getInsertedArray()) {
            ProjectTemplateProperty target = entry.getTarget();
            PreparedStatement stmt = null;
            int col = 0;

            try {
                stmt =
                    getConnection().prepareStatement(getStatement(INSERT_PROJECT_PROPERTY_VALUES));

                stmt.setString(++col, target.getName());
                stmt.setString(++col, target.getDescription());
                String value = null;
                // Scripted properties take a value computed by getNewScriptedPropValue instead of
                // their own value; either way, the result is encrypted afterwards if the property
                // is secure.
                if (target.isScriptedValue()) {
                    value = this.getNewScriptedPropValue(projectTemplateId, target);
                }
                else {
                    value = target.getValue();
                }

                if (target.isSecure()) {
                    value = CryptStringUtil.encrypt(value);
                }

                col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, value, 255);
                stmt.setBoolean(++col, target.isSecure());
                stmt.setLong(++col, projectTemplateId);
                // The name is bound a second time as the last parameter, after the template ID.
                stmt.setString(++col, target.getName());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException(
                        "Error inserting project properties in the database", e);
            }
            finally {
                close(stmt);
            }
        }

        // Final phase: every property row of the template is deleted, then rewritten from the list
        // in its current order. After a successful save, positions, labels, flags, values and DATA
        // match the list.
        this.deleteAllProperties(projectTemplateId);
        PreparedStatement stmt = null;
        String className = ProjectTemplate.class.getName();
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY));

            for (int i = 0; i < propList.size(); i++) {
                ProjectTemplateProperty target = propList.get(i);
                int col = 0;

                stmt.setString(++col, className); // OWNER_CLASS_NAME
                stmt.setLong(++col, projectTemplateId); // OWNER_ID
                stmt.setString(++col, target.getName()); // NAME
                stmt.setInt(++col, propList.indexOf(target)); // PROPERTY_POSITION
                stmt.setString(++col, target.getDescription()); // DESCRIPTION
                stmt.setString(++col, target.getLabel()); // LABEL
                stmt.setInt(++col, target.isRequired() ? 1 : 0); // REQUIRED
                stmt.setInt(++col, target.isSecure() ? 1 : 0); // SECURE
                // Here the VALUE columns take the PropertyValue's stored form, with 400 as the
                // length, rather than the 255 used by the per-value statements above.
                col = DaoSqlHelper.setShortAndLongValues(
                        stmt, ++col, target.getPropertyValue().getStoredValue(), 400); // VALUE
                DaoSqlHelper.setXml(stmt, ++col, target); // DATA

                stmt.executeUpdate();
                target.storeOriginalState();
            }
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing project template property in the database", e);
        }
        finally {
            close(stmt);
        }

        // Reached only if every statement above succeeded; an exception in any phase skips fixate
        // and this final snapshot loop.
        propList.fixate();
        for (ProjectTemplateProperty property : propList) {
            property.storeOriginalState();
        }
    }

    private String getNewScriptedPropValue(long projectTemplateId,
            ProjectTemplateProperty target) throws PersistenceException,
            GeneralSecurityException, IOException {
        String value = "";
        // The template is read back by ID through restore(Long), and the name-to-value map is
        // built from that copy's property list, not from the list being saved. If two properties
        // share a name, the later one's value wins.
        ProjectTemplate projectTemplate = this.restore(Long.valueOf(projectTemplateId));
        ProjectTemplatePropertyConfigurationHelper configHelper = new ProjectTemplatePropertyConfigurationHelper(
                projectTemplate);
        Map<String, String> prop2SelectedValue = new HashMap<String, String>();
        for (ProjectTemplateProperty prop : projectTemplate.getPropertyList()) {
            prop2SelectedValue.put(prop.getName(), prop.getValue());
        }

        ComputedPropertyTemplateState propState = configHelper
                .calculateFieldState(target, prop2SelectedValue);
        value = (String) propState.getValue();
        return value;
    }

    /**
     * @return the resource ids of all Project Template objects viewable by the user
     */
    private Set<String> getViewableProjectTemplateResourceIdsForUser()
    throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_PROJECT_TEMPLATE;
            UBuildAction action = UBuildAction.PROJECT_TEMPLATE_VIEW;
            // user is inherited; the returned IDs filter restoreAll, restoreAllActive,
            // restoreForName and restoreWithFilter.
            Set<String> idSet = helper.getResourceIdsAccessibleForUser(resourceType, action, user);

            return idSet;
        }
        catch(com.torrotix.security.SecurityException e) {
            // The security library's exception is wrapped in PersistenceException with the cause
            // kept.
            throw new PersistenceException(
                    "Error getting Project Template objects the user has access to", e);
        }
    }

    /**
     * @param template The project template.
     * @throws Exception under multiple conditions.
     */
    private void checkNameConflict(ProjectTemplate template) throws Exception {
        // The lookup goes through restoreForName, so the name is trimmed, a blank name throws
        // IllegalArgumentException there, and only templates in the user's viewable set are
        // compared. A match equal to the template itself, as when updating a template whose name
        // is unchanged, is not a conflict.
        String name = template.getName();
        ProjectTemplate conflict = this.restoreForName(name);
        if (conflict != null && !(conflict.equals(template))) {
            throw new IllegalArgumentException(
                "A project template already exists with name '" + name + "'");
        }
    }
}
