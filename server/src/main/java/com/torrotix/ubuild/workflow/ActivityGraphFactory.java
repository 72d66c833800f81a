/*
 * Builds the activity trees that the workflow engine runs, each wrapped in an ActivityGraph: a
 * full workflow run, a single job run, a revision check with quiet periods, and a job run that
 * sets workflow properties. A full run is a root sequence holding lock acquisition, the workflow
 * definition, and an end step. The definition tree comes from a depth-first walk over the job
 * graph that opens parallel blocks at splits and climbs back out at joins. Every job is filled
 * through addStepConfigActivities, which groups consecutive run-in-parallel steps and expands
 * source meta steps into one step per source config.
 */
package com.torrotix.ubuild.workflow;

import com.google.inject.Inject;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.PreProcessConfig;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.domain.source.GetChangelogStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceStepConfigFactory;
import com.torrotix.ubuild.domain.source.plugin.CleanupSourcePluginStepConfig;
import com.torrotix.ubuild.domain.source.plugin.GetChangelogSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.LabelSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.QuietPeriodSourcePluginStepConfig;
import com.torrotix.ubuild.domain.source.plugin.SourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.workflow.JobIterationPlan;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigCleanupEnum;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;
import com.torrotix.ubuild.step.StepExecutionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The only instance field is the final source step factory, so one factory can build many graphs;
 * every call creates fresh activities and fresh execution context factories.
 */
public class ActivityGraphFactory {
    
    public static final Logger log = Logger.getLogger(ActivityGraphFactory.class);

    /**
     * These two names look up the cleanup plugin and its command; if either lookup fails, building
     * a job activity throws StepExecutionException.
     */
    private final String CLEANUP_PLUGIN_NAME = "File System";
    private final String CLEANUP_COMMAND_NAME = "FileSystem Cleanup";
    /**
     * Used only to create the Get Users step that follows populate steps.
     */
    private final SourceStepConfigFactory sourceStepConfigFactory;
    
    public ActivityGraphFactory() {
        this(new SourceStepConfigFactory());
    }
    
    /**
     * Injection entry point; the public no-arg constructor delegates here with a new default
     * factory.
     */
    @Inject
    protected ActivityGraphFactory(SourceStepConfigFactory sourceStepConfigFactory) {
        this.sourceStepConfigFactory = sourceStepConfigFactory;
    }
    
    /**
     * The root's three children are added in the order lock acquisition, workflow definition, end,
     * and the graph is rooted at that sequence.
     */
    public ActivityGraph createWorkflowActivityGraph(BuildRequest buildRequest)
            throws Exception {
        SequenceActivity rootActivity = new SequenceActivity("Root");
        rootActivity.setAsynchronousChildExecution(true);
        
        AcquireWorkflowLockActivity acquireWorkflowLockActivity = new AcquireWorkflowLockActivity(
                "Acquirer Workflow Locks", new DefaultUBuildWorkflowExecutionContextFactory());
        log.debug("Adding " + acquireWorkflowLockActivity.getName() + " to " + rootActivity.getName());
        rootActivity.addChild(acquireWorkflowLockActivity);
        
        // Assumes the request has a workflow whose definition is set.
        WorkflowDefinition workflowDef = 
            buildRequest.getWorkflow().getWorkflowDefinition();
        
        WorkflowDefinitionActivity workflowDefActivity = 
            createWorkflowDefinitionActivity(buildRequest, workflowDef);
        log.debug("Adding " + workflowDefActivity.getName() + " to " + rootActivity.getName());
        rootActivity.addChild(workflowDefActivity);
        
        
        EndWorkflowActivity endWorkflowActivity = new EndWorkflowActivity(
                "End", new DefaultUBuildWorkflowExecutionContextFactory());
        log.debug("Adding " + endWorkflowActivity.getName() + " to " + rootActivity.getName());
        rootActivity.addChild(endWorkflowActivity);
        
        ActivityGraph activityGraph = new ActivityGraph(rootActivity);
        
        return activityGraph;
    }
    
