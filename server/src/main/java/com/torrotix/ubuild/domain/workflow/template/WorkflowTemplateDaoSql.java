/*
 * Stores and reads workflow templates, which the code also calls process templates, in SQL through
 * named statements fetched with getStatement. insert and update write the template row and then,
 * while holding the template's monitor, write its property list and lockable resource references;
 * update also guards the row with a version check. Writing a changed property list first carries
 * deletions, renames, default value changes and additions over to the values stored for the
 * template's workflows, and only then replaces the template's own property rows.
 * restore(ResultSet) maps one row per call and attaches lists built from delegates that name
 * restoreAllProperties, restoreAllLockResRefsForWorkflowTemplate and an artifact restore method.
 * The list, name, workflow definition and filter lookups return only templates whose resource ids
 * the current user may view.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateDaoSql;
import com.torrotix.ubuild.domain.property.ComputedPropertyTemplateState;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.query.FilterColumn;
import com.torrotix.ubuild.domain.query.QueryResultsSorter;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.persistence.GenericDelegate;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * The DaoSql base supplies getConnection, getStatement, the close helpers, setParameters and the
 * restoreSingle and restoreAll helpers that this class calls with its statement names and
 * parameters.
 */
public class WorkflowTemplateDaoSql extends DaoSql<WorkflowTemplate> {
    private static Logger log = Logger.getLogger(ProjectTemplateDaoSql.class);

    /**
     * Statement keys for getStatement; the restore methods below pass string literals with the
     * same text rather than these constants.
     */
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE"; 
    protected static final String RESTORE_ALL_BY_ORIGINATING = "RESTORE_ALL_BY_ORIGINATING"; 
    protected static final String RESTORE_ALL_ACTIVE_BY_ORIGINATING = "RESTORE_ALL_ACTIVE_BY_ORIGINATING"; 
    
    protected static final String RESTORE_ALL_PROPERTIES = "RESTORE_ALL_PROPERTIES";
    protected static final String DELETE_ALL_PROPERTIES = "DELETE_ALL_PROPERTIES";
    protected static final String INSERT_PROPERTY = "INSERT_PROPERTY"; 

    protected static final String DELETE_WORKFLOW_PROPERTY_VALUES = "DELETE_WORKFLOW_PROPERTY_VALUES";
    protected static final String INSERT_WORKFLOW_PROPERTY_VALUES = "INSERT_WORKFLOW_PROPERTY_VALUES";
    protected static final String UPDATE_WORKFLOW_PROPERTY_VALUES = "UPDATE_WORKFLOW_PROPERTY_VALUES";

    protected static final String UPDATE_WORKFLOW_PROPERTY_NAMES = "UPDATE_WORKFLOW_PROPERTY_NAMES";
    protected static final String UPDATE_BUILD_CONFIG_PROPERTY_NAMES = "UPDATE_BUILD_CONFIG_PROPERTY_NAMES";    
    
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME"; 
    protected static final String RESTORE_FOR_WORKFLOW_DEFINITION_ID = "RESTORE_FOR_WORKFLOW_DEFINITION_ID"; 
    
    private static final String RESTORE_LOCK_RES_REFS = "RESTORE_LOCK_RES_REFS";
    private static final String INSERT_LOCK_RES_REF = "INSERT_LOCK_RES_REF";
    private static final String DELETE_ALL_LOCK_RES_REFS = "DELETE_ALL_LOCK_RES_REFS";
    
    /**
     * Limit passed to DaoSqlHelper.setShortAndLongValues and setShortValue when a property value
     * is bound; restoreProperty reads the VALUE column and falls back to the LONG_VALUE CLOB when
     * VALUE is null.
     */
    protected static final int SHORT_LONG_PROP_VALUE_TOGGLE = 400;
    

    /**
     * The create permission is asserted before the try block, so a denial reaches the caller
     * without being wrapped in PersistenceException.
     */
    @Override
    public void insert(WorkflowTemplate template) 
        throws PersistenceException {

        long id = template.getId();
        long ver = template.getVer();
        String name = template.getName();
        String description = template.getDescription();
        
        PreparedStatement pstmt = null;

        Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);

