/*
 * Persists Project entities to SQL tables and reads them back, looking up each SQL text by key
 * through the DaoSql base class. Most bulk reads append the current user's view-permission
 * parameters to the statement, so only viewable projects come back. Insert and update first reject
 * a name already used by another project, then write the main row, then rewrite the property and
 * tag side tables only when those persistent collections are dirty, fixating them afterwards.
 * Updates use a version column for optimistic locking. restore(ResultSet) turns one row into a
 * Project per call and attaches a lazy property list that later calls back into
 * restoreAllPropertiesForProject.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateUsageQueryFilter;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateUsageQueryFilterQueryGenerator;
import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryResultsSorter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;

import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Statement texts are resolved by key through the inherited getStatement family; the constants
 * below are those keys, so each must match an entry the base class can find.
 */
public class ProjectDaoSql
    extends DaoSql<Project> {
    /**
     * The logger
     */
    private static Logger log = Logger.getLogger(ProjectDaoSql.class);

    // Constants:
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    private static final String RESTORE_LIKE_NAME = "RESTORE_LIKE_NAME";

    private static final String RESTORE_NAMED_HANDLE = "RESTORE_NAMED_HANDLE";

    private static final String RESTORE_ALL_IDS = "RESTORE_ALL_IDS";

    private static final String RESTORE_ALL_NAMED_HANDLES = "RESTORE_ALL_NAMED_HANDLES";

    private static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";

    private static final String RESTORE_ALL_INACTIVE = "RESTORE_ALL_INACTIVE";
    
    private static final String RESTORE_ALL_FOR_TEMPLATE = "RESTORE_ALL_FOR_TEMPLATE";

    private static final String RESTORE_FOR_PROJECT_PROPERTY = "RESTORE_FOR_PROJECT_PROPERTY";

    private static final String RESTORE_FOR_RESOURCE_ID = "RESTORE_FOR_RESOURCE_ID";

    /**
     * The key text differs from the constant's name; lookups use the string value.
     */
    private static final String RESTORE_PROJECT_PROPERTIES = "RESTORE_ALL_PROJECT_PROPERTIES_FOR_PROJECT";

    private static final String INSERT_PROJECT_PROPERTY = "INSERT_PROJECT_PROPERTY";
    
    private static final String DELETE_ALL_PROJECT_PROPERTIES = "DELETE_ALL_PROJECT_PROPERTIES";
    
    private static final String PROJECT_SUMMARY = "PROJECT_SUMMARY";
    
    private static final String PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_NAME = "PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_NAME";
    
    private static final String PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_DESCRIPTION = "PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_DESCRIPTION";
    
    private static final String PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_NAME = "PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_NAME"; 
    
    private static final String PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_DESCRIPTION = "PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_DESCRIPTION";
    
    private static final String RESTORE_ALL_TAGS = "RESTORE_ALL_TAGS"; 
    
    private static final String RESTORE_ALL_TAGS_FOR_PROJECT = "RESTORE_ALL_TAGS_FOR_PROJECT";
    
    private static final String INSERT_PROJECT_TAG = "INSERT_PROJECT_TAG";
    
    private static final String DELETE_PROJECT_TAG = "DELETE_PROJECT_TAG";

    private static final String RESTORE_ALL_ACTIVE_WITH_FILTER = "RESTORE_ALL_ACTIVE_WITH_FILTER";

    /**
     * Limit handed to the DaoSqlHelper short/long setters when property values are stored; on
     * read, restoreProperty takes VALUE and falls back to the LONG_VALUE CLOB when VALUE is null.
     */
    public static final int SHORT_LONG_PROP_VALUE_TOGGLE = 255;


    // Public:
    @Override
    public void insert(Project project)
        throws PersistenceException {
        // Id and version are written as the caller set them; unlike update, no version increment
        // happens on insert.
        long id = project.getId();
        long ver = project.getVer();

        String name = project.getName();
        String description = project.getDescription();

        PreparedStatement pstmt = null;
        try {
            // Throws IllegalArgumentException if another project already has this name; being
            // unchecked, it passes through the RuntimeException catch unwrapped.
            checkNameConflict(project);
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);
            // Pre-incremented counter, so binding starts at 1; the binding order must match the
            // placeholders of the INSERT statement.
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            // The agent column is always bound as a null Long.
            Long agentId = null;
            DaoSqlHelper.setLong(pstmt, ++col, agentId);
            DaoSqlHelper.setLong(pstmt, ++col, project.templateHandle);
            pstmt.setString(++col, project.getSecurityResourceId());

            pstmt.executeUpdate();

            // Side tables are written after the main row exists, and each helper writes only when
            // its collection is dirty.
            storeAllProperties(project.getId(), project.propertyList);
            storeTags(project.getId(), project.tags);
        }
        catch (RuntimeException e) {
            // Unchecked exceptions are rethrown unchanged; only checked ones are wrapped in
            // PersistenceException below.
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error storing Project in database: " + e.getMessage());
            ex.initCause(e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(pstmt);
        }
    }


    @Override
    public Project restore(Long id)
        throws PersistenceException {
        // Single lookup by id through the RESTORE statement; no security parameters are bound
        // here.
        Project project = super.restoreSingleForQuery("RESTORE", id);

        return project;
    }


    @Override
    public Project[] restoreAll()
        throws PersistenceException {
        // The statement gets slots for the security parameters, which restoreAllForSQLQuery then
        // binds from the list below.
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL");
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();

        return super.restoreAllForSQLQuery(sql, Project[].class, securityParams);
    }

    public List<Long> restoreAllIds()
            throws PersistenceException {
        // Returns an empty list when no viewable project exists.
        List<Long> idList = new ArrayList<Long>();

        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_IDS);
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(sql);
            
            // The security parameters are the only placeholders, so they are bound from index 1.
            DaoSqlHelper.setStringCollection(stmt, 1, securityParams);
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                // get the id
                Long id = rs.getLong("ID");
                // Only ids are read, so this is lighter than restoreAll when callers need no
                // Project objects.
                if (id != null) {
                    idList.add(id);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring project ids : " + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }

        return idList;
    }

    public Project[] restoreAllActive()
        throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_ACTIVE);

        return super.restoreAllForSQLQuery(sql, Project[].class, securityParams);
    }


    public Project[] restoreAllInactive()
        throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_INACTIVE);

        return super.restoreAllForSQLQuery(sql, Project[].class, securityParams);
    }


    /**
     * Name and value are bound before the security parameters, in that order.
     */
    public Project[] restoreForProjectProperty(String name, String value)
        throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_PROJECT_PROPERTY);
        return super.restoreAllForSQLQuery(sql, Project[].class,
                name, value, securityParams);
    }


    public Project restoreForResourceId(String resourceId)
        throws PersistenceException {
        // No security parameters are put into this SQL; visibility is instead checked on the
        // restored project below.
        String sql = super.getStatement(RESTORE_FOR_RESOURCE_ID);
        Project project = super.restoreSingleForSQLQuery(sql, resourceId);
        // Returns null, not an exception, when the user lacks PROJECT_VIEW on the found project.
        return Authority.getInstance().hasPermission(project, UBuildAction.PROJECT_VIEW) 
            ? project : null;
    }


    @Override
    public Project restore(ResultSet rs)
        throws PersistenceException {
        // Reads at most one row per call and returns null once the cursor is exhausted; callers
        // loop until null to read every row.
        Project result = null;
        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");

                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                // The stored column is INACTIVE, so the flag is inverted into isActive.
                boolean isActive = !DaoSqlHelper.readBoolean(rs, "INACTIVE");
                Handle templateHandle = DaoSqlHelper.readHandle(rs, ProjectTemplate.class, "PROJECT_TEMPLATE_ID");
                String resourceId = rs.getString("RESOURCE_ID");
                
                result = new Project();
                result.setId(id);
                result.setVer(version);
                result.name = name;
                result.description = description;
                result.isActive = isActive;
                result.templateHandle = templateHandle;
                result.setSecurityResourceId(resourceId);

                // Properties are not loaded here; the list is given a delegate naming
                // restoreAllPropertiesForProject with this project as argument, so property rows
                // are read only when the list is first used.
                result.propertyList = new LazyPersistentArrayList<ProjectProperty>(
                        new GenericNonPersistentDelegate(
                                Project.class, "restoreAllPropertiesForProject", 
                                new Class[] {Project.class},
                                result));
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error restoring project from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }

        // Tags are not set here; they are read separately through restoreAllTagsForProject.
        return result;
    }


    /**
     * Returns a list of projects for the given query filter.
     * 
     * @param queryFilter The query filter.
     * @return List of Projects matching the filter or empty list.
     * @throws SQLException
     */
    public List<Project> restoreWithFilter(ProjectQueryFilter queryFilter)
        throws SQLException, PersistenceException {
        // Stays empty if no row matches.
        List<Project> resultList = new ArrayList<Project>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            ProjectQueryFilterQueryGenerator queryGenerator =
                new ProjectQueryFilterQueryGenerator(queryFilter);
            String query = queryGenerator.generateQuery();
            // Ids of projects the logged-in user may view, taken from SecurityHelper for
            // PROJECT_VIEW.
            Set<String> idSet = getViewableProjectTemplateResourceIdsForUser();
            // The generated query gets one placeholder per viewable id, so its parameter count
            // depends on this set's size.
            String sql = super.getSqlWithSecurityParameters(query, idSet.size());
            
            stmt = getConnection().prepareStatement(sql);
            List<Object> secResourceList = new ArrayList<Object>(Arrays.asList(idSet));
            super.setParameters(stmt, secResourceList);
            
            String tagValue = null;
            
            // Filter values are bound after the security ids. Example: three viewable ids, filters
            // NAME="api" then DESCRIPTION="x" give "%api%" at 4, "%x%" at 5, and "%api%" again at
            // 6.
            int index = 1 + idSet.size();
            List <FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                // Wrapping in % gives a contains match for LIKE, e.g. "core" becomes "%core%".
                String queryValue = '%' + value + '%';
                // The NAME filter value is kept so it can be bound a second time after all filter
                // columns; the generated query must then hold that extra placeholder.
                if (filterColumn.getColumn().equals(SortColumn.NAME)) {
                    tagValue = queryValue; 
                }
                DaoSqlHelper.setString(stmt, index++, queryValue);
            }
            // The extra binding is added only when a NAME filter was present and non-blank.
            if (StringUtils.isNotBlank(tagValue)) {
                DaoSqlHelper.setString(stmt, index++, tagValue);
            }

            rs = stmt.executeQuery();
            Project target;
            // restore(rs) advances the cursor itself, so this loop reads each row exactly once.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            // Sorting is done in memory after the fetch, following the filter's sort settings.
            QueryResultsSorter.sort(resultList, queryFilter);
        }
        catch (Exception e) {
            // Every exception, unchecked ones included, is wrapped here, unlike insert and update.
            throw new PersistenceException("Error restoring Projects from database", e);
        }
        finally {
            close(rs, stmt);
        }

        return resultList;
    }


    @Override
    public void update(Project project)
        throws PersistenceException {
        if (project == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        // Edit permission is asserted before any database work.
        Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_EDIT);

        long id = project.getId();

        String name = project.getName();
        String description = project.getDescription();

        // Optimistic locking: the UPDATE writes newVer only where id and oldVer still match.
        // Example: a project read at version 4 writes version 5; if another writer already moved
        // it to 5, no row matches.
        long oldVer = project.getVer();
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;
        try {
            checkNameConflict(project);
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            pstmt.setLong(++col, newVer); // ver
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            Long agentId = null;
            DaoSqlHelper.setLong(pstmt, ++col, agentId);
            DaoSqlHelper.setLong(pstmt, ++col, project.templateHandle);
            // isActive is stored inverted, 1 meaning inactive, matching the read in
            // restore(ResultSet).
            pstmt.setLong(++col, project.isActive() ? 0 : 1);
            pstmt.setLong(++col, id); // id
            pstmt.setLong(++col, oldVer); // oldver

            updateCount = pstmt.executeUpdate();
            if (updateCount == 0) {
                // Zero updated rows means the row changed since it was read, or no longer exists.
                throw new ConcurrentModificationException();
            }
            // The in-memory version is bumped only after the database accepted the update, so a
            // failed update leaves the object at its old version.
            project.setVer(newVer);

            // Runs after the version change, so a failure here leaves the main row already updated
            // within the current connection.
            storeAllProperties(project.getId(), project.propertyList);
            storeTags(project.getId(), project.tags);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error updating project in database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(pstmt);
        }
    }


    @Override
    public void delete(Project target)
            throws PersistenceException {
        Authority.getInstance().assertPermission(target, UBuildAction.PROJECT_EDIT);
        // Property rows are removed before the project row itself is deleted by the base class.
        deleteAllProperties(target.getId());
        super.delete(target);
        // The project's security resource is removed after the database row.
        SecurityResource resource = target.getSecurityResource();
        SecurityConfiguration.getResourceFactory().deleteResource(resource);
    }
    
    public Project restoreForName(String name)
            throws PersistenceException {
        // Blank names are rejected with IllegalArgumentException; surrounding whitespace is
        // trimmed before binding.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME);
        // Returns a single project through the shared RESTORE_FOR_NAME statement, limited to
        // projects the user may view.
        return super.restoreSingleForSQLQuery(sql, name.trim(), securityParams);
    }

    public Project[] restoreAllForName(String name)
            throws PersistenceException {
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_FOR_NAME);
        // Same statement as restoreForName but returns every matching row as an array.
        return super.restoreAllForSQLQuery(sql, Project[].class,
                name.trim(), securityParams);
    }

    public Project[] restoreAllLikeName(String name)
            throws PersistenceException {
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_LIKE_NAME);
        // The name is bound trimmed without % wrapping, so any pattern characters come from the
        // stored statement or the caller.
        return super.restoreAllForSQLQuery(sql, Project[].class, name.trim(), securityParams);
    }

    public NamedHandle restoreNamedHandle(Long id)
        throws PersistenceException {
        // Null ids are rejected up front with IllegalArgumentException.
        if (id == null) {
            throw new IllegalArgumentException("The parameter id must be non-null.");
        }

        NamedHandle result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (id != null) {
            try {
                // This lookup binds only the id; no security parameters are applied.
                stmt = getConnection().prepareStatement(getStatement(RESTORE_NAMED_HANDLE));
                stmt.setLong(1, id);
    
                rs = stmt.executeQuery();
                // Returns null when no project has this id.
                if (rs.next()) {
                    String name = rs.getString("NAME");
                    result = new NamedHandle(Project.class, id, name);
                }
            }
            catch (SQLException e) {
                String message = "Error restoring object from database: " + e.getMessage();
                log.error(message, e);
                throw new PersistenceException(message, e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }


    public NamedHandle[] restoreAllNamedHandles()
        throws PersistenceException {
        NamedHandle[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            List<String> securityParams = getParametersForViewableProjectSecurityCheck();
            String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_NAMED_HANDLES);
            stmt = getConnection().prepareStatement(sql);
            // The security parameters are the only placeholders, bound from index 1.
            DaoSqlHelper.setStringCollection(stmt, 1, securityParams);

            rs = stmt.executeQuery();
            List<NamedHandle> resultList = new ArrayList<NamedHandle>();
            // Only ID and NAME are read, so handles are built without loading full Project
            // objects.
            while (rs.next()) {
                Long id = rs.getLong("ID");
                String name = rs.getString("NAME");
                resultList.add(new NamedHandle(Project.class, id, name));
            }
            // Returns an empty array, not null, when no row matches.
            result = new NamedHandle[resultList.size()];
            resultList.toArray(result);
        }
        catch (SQLException e) {
            String message = "Error restoring Projects from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    
    public Project[] restoreAllForTemplate(Handle handle) 
            throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_FOR_TEMPLATE);
        // The template handle is bound before the security parameters.
        return restoreAllForSQLQuery(sql, Project[].class, handle, securityParams);
    }

    
    public Project[] restoreAllForTemplateUsageWithFilter(ProjectTemplateUsageQueryFilter queryFilter, Long id) 
            throws PersistenceException {
        List<Project> resultList = new ArrayList<Project>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            ProjectTemplateUsageQueryFilterQueryGenerator queryGenerator =
                new ProjectTemplateUsageQueryFilterQueryGenerator(queryFilter, id);
            String query = queryGenerator.generateQuery();
            stmt = getConnection().prepareStatement(query);
            
            // Binding starts at 1 because the generated query has no security placeholders; each
            // filter value becomes a %value% contains pattern.
            int index = 1;
            List <FilterColumn> filterColumns = queryFilter.getFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                String queryValue = '%' + value + '%';
                DaoSqlHelper.setString(stmt, index++, queryValue);
            }
            
            rs = stmt.executeQuery();
            Project target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            // Results are sorted in memory after being read.
            QueryResultsSorter.sort(resultList, queryFilter);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Projects from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // Converted to an array after the connection objects are closed in finally.
        Project[] result = new Project[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    public Project[] restoreAllForPlugin(Handle handle) 
        throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_FOR_PLUGIN");
        // The plugin handle is bound before the security parameters; the key is a literal rather
        // than a constant.
        return restoreAllForSQLQuery(sql, Project[].class, handle, securityParams);
    }

    public List<ProjectProperty> restoreAllPropertiesForProject(Project project)
        throws PersistenceException {
        if (project == null) {
            throw new IllegalArgumentException("The parameter project must be non-null.");
        }
        // A project without an id is rejected, since its properties are looked up by id.
        if (project.getId() == null) {
            throw new IllegalArgumentException("The parameter project must have a non-null id.");
        }
        
        // View permission is asserted before any property is read.
        Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);

        List<ProjectProperty> result = new ArrayList<ProjectProperty>();
        long id = project.getId();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_PROJECT_PROPERTIES));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            ProjectProperty target = null;
            // restoreProperty reads one row per call and returns null at the end; each property
            // gets this project as owner.
            while ((target = restoreProperty(rs)) != null) {
                target.setOwner(project);
                result.add(target);
            }
        }
        catch (SQLException e) {
            String message = "Error retreiving project properties from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(rs, stmt);
        }

        // Empty list when the project has no properties.
        return result;
    }


    public ProjectProperty restoreProperty(ResultSet rs)
        throws PersistenceException {
    
        if (rs == null) {
            throw new IllegalArgumentException("The parameter rs must be non-null.");
        }
        
        ProjectProperty result = null;
        try {
            // Reads at most one row; null is returned once no rows remain.
            if (rs.next()) {
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String value = rs.getString("VALUE");
                // Values are kept either in the short VALUE column or in the LONG_VALUE CLOB; a
                // null VALUE means the long column holds the text.
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                // Any nonzero SECURE value marks the property as encrypted.
                boolean secure = rs.getInt("SECURE") != 0;
                if (secure) {
                    try {
                        // Secure values are decrypted after reading; failure becomes an unchecked
                        // PersistenceRuntimeException, which the SQLException catch below does not
                        // intercept.
                        value = CryptStringUtil.decrypt(value);
                    }
                    catch (GeneralSecurityException e) {
                        throw new PersistenceRuntimeException("Unable to restore secure project project", e);
                    }
                }
                
                // Description, value and secure flag are written directly into fields through
                // ClassMetaData rather than through setters.
                ClassMetaData<ProjectProperty> cmd = ClassMetaData.get(ProjectProperty.class);
                result = new ProjectProperty(name);
                cmd.injectFieldValue(result, "description", desc);
                cmd.injectFieldValue(result, "value", value);
                cmd.injectFieldValue(result, "secure", secure);
                
                // Records the just-loaded state as the property's baseline.
                result.storeOriginalState();
            }
        }
        catch (SQLException e) {
            String message = "Error restoring project property from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        
        return result;
    }


    public List<Project> restoreAllActiveWithFilter(String filter) 
        throws PersistenceException {
        List<String> securityParams = getParametersForViewableProjectSecurityCheck();
        String sql = super.getStatementWithSecurityParameters(RESTORE_ALL_ACTIVE_WITH_FILTER);
        // The trimmed filter is bound three times, then the security parameters; a null filter
        // fails at trim(). The returned list is fixed-size, backed by the array.
        return Arrays.asList(super.restoreAllForSQLQuery(sql, Project[].class,
                filter.trim(), filter.trim(), filter.trim(), securityParams));
    }
    

    public Set<String> restoreAllTags()
            throws PersistenceException {
    // TreeSet keeps the tags sorted and drops duplicates; blank tags are skipped below.
    Set<String> tags = new TreeSet<String>();
        String sql = super.getStatement(RESTORE_ALL_TAGS);
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String tag = rs.getString("TAG");
                if (!StringUtils.isBlank(tag)) {
                    tags.add(tag);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring tags : " + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }

        return tags;
    }

    public Set<String> restoreAllTagsForProject(Handle projectHandle) 
            throws PersistenceException {
        // A persistent set is returned so later changes can be tracked for storeTags.
        PersistentHashSet<String> tags = new PersistentHashSet<String>();
        String sql = super.getStatement(RESTORE_ALL_TAGS_FOR_PROJECT);
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The handle is dereferenced only to obtain the project id for binding.
            Project project = (Project) projectHandle.dereference();
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, project.getId());
            rs = stmt.executeQuery();

            while (rs.next()) {
                String tag = rs.getString("TAG");
                if (!StringUtils.isBlank(tag)) {
                    tags.add(tag);
                }
            }
            // Fixating after loading makes the tags read from the database the baseline, so
            // storeTags later writes only changes made after this point.
            tags.fixate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring tags for project : " + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }

        return tags;
    }

    private void storeTags(long projectId, PersistentSet<String> tagSet)
            throws PersistenceException {
        // Does nothing unless the set exists and has changes since its last fixate.
        if (tagSet != null && tagSet.isDirty()) {
            Set<String> newEntries = tagSet.getInsertedSet();
            Set<String> deletedEntries = tagSet.getDeletedSet();

            PreparedStatement stmt = null;
            try {
                // The inner try closes the insert statement before the same variable is reused for
                // deletes.
                try {
                    stmt = getConnection().prepareStatement(getStatement(INSERT_PROJECT_TAG));
                    for (String newEntry : newEntries) {
                        int col = 0;
                        // One INSERT per added tag, each bound with the project id and the tag.
                        stmt.setLong(++col, projectId);
                        stmt.setString(++col, newEntry);
    
                        stmt.executeUpdate();
                    }
                }
                finally {
                    close(stmt);
                }
                
                stmt = getConnection().prepareStatement(getStatement(DELETE_PROJECT_TAG));

                // One DELETE per removed tag, bound the same way as inserts.
                for (String deletedEntry : deletedEntries) {
                    int col = 0;
                    stmt.setLong(++col, projectId);
                    stmt.setString(++col, deletedEntry);

                    stmt.executeUpdate();
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e);
            }
            finally {
                close(stmt);
            }

            // Fixated only after all inserts and deletes succeed; if one fails, the set stays
            // dirty.
            tagSet.fixate();
        }
    }

    private void deleteAllProperties(long projectId)
            throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(DELETE_ALL_PROJECT_PROPERTIES));
            stmt.setLong(1, projectId);
            // Removes every property row of the project in one statement.
            stmt.execute();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing project properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }

    private void storeAllProperties(Long projectId, PersistentList<ProjectProperty> propList)
            throws PersistenceException {

        // Dirty lists are stored by deleting all existing rows and reinserting the whole list, not
        // by per-item changes.
        if (propList != null && propList.isDirty()) {
            deleteAllProperties(projectId);
        
            PreparedStatement stmt = null;
            try {
                // An empty dirty list therefore just clears the project's properties.
                if (!propList.isEmpty()) {
                    stmt = getConnection().prepareStatement(getStatement(INSERT_PROJECT_PROPERTY));
                    for (ProjectProperty target : propList) {
                        int col = 0;
                        stmt.setLong(++col, projectId);
                        stmt.setString(++col, target.getName());
                        stmt.setString(++col, target.getDescription());
                        
                        if (target.isSecure()) {
                            // The helper binds the secure value into the value columns and returns
                            // the last column index used, so col continues from there.
                            col = DaoSqlHelper.setShortAndLongSecureValues(
                                stmt, 
                                ++col, 
                                target.getValue(), 
                                SHORT_LONG_PROP_VALUE_TOGGLE);
                        }
                        else {
                            col = DaoSqlHelper.setShortAndLongValues(
                                stmt, 
                                ++col, 
                                target.getValue(), 
                                SHORT_LONG_PROP_VALUE_TOGGLE);
                        }
                        
                        // The secure flag goes after the value columns, read back in
                        // restoreProperty as SECURE.
                        stmt.setInt(++col, target.isSecure() ? 1 : 0);
                        
                        stmt.executeUpdate();
                    }
                }
            }
            catch (SQLException e) {
                throw new PersistenceException("Error storing project property in database", e);
            }
            finally {
                close(stmt);
            }
            // Fixated only after every row was written; a failure above leaves the list dirty.
            propList.fixate();
        }
    }
    
    
    //-------------------------------------------------------------------------------------
    // Private:
    /**
    * Gets a set of resource IDs of projects that the user
    * (the one that is currently logged in) is allowed to view.
    */
   private Set<String> getViewableProjectTemplateResourceIdsForUser()
           throws PersistenceException {
       try {
           SecurityHelper helper = new SecurityHelper();
           UBuildResourceType resourceType = UBuildResourceType.TYPE_PROJECT;
           UBuildAction action = UBuildAction.PROJECT_VIEW;
           // user is inherited state identifying the logged-in user whose PROJECT_VIEW access is
           // checked.
           return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
       }
       catch (com.torrotix.security.SecurityException e) {
           // The security exception is converted so callers deal only with PersistenceException.
           throw new PersistenceException("Error getting Project objects the user has access to", e);
       }
   }


    /**
     * Validates that names are unique for all projects.
     * throws IllegalArgumentException if a duplicate is found.
     *
     * @param project
     */
    private void checkNameConflict(Project project)
        throws Exception {
        String name = project.getName();
        // Uses restoreForName, so a blank name fails here with IllegalArgumentException and the
        // lookup covers only projects the user may view.
        Project conflict = restoreForName(name);
        // A match that equals the project being saved is not a conflict, so updating a project
        // without renaming it passes.
        if (conflict != null && !conflict.equals(project)) {
            throw new IllegalArgumentException(
                "A project already exists with name '" + name + "'");
        }
    }
}