    /**
     * Wraps one job's runnable steps for the given run mode; the request is passed on so source
     * meta steps expand against its profile, or its build life's profile when it has no profile.
     */
    public ActivityGraph createWorkflowJobConfigActivityGraph(String name, BuildRequest buildRequest, 
            JobConfig jobConfig, JobConfig.RunMode runMode, AgentFilter agentFilter, String workDir) 
            throws Exception {
        JobConfigActivity jobActivity = new JobConfigActivity(name, 
                new DefaultUBuildWorkflowExecutionContextFactory(), new AgentResourceRequestFactory(), 
                agentFilter, workDir, new AgentSelectorFactory(), jobConfig);
                
        List<StepConfig> stepConfigList = new ArrayList<StepConfig>();
        Collections.addAll(stepConfigList, jobConfig.getRunnableStepConfigArray(runMode));
        addStepConfigActivities(buildRequest, jobActivity, stepConfigList);
        
        ActivityGraph activityGraph = new ActivityGraph(jobActivity);
        
        return activityGraph;
    }
    
    /**
     * Fails with a plain Exception unless the request has a profile with at least one source
     * config. Each source gets an optional cleanup step and then a quiet period step, and one
     * sequence counter runs across all sources. Example with cleanup and sources A and B: Cleanup
     * A=0, Quiet A=1, Cleanup B=2, Quiet B=3. Without cleanup, Quiet A=0 and Quiet B=1.
     */
    public ActivityGraph createRevisionCheckActivityGraph(BuildRequest buildRequest)
            throws Exception {
        BuildProfile buildProfile = buildRequest.getBuildProfile();
        
        if (buildProfile == null) {
            throw new Exception("BuildProfile required to create a changelog quiet period activity graph.");
        }
        if (buildProfile.getSourceConfigs().isEmpty()) {
            throw new Exception("SourceConfig required to create a changelog quiet period activity graph.");
        }
        
        // Project, template and pre-process config are dereferenced without null checks.
        Project project = buildProfile.getProject();
        ProjectTemplate template = project.getTemplate();
        PreProcessConfig config = template.getPreProcessConfig();
        
        // The quiet period length is resolved against this request and measured with the request's
        // start date.
        RevisionCheckActivity rootActivity = new RevisionCheckActivity(
                "Revision Check", 
                new DefaultUBuildWorkflowExecutionContextFactory(),
                new AgentResourceRequestFactory(),
                buildRequest,
                buildRequest.getStartDate(),
                config.getResolvedQuietPeriodMillis(buildRequest),
                true,
                new RevisionCheckDateUtility());
            
        StepPreConditionScript stepPreConditionScript = config.getStepPreConditionScript();
        boolean shouldCleanup = config.getShouldCleanup();
        Integer stepSeq = 0;
        
        List<SourceConfig> sourceConfigList = buildProfile.getSourceConfigs();
        for (SourceConfig sourceConfig : sourceConfigList) {
            if (shouldCleanup) {
                CleanupSourcePluginStepConfig cleanupConfig = new CleanupSourcePluginStepConfig(sourceConfig);
                cleanupConfig.setName("Cleanup - " + sourceConfig.getName());
                cleanupConfig.setSeq(stepSeq++);
                
                StepConfigActivity stepActivity = new StepConfigActivity(
                        cleanupConfig.getName(), new DefaultUBuildWorkflowExecutionContextFactory(), cleanupConfig);
                rootActivity.addChild(stepActivity);
            }
            
            QuietPeriodSourcePluginStepConfig stepConfig = new QuietPeriodSourcePluginStepConfig(sourceConfig);
            stepConfig.setName("Quiet Period - " + sourceConfig.getName());
            // Only the quiet period steps get the template's precondition script; cleanup steps
            // are added without one.
            stepConfig.setPreConditionScript(stepPreConditionScript);
            stepConfig.setSeq(stepSeq++);
       
            PreProcessConfig preProcessConfig = template.getPreProcessConfig();
            // The timeout is resolved per request and set on each quiet period step.
            stepConfig.setTimeout(preProcessConfig.getResolvedTimeoutMillis(buildRequest));
            
            RevisionCheckStepConfigActivity stepActivity = new RevisionCheckStepConfigActivity(
                    stepConfig.getName(), new DefaultUBuildWorkflowExecutionContextFactory(), 
                    stepConfig, new RevisionCheckDateUtility());
            rootActivity.addChild(stepActivity);
        }
        
        ActivityGraph activityGraph = new ActivityGraph(rootActivity);
        
        return activityGraph;
    }
    
