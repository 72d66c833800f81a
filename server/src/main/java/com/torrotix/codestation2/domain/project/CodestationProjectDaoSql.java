/*
 * Stores and loads CodestationProject rows, plus their property rows, through SQL text looked up
 * by key with the inherited getStatement helpers. Most reads are limited to the security resource
 * ids the current user may view, and the number of those ids sizes the statement's placeholders.
 * Insert and update first reject a name already used by a different project, then write the
 * project row. After that they replace all of the project's property rows, deleting them and
 * inserting them again. Update uses the version column for optimistic locking. A restored project
 * gets a lazy property list that loads through restorePropertyListForProject, and separate queries
 * build name-search summaries and filtered, paged results.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * CodestationProject Data Access Object Class for SQL
 * 
 */
public class CodestationProjectDaoSql extends DaoSql<CodestationProject> {
    /**
     * Used for trace and debug output while properties are stored.
     */
    private static Logger log = Logger.getLogger(CodestationProjectDaoSql.class);
    
    // Statement keys
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    /**
     * Keys into the statement lookup of the DaoSql base class; each key must have matching SQL
     * text there.
     */
    private static final String RESTORE_ALL_ANTHILL_LIKE_NAME = "RESTORE_ALL_ANTHILL_LIKE_NAME";
    private static final String RESTORE_ALL_CODESTATION_LIKE_NAME = "RESTORE_ALL_CODESTATION_LIKE_NAME";
    private static final String RESTORE_FOR_RESOURCE_ID = "RESTORE_FOR_RESOURCE_ID";
    private static final String INSERT_PROPERTY = "INSERT_PROPERTY";    
    private static final String RESTORE_PROPERTIES_FOR_PROJECT = "RESTORE_PROPERTIES_FOR_PROJECT";
    private static final String DELETE_PROPERTIES_FOR_PROJECT = "DELETE_PROPERTIES_FOR_PROJECT";
    private static final String RESTORE_NAMED_HANDLE = "RESTORE_NAMED_HANDLE";
    private static final String RESTORE_WITH_FILTER = "RESTORE_WITH_FILTER";
    
    
    /**
     * Insert an object into the database
     * @param dao a CodestationProject object to insert
     * 
     * @throws PersistenceException
     */
    @Override
    public void insert(CodestationProject dao) throws PersistenceException {
        // Id, version and name are read before the try so the insert and the property rows use the
        // same id.
        long id = dao.getId();
        long ver = dao.getVer();
        String name = dao.getName();
        
        PreparedStatement pstmt = null;
        // The name check runs first; its IllegalArgumentException passes through the
        // RuntimeException catch without being wrapped.
        try {
            // Check for existing name
            checkNameConflict(dao);
            
            // Store Project Object
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            
            // Placeholder order is id, version, name, description, resource id, and it must match
            // the INSERT statement's columns.
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            pstmt.setString(++col, dao.getDescription());
            pstmt.setString(++col, dao.getSecurityResourceId());
            pstmt.executeUpdate();          
            
            // Store the property list
            Collection<Property> properties = dao.getProperties();
            if (properties != null) {
                // Property rows are written only after the project row exists.
                storeProjectProperties(id, properties);               
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions, such as a name conflict or an authorization failure, are
            // rethrown unchanged; only checked ones become PersistenceException.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Project in database", e);
        }
        finally {
            close(pstmt);
        }
    }
    
    
    @Override
    public CodestationProject[] restoreAll() throws PersistenceException {
        // Only projects whose resource ids the user can view with CODESTATION_VIEW are returned.
        Set<String> idSet = getViewableCodestationProjectResourceIdsForUser(); 
        // The id count sizes the security placeholders; for example, three viewable ids give a
        // statement with three id parameters.
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
        
        return super.restoreAllForSQLQuery(sql, CodestationProject[].class, idSet);
    }
    
    
    public CodestationProject restoreForName(String name) throws PersistenceException {
        // Blank names are rejected before any query, and the name is trimmed so that it matches
        // the value setName stores.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        Set<String> idSet = getViewableCodestationProjectResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME, idSet.size());
        
        // The result can be null, either because no project has the name or because the matching
        // one is not among the viewable ids.
        return restoreSingleForSQLQuery(sql, name.trim(), idSet);
    }
    
    
    public CodestationProject restoreForResourceId(String resourceId) throws PersistenceException {
        // This query is not restricted by viewable ids; permission is checked on the restored
        // object afterwards.
        String sql = super.getStatement(RESTORE_FOR_RESOURCE_ID);
        
        CodestationProject project = super.restoreSingleForSQLQuery(sql, resourceId);
        
        // Returns null instead of throwing when the user lacks CODESTATION_VIEW on the project.
        return Authority.getInstance().hasPermission(project, UBuildAction.CODESTATION_VIEW) ? project : null;
    }
    
    
    public CodestationCompatibleProjectSummary[] restoreAllCodestationLikeName(String name) 
    throws PersistenceException {

        List<CodestationCompatibleProjectSummary> summaryList = new ArrayList<CodestationCompatibleProjectSummary>();
       
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            // Query for resource ids that are accessible by user and get appropriate sql statement
            Set<String> idSet = getViewableCodestationProjectResourceIdsForUser();
            // The name is bound as given, with no wildcard conversion, so the caller supplies any
            // LIKE pattern.
            String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_CODESTATION_LIKE_NAME, idSet.size());

            // Get a statement and set parameters
            pstmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Parameter 1 is the name, and the viewable ids are bound from index 2 onward.
            pstmt.setString(1, name);
            DaoSqlHelper.setStringCollection(pstmt, 2, idSet);
            
            // Get the results
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Rows are mapped by column position; see restoreCodestationSummary for the
                // expected order.
                CodestationCompatibleProjectSummary summary = this.restoreCodestationSummary(rs);
                summaryList.add(summary);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Codestation project summaries from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        // Convert list to an array
        CodestationCompatibleProjectSummary[] result = new CodestationCompatibleProjectSummary[summaryList.size()];
        summaryList.toArray(result);

        return result;
    }
    
    
    public CodestationCompatibleProjectSummary[] restoreAllAnthillLikeName(String name) 
    throws PersistenceException {

        // Create the list of summaries to return
        List<CodestationCompatibleProjectSummary> summaryList = new ArrayList<CodestationCompatibleProjectSummary>();
       
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            // Anthill projects are filtered with the base class's viewable-project parameters
            // instead of the Codestation id set.
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            
            // No parameter count is passed here, unlike the Codestation variant.
            String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_ANTHILL_LIKE_NAME);

