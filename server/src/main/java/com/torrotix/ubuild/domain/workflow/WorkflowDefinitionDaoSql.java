/*
 * Stores workflow definitions in SQL through the DaoSql base, taking each statement's text from
 * getStatement by key and checking permissions before every write. Insert stores the id and
 * version as given. Update writes a version one higher and reports zero changed rows as a
 * concurrent modification. Restore turns at most one result row into an object, and the restoreAll
 * variants and restoreForName hand their queries and parameters to base-class helpers. Delete
 * removes the job configs before the definition row. The graph loader turns restored job configs
 * into vertices, then reads edge rows and links only pairs whose two ends were both restored.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.graph.TableDisplayableGraph;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class WorkflowDefinitionDaoSql extends DaoSql<WorkflowDefinition> {
    private static final Logger log = Logger.getLogger(WorkflowDefinitionDaoSql.class.getName());
    
    /**
     * Keys handed to getStatement, which returns the SQL text for each named query.
     */
    private static final String RESTORE_ALL = "RESTORE_ALL";
    private static final String RESTORE_ALL_FOR_AGENT_POOL = "RESTORE_ALL_FOR_AGENT_POOL";
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String GET_WORKFLOW_TEMPLATE_NAMES_USING_WORKFLOW_DEFINITION 
        = "GET_WORKFLOW_TEMPLATE_NAMES_USING_WORKFLOW_DEFINITION";
    private static final String RESTORE_WORKFLOW_DEFINITION_EDGE = "RESTORE_WORKFLOW_DEFINITION_EDGE";

    @Override
    public void insert(WorkflowDefinition target)
    throws PersistenceException {

        PreparedStatement stmt = null;
        // The id and version are stored exactly as the caller set them; insert does not change the
        // object's version.
        long id = target.getId();
        long ver = target.getVer();
        WorkflowDefinition myTarget = target;

        String message;
        try {
            // The create permission is checked before any connection or statement is used.
            Authority.getInstance().assertPermission(UBuildAction.PROCESS_TEMPLATE_CREATE);

            // The col counter must follow the INSERT statement's parameter order: id, version,
            // name, description.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; stmt.setString(col, myTarget.getName());
            col++; stmt.setString(col, myTarget.getDescription());

            int insertCount = stmt.executeUpdate();
            // Zero inserted rows is raised as a ConcurrentModificationException instead of being
            // ignored.
            if (insertCount == 0) {
                throw new ConcurrentModificationException
                        ("Could not insert workflow definition " + id);
            }
        }
        catch (SQLException e) {
            message = "Error storing WorkflowDefinition in database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            // Runs on success and on every exception, so the statement is closed on each path.
            close(stmt);
        }
    }

    @Override
    public void update(WorkflowDefinition workflowDef) throws PersistenceException {
        long id = workflowDef.getId();
        long oldVer = workflowDef.getVer();

        log.debug("id: " + id + ", oldVer: " + oldVer);

        // Example: a definition read at version 3 is written with version 4, and 3 is bound
        // alongside the id as the fifth parameter.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            // The write permission is checked against this particular definition, not just the
            // action type.
            WorkflowDefinition.assertWritePermission(workflowDef);

            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);                       // 1
            col++; stmt.setString(col, workflowDef.getName());      // 2
            col++; stmt.setString(col, workflowDef.getDescription());       // 3
            col++; stmt.setLong(col, id);                           // 4
            col++; stmt.setLong(col, oldVer);                       // 5
            updateCount = stmt.executeUpdate();
            // Zero updated rows is treated as a concurrent change, for example another writer
            // having already moved the row past oldVer, and the statement is logged before
            // throwing.
            if (updateCount == 0) {
                log.warn("Running: " + stmt);
                throw new ConcurrentModificationException
                        ("Could not update workflow definition " + id);
            }

            // The in-memory version is raised only after the row count confirms the write, so a
            // failed update leaves the object at its old version.
            workflowDef.setVer(newVer);

        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException
                    ("Error storing WorkflowDefinition in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public WorkflowDefinition restore(ResultSet rs) throws PersistenceException {
        try {
            WorkflowDefinition result = null;
            // Advances the cursor exactly once, so only the next row is read; with no row left the
            // method returns null.
            if (rs.next()) {
                Long id = DaoSqlHelper.readLong(rs, "ID");
                // JDBC getLong returns 0 for a SQL NULL, whereas the ID goes through
                // DaoSqlHelper.readLong into a Long.
                long ver = rs.getLong("VERSION");

                result = new WorkflowDefinition();
                result.setId(id);
                result.setVer(ver);

                // Data values
                result.name = rs.getString("NAME");
                // Name and description are assigned straight to the fields rather than through
                // setters.
                result.description = rs.getString("DESCRIPTION");
            }
            return result;
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unwrapped and unlogged; only checked exceptions are
            // wrapped and logged below.
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring WorkflowDefinition from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }

    @Override
    public void delete(WorkflowDefinition workflowDef) throws PersistenceException {
        long id = workflowDef.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        String message;
        try {
            // Permission is checked before anything is removed, including the job configs.
            WorkflowDefinition.assertWritePermission(workflowDef);

            // need to delete all the Job Configs
            for (WorkflowDefinitionJobConfig job : workflowDef.getWorkflowJobConfigArray()) {
                // Each job config is deleted through its own delete call before the definition row
                // is removed.
                job.delete();
            }
            
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            // A missing row is reported as a plain PersistenceException, not as a concurrent
            // modification.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete WorkflowDefinition!");
            }
        }
        catch (SQLException e) {
            message = "Error deleting WorkflowDefinition in database: " + e.getMessage();
            log.error(message, e);
            throw new PersistenceException(message, e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public WorkflowDefinition[] restoreAll() 
    throws PersistenceException {
        String sql = super.getStatement(RESTORE_ALL);
        // The array class passed here sets the element type of the returned array.
        return super.restoreAllForSQLQuery(sql, 
                WorkflowDefinition[].class);
    }

    public List<WorkflowDefinition> restoreAllForAgentPool(Long agentPoolId)
    throws PersistenceException {
        String sql = super.getStatement(RESTORE_ALL_FOR_AGENT_POOL);
        // Arrays.asList wraps the array in a fixed-size list, so callers cannot add or remove
        // entries.
        return Arrays.asList(
                super.restoreAllForSQLQuery(sql, 
                        WorkflowDefinition[].class,
                        agentPoolId));
    }

    public WorkflowDefinition restoreForName(String name) 
    throws PersistenceException {
        // Commons Lang throws IllegalArgumentException here for a null, empty or whitespace-only
        // name.
        org.apache.commons.lang3.Validate.isTrue(
                StringUtils.isNotBlank(name), "Blank name not allowed");

        String sql = super.getStatement(RESTORE_FOR_NAME);
        // The name is trimmed before lookup, so "  Nightly " is searched as "Nightly".
        return super.restoreSingleForSQLQuery(sql, name.trim());
    }
    
    public String[] getWorkflowTemplateNamesUsingWorkflowDefintion(WorkflowDefinition def)
    throws PersistenceException {
        List<String> resultList = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // New or id-less definitions return an empty array without running a query.
        if (def.isNew() || def.getId() == null) {
            return new String[0];
        }

        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement(GET_WORKFLOW_TEMPLATE_NAMES_USING_WORKFLOW_DEFINITION));
            col++; stmt.setLong(col, def.getId());              // 1

            rs = stmt.executeQuery();
            while (rs.next()) {
                String templateName = rs.getString("WORKFLOW_TEMPLATE_NAME");
                // Rows with a null template name are skipped, so the array can be shorter than the
                // row count.
                if (templateName != null) {
                    resultList.add(templateName);
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring JobConfigs: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        // The list is copied into an exactly sized array.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;

    }
    
    @SuppressWarnings("resource")
    public TableDisplayableGraph<WorkflowDefinitionJobConfig> lazyRestoreWorkflowDefinitionJobConfigGraph(WorkflowDefinition workflowDef) throws PersistenceException {
        
        TableDisplayableGraph<WorkflowDefinitionJobConfig> result = new TableDisplayableGraph<WorkflowDefinitionJobConfig>();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        
        // A new definition gets an empty graph without any database access.
        if (workflowDef.isNew()) {
            return result;
        }
        
        try { 
            HashMap<Long, WorkflowDefinitionJobConfig> workflowJobConfigMap = new HashMap<Long, WorkflowDefinitionJobConfig>();
            
            // The vertices come from the job config factory, not from this class's statements.
            WorkflowDefinitionJobConfig[] allWorkflowJobConfigs = WorkflowDefinitionJobConfigFactory.getInstance().restoreAllForWorkflowDefinition(workflowDef.getId());
            for (WorkflowDefinitionJobConfig newWorkflowJobConfig : allWorkflowJobConfigs) {
                result.createVertex(newWorkflowJobConfig);
                // The id-to-config map lets the edge rows below, which carry only ids, be resolved
                // to the same vertex objects.
                workflowJobConfigMap.put(newWorkflowJobConfig.getId().longValue(), newWorkflowJobConfig);
            }
            
            stmt = getConnection().prepareStatement(getStatement(RESTORE_WORKFLOW_DEFINITION_EDGE));
            stmt.setLong(1, workflowDef.getId());
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                Long fromWorkflowJobConfigId = DaoSqlHelper.readLong(rs, "FROM_WF_DEF_JOB_CONFIG_ID");
                Long toWorkflowJobConfigId = DaoSqlHelper.readLong(rs, "TO_WF_DEF_JOB_CONFIG_ID");

                WorkflowDefinitionJobConfig fromWorkflowJobConfig = workflowJobConfigMap.get(fromWorkflowJobConfigId);
                WorkflowDefinitionJobConfig toWorkflowJobConfig = workflowJobConfigMap.get(toWorkflowJobConfigId);

                // An edge whose end ids are not among the restored configs is dropped rather than
                // raising an error.
                if (fromWorkflowJobConfig != null && toWorkflowJobConfig != null) {
                    result.addArc(fromWorkflowJobConfig, toWorkflowJobConfig);
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring Workflow Definition Job Config Graph: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        } finally {
            close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the ids of process template resources that the inherited user field may view,
     * wrapping a security failure in a PersistenceException.
     */
    private Set<String> getViewableWorkflowResourceIdsForUser() throws PersistenceException {
        try {
            SecurityHelper helper = new SecurityHelper();
            UBuildResourceType resourceType = UBuildResourceType.TYPE_PROCESS_TEMPLATE;
            UBuildAction action = UBuildAction.PROCESS_TEMPLATE_VIEW;
            return helper.getResourceIdsAccessibleForUser(resourceType, 
                    action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new PersistenceException(
                    "Error getting Workflow Definition objects " +
                    "the user has access to", e);
        }
    }
}
