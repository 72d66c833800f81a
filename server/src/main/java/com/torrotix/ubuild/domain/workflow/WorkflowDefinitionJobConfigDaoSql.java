/*
 * Persists WorkflowDefinitionJobConfig rows over JDBC and rebuilds them from result sets, with the
 * SQL text looked up by name through getStatement. An insert or update first writes the main row.
 * When the iteration plan is an AbstractJobIterationPlan, it then writes one row per iteration
 * name and per iteration property. Last, it rewrites the edge rows of the owning workflow
 * definition's whole job graph. Updates are versioned: the new version is bound first and the id
 * and loaded version last, and a zero update count raises ConcurrentModificationException.
 * Restoring reads the same column layout back, pulls related objects through their factories, then
 * reloads iteration names and properties by the config id.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.TableDisplayableGraph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds on DaoSql, which supplies the connection, the named-statement lookup, the close helpers,
 * the base delete and the restoreAllForQuery runner used below.
 */
public class WorkflowDefinitionJobConfigDaoSql extends DaoSql<WorkflowDefinitionJobConfig> {
    
    private static final Logger log = Logger.getLogger(WorkflowDefinitionJobConfigDaoSql.class.getName());

    /**
     * Keys passed to getStatement to fetch SQL text; these strings are statement names, not SQL.
     */
    private static final String RESTORE_ALL_FOR_WORKFLOW_DEFINITION = "RESTORE_ALL_FOR_WORKFLOW_DEFINITION";

    /**
     * Statement keys for the per-iteration name rows, keyed by config id and iteration number.
     */
    private static final String INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAME = "INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAME";
    private static final String RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES = 
            "RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES";
    private static final String DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES = 
            "DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES";

    /**
     * Statement keys for the per-iteration property rows, which hold a short VALUE or a LONG_VALUE
     * CLOB.
     */
    private static final String INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROP = 
            "INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROP";
    private static final String RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS = 
            "RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS";
    private static final String DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS = 
            "DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS";

    /**
     * Protected, unlike the other keys, so subclasses can look up the same statement.
     */
    protected static final String GET_JOB_TRACES_USING_WORKFLOW_DEFINITION_JOB_CONFIG = 
            "GET_JOB_TRACES_USING_WORKFLOW_DEFINITION_JOB_CONFIG";

    /**
     * Statement keys for the workflow graph's edge rows, written as a from id and a to id.
     */
    private static final String INSERT_WORKFLOW_DEFINITION_EDGE = 
            "INSERT_WORKFLOW_DEFINITION_EDGE";

    private static final String DELETE_WORKFLOW_DEFINITION_EDGES_FROM_JOB = 
            "DELETE_WORKFLOW_DEFINITION_EDGES_FROM_JOB";

    public WorkflowDefinitionJobConfigDaoSql() {
        super();
    }

    /**
     * Writes the main row, then the iteration name and property rows, then the whole graph's
     * edges, in that order; all three parts key on the target's id, so it must be assigned before
     * the call.
     */
    @Override
    public void insert(WorkflowDefinitionJobConfig target) throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // Parameters are bound by a running index, so the setter order below must match the
            // placeholder order of the INSERT statement. Adding a column means adding a setter at
            // the same spot in every plan branch.
            int col = 0;
            col++; stmt.setLong(col,    target.getId());
            col++; stmt.setLong(col,    target.getVer());
            col++; stmt.setLong(col,    target.getWorkflowDefinition().getId());
            col++; stmt.setLong(col,    target.getJobConfig().getId());