    /**
     * Uses the job's active steps instead of a run mode, and passes a null request to
     * addStepConfigActivities. Unarchive handling is therefore off, and source meta steps expand
     * to nothing because getSourceConfigsForRequest(null) returns an empty list.
     */
    public ActivityGraph createJobExecutionWorkflowPropertyActivityGraph(
            JobConfig jobConfig, JobTrace jobTrace, BuildLife buildLife, AgentFilter agentFilter)
        throws Exception {
        
        JobExecutionWorkflowPropertyActivity rootActivity = new JobExecutionWorkflowPropertyActivity(
                jobTrace.getName(),
                new DefaultUBuildWorkflowExecutionContextFactory(),
                new AgentResourceRequestFactory(),
                jobConfig,
                jobTrace.getId(),
                agentFilter,
                new AgentSelectorFactory());
        
        // The build life id property is set only when a build life is given.
        if (buildLife != null) {
            String buildLifeId = String.valueOf(buildLife.getId());
            rootActivity.setProperty("context.buildLifeId", buildLifeId);
        }
        
        StepConfig[] stepConfigArray = jobConfig.getActiveStepConfigArray();
        
        List<StepConfig> stepConfigList = new ArrayList<StepConfig>(stepConfigArray.length);
        Collections.addAll(stepConfigList, stepConfigArray);
        
        addStepConfigActivities(null, rootActivity, stepConfigList);
        
        ActivityGraph activityGraph = new ActivityGraph(rootActivity);
        
        return activityGraph;
    }

    /**
     * With more than one source vertex, all of them hang under one ParallelActivity; with exactly
     * one, its job goes directly under the definition activity; with none, the definition activity
     * stays empty.
     */
    protected WorkflowDefinitionActivity createWorkflowDefinitionActivity(
            BuildRequest buildRequest, WorkflowDefinition workflowDef) throws Exception {
        WorkflowDefinitionActivity workflowDefActivity = new WorkflowDefinitionActivity(
                "Workflow Root", new DefaultUBuildWorkflowExecutionContextFactory());
        
        Activity currentParent = workflowDefActivity;
        Vertex<WorkflowDefinitionJobConfig>[] vertexArray = workflowDef.getSourceVertexArray();
        if (vertexArray.length > 1) {
            currentParent = new ParallelActivity("Parallel Activity");
            log.debug("Adding " + activityName(currentParent) + " to " +
                    activityName(workflowDefActivity));
            workflowDefActivity.addChild(currentParent);
        }
        
        // One visited set is shared across all source vertices, so a job reachable from several
        // sources gets only one activity.
        Set<Vertex<WorkflowDefinitionJobConfig>> processedVertices = 
            new HashSet<Vertex<WorkflowDefinitionJobConfig>>();
        for (Vertex<WorkflowDefinitionJobConfig> vertex : vertexArray) {
            addActivityForWorkflowDefinitionJobConfig(buildRequest, currentParent, vertex, 
                    processedVertices);
        }
        
        return workflowDefActivity;
    }