            // Get a statement and set parameters
            pstmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            pstmt.setString(1, name);
            DaoSqlHelper.setStringCollection(pstmt, 2, securityParams);
            
            // Get the results
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Rows are mapped by column name into anthill summaries.
                CodestationCompatibleProjectSummary summary = this.restoreAnthillSummary(rs);
                summaryList.add(summary);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring project summaries from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        // Convert list to an array
        CodestationCompatibleProjectSummary[] result = new CodestationCompatibleProjectSummary[summaryList.size()];
        summaryList.toArray(result);

        return result;
    }
    
    
    @Override
    public CodestationProject restore(Long id) throws PersistenceException {
        CodestationProject project = 
            super.restoreSingleForQuery("RESTORE", id);
        
        return project;
    }
    
    
    @Override
    public CodestationProject restore(ResultSet rs) throws PersistenceException {
        CodestationProject result = null;        
        
        try {
            // Only the first row is read; with no rows the method returns null.
            if (rs.next()) {
                // Restore values from result set
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");                
                String resourceId = rs.getString("RESOURCE_ID");

                // Instantiate and populate object
                result = new CodestationProject();
                result.setId(id);
                result.setVer(version);
                // Fields are assigned directly, so restoring does not call setDirty or
                // updateResourceName.
                result.name = name;
                result.description = description;
                
                // Set up a lazy load list for Project properties
                GenericNonPersistentDelegate delegate =
                    new GenericNonPersistentDelegate(CodestationProject.class,
                            "restorePropertyListForProject", 
                            new Class[] {Handle.class},
                            Handle.valueOf(result));
                // Properties are not read by this query; the lazy list loads them when the
                // project's properties are used.
                result.properties = new LazyPersistentArrayList<Property>(delegate, result); 
                
                // Set resource ID from the restored dao object
                result.setSecurityResourceId(resourceId);
            }
            
            return result;
        }
        catch (Exception e) {
            // Any failure, including a SQL error or a failed reflective setup, is wrapped as
            // PersistenceException.
            throw new PersistenceException("Error restoring project from database", e);
        }        
    }
    
    
    public CodestationCompatibleProjectSummary restoreAnthillSummary(ResultSet rs)
    throws PersistenceException {
        
        CodestationCompatibleProjectSummary result = null;

        try {
            // JDBC getLong yields 0 for SQL NULL, so missing ids arrive as 0, not null.
            Long profileId = rs.getLong("PROFILE_ID");
            Long projectId = rs.getLong("PROJECT_ID");
            Long lcmId = rs.getLong("LCM_ID");
            String name = rs.getString("PROJECT_NAME");
            String type = "anthill";

            // Constructor order is profile id, type, name, project id, lifecycle-model id.
            result = new CodestationCompatibleProjectSummary(
                    profileId, type, name, projectId, lcmId);
            
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring project summary from the database", e);
        }
    }


    public CodestationCompatibleProjectSummary restoreCodestationSummary(ResultSet rs)
    throws PersistenceException {
        
        CodestationCompatibleProjectSummary result = null;
        
        try {
            // Positional columns: 1 is the Codestation id, 2 the lifecycle-model id, 3 the name;
            // the select must list them in this order.
            int col = 0;
            Long codestationId = rs.getLong(++col);
            Long lcmId = rs.getLong(++col);
            String name = rs.getString(++col);
            String type = "codestation";
            
            // Codestation summaries carry a null project id, unlike anthill ones.
            result = new CodestationCompatibleProjectSummary(
                    codestationId, type, name, null, lcmId);
            
            return result;
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Codestation summary from the database", e);
        }
    }
    
    
    @Override
    public void update(CodestationProject target) throws PersistenceException {
        CodestationProject myTarget = target;
        long id = target.getId();
        String name = myTarget.getName();
        
        // Get version id, for optimistic locking
        long oldVer = target.getVer();
        // For example, a target at version 4 writes version 5, but only where the stored version
        // is still 4.
        long newVer = oldVer + 1;
        
        // Permission is checked before the name check or any SQL runs.
        Authority.getInstance().assertPermission(target, 
                UBuildAction.PROJECT_EDIT);
        
        PreparedStatement pstmt = null;
        int updateCount = 0;
        try {
            // Check for existing name
            checkNameConflict(target);
            
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Placeholder order is new version, name, description, then id and old version for the
            // WHERE clause.
            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setString(++col, myTarget.getDescription());
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);
            updateCount = pstmt.executeUpdate();
            
            // Check for concurrent modification
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // If we passed throws then update the true version of the
            // incoming object for optimistic versioning.
            target.setVer(newVer);
            
            // Store the property list
            Collection<Property> properties = myTarget.getProperties();
            if (properties != null) {
                // Property rows are replaced only after the project row update succeeds.
                storeProjectProperties(id, properties);               
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Codestation project in database.  Please check your permissions.", e);
        }
        finally {
            close(pstmt);
        }
    }   
    
    
    @Override
    public void delete(CodestationProject target) throws PersistenceException {        
        // Needs PROJECT_EDIT before the row is removed.
        Authority.getInstance().assertPermission(target, 
                UBuildAction.PROJECT_EDIT);
        super.delete(target);  
        
        // The security resource is removed after the row, through the security resource factory.
        SecurityResource resource = target.getSecurityResource();
        
        SecurityConfiguration.getResourceFactory()
            .deleteResource(resource);
    }
    
    
    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        NamedHandle result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null id returns null without running a query.
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_NAMED_HANDLE));
                stmt.setLong(1, id);
                
                rs = stmt.executeQuery();
                if (rs.next()) {
                    String name = rs.getString("NAME");
                    // The id comes from the row, not from the argument, via the helper's Long
                    // reader.
                    Long rid = DaoSqlHelper.readLong(rs, "ID");
                    result = new NamedHandle(CodestationProject.class, rid, name);
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }


    /**
     * @param filter name pattern, property filters and paging to apply
     * @return the matching page of viewable projects
     * @throws PersistenceException
     */
    public QueryResult<CodestationProject> restoreCodestationWithFilter(
            CodestationProjectQueryFilter filter)
    throws PersistenceException {
        // restore the set of resource ids which are visible
        Set<String> idSet = getViewableCodestationProjectResourceIdsForUser();
        
        // The id count sizes the security placeholders, as in restoreAll.
        String statement = getStatementWithSecurityParameters(
                RESTORE_WITH_FILTER, idSet.size());
        
        List<Object> params = new ArrayList<Object>();
        // The id set is the first parameter, so the security placeholders are filled before any
        // filter parameters.
        params.add(idSet);
        
        List<String> wfFilters = new ArrayList<String>();
        
        // An empty pattern or a lone "*" means no name filter at all.
        if (StringUtils.isNotEmpty(filter.getNamePattern())
                && !StringUtils.equals("*", filter.getNamePattern())) {
            // The pattern is lowercased before it is turned into a SQL LIKE pattern.
            String namePattern = filter.getNamePattern().toLowerCase();
            wfFilters.add(getStatement("WHERE_NAME_LIKE"));
            params.add(getSqlLikePatternForUserPattern(namePattern));
        }
        
        // Each property filter adds one clause and two parameters, key then value; for example, a
        // pattern "core*" with {env=prod} gives clauses [WHERE_NAME_LIKE, WHERE_PROP_IS] and
        // parameters [ids, pattern, "env", "prod"].
        if (!filter.getPropertyFilters().isEmpty()) {
            String propWhereSql = getStatement("WHERE_PROP_IS");
            for (Map.Entry<String, String> entry : filter.getPropertyFilters().entrySet()) {
                wfFilters.add(propWhereSql);
                params.add(entry.getKey());
                params.add(entry.getValue());
            }
        }
        
        // Clauses are joined with AND in the same order their parameters were added, which the
        // binding depends on.
        String filterSql = StringUtils.join(wfFilters, " AND ");
        if (StringUtils.isNotEmpty(filterSql)) {
            // The leading " AND " makes the filter extend the statement's existing condition; with
            // no filters the text stays empty.
            filterSql = " AND " + filterSql;
        }
        
        // The @FILTER@ token in the statement text is replaced by the built clause text, or by
        // nothing.
        statement = statement.replace("@FILTER@", filterSql);

        // Paging uses the filter's rows per page and page number.
        return restoreQueryResultForQuery(statement, filter.getRowsPerPage(), filter.getPageNumber(), 
                params);
    }
    
    
    /*
     * Persistent Property Helper Methods
     */
    
    /**
     * Restore the properties for a given project
     * @param projectHandle handle of the specified project
     * @return
     * @throws PersistenceException
     */
    public List<Property> restorePropertyListForProject(Handle projectHandle)
    throws PersistenceException {
        List<Property> result = new ArrayList<Property>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // assert permission
        Authority.getInstance().assertPermission(projectHandle, UBuildAction.PROJECT_VIEW);
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PROPERTIES_FOR_PROJECT));
            stmt.setLong(1, projectHandle.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String value = rs.getString("VALUE");
                
                // Values live in VALUE, or in the LONG_VALUE CLOB when VALUE is null; this matches
                // the 255 limit used when they are stored.
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                
                Property property = new Property(name);
                // Description and value are injected through field metadata, not through Property
                // methods.
                ClassMetaData<Property> cmd = 
                    ClassMetaData.get(Property.class);
                FieldMetaData fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(property, description);
                fmd = cmd.getFieldMetaData("value");
                fmd.injectValue(property, value);

                // Called after both fields are injected, so the recorded original state includes
                // them.
                property.storeOriginalState();
                result.add(property);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring properties for a build life!", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    
    /**
     * Store the incoming property list in the database
     * @param projectId project ID
     * @param properties property list
     * @throws PersistenceException
     */
    private void storeProjectProperties(long projectId, Collection<Property> properties)
        throws PersistenceException {
        PreparedStatement stmt = null;
        log.trace("propList:" + properties.size());

        try {
            // Clean up existing properties
            stmt = getConnection().prepareStatement(getStatement(DELETE_PROPERTIES_FOR_PROJECT));
            stmt.setLong(1, projectId);
            stmt.execute();
            // The delete statement is closed before the variable is reused for the insert
            // statement.
            close(stmt);
            
            // Store all of the properties from the property list
            stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY));
            for (Property target : properties) {
                if (log.isDebugEnabled()) {
                    log.debug("inserting:" + target.getName());
                }

                int col = 0;
                stmt.setLong(++col, projectId);
                stmt.setString(++col, target.getName());
                stmt.setString(++col, target.getDescription());
                // The value goes through the helper with a 255 limit; its return value is the next
                // column index.
                col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, target.getValue(), 255);
                stmt.executeUpdate();
                // Each property's original state is recorded right after its row is inserted.
                target.storeOriginalState();
            }
            close(stmt);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }    
    
    
    /**
     * Get the set of resource Ids for CodestationProject objects accessible by the logged-in user
     * 
     * @throws PersistenceException
     * 
     * @return Set containing resource Ids
     */
    private Set<String> getViewableCodestationProjectResourceIdsForUser() 
    throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_CODESTATION;
            UBuildAction action = UBuildAction.CODESTATION_VIEW;
            
            // Uses the DAO's user field, so the result reflects whoever that DAO was set up for.
            return helper.getResourceIdsAccessibleForUser(resourceType, action, this.user);
        }
        catch (com.torrotix.security.SecurityException e) {
            // The security layer's checked exception is converted so callers handle only
            // PersistenceException.
            throw new PersistenceException("Error getting Codestation project objects the user has access to", e);
        }
    }
    
    /**
     * Checks the object being saved for conflicting names.
     * 
     * @param project
     * @throws Exception
     */
    private void checkNameConflict(CodestationProject project) 
    throws Exception {
        String name = project.getName();
        
        // The lookup trims the name and only sees projects the user can view.
        CodestationProject conflict = restoreForName(name);
        // A match that equals the project itself is not a conflict, which lets update keep the
        // current name; renaming to a name held by a different project throws.
        if ((conflict != null) && (!conflict.equals(project))) {
            throw new IllegalArgumentException("A Codestation project already exists with name '" + name + "'");
        }
    }
    
}