            JobIterationPlan iterationPlan = target.getJobIterationPlan();
            // Each plan kind fills the same seven columns: type, iteration count, parallel flag,
            // max parallel jobs, unique-agent flag, property name and require-all-agents flag.
            // Plan kinds without a fixed count store -1 as the count.
            if (iterationPlan instanceof FixedJobIterationPlan) {
                col++; stmt.setString(col,  "Fixed");
                col++; stmt.setInt(col,     iterationPlan.getIterations());
                col++; stmt.setInt(col,     iterationPlan.isParallelIteration() ? 1 : 0);
                col++; stmt.setInt(col,     iterationPlan.getMaxParallelJobs());
                col++; stmt.setInt(col,     iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     0);
            }
            else if (iterationPlan instanceof AgentPoolJobIterationPlan) {
                // Only this plan kind sets the require-all-agents column; the other branches write
                // 0 there.
                AgentPoolJobIterationPlan agentPoolIterationPlan = (AgentPoolJobIterationPlan)iterationPlan;
                col++; stmt.setString(col,  "AgentPool");
                col++; stmt.setInt(col,     -1);
                col++; stmt.setInt(col,     iterationPlan.isParallelIteration() ? 1 : 0);
                col++; stmt.setInt(col,     iterationPlan.getMaxParallelJobs());
                col++; stmt.setInt(col,     iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     agentPoolIterationPlan.isRequiringAllAgents ? 1 : 0);
            }
            else if (iterationPlan instanceof PropertyJobIterationPlan) {
                // The property name is the only plan value kept in the text column; the other
                // branches bind a null VARCHAR there.
                PropertyJobIterationPlan propertyIterationPlan = (PropertyJobIterationPlan)iterationPlan;
                col++; stmt.setString(col,  "Property");
                col++; stmt.setInt(col,     -1);
                col++; stmt.setInt(col,     iterationPlan.isParallelIteration() ? 1 : 0);
                col++; stmt.setInt(col,     iterationPlan.getMaxParallelJobs());
                col++; stmt.setInt(col,     iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
                col++; stmt.setString(col,  propertyIterationPlan.getPropertyName());
                col++; stmt.setInt(col,     0);
            }
            else {
                // No plan, or a kind not matched above: the type is a null VARCHAR, which restore
                // reads as blank and so leaves the config without a plan. Max parallel jobs is
                // stored as -1 here.
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     0);
                col++; stmt.setInt(col,     0);
                col++; stmt.setInt(col,     -1);
                col++; stmt.setInt(col,     0);
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     0);
            }

            // A missing pre-condition script is replaced by the default one only for the stored
            // id; the local variable changes, while the target keeps its null script.
            JobPreConditionScript script = target.getJobPreConditionScript();
            if (script == null) {
                script = JobPreConditionScriptFactory.getInstance().restoreDefault();
            }
            col++; stmt.setLong(col,  script.getId());
            
            
            // Only an AgentPoolFilter is persisted, as its pool; any other filter kind, or no
            // filter, is stored as a null BIGINT, so restore brings back no filter for it.
            AgentFilter agentFilter = target.getJobAgentFilter();
            if (agentFilter instanceof AgentPoolFilter) {
                AgentPoolFilter agentPoolFilter = (AgentPoolFilter)agentFilter;
                col++; DaoSqlHelper.setLong(stmt, col, agentPoolFilter.getAgentPool());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }
            
            col++; stmt.setInt(col,    target.isAgentless() ? 1 : 0);
            col++; stmt.setString(col, target.getAgentProp());
            
            // A missing work-dir script is stored as a null BIGINT, which restore skips.
            WorkDirScript workDirScript = target.getJobWorkDirScript();
            if (workDirScript != null) {
                col++; stmt.setLong(col, workDirScript.getId());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }
            
            col++; stmt.setInt(col,    target.isJobUsingParentWorkDir() ? 1 : 0);
            col++; stmt.setInt(col,    target.isJobUsingSourceWorkDirScript() ? 1 : 0);
            col++; stmt.setInt(col,    target.isJobLockForWorkflow() ? 1 : 0);
            // The cleanup enum is stored by constant name and read back with valueOf, so renaming
            // a constant makes existing rows fail to restore.
            col++; stmt.setString(col, target.getCleanupChoice().name());
            col++; stmt.setInt(col,    target.isInactive() ? 1 : 0);
            stmt.executeUpdate();

            // store the iteration names and properties for iteration plans that support them
            if (iterationPlan instanceof AbstractJobIterationPlan) {
                AbstractJobIterationPlan abstractIterationPlan = (AbstractJobIterationPlan)iterationPlan;
                storeJobIterationPlanNames(target);
                storeJobIterationPlanProperties(target, abstractIterationPlan);
            }
            // Rewrites every edge of the owning workflow definition's graph, not only this
            // config's. Every config the graph's arcs refer to therefore needs an id by now.
            storeWorkflowDefinitionJobGraph(target);
        }
        catch (SQLException e) {
            // SQL failures are logged and rethrown wrapped. Statements that ran before the failure
            // are not undone by this method.
            final PersistenceException ex = new PersistenceException(
                    "Error storing WorkflowDefinitionJobConfig in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Versioned write of the main row, then a full replace of iteration names, properties and
     * graph edges. The target's version changes only after the main row is written.
     */
    @Override
    public void update(WorkflowDefinitionJobConfig target) throws PersistenceException {
        long id         = target.getId();
        long oldVer     = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Example: a loaded version of 4 binds newVer 5 first, and id and oldVer 4 as the last two
        // parameters; if the statement matches no row, updateCount is 0 and the update stops
        // before any child rows change.
        long newVer     = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Same running-index binding as insert, led by the new version and followed by the
            // identifying parameters; the setter order must match the UPDATE statement's
            // placeholders.
            int col = 0;
            col++; stmt.setLong(col,   newVer);
            col++; stmt.setLong(col,   target.getWorkflowDefinitionHandle().getId());
            col++; stmt.setLong(col,   target.getJobConfigHandle().getId());

            // Same seven-column iteration layout as insert, including -1 counts for non-fixed
            // plans; the two methods must change together.
            JobIterationPlan iterationPlan = target.getJobIterationPlan();
            if (iterationPlan instanceof FixedJobIterationPlan) {
                col++; stmt.setString(col,  "Fixed");
                col++; stmt.setInt(col,     iterationPlan.getIterations());
                col++; stmt.setInt(col,     iterationPlan.isParallelIteration() ? 1 : 0);
                col++; stmt.setInt(col,     iterationPlan.getMaxParallelJobs());
                col++; stmt.setInt(col,     iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     0);
            }
            else if (iterationPlan instanceof AgentPoolJobIterationPlan) {
                AgentPoolJobIterationPlan agentPoolIterationPlan = (AgentPoolJobIterationPlan)iterationPlan;
                col++; stmt.setString(col,  "AgentPool");
                col++; stmt.setInt(col,     -1);
                col++; stmt.setInt(col,     iterationPlan.isParallelIteration() ? 1 : 0);
                col++; stmt.setInt(col,     iterationPlan.getMaxParallelJobs());
                col++; stmt.setInt(col,     iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     agentPoolIterationPlan.isRequiringAllAgents ? 1 : 0);
            }
            else if (iterationPlan instanceof PropertyJobIterationPlan) {
                PropertyJobIterationPlan propertyIterationPlan = (PropertyJobIterationPlan)iterationPlan;
                col++; stmt.setString(col,  "Property");
                col++; stmt.setInt(col,     -1);
                col++; stmt.setInt(col,     iterationPlan.isParallelIteration() ? 1 : 0);
                col++; stmt.setInt(col,     iterationPlan.getMaxParallelJobs());
                col++; stmt.setInt(col,     iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
                col++; stmt.setString(col,  propertyIterationPlan.getPropertyName());
                col++; stmt.setInt(col,     0);
            }
            else {
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     0);
                col++; stmt.setInt(col,     0);
                col++; stmt.setInt(col,     -1);
                col++; stmt.setInt(col,     0);
                col++; stmt.setNull(col,    Types.VARCHAR);
                col++; stmt.setInt(col,     0);
            }
            
            // As in insert, a null script binds the default script's id without touching the
            // target.
            JobPreConditionScript script = target.getJobPreConditionScript();
            if (script == null) {
                script = JobPreConditionScriptFactory.getInstance().restoreDefault();
            }
            col++; stmt.setLong(col,  script.getId());
            
            
            AgentFilter agentFilter = target.getJobAgentFilter();
            if (agentFilter instanceof AgentPoolFilter) {
                // The pool's id is read directly here, so an AgentPoolFilter passed to update must
                // carry a pool.
                col++; stmt.setLong(col, ((AgentPoolFilter)agentFilter).getAgentPool().getId());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }

            col++; stmt.setInt(col,    target.isAgentless() ? 1 : 0);
            col++; stmt.setString(col, target.getAgentProp());
            
            WorkDirScript workDirScript = target.getJobWorkDirScript();
            if (workDirScript != null) {
                col++; stmt.setLong(col, workDirScript.getId());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }
            
            col++; stmt.setInt(col,    target.isJobUsingParentWorkDir() ? 1 : 0);
            col++; stmt.setInt(col,    target.isJobUsingSourceWorkDirScript() ? 1 : 0);
            col++; stmt.setInt(col,    target.isJobLockForWorkflow() ? 1 : 0);
            col++; stmt.setString(col, target.getCleanupChoice().name());
            col++; stmt.setInt(col,    target.isInactive() ? 1 : 0);
            
            // The last two parameters identify the row and the version the caller loaded, so a
            // stale object matches nothing.
            col++; stmt.setLong(col,  id);
            col++; stmt.setLong(col,  oldVer);
            
            updateCount = stmt.executeUpdate();

            // A zero count is treated as a concurrent change: the object is left at its old
            // version and no child rows are touched.
            if (updateCount == 0) {
                throw new ConcurrentModificationException("Could not update WorkflowDefinitionJobConfig " + id);
            }

            // Raised only after the main row write succeeds, so a failed update leaves the
            // object's version as it was.
            target.setVer(newVer);

            // replace the job iteration plan names and properties: first delete, then re-add
            deleteJobIterationPlanNames(target);
            deleteJobIterationPlanProperties(target);
            // The rows were cleared above whatever the plan kind. Switching to no plan, or to a
            // kind outside AbstractJobIterationPlan, therefore leaves no stale names or
            // properties; only abstract plans get rows added back.
            if (iterationPlan instanceof AbstractJobIterationPlan) {
                AbstractJobIterationPlan abstractIterationPlan = (AbstractJobIterationPlan)iterationPlan;
                storeJobIterationPlanNames(target);
                storeJobIterationPlanProperties(target, abstractIterationPlan);
            }
            // Edges are rewritten on every update, even when only scalar fields changed.
            storeWorkflowDefinitionJobGraph(target);
        }
        catch (SQLException e) {
            final PersistenceException ex = new PersistenceException(
                    "Error storing WorkflowDefinitionJobConfig in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Removes the child name and property rows, and rewrites the edges from the definition's
     * current in-memory graph, before the base class deletes the row itself. Whether this config's
     * edges remain depends on whether that graph still contains it.
     */
    @Override
    public void delete(WorkflowDefinitionJobConfig target) throws PersistenceException {
        deleteJobIterationPlanNames(target);
        deleteJobIterationPlanProperties(target);
        storeWorkflowDefinitionJobGraph(target);
        super.delete(target);
    }

    /**
     * Builds one config from the result set's next row, or returns null when no row is left; any
     * further rows are not read. Related objects come from their factories, so restoring one
     * config can run several more queries.
     */
    @Override
    public WorkflowDefinitionJobConfig restore(ResultSet rs) throws PersistenceException {
        WorkflowDefinitionJobConfig result = null;
        
        try {
            if (rs.next()) {
                final Long workflowJobConfigId = DaoSqlHelper.readLong(rs, "ID");
                final Long workflowJobConfigVersion = DaoSqlHelper.readLong(rs, "VERSION");
                final Long workflowDefinitionId = DaoSqlHelper.readLong(rs, "WORKFLOW_DEFINITION_ID");
                final Long jobConfigId = DaoSqlHelper.readLong(rs, "JOB_CONFIG_ID");
                final Long preConditionScriptId = DaoSqlHelper.readLong(rs, "PRE_CONDITION_SCRIPT_ID");
                final Long agentPoolId = DaoSqlHelper.readLong(rs, "AGENT_POOL_ID");
                final boolean noAgent = rs.getInt("NO_AGENT") != 0;
                final String agentProp = rs.getString("AGENT_PROP");
                final Long workDirScriptId = DaoSqlHelper.readLong(rs, "WORK_DIR_SCRIPT_ID");
                final boolean useParentWorkDir = rs.getInt("USE_PARENT_WORK_DIR") != 0;
                final boolean useSourceWorkDirScript = rs.getInt("USE_SOURCE_WORK_DIR_SCRIPT") != 0;
                final boolean lockForWorkflow = rs.getInt("IS_WORKFLOW_LOCK") != 0;
                final String iterationType = rs.getString("ITERATION_TYPE");
                // valueOf throws on a null or unknown CLEANUP value; as a RuntimeException, that
                // passes through the catch below unwrapped.
                final WorkflowDefinitionJobConfigCleanupEnum cleanup = 
                        WorkflowDefinitionJobConfigCleanupEnum.valueOf(rs.getString("CLEANUP"));
                final boolean inactive = rs.getInt("INACTIVE") != 0;


                // Definition and job config are restored by id, and each is stored together with a
                // Handle built from it.
                final WorkflowDefinition workflowDefinition = WorkflowDefinitionFactory
                                                                  .getInstance().restore(workflowDefinitionId);
                final JobConfig jobConfig = JobConfigFactory.getInstance().restore(jobConfigId);

                result = new WorkflowDefinitionJobConfig(false);
                result.setId(workflowJobConfigId);
                result.setVer(workflowJobConfigVersion);
                
                result.workflowDefinition = workflowDefinition;
                result.workflowDefinitionHandle = Handle.valueOf(workflowDefinition);
                result.jobConfig = jobConfig;
                result.jobConfigHandle = Handle.valueOf(jobConfig);
                
                // The stored script id is passed to the factory as read, with no null check here.
                final JobPreConditionScript script = 
                        JobPreConditionScriptFactory.getInstance().restore(preConditionScriptId);
                result.preconditionScript = script;
                result.preconditionScriptHandle = Handle.valueOf(script);
                
                result.lockForWorkflow = lockForWorkflow;

                // An agent filter is built only when a pool id was stored and the pool still
                // resolves; otherwise the config has no filter.
                if (result.getJobAgentFilter() == null && agentPoolId != null) {
                    final AgentPool agentPool = 
                            AgentPoolFactory.getInstance().restore(agentPoolId);
                    if (agentPool != null) {
                        result.jobAgentFilter = new AgentPoolFilter(agentPool);
                        result.jobAgentFilter.storeOriginalState();
                    }
                }
                
                // The work-dir script and its handle are set only when an id was stored and the
                // factory returns a script.
                if (workDirScriptId != null) {
                    final WorkDirScript workDirScript = 
                            WorkDirScriptFactory.getInstance().restore(workDirScriptId);
                    if (workDirScript != null) {
                        result.workDirScript = workDirScript;
                        result.workDirScriptHandle = Handle.valueOf(workDirScript);
                    }
                }
                
                result.parentWorkDir = useParentWorkDir;
                result.sourceWorkDir = useSourceWorkDirScript;
                result.agentless = noAgent;
                result.agentProp = agentProp;
                
                // A null or blank ITERATION_TYPE means no plan was stored, matching the null type
                // written for the no-plan case. Any other value that is not "AgentPool" or
                // "Property", including "Fixed", takes the fixed-count branch.
                if (!StringUtils.isBlank(iterationType)) {
                    // The shared plan columns are read only when a type is present.
                    boolean isParallel = rs.getInt("IS_PARALLEL") != 0;
                    int maxParallelJobs = rs.getInt("MAX_PARALLEL_JOBS");
                    boolean runningOnUniqueAgents = rs.getInt("RUN_ITR_ON_UNIQUE_AGENTS") != 0;
                    if ("AgentPool".equals(iterationType)) {
                        final boolean requireAllAgents = rs.getInt("REQUIRE_ALL_AGENTS") != 0;
                        final AgentPoolJobIterationPlan iterationPlan = new AgentPoolJobIterationPlan();
                        iterationPlan.setMaxParallelJobs(maxParallelJobs);
                        iterationPlan.setParallelIteration(isParallel);
                        iterationPlan.setRunningOnUniqueAgents(runningOnUniqueAgents);
                        iterationPlan.setRequiringAllAgents(requireAllAgents);
                        result.iterationPlan = iterationPlan;
                        // Names and properties are loaded by result's id, which is set above, so
                        // setId must stay ahead of these calls.
                        restoreJobIterationPlanNames(result, iterationPlan);
                        restoreJobIterationPlanProperties(result, iterationPlan);
                    }
                    else if ("Property".equals(iterationType)) {
                        // A missing property name is passed to the plan as read.
                        final String iterationProperty = rs.getString("ITERATION_PROPERTY_NAME");
                        final PropertyJobIterationPlan iterationPlan = 
                                new PropertyJobIterationPlan(iterationProperty);
                        iterationPlan.setMaxParallelJobs(maxParallelJobs);
                        iterationPlan.setParallelIteration(isParallel);
                        iterationPlan.setRunningOnUniqueAgents(runningOnUniqueAgents);
                        result.iterationPlan = iterationPlan;
                        restoreJobIterationPlanNames(result, iterationPlan);
                        restoreJobIterationPlanProperties(result, iterationPlan);
                    }
                    else {
                        // The stored count feeds the fixed plan; -1 is written only for the other
                        // kinds, so it does not reach this branch through insert or update.
                        final int iterations = rs.getInt("ITERATIONS");
                        final FixedJobIterationPlan iterationPlan = new FixedJobIterationPlan(iterations);
                        iterationPlan.setMaxParallelJobs(maxParallelJobs);
                        iterationPlan.setParallelIteration(isParallel);
                        iterationPlan.setRunningOnUniqueAgents(runningOnUniqueAgents);
                        result.iterationPlan = iterationPlan;
                        restoreJobIterationPlanNames(result, iterationPlan);
                        restoreJobIterationPlanProperties(result, iterationPlan);
                    }
                }
                // Cleanup and inactive are set last, after any plan loading.
                result.cleanup = cleanup;
                result.inactive = inactive;
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions, such as a failed valueOf, are rethrown as they are; any other
            // exception is wrapped below in a new PersistenceException and logged.
            throw e;
        }
        catch (Exception e) {
            final PersistenceException ex = new PersistenceException(
                    "Error restoring WorkflowDefinitionJobConfig from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        return result;
    }
    
    /**
     * Delegates to the base class's query runner, with the named statement and the definition id
     * as its one parameter; turning rows into objects happens there.
     */
    public WorkflowDefinitionJobConfig[] restoreAllForWorkflowDefinition(Long wfDefId) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_DEFINITION, WorkflowDefinitionJobConfig[].class, wfDefId);
    }

    /**
     * Reports whether the named query returns at least one row for the id; only existence is
     * tested, and no rows means false. Unlike the other methods here, a failure is wrapped without
     * being logged.
     */
    public boolean checkJobTracesUsingWorkflowDefinitionJobConfig(Long id) throws PersistenceException {
        boolean inUse = false;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_JOB_TRACES_USING_WORKFLOW_DEFINITION_JOB_CONFIG));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                inUse = true;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error checking for JobTraces that reference the WorkflowDefinitionJobConfig: " 
                    + e.getMessage(), e);
        }
        finally {
            close(rs, stmt);
        }

        return inUse;
    }

    /**
     * Fills the plan's iteration names from rows keyed by the config id; a null plan skips the
     * query entirely. Each row's ITERATION number goes to setIterationName as stored, so the
     * 1-based numbers written by storeJobIterationPlanNames come back unchanged.
     */
    protected void restoreJobIterationPlanNames(WorkflowDefinitionJobConfig target, 
                                                AbstractJobIterationPlan result) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (result != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES));
                
                stmt.setLong(1, target.getId());
                
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    int iteration = rs.getInt("ITERATION");
                    String iterationName = rs.getString("NAME");
                    result.setIterationName(iteration, iterationName);
                }
            }
            catch (SQLException e) {
                final PersistenceException ex = new PersistenceException(
                        "Error restoring job iteration names: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
    }

    /**
     * Inserts one row per named iteration. It does not delete first, so on update it must follow
     * deleteJobIterationPlanNames to avoid duplicates.
     */
    protected void storeJobIterationPlanNames(WorkflowDefinitionJobConfig target) throws PersistenceException {
        PreparedStatement stmt = null;
        // The cast relies on the caller having checked for an AbstractJobIterationPlan, as insert
        // and update do; a null plan passes the cast and skips the loop.
        AbstractJobIterationPlan iterationPlan = (AbstractJobIterationPlan)target.getJobIterationPlan();

        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAME));
            
            if (iterationPlan != null) {
                // Scans up to the larger of the plan's count and the highest iteration with a name
                // or properties, so names beyond the count are kept. Example: a count of 3 with a
                // name on iteration 5 scans 5, 4, 3, 2, 1 and inserts a row only where the name is
                // non-null. Iteration 0 is never visited.
                int iterations = Math.max(iterationPlan.getIterations(), 
                                          iterationPlan.getMaxIterationWithNameOrProperties());
                for (int j = iterations; j > 0; j--) {
                    String iterationName = iterationPlan.getIterationName(j);
                    if (iterationName != null) {
                        // Each row resets the index and rebinds all three parameters on the reused
                        // statement before its executeUpdate.
                        int col = 0;
                        col++; stmt.setLong(col,    target.getId());
                        col++; stmt.setInt(col,     j);
                        col++; stmt.setString(col,  iterationName);
                        stmt.executeUpdate();
                    }
                }
            }
        }
        catch (SQLException e) {
            final PersistenceException ex = new PersistenceException(
                    "Error storing job iteration names: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Removes every name row for the config id; update and delete call it before names are stored
     * again or the row goes.
     */
    protected void deleteJobIterationPlanNames(WorkflowDefinitionJobConfig target) throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES));

            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            final PersistenceException ex = new PersistenceException(
                    "Error clearing job iteration names: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Fills the plan's per-iteration properties from rows keyed by the config id; a null plan
     * skips the query. Each property is rebuilt from its name and value only.
     */
    protected void restoreJobIterationPlanProperties(WorkflowDefinitionJobConfig target,
                                                     AbstractJobIterationPlan result) 
                                                    throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (result != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS));
                
                stmt.setLong(1, target.getId());
                
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    int iteration = rs.getInt("ITERATION");
                    String propName = rs.getString("PROPERTY_NAME");
                    String value = rs.getString("VALUE");
                    // A null VALUE means the text was kept in the LONG_VALUE CLOB instead, so the
                    // CLOB is read as a string in its place.
                    if (value == null) {
                        value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                    }

                    result.setIterationProperty(iteration, new Property(propName, null, value, false));
                }
            }
            catch (SQLException e) {
                final PersistenceException ex = 
                        new PersistenceException("Error restoring job iteration properties: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
    }

    /**
     * Inserts one row per property of each scanned iteration. It does not delete first, so on
     * update it must follow deleteJobIterationPlanProperties.
     */
    protected void storeJobIterationPlanProperties(WorkflowDefinitionJobConfig target,
                                                   AbstractJobIterationPlan iterationPlan)
                                                   throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROP));
            
            if (iterationPlan != null) {
                // Same range as the name scan: from the larger of the count and the highest
                // named-or-property iteration, down to 1.
                int iterations = Math.max(iterationPlan.getIterations(), 
                                          iterationPlan.getMaxIterationWithNameOrProperties());
                for (int j = iterations; j > 0; j--) {
                    List<Property> properties = iterationPlan.getIterationProperties(j);
                    // getIterationProperties must return a list, possibly empty, for every scanned
                    // iteration, because it is iterated without a null check.
                    for (Property property : properties) {
                        int col = 0;
                        col++; stmt.setLong(col,   target.getId());
                        col++; stmt.setInt(col,    j);
                        col++; stmt.setString(col, property.getName());
                        // col is advanced to 4 for the value; the helper, given the limit 400,
                        // binds the value and returns the index that replaces col. Restore reads
                        // VALUE first and falls back to LONG_VALUE, so the two columns must stay
                        // paired with this helper.
                        col++; col = DaoSqlHelper.setShortAndLongValues(stmt, col, property.getValue(), 400);
                        stmt.executeUpdate();
                    }
                }
            }
        }
        catch (SQLException e) {
            final PersistenceException ex = new PersistenceException(
                    "Error storing job iteration plan properties: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Removes every property row for the config id, whatever its iteration; update runs it before
     * re-storing.
     */
    protected void deleteJobIterationPlanProperties(WorkflowDefinitionJobConfig target)
                                                    throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS));

            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            final PersistenceException ex = new PersistenceException(
                    "Error clearing job iteration plan properties: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Clears edge rows for one config by binding its id to both of the statement's parameters.
     */
    private void deleteEdgesFromJobConfig(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_DEFINITION_EDGES_FROM_JOB));
            
            stmt.setLong(1, target.getId());
            stmt.setLong(2, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            final PersistenceException ex = new PersistenceException(
                    "Error clearing job config edges: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
        
    }
    
    /**
     * Replaces the stored edges of the target's workflow definition with the arcs of its in-memory
     * graph. Edges are first cleared for every config in the graph, then one row is written per
     * arc as a from id and a to id. The target's definition and its graph must both be set.
     */
    private void storeWorkflowDefinitionJobGraph(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        
        WorkflowDefinition workflowDef = target.getWorkflowDefinition();
        
        TableDisplayableGraph<WorkflowDefinitionJobConfig> workflowJobGraph = workflowDef.getWorkflowJobConfigGraph();

        PreparedStatement stmt = null;

        try {
            // delete all edges from each WfDefJobConfig to make way for new ones
            Object[] workflowJobConfigArray = workflowJobGraph.getDataArray();
            // The data array is untyped, so each element is cast; every vertex must hold a
            // WorkflowDefinitionJobConfig.
            for (Object element : workflowJobConfigArray) {
                WorkflowDefinitionJobConfig wfDefJobConfig = (WorkflowDefinitionJobConfig) element;
                deleteEdgesFromJobConfig(wfDefJobConfig);
            }
            
            stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_DEFINITION_EDGE));
            
            // One row per arc, with the single prepared statement rebound and executed each time;
            // an arc's two ends must both have ids.
            for (Graph.Arc<WorkflowDefinitionJobConfig> arc : workflowJobGraph.getArcSet()) {
                @SuppressWarnings("unchecked")
                Vertex<WorkflowDefinitionJobConfig> from = arc.getFrom();
                WorkflowDefinitionJobConfig fromJob = from.getData();
                
                @SuppressWarnings("unchecked")
                Vertex<WorkflowDefinitionJobConfig> to = arc.getTo();
                WorkflowDefinitionJobConfig toJob = to.getData();

                stmt.setLong(1, fromJob.getId());
                stmt.setLong(2, toJob.getId());
                stmt.executeUpdate();
            }
            close(stmt);
        }
        catch (SQLException e) {
            final PersistenceException ex = new PersistenceException(
                    "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
}