    // Adds the activity for the vertex's job config, then recurses into the outgoing vertices.
    protected void addActivityForWorkflowDefinitionJobConfig(
            BuildRequest buildRequest, Activity parentActivity,
            Vertex<WorkflowDefinitionJobConfig> vertex, 
            Set<Vertex<WorkflowDefinitionJobConfig>> processedVertices) throws Exception {
        WorkflowDefinitionJobConfig wdJobConfig = vertex.getData();
        
        // A joining vertex is reached once for each incoming path. Only the first visit adds it,
        // and later visits return here.
        if (processedVertices.contains(vertex)) {
            return;
        }
        processedVertices.add(vertex);
        
        // go back up the activity graph if we're joining
        if (vertex.isJoining()) {
            parentActivity = parentActivity.getParentActivity();
            while (parentActivity instanceof ParallelActivity) {
                parentActivity = parentActivity.getParentActivity();
            }
        }
        
        // Each branch under a parallel block gets its own asynchronous sequence, so the jobs
        // inside one branch stay ordered.
        if (parentActivity instanceof ParallelActivity) {
            SequenceActivity sequenceActivity = new SequenceActivity("Sequence Activity");
            sequenceActivity.setAsynchronousChildExecution(true);
            log.debug("Adding " + activityName(sequenceActivity) + " to " +
                    activityName(parentActivity));
            parentActivity.addChild(sequenceActivity);
            parentActivity = sequenceActivity;
        }
        
        WorkflowDefinitionJobConfigActivity jobConfigActivity = 
            createWorkflowDefinitionJobConfigActivity(buildRequest, wdJobConfig);
        
        JobIterationPlan iterationPlan = wdJobConfig.getJobIterationPlan();
        // A job with an iteration plan is wrapped in a JobIterationActivity, and the wrapper takes
        // the job's place in the parent.
        if (iterationPlan != null) {
            JobIterationActivity jobIterationActivity = new JobIterationActivity("Job Iteration", 
                    new DefaultUBuildWorkflowExecutionContextFactory(), wdJobConfig);
            jobIterationActivity.addChild(jobConfigActivity);
            log.debug("Adding " + activityName(jobIterationActivity) + " to " +
                    activityName(parentActivity));
            parentActivity.addChild(jobIterationActivity);
        }
        else {
            log.debug("Adding " + activityName(jobConfigActivity) + " to " +
                    activityName(parentActivity));
            parentActivity.addChild(jobConfigActivity);
        }
        
        Vertex<WorkflowDefinitionJobConfig>[] childVertexArray = vertex.getOutgoingArcsVertexArray();
        // For a splitting job, a new ParallelActivity is added after the job in the same parent
        // and all outgoing jobs go under it. Otherwise the outgoing jobs are added to the same
        // parent after this job.
        if (vertex.isSplitting()) {
            log.debug("JC " + wdJobConfig.getName() + " is a parent to parallel steps.");
            
            ParallelActivity parallelActivity = new ParallelActivity("Parallel Activity");
            log.debug("Adding " + activityName(parallelActivity) + " to " + 
                    activityName(parentActivity));
            parentActivity.addChild(parallelActivity);
            parentActivity = parallelActivity;
        }
        
        for (Vertex<WorkflowDefinitionJobConfig> childVertex : childVertexArray) {
            addActivityForWorkflowDefinitionJobConfig(buildRequest, parentActivity, childVertex, 
                    processedVertices);
        }
    }