        try {
            // A second template with the same name makes checkNameConflict throw
            // IllegalArgumentException, which the RuntimeException clause rethrows unchanged, so
            // the INSERT never runs.
            checkNameConflict(template);
            
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);

            // The bind order id, version, name, description, workflow definition id, originating
            // flag and resource id must match the parameter order of the INSERT statement.
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            DaoSqlHelper.setLong(pstmt, ++col, template.workflowDefHandle);            
            // Stored as 1 or 0; restore(ResultSet) turns it back into a boolean with
            // DaoSqlHelper.readBoolean.
            pstmt.setInt(++col, template.isOriginating ? 1 : 0);
            pstmt.setString(++col, template.getSecurityResourceId());

            pstmt.executeUpdate();
            
            // Both child lists are written while holding the template's monitor, so other code
            // that synchronizes on the same template cannot change them between the two writes.
            // Each store method writes nothing unless its list is non-null and dirty.
            synchronized (template) {
                this.storeAllProperties(template.getId(), template.propertyList);            
                this.storeAllLockResRefs(template.getId(), template.lockResRefList);
            }
            // This DAO writes no artifact deliver rows; the artifact list is only fixated here,
            // after the template row and child rows are stored.
            template.artifactDeliverList.fixate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error storing workflow template in database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(pstmt);
        }
    }

    @Override
    public WorkflowTemplate restore(Long id) 
    throws PersistenceException {

        // Loads by id alone: unlike the list, name and filter lookups, no viewable resource ids
        // are bound here.
        return super.restoreSingleForQuery("RESTORE", id);
    }

    @Override
    public WorkflowTemplate[] restoreAll() 
        throws PersistenceException {
        // The statement is built for as many security parameters as the user has viewable template
        // ids, and the set itself is then bound by restoreAllForSQLQuery.
        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();

        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL", idSet.size());
        return super.restoreAllForSQLQuery(sql, WorkflowTemplate[].class, idSet);
    }
    
    public WorkflowTemplate[] restoreAllActive() 
        throws PersistenceException { 

        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
        
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_ACTIVE", idSet.size());
       
        return super.restoreAllForSQLQuery(sql, WorkflowTemplate[].class, idSet);
    }

    /**
     * Advances the cursor one row per call and returns null once the rows run out, so callers such
     * as restoreWithFilter loop until null. INACTIVE is read and negated to give isActive.
     */
    @Override
    public WorkflowTemplate restore(ResultSet rs)
        throws PersistenceException {

        WorkflowTemplate result = null;

        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                boolean isOriginating = DaoSqlHelper.readBoolean(rs, "IS_ORIGINATING");
                boolean isActive = !DaoSqlHelper.readBoolean(rs, "INACTIVE");
                Handle workflowDefHandle = DaoSqlHelper.readHandle(rs, WorkflowDefinition.class, "WORKFLOW_DEFINITION_ID");
                String resourceId = rs.getString("RESOURCE_ID");
                
                result = new WorkflowTemplate(isOriginating);

                result.setId(id);
                result.setVer(version);
                result.name = name;
                result.description = description;
                result.workflowDefHandle = workflowDefHandle;
                result.isActive = isActive;
                result.setSecurityResourceId(resourceId);
                
                // None of the three lists reads its rows here; each is given a delegate that names
                // a restore method and its argument. The property and lock lists name a method
                // taking the template itself, while the artifact list names one taking the id.
                // Only the property list also receives the template as a second constructor
                // argument.
                result.propertyList = new LazyPersistentArrayList<WorkflowTemplateProperty>(
                        new GenericNonPersistentDelegate(WorkflowTemplate.class, 
                                "restoreAllProperties", new Class[] {WorkflowTemplate.class}, result), result);

                result.artifactDeliverList = new LazyPersistentArrayList<ArtifactDeliverPatterns>(
                        new GenericDelegate(ArtifactDeliverPatterns.class, 
                                "restoreAllForWorkflowTemplate", new Class[] {Long.class}, id));
                
                result.lockResRefList = new LazyPersistentArrayList<LockableResourceRef>(
                       new GenericNonPersistentDelegate(WorkflowTemplate.class, 
                            "restoreAllLockResRefsForWorkflowTemplate", new Class[] {WorkflowTemplate.class}, result));
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error restoring workflow template from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }

        return result;
    }
    
    /**
     * Optimistic update: the row is written only if its stored version still equals the object's
     * version, and a successful write increments it by one.
     */
    @Override
    public void update(WorkflowTemplate template) 
        throws PersistenceException {
        
        if (template == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        
        Authority.getInstance().assertPermission(template, UBuildAction.PROCESS_TEMPLATE_EDIT);

        long id = template.getId();
        String name = template.getName();
        String description = template.getDescription();
        long oldVer = template.getVer();
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;

        try {            
            checkNameConflict(template);
                        
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            DaoSqlHelper.setLong(pstmt, ++col, template.workflowDefHandle);            
            // Inverted on the way in: an active template writes 0 to the column that restore reads
            // as INACTIVE.
            pstmt.setInt(++col, template.isActive() ? 0 : 1);
            // The id and the old version are bound last, for the WHERE clause that makes the
            // version check.
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);

            updateCount = pstmt.executeUpdate();

            // No matching row means another writer already changed the version, or the row is
            // gone. Example: two users both load version 5; the first update moves the row to
            // version 6, and the second still binds oldVer 5, updates 0 rows and gets
            // ConcurrentModificationException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            synchronized (template) {
                this.storeAllProperties(template.getId(), template.propertyList);
                this.storeAllLockResRefs(template.getId(), template.lockResRefList);
            }
            
            template.artifactDeliverList.fixate();
            // The new version is set on the object only after the row and both child lists are
            // written, so a failure anywhere above leaves the object at its old version.
            template.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            String message = "Error updating workflow template in database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(pstmt);
        }
    }
    
    /**
     * The property rows and lock references are deleted before super.delete removes the template
     * row itself.
     */
    @Override
    public void delete(WorkflowTemplate template) 
        throws PersistenceException {      
        Authority.getInstance().assertPermission(template, UBuildAction.PROCESS_TEMPLATE_EDIT);

        deleteAllProperties(template.getId());  
        deleteAllLockResRefs(template.getId());
        super.delete(template);
    }

    /**
     * Searches for all WorkflowTemplate with originating = true.
     */
    public WorkflowTemplate[] restoreAllBuildProcessTemplates() 
        throws PersistenceException {

        // The 1 bound ahead of the security ids selects originating templates; the secondary
        // variants below bind 0 to the same statement.
        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_BY_ORIGINATING", idSet.size());

        return restoreAllForSQLQuery(sql, WorkflowTemplate[].class, 1, idSet);
    }
    
    /**
     * Same as restoreAllBuildProcessTemplates but with the statement that also limits results to
     * active templates.
     */
    public WorkflowTemplate[] restoreAllActiveBuildProcessTemplates() 
        throws PersistenceException {

        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_ACTIVE_BY_ORIGINATING", idSet.size());

        return restoreAllForSQLQuery(sql, WorkflowTemplate[].class, 1, idSet);
    }

    /**
     * Searches for all WorkflowTemplate with originating = false.
     */
    public WorkflowTemplate[] restoreAllSecondaryProcessTemplates() 
        throws PersistenceException {

        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_BY_ORIGINATING", idSet.size());

        return restoreAllForSQLQuery(sql, WorkflowTemplate[].class, 0, idSet);
    }
    
    public WorkflowTemplate[] restoreAllActiveSecondaryProcessTemplates() 
        throws PersistenceException {

        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_ALL_ACTIVE_BY_ORIGINATING", idSet.size());

        return restoreAllForSQLQuery(sql, WorkflowTemplate[].class, 0, idSet);
    }    

    /**
     * Restores the workflow template with a given name.
     * 
     * @param name  Used for name matching.  Not allowed to be blank.
     */
    public WorkflowTemplate restoreForName(String name)
            throws PersistenceException {

        // A blank name fails here with IllegalArgumentException. The name is trimmed before it is
        // bound, so " Nightly " looks up "Nightly".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_FOR_NAME", idSet.size());
        
        return super.restoreSingleForSQLQuery(sql, name.trim(), idSet);
    }
    
    /**
     * Restore the workflow template for a given workflow definition
     * @param workflowDefId 
     */
    public WorkflowTemplate restoreForWorkflowDefinition(Long workflowDefId) 
            throws PersistenceException {

        // The workflow definition id is bound first, followed by the viewable resource ids.
        Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
        String sql = super.getStatementWithSecurityParameters("RESTORE_FOR_WORKFLOW_DEFINITION_ID", idSet.size());
        return super.restoreSingleForSQLQuery(sql, workflowDefId, idSet);
    }

    /**
     * Searches for all WorkflowTemplates that match the filter
     */
    public List<WorkflowTemplate> restoreWithFilter(ProcessTemplateQueryFilter queryFilter) 
        throws PersistenceException {
        // Every exception, runtime ones included, is wrapped in PersistenceException here, unlike
        // the other methods, which rethrow runtime exceptions as they are.
        List<WorkflowTemplate>result = new ArrayList<WorkflowTemplate>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            //create the sql
            ProcessTemplateQueryFilterQueryGenerator queryGenerator = new ProcessTemplateQueryFilterQueryGenerator(queryFilter);
            String query = queryGenerator.generateQuery();
            Set<String> idSet = getViewableProcessTemplateResourceIdsForUser();
            String sql = super.getSqlWithSecurityParameters(query, idSet.size());

            // prepare the statement
            stmt = getConnection().prepareStatement(sql);
            // The whole id set goes in as one list element. The next index below assumes
            // setParameters used one position per id, from 1 up to the set's size.
            List<Object> secResourceList = new ArrayList<Object>(Arrays.asList(new Set[] { idSet }));
            super.setParameters(stmt, secResourceList);

            // Filter values are bound after the security ids. Example: with 3 viewable ids and
            // filter values "abc" and "x", positions 4 and 5 receive "%abc%" and "%x%", which
            // gives substring matches when the generated query compares them with LIKE.
            int index = 1 + idSet.size();
            List<FilterColumn>filterColumns = queryFilter.getFilterColumns();

            for (FilterColumn filterColumn : filterColumns) {
                String value = filterColumn.getValue();
                String queryValue = '%' + value + '%';

                DaoSqlHelper.setString(stmt, index++, queryValue);
            }
            
            //execute the query and then process all templates resulting from the filtered query
            rs = stmt.executeQuery();


            WorkflowTemplate target;

            while ((target = restore(rs)) != null) {
                result.add(target);
            }

            // Rows are first collected in query order and then sorted in memory according to the
            // filter.
            QueryResultsSorter.sort(result, queryFilter);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }  

    /**
     * Property rows are keyed by the owner's class name and id; deleteAllProperties and
     * INSERT_PROPERTY use the same pair. Only SQLException is wrapped here, while a
     * PersistenceException from restoreProperty propagates as thrown.
     */
    public List<WorkflowTemplateProperty> restoreAllProperties(WorkflowTemplate workflowTemplate) 
        throws PersistenceException {
        
        List<WorkflowTemplateProperty> result = new ArrayList<WorkflowTemplateProperty>();

        try {
            PreparedStatement stmt =
                getConnection().prepareStatement(getStatement(RESTORE_ALL_PROPERTIES));

            try {
                stmt.setString(1, WorkflowTemplate.class.getName());
                stmt.setLong(2, workflowTemplate.getId());
                ResultSet rs = stmt.executeQuery();
                
                try {
                    WorkflowTemplateProperty target = null;
                    while ((target = restoreProperty(rs)) != null) {
                        // The owner is set before storeOriginalState runs again, so the recorded
                        // original state already includes the owner.
                        target.setOwner(workflowTemplate);
                        target.storeOriginalState();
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
            String message = "Error retrieving workflow template properties from database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Returns null once the result set is exhausted, so restoreAllProperties loops until null.
     */
    public WorkflowTemplateProperty restoreProperty(ResultSet rs) 
        throws PersistenceException {

        WorkflowTemplateProperty result = null;

        try {
            if (rs.next()) {
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String label = rs.getString("LABEL");
                boolean required = rs.getInt("REQUIRED") != 0;
                boolean secure = DaoSqlHelper.readBoolean(rs, "SECURE");
                
                // A null VALUE means the value went to the LONG_VALUE CLOB instead, which then
                // supplies it.
                String value  = DaoSqlHelper.readSecureString(rs, "VALUE");
                
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                }
                
                PropertyValue propertyValue = new PropertyValue(value, secure);

                Reader dr = rs.getCharacterStream("DATA");

                try {
                    // The property is first rebuilt from the XML in DATA, the column that
                    // storeAllProperties fills with DaoSqlHelper.setXml.
                    result = getMarshaller(WorkflowTemplateProperty.class).loadFrom(dr);
                }
                finally {
                    dr.close();
                }

                // call setters via reflection on target object to set the property values
                ClassMetaData<WorkflowTemplateProperty> cmd = ClassMetaData.get(WorkflowTemplateProperty.class);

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
                
                // Records the loaded values as the original state, which later name and value
                // change checks and getOriginalValue compare against.
                result.storeOriginalState();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        return result;
    }
    
    /**
     * Removes every template property row for this owner; storeAllProperties calls it before
     * rewriting the whole list.
     */
    private void deleteAllProperties(long workflowTemplateId) 
        throws PersistenceException {

        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_PROPERTIES));

            stmt.setString(1, WorkflowTemplate.class.getName());
            stmt.setLong(2, workflowTemplateId);

            stmt.execute();
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing process template properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Finds the properties that were in the list's original snapshot but are no longer in it,
     * using contains and therefore equals. Example: original [A, B, C] and current [A, C, D] give
     * [B].
     */
    private List<WorkflowTemplateProperty> getDeletedList(PersistentList<WorkflowTemplateProperty> propList) {
        List<WorkflowTemplateProperty> deleted = new ArrayList<WorkflowTemplateProperty>();
        List<WorkflowTemplateProperty> originalList = propList.getOriginal();
        
        for (WorkflowTemplateProperty originalElement : originalList) {
            if (!propList.contains(originalElement)) {
                deleted.add(originalElement);
            }
        }
        
        return deleted;
    }

    /**
     * Nothing is written unless the list is dirty. Workflow values are handled first: removed
     * properties, then updated ones, then inserted ones. After that every template property row is
     * deleted and the full list is inserted again, so the stored positions follow the list order.
     */
    private void storeAllProperties(long workflowTemplateId,
                                    PersistentList<WorkflowTemplateProperty> propList) 
        throws PersistenceException {

        if ((propList != null) && propList.isDirty()) {
            for (WorkflowTemplateProperty target : this.getDeletedList(propList)) {
                deleteProcessProperties(workflowTemplateId, target);
            }
            
            for (ListEntry<WorkflowTemplateProperty> entry : propList.getUpdatedArray()) {
                WorkflowTemplateProperty target = entry.getTarget();                
               
                // The rename runs before the value update because updateProcessPropertyValues
                // finds rows by the current name, which only matches once the stored names have
                // been changed.
                if (target.isNameChanged()) {
                    updateBuildConfigPropertyNames(workflowTemplateId, target);
                    updateProcessPropertyNames(workflowTemplateId, target);
                }
                
                if (target.shouldUpdateDefaultValue()) {
                    updateProcessPropertyValues(workflowTemplateId, target);
                }
            }
            
            for (ListEntry<WorkflowTemplateProperty> entry : propList.getInsertedArray()) {
                WorkflowTemplateProperty target = entry.getTarget();
                insertProcessPropertyValues(workflowTemplateId, target);                
            }

            this.deleteAllProperties(workflowTemplateId);
            
            PreparedStatement stmt = null;
            String className = WorkflowTemplate.class.getName();

            try {
                stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY));

                for (int i = 0; i < propList.size(); i++) {
                    WorkflowTemplateProperty target = propList.get(i);
                    int col = 0;

                    stmt.setString(++col, className);
                    stmt.setLong(++col, workflowTemplateId);
                    stmt.setString(++col, target.getName());
                    // indexOf returns the position of the first equal element, so it equals i as
                    // long as no equal property appears earlier in the list.
                    stmt.setInt(++col, propList.indexOf(target));                    
                    stmt.setString(++col, target.getDescription());
                    stmt.setString(++col, target.getLabel());
                    stmt.setInt(++col, target.isRequired() ? 1 : 0);
                    stmt.setInt(++col, target.isSecure() ? 1 : 0);
                    // setShortAndLongValues returns the last column it used, so col carries on
                    // from there for the XML column.
                    col = DaoSqlHelper.setShortAndLongValues(stmt, ++col,
                            target.getPropertyValue().getStoredValue(), SHORT_LONG_PROP_VALUE_TOGGLE);                    
                    DaoSqlHelper.setXml(stmt, ++col, target);
                    
                    stmt.executeUpdate();
                    // Each property's original state is reset once its row is written, so the next
                    // change check starts from what was just stored.
                    target.storeOriginalState();
                }
            }
            catch (Exception e) {
                throw new PersistenceException(
                        "Error storing process template properties in the database", e);
            }
            finally {
                close(stmt);
            }
            
            // Fixated only after all rows are written; a failure above throws before this line is
            // reached.
            propList.fixate();
        }
    }
    
    /**
     * This function deletes the stored values of the given property for the workflows of this template.
     * 
     * @param workflowTemplateId
     * @param target
     * @throws PersistenceException
     */
    private void deleteProcessProperties(long workflowTemplateId, WorkflowTemplateProperty target) 
            throws PersistenceException {

        // Matches the workflow values by template id and property name, so it must run while the
        // name is still the one stored in those rows.
        PreparedStatement stmt = null;
        int col = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_PROPERTY_VALUES));
            stmt.setLong(++col, workflowTemplateId);
            stmt.setString(++col, target.getName());
            
            stmt.executeUpdate(); 
        }
        catch (Exception e) {
            throw new PersistenceException("Error deleting process properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * This function inserts the value of a new property for the workflows of this template.
     * Scripted values are computed first and secure values are encrypted.
     *  
     * @param workflowTemplateId
     * @param target the newly added property
     */
    private void insertProcessPropertyValues(long workflowTemplateId, WorkflowTemplateProperty target) 
            throws PersistenceException {
        
        // The value is computed in two steps: a scripted property takes its value from
        // getNewScriptedPropValue, and a secure property is then encrypted, so a secure scripted
        // value is computed first and then encrypted.
        PreparedStatement stmt = null;
        int col = 0;
        
        try {
            String value = target.getValue();
            stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_PROPERTY_VALUES));
            
            // The name is bound twice, first as the value's name and last alongside the template
            // id, so the statement's parameters run name, value columns, secure flag, template id,
            // name.
            stmt.setString(++col, target.getName());
            
            if (target.isScriptedValue()) {
                value = getNewScriptedPropValue(workflowTemplateId, target);
            }
            
            if (target.isSecure()) {
                value = CryptStringUtil.encrypt(value);
            }
            
            col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, value, SHORT_LONG_PROP_VALUE_TOGGLE);
            
            stmt.setBoolean(++col, target.isSecure());
            stmt.setLong(++col, workflowTemplateId);
            stmt.setString(++col, target.getName());
            
            stmt.executeUpdate();

        }
        catch (Exception e) {
            throw new PersistenceException("Error inserting process properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    private String getNewScriptedPropValue(long workflowTemplateId, WorkflowTemplateProperty target) 
            throws PersistenceException, GeneralSecurityException, IOException {

        String value = "";
        // The template is read back by id, so the map below holds the property values already
        // stored. When called from storeAllProperties this runs before the property rows are
        // rewritten, so the newly inserted property is not yet among them.
        WorkflowTemplate workflowTemplate = this.restore(workflowTemplateId);
        WorkflowTemplatePropertyConfigurationHelper configHelper = 
            new WorkflowTemplatePropertyConfigurationHelper(workflowTemplate);
        Map<String, String> prop2SelectedValue = new HashMap<String, String>();
        
        for (WorkflowTemplateProperty prop : workflowTemplate.getPropertyList()) {
            prop2SelectedValue.put(prop.getName(), prop.getValue());
        }

        // The map of property name to value is what the helper uses to work out the new property's
        // state, and that state's value becomes the stored value.
        ComputedPropertyTemplateState propState = configHelper.calculateFieldState(
                target, prop2SelectedValue); 
        
        value = (String)propState.getValue();
        
        return value;
    }
    
    /**
     * This function updates the stored values of the property for the workflows of this template
     * that still hold the property's original value.
     *
     * @param workflowTemplateId
     * @param target the property containing the modified values
     */
    private void updateProcessPropertyValues(long workflowTemplateId, WorkflowTemplateProperty target) 
        throws PersistenceException {
    
        // Only the short column of the original value is bound for matching, and the template id
        // and name narrow it to this property's rows.
        PreparedStatement stmt = null;
        int col = 0;
        String originalValue;
        String value;
        
        try {
            originalValue = target.getOriginalValue();
            value = target.getValue();

            // For a secure property both values are encrypted, so they are matched and written in
            // the same encrypted form in which insertProcessPropertyValues stores them.
            if (target.isSecure()) {
                originalValue = CryptStringUtil.encrypt(originalValue);
                value = CryptStringUtil.encrypt(value);
            }
                    
            stmt = getConnection().prepareStatement(getStatement(UPDATE_WORKFLOW_PROPERTY_VALUES));
            
            col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, value, SHORT_LONG_PROP_VALUE_TOGGLE);
            stmt.setLong(++col, workflowTemplateId);
            stmt.setString(++col, target.getName());
            DaoSqlHelper.setShortValue(stmt, ++col, originalValue, SHORT_LONG_PROP_VALUE_TOGGLE);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating process properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }
        
    /**
     * This function updates the name in buildconfig property values for the workflow
     *
     * @param workflowTemplateId
     * @param target the property containing the modified values
     */
    private void updateBuildConfigPropertyNames(long workflowTemplateId, WorkflowTemplateProperty target) 
        throws PersistenceException {
    
        // Renames the property in the build configuration values by binding the new name, then the
        // template id and original name to select the rows.
        PreparedStatement stmt = null;
        int col = 0;
        String originalValue;
        String value;
        
        try {
            originalValue = target.getOriginalValue();
            value = target.getValue();

            if (target.isSecure()) {
                originalValue = CryptStringUtil.encrypt(originalValue);
                value = CryptStringUtil.encrypt(value);
            }
                    
            stmt = getConnection().prepareStatement(getStatement(UPDATE_BUILD_CONFIG_PROPERTY_NAMES));
            
            stmt.setString(++col, target.getName());
            stmt.setLong(++col, workflowTemplateId);
            stmt.setString(++col, target.getOriginalName());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating process properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * This function updates the name in property values for the workflow
     *
     * @param workflowTemplateId
     * @param target the property containing the modified values
     */
    private void updateProcessPropertyNames(long workflowTemplateId, WorkflowTemplateProperty target) 
        throws PersistenceException {
    
        // Renames the property in the workflow values for this template, with the same parameter
        // order as updateBuildConfigPropertyNames.
        PreparedStatement stmt = null;
        int col = 0;
        String originalValue;
        String value;
        
        try {
            originalValue = target.getOriginalValue();
            value = target.getValue();

            if (target.isSecure()) {
                originalValue = CryptStringUtil.encrypt(originalValue);
                value = CryptStringUtil.encrypt(value);
            }
                    
            stmt = getConnection().prepareStatement(getStatement(UPDATE_WORKFLOW_PROPERTY_NAMES));
            
            stmt.setString(++col, target.getName());
            stmt.setLong(++col, workflowTemplateId);
            stmt.setString(++col, target.getOriginalName());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating process properties in the database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Asks SecurityHelper for the template resource ids the inherited user field may view with
     * PROCESS_TEMPLATE_VIEW; a security failure is wrapped in PersistenceException.
     */
    private Set<String> getViewableProcessTemplateResourceIdsForUser() 
        throws PersistenceException {

        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_PROCESS_TEMPLATE;
            UBuildAction action = UBuildAction.PROCESS_TEMPLATE_VIEW;

            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException("Error getting project teaplates the user has access to.", e);
        }
    }
    
    /**
     * Columns are read by position: exclusive flag, script, lockable resource id. Only
     * SQLException is wrapped.
     */
    public List<LockableResourceRef> restoreAllLockResRefsForWorkflowTemplate(WorkflowTemplate workflowTemplate)
            throws PersistenceException {
        
        List<LockableResourceRef> result = new ArrayList<LockableResourceRef>();
        long id = workflowTemplate.getId();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_LOCK_RES_REFS));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                int col = 0;
                boolean exclusive = rs.getInt(++col) != 0;
                String script = rs.getString(++col);
                Long lockResId = DaoSqlHelper.readLong(rs, ++col);
                
                LockableResourceRef lockResRef = new LockableResourceRef();
                
                // A row holds either a script or a resource reference: a null script means the id
                // becomes a handle, and otherwise only the script is kept and the id column is not
                // used.
                if (script == null) {
                    lockResRef.lockResHandle = new Handle(LockableResource.class, lockResId);
                }
                else {
                    lockResRef.script = script;
                }
                
                lockResRef.setExclusive(exclusive);
                lockResRef.storeOriginalState();
                result.add(lockResRef);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error retreiving Workflow Lockable Resources from database: " + 
                        e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Removes every lock reference row of the template; storeAllLockResRefs calls it before
     * writing the list again.
     */
    private void deleteAllLockResRefs(long workflowTemplateId) 
        throws PersistenceException {
        
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_LOCK_RES_REFS));
            stmt.setLong(1, workflowTemplateId);
            stmt.execute();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing process template locking in the database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * The whole list is rewritten when it is dirty: all rows are deleted, then each reference is
     * inserted with its position counting from 0. Both the script and the resource id are written,
     * with a null BIGINT when there is no handle.
     */
    private void storeAllLockResRefs(Long workflowTemplateId, PersistentList<LockableResourceRef> lockResRefList)
            throws PersistenceException {

        if ((lockResRefList != null) && lockResRefList.isDirty()) {
            this.deleteAllLockResRefs(workflowTemplateId);
            
            PreparedStatement stmt = null;
            
            try {
                stmt = getConnection().prepareStatement(getStatement(INSERT_LOCK_RES_REF));
                int index = 0;
                
                for (LockableResourceRef lockResRef : lockResRefList) {
                    int col = 0;
                    stmt.setLong(++col, workflowTemplateId);
                    stmt.setInt(++col, index);
                    stmt.setInt(++col, lockResRef.isExclusive() ? 1 : 0);
                    stmt.setString(++col, lockResRef.getScript());
                    
                    if (lockResRef.lockResHandle != null) {
                        stmt.setLong(++col, lockResRef.lockResHandle.getId());
                    }
                    else {
                        stmt.setNull(++col, java.sql.Types.BIGINT);
                    }
                    
                    stmt.executeUpdate();
                    lockResRef.storeOriginalState();
                    index++;
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing process template locking in the database", e);
            }
            finally {
                close(stmt);
            }            
            lockResRefList.fixate();
        }
    }
    
    /**
     * restoreForName trims the name, rejects a blank one with IllegalArgumentException and
     * searches only templates the user may view. Finding the same template (by equals) is not a
     * conflict, so an update that keeps its own name passes. Both exceptions are runtime ones, so
     * insert and update rethrow them unwrapped.
     */
    private void checkNameConflict(WorkflowTemplate template) throws Exception {
        WorkflowTemplate conflict = this.restoreForName(template.getName());
        
        if ((conflict != null) && !conflict.equals(template)) {
            throw new IllegalArgumentException("There is already a process template with the name " + template.getName());
        }
    }
}