    /**
     * Builds the step list in four stages: pick runnable steps for the run mode, filter them and
     * insert Get Users steps when a profile exists, add the step activities, then append an
     * optional workspace cleanup step.
     */
    protected WorkflowDefinitionJobConfigActivity createWorkflowDefinitionJobConfigActivity(
            BuildRequest buildRequest, WorkflowDefinitionJobConfig workflowDefinitionJobConfig) 
            throws Exception {
        WorkflowDefinitionJobConfigActivity jobActivity =
            new WorkflowDefinitionJobConfigActivity(
                workflowDefinitionJobConfig.getName(),
                new DefaultUBuildWorkflowExecutionContextFactory(),
                new AgentResourceRequestFactory(),
                workflowDefinitionJobConfig);
        
        JobConfig jobConfig = workflowDefinitionJobConfig.getJobConfig();

        // Preflight requests select the preflight step set; all other requests select the normal
        // set.
        JobConfig.RunMode runMode = buildRequest.isPreflight() ? JobConfig.RunMode.PREFLIGHT : JobConfig.RunMode.NORMAL;
        
        StepConfig[] stepConfigArray = jobConfig.getRunnableStepConfigArray(runMode);
        
        // If this job is populating the workspace, modify the step array.
        List<StepConfig> stepConfigList = new LinkedList<StepConfig>();

        BuildProfile buildProfile = buildRequest.getBuildProfile();
        if (buildProfile != null) {
            boolean getRevisionLogStepPresent = false;
            // Only steps that are GetChangelogStepConfig instances count; plugin changelog
            // commands are not checked here.
            for (StepConfig stepConfig : stepConfigArray) {
                if (stepConfig instanceof GetChangelogStepConfig) {
                    getRevisionLogStepPresent = true;
                    break;
                }
            }
            log.trace("Change log step present in job '" + jobConfig.getName() + "': " + getRevisionLogStepPresent);
            
            RepositoryUsersService userService = RepositoryUsersService.getInstance();
            
            BuildLife buildLife = buildRequest.getBuildLife();
            
            boolean recoverUserData = false;
            // The result turns true if any source config needs user data recovery. Once it is
            // true, the short-circuit skips the service call for the remaining configs.
            for (SourceConfig sourceConfig : buildProfile.getSourceConfigs()) {
                recoverUserData = recoverUserData || userService.isRecoveringUserDataForSourceConfig(sourceConfig);
                log.trace("Need to recover user data for Source Config if populating source in job '" + jobConfig.getName() + "': " + recoverUserData);
            }
            
            // Example: a job with a changelog step and no recovery needed gets no Get Users step;
            // a job without a changelog step always gets one.
            boolean addGetUsersStep = !getRevisionLogStepPresent || recoverUserData;
            log.trace("Need to add Get Users step to Job if populating source in job '" + jobConfig.getName() + "': " + addGetUsersStep);
            
            for (StepConfig stepConfig : stepConfigArray) {
                // if the build life is archived, skip the stamp, changelog and label steps
                if (buildLife == null || !buildLife.isArchived() || !isStepSkippedOnUnarchive(stepConfig)) {
                    stepConfigList.add(stepConfig);
                }
                
                // A Get Users step is inserted right after each populate step, so two populate
                // steps yield two Get Users steps. Each is built from the profile's first source
                // config, and a null result adds nothing.
                if (addGetUsersStep && isPopulateWorkflowStepConfig(stepConfig)) {
                    StepConfig getUsersStepConfig = sourceStepConfigFactory.createGetUsersStepConfig(
                            buildProfile.getSourceConfig(0), buildProfile);
                    log.trace("Adding Get Users step in job '" + jobConfig.getName() + "': " + getUsersStepConfig);
                    if (getUsersStepConfig != null) {
                        stepConfigList.add(getUsersStepConfig);
                    }
                }
            }
        } else {
            // Without a profile, the runnable steps are used unchanged.
            Collections.addAll(stepConfigList, stepConfigArray);
        }
        
        addStepConfigActivities(buildRequest, jobActivity, stepConfigList);
        
        WorkflowDefinitionJobConfigCleanupEnum cleanup = 
            workflowDefinitionJobConfig.getCleanupChoice();
        // ALWAYS, ON_SUCCESS and ON_FAILURE each map to the matching precondition script restored
        // by id, which decides whether the cleanup step runs.
        if (cleanup != WorkflowDefinitionJobConfigCleanupEnum.NEVER) {
            StepPreConditionScript preConditionScript = null;
            if (cleanup == WorkflowDefinitionJobConfigCleanupEnum.ALWAYS) {
                preConditionScript = StepPreConditionScriptFactory.getInstance().restore(
                        StepPreConditionScript.ALWAYS_ID);
            }
            else if (cleanup == WorkflowDefinitionJobConfigCleanupEnum.ON_SUCCESS) {
                preConditionScript = StepPreConditionScriptFactory.getInstance().restore(
                        StepPreConditionScript.ALL_PRIOR_SUCCESS_ID);
            }
            else if (cleanup == WorkflowDefinitionJobConfigCleanupEnum.ON_FAILURE) {
                preConditionScript = StepPreConditionScriptFactory.getInstance().restore(
                        StepPreConditionScript.ANY_PRIOR_FAILURE_ID);
            }
            
            // Takes the latest loaded version of the plugin by name; a missing plugin or command
            // aborts graph building.
            Plugin plugin = PluginFactory.getInstance().getLatestPluginForName(CLEANUP_PLUGIN_NAME);
            
            if (plugin == null) {
                throw new StepExecutionException("The cleanup step requires the " + 
                        CLEANUP_PLUGIN_NAME + " plugin to be loaded.");
            }
            
            PluginCommand command = plugin.getCommandByName(CLEANUP_COMMAND_NAME);
            
            if (command == null) {
                throw new StepExecutionException("Could not find the cleanup step on the " + 
                        CLEANUP_PLUGIN_NAME + " plugin.");
            }
            
            Map<String, String> props = new HashMap<String, String>();
            props.put("name", "Workspace Cleanup");
            
            PluginCommandStepConfig stepConfig = new PluginCommandStepConfig(command, props);
            stepConfig.setPreConditionScript(preConditionScript);
            
            // Sequence after the last step so it gets executed last
            Integer stepSeq = 0;
            if (!stepConfigList.isEmpty()) {
                StepConfig lastStepConfig = stepConfigList.get(stepConfigList.size() - 1);
                stepSeq = lastStepConfig.getSeq() + 1;
            }
            stepConfig.setSeq(stepSeq);
            
            StepConfigActivity stepActivity = new StepConfigActivity("Workspace Cleanup", 
                    new DefaultUBuildWorkflowExecutionContextFactory(), stepConfig);
            jobActivity.addChild(stepActivity);
        }
        
        return jobActivity;
    }
    
    /**
     * Returns true for stamp steps and for plugin command steps of the SCM changelog or SCM label
     * type; every other step returns false.
     */
    protected boolean isStepSkippedOnUnarchive(StepConfig stepConfig) {
        boolean skipStep = false;
        if (stepConfig instanceof StampStepConfig) {
            skipStep = true;
        }
        else if (stepConfig instanceof PluginCommandStepConfig) {
            PluginCommandStepConfig pluginStepConfig = (PluginCommandStepConfig) stepConfig;
            PluginCommandType commandType = pluginStepConfig.getPluginCommand().getType();
            skipStep = PluginCommandType.SCM_Changelog.equals(commandType) || PluginCommandType.SCM_Label.equals(commandType);
        }
            
        return skipStep;
    }
    
    // Adds step activities to the job activity, grouping consecutive parallel steps.
    protected void addStepConfigActivities(
            BuildRequest buildRequest, JobTraceActivity jobTraceActivity, 
            List<StepConfig> stepConfigList) {
        boolean isUnarchive = buildRequest != null && buildRequest.getBuildLife() != null &&
                buildRequest.getBuildLife().isArchived() && buildRequest.getWorkflow().isOriginating();

        ParallelActivity parallelActivity = null;
        // Add an activity for each step.
        for (StepConfig stepConfig : stepConfigList) {
            
            List<StepConfigActivity> stepConfigActivities = 
                createStepConfigActivity(stepConfig, buildRequest, isUnarchive);
            
            if (stepConfig.isRunInParallel()) {
                // The group is opened before expansion, so a meta step with no source configs
                // still adds an empty ParallelActivity.
                if (stepConfig instanceof SourcePluginMetaStepConfig) {
                    parallelActivity = new ParallelActivity("Parallel Steps");
                    parallelActivity.setAsynchronousChildExecution(true);
                    jobTraceActivity.addChild(parallelActivity);
                    log.debug("Adding " + activityName(parallelActivity) + " to " +
                            activityName(jobTraceActivity));
                }
            }
            
            if (!stepConfigActivities.isEmpty()) {
                for (StepConfigActivity stepConfigActivity : stepConfigActivities) {
                    if (stepConfig.isRunInParallel()) {
                        if (parallelActivity == null) {
                            parallelActivity = new ParallelActivity("Parallel Steps");
                            parallelActivity.setAsynchronousChildExecution(true);
                            jobTraceActivity.addChild(parallelActivity);
                            log.debug("Adding " + activityName(parallelActivity) + " to " +
                                    activityName(jobTraceActivity));
                        }
                        parallelActivity.addChild(stepConfigActivity);
                        log.debug("Adding " + activityName(stepConfigActivity) + " to " +
                                activityName(parallelActivity));
                    }
                    else {
                        jobTraceActivity.addChild(stepConfigActivity);
                        log.debug("Adding " + activityName(stepConfigActivity) + " to " +
                              activityName(jobTraceActivity));
                        
                        parallelActivity = null;
                    }
                }
                
            }
            
            // Closing the group here keeps a following parallel step out of the meta step's block,
            // even when the expansion produced no activities.
            if (stepConfig instanceof SourcePluginMetaStepConfig) {
                parallelActivity = null;
            }
        }
    }

    /**
     * A source meta step expands into one child activity per source config, taken from the
     * request's profile or its build life's profile. In unarchive mode, changelog and label meta
     * steps produce no activities. Any other step yields exactly one activity named after the
     * step.
     */
    protected List<StepConfigActivity> createStepConfigActivity(
        StepConfig stepConfig, BuildRequest buildRequest, boolean isUnarchive) {
        List<StepConfigActivity> stepConfigActivities = new ArrayList<StepConfigActivity>();
        if (stepConfig instanceof SourcePluginMetaStepConfig) {
            SourcePluginMetaStepConfig sourcePluginStepConfig = (SourcePluginMetaStepConfig) stepConfig;
            List<SourceConfig> sourceConfigList = getSourceConfigsForRequest(buildRequest);
            for (SourceConfig sourceConfig : sourceConfigList) {
                boolean skipActivity = isUnarchive && ((stepConfig instanceof GetChangelogSourcePluginMetaStepConfig) ||
                        (stepConfig instanceof LabelSourcePluginMetaStepConfig));
                if (!skipActivity) {
                    StepConfig childStepConfig =
                            sourcePluginStepConfig.createChildStepConfig(sourceConfig);
                    StepConfigActivity stepConfigActivity = new StepConfigActivity(
                            childStepConfig.getName(), 
                            new DefaultUBuildWorkflowExecutionContextFactory(), childStepConfig);
                    stepConfigActivities.add(stepConfigActivity);
                }

            }
        }
        else {
            StepConfigActivity stepConfigActivity = new StepConfigActivity(
                    stepConfig.getName(), 
                    new DefaultUBuildWorkflowExecutionContextFactory(), stepConfig);
            stepConfigActivities.add(stepConfigActivity);
        }
        return stepConfigActivities;
    }

	/**
	 * Only plugin command steps whose command type is SCM populate return true.
	 */
	protected boolean isPopulateWorkflowStepConfig(StepConfig stepConfig) {
        boolean result = false;
        if (stepConfig instanceof PluginCommandStepConfig) {
            PluginCommandStepConfig pluginStepConfig = (PluginCommandStepConfig) stepConfig;
            
            PluginCommand pluginCommand = pluginStepConfig.getPluginCommand();
            result = PluginCommandType.SCM_Populate.equals(pluginCommand.getType());
        }
        return result;
    }
    
	/**
	 * Prefers the request's profile and falls back to the build life's profile; a null request, or
	 * a request with neither profile, yields a new empty list.
	 */
	protected List<SourceConfig> getSourceConfigsForRequest(BuildRequest buildRequest) {
		BuildProfile buildProfile = buildRequest == null ? null : buildRequest.getBuildProfile();
		if (buildProfile == null && buildRequest != null) {
			BuildLife buildLife = buildRequest.getBuildLife();
			if (buildLife != null) {
				buildProfile = buildLife.getProfile();
			}
		}
		return (buildProfile == null ? new ArrayList<SourceConfig>() : buildProfile.getSourceConfigs());
	}

	/**
	 * Log label made of the activity's simple class name and its name, for example
	 * "ParallelActivity Parallel Steps".
	 */
	private String activityName(Activity activity) {
		return activity.getClass().getSimpleName() + " " + activity.getName();
	}
}
