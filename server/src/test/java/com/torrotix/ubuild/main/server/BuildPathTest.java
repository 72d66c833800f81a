/*
 * Every test makes its own uniquely named project through createProcess inside a system unit of
 * work. It then requests builds through BuildService and polls the database every 200 ms, up to 30
 * s, each poll in a fresh unit of work, since the build runs on other threads. The services
 * started once in startBuildPath are shared by all tests through singletons and the
 * ServiceRegistry, so a test that replaces a service puts the original back in finally. The static
 * helpers builtLifeId, createProcess and buildAndWait are public, so other tests can build
 * processes the same way.
 */
package com.torrotix.ubuild.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.command.workflow.RunMultipleWorkflowsRunnable;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.TemplatedProjectHelper;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.schedule.cron.CronExpressionSchedule;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummaryFactory;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.ubuild.domain.trigger.scheduled.workflow.ScheduledRunWorkflowTrigger;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTrigger;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTriggerConditionEnum;
import com.torrotix.ubuild.domain.trigger.remoterequest.repository.workflow.RepositoryRequestRunWorkflowTrigger;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.RunDependencyWorkflowsStepConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.executor.RunnableExecutionService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;
import com.torrotix.ubuild.services.scheduler.Scheduler;
import com.torrotix.ubuild.services.steps.StepExecutorService;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.cleanup.CleanupBuildLivesStep;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.util.VFSHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the server's database and security as LoginTest starts them, starts what the build path needs
 * in the order the server's start does (var directories, scheduler, repository users, code station
 * store, step executor, build service), then builds processes whose only job stamps the build life
 * on the server: a requested build ends complete with the stamp, an empty stamp fails the workflow,
 * and a cron schedule fires a trigger through Quartz.
 */
public class BuildPathTest extends LoginTest {

    @BeforeClass
    public static void startBuildPath() throws Exception {
        // Each run gets its own var directory, and the codestation repository below is created
        // inside it.
        File var = Files.createTempDirectory("server-var").toFile();
        // The property is set before setDefaultVariables runs, so the defaults are derived from
        // this temporary directory.
        System.setProperty("server.var.dir", var.getPath());
        new DefaultServerConfiguration().setDefaultVariables();
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            RunnableExecutionService.getInstance().start();
            Scheduler.getInstance().start();
            // The work of the starts so far is committed before the repository users service
            // starts; the unit of work is closed in finally whether or not a start throws.
            uow.commit();
            RepositoryUsersService.start();
            VFSHelper helper = VFSHelper.getInstance();
            helper.registerVFSRepository(new File(var, "codestation"), "codestation",
                    new NonCopyingStagingDirectoryFactory(), false);
            ServiceRegistry.getInstance().registerService(helper.getFileStore("codestation"));
            ServiceRegistry.getInstance().registerService(helper.getRepositoryFactory("codestation"));
            // Registered under its class as key, so a test can look it up and replace it under the
            // same key.
            ServiceRegistry.getInstance().registerService(StepExecutorService.class, new StepExecutorService());
            BuildService.getInstance().init();
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aStampStepStampsTheBuildLife() throws Exception {
        // The only step stamps the build life with its configured value, so the latest stamp must
        // be "1.0.7" when the workflow completes.
        assertEquals("1.0.7", buildAndWait("stamped", "1.0.7", WorkflowStatusEnum.COMPLETE));
    }

    @Test
    public void aFailingStepFailsTheWorkflow() throws Exception {
        // An empty stamp value must fail the workflow and leave no stamp, which reads back as "".
        assertEquals("", buildAndWait("unstamped", "", WorkflowStatusEnum.FAILED));
    }

    @Test
    public void aStepThatCannotStartStillEndsTheWorkflow() throws Exception {
        // Kept so the finally block can register it again and the later tests run real steps.
        StepExecutorService executor = ServiceRegistry.getInstance().getInstance(StepExecutorService.class);
        // This replacement throws for every step, so the job's single stamp step never starts.
        ServiceRegistry.getInstance().registerService(StepExecutorService.class, new StepExecutorService() {
            @Override
            public void executeStepConfig(StepConfig stepConfig, String stepName, StepTrace stepTrace,
                    Integer stepSeq, JobTrace jobTrace, Continuation continuation) {
                throw new IllegalStateException("the step executor is not taking steps");
            }
        });
        try {
            // The workflow must still end, and end COMPLETE with no stamp, instead of running into
            // the 30 s deadline in buildAndWait.
            assertEquals("", buildAndWait("unstarted", "1.0.8", WorkflowStatusEnum.COMPLETE));
        }
        finally {
            ServiceRegistry.getInstance().registerService(StepExecutorService.class, executor);
        }
    }

    @Test
    public void aScheduleFiresItsTriggerThroughQuartz() throws Exception {
        BuildProfile profile;
        CronExpressionSchedule schedule;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            profile = createProcess("scheduled", "2.0.1");
            schedule = new CronExpressionSchedule();
            schedule.setName("every two seconds");
            // A Quartz cron with a seconds field: it fires at every even second, so the 30 s
            // window holds about 15 firings.
            schedule.setCronExpression("0/2 * * * * ?");
            schedule.store();
            ScheduledTrigger trigger = new ScheduledTrigger();
            trigger.setName("scheduled build");
            trigger.setWorkflow(profile.getWorkflow());
            trigger.setForced(true);
            trigger.setSchedule(schedule);
            trigger.store();
            uow.commit();
            // The schedule is added to the running scheduler only after the commit, so the trigger
            // is stored before the first firing.
            Scheduler.getInstance().add(schedule);
        }
        finally {
            uow.close();
        }
        try {
            long deadline = System.currentTimeMillis() + 30000;
            while (true) {
                assertTrue("no scheduled build within 30 s", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
                uow = UnitOfWork.createSystemUnitOfWork();
                try {
                    BuildLife[] lives = BuildLifeFactory.getInstance().restoreAllForProfile(profile);
                    // Only the first build life is checked; the loop ends once it carries the
                    // job's stamp, and its request must come from the schedule.
                    if (lives.length > 0 && "2.0.1".equals(lives[0].getLatestStampValue())) {
                        assertEquals(RequestSourceEnum.Scheduled, BuildRequestFactory.getInstance()
                                .restoreForBuildLife(lives[0]).getRequestSource());
                        break;
                    }
                }
                finally {
                    uow.close();
                }
            }
        }
        finally {
            // Removing the schedule in finally stops it firing into later tests, whether the wait
            // passed or failed.
            Scheduler.getInstance().remove(schedule.getId());
        }
    }

    @Test
    public void theRunSummaryOfAnActiveBuildLifeReadsBackActive() throws Exception {
        BuildProfile profile;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            profile = createProcess("summarized", "3.0.1");
        }
        finally {
            uow.close();
        }
        // The build runs to completion before reporting is wired up; only the summary needs
        // reporting.
        Long buildLifeId = buildAndWait(profile, WorkflowStatusEnum.COMPLETE);
        // the summary reads the build life's reports, so reporting is wired as the server wires it
        server.configureReporting();
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // as the summary service stores it when the workflow ends
            new BuildWorkflowSummary(BuildLifeFactory.getInstance().restore(buildLifeId)
                    .getOriginatingWorkflow()).store();
            uow.commit();
        }
        finally {
            uow.close();
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The freshly built life has not been cleaned up, so the profile's latest summary must
            // report it as active.
            assertTrue(BuildWorkflowSummaryFactory.getInstance()
                    .restoreLatestBuildWorkflowSummaryForProfile(profile.getId()).isBuildLifeActive());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aDuplicatedDefinitionKeepsItsOnlyJob() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            WorkflowDefinition definition = createProcess("duplicated", "4.0.1").getWorkflow()
                    .getWorkflowDefinition();
            // createProcess adds exactly one root job, so the duplicate must hold exactly one job
            // as well.
            assertEquals(1, definition.duplicate().getWorkflowJobConfigArray().length);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aPostProcessTriggerRequestsItsProcessWithTheGivenProperties() throws Exception {
        // Each trigger test follows the same order: build a life, add a process without jobs to
        // its project, store and commit the trigger, fire it with given=value, then wait for the
        // request it made.
        Long buildLifeId = builtLifeId("post-processed");
        PostProcessTrigger trigger;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = BuildLifeFactory.getInstance().restore(buildLifeId);
            trigger = new PostProcessTrigger();
            trigger.setName("post-process");
            trigger.setWorkflow(life.getProfile().getWorkflow());
            trigger.setSecondaryProcess(createSecondaryProcess(life, "post-process"));
            // With the ALWAYS condition, the end event of the life's originating workflow is
            // enough to fire the trigger.
            trigger.setCondition(PostProcessTriggerConditionEnum.ALWAYS);
            trigger.store();
            uow.commit();
            trigger.trigger(new Date(), givenProperties(), new WorkflowEndEvent(life.getOriginatingWorkflow()));
        }
        finally {
            uow.close();
        }
        assertRequestedWithTheGivenProperty(trigger);
    }

    @Test
    public void aScheduledRunWorkflowTriggerRequestsItsProcessWithTheGivenProperties() throws Exception {
        Long buildLifeId = builtLifeId("scheduled run");
        ScheduledRunWorkflowTrigger trigger;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            trigger = new ScheduledRunWorkflowTrigger();
            trigger.setName("scheduled run");
            trigger.setWorkflow(createSecondaryProcess(BuildLifeFactory.getInstance().restore(buildLifeId),
                    "scheduled run"));
            // The script picks the life built above, so the requested process runs on that build
            // life.
            trigger.setScript(selectorScript(buildLifeId));
            trigger.store();
            uow.commit();
            // No event is passed; this trigger only needs the time, the properties and its script.
            trigger.trigger(new Date(), givenProperties(), null);
        }
        finally {
            uow.close();
        }
        assertRequestedWithTheGivenProperty(trigger);
    }

    @Test
    public void aRepositoryRunWorkflowTriggerRequestsItsProcessWithTheGivenProperties() throws Exception {
        Long buildLifeId = builtLifeId("repository run");
        RepositoryRequestRunWorkflowTrigger trigger;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            trigger = new RepositoryRequestRunWorkflowTrigger();
            trigger.setName("repository run");
            trigger.setWorkflow(createSecondaryProcess(BuildLifeFactory.getInstance().restore(buildLifeId),
                    "repository run"));
            trigger.setScript(selectorScript(buildLifeId));
            trigger.store();
            uow.commit();
            trigger.trigger(new Date(), givenProperties(), null);
        }
        finally {
            uow.close();
        }
        assertRequestedWithTheGivenProperty(trigger);
    }

    @Test
    public void aCleanupStepAbortedBeforeItRunsCleansNothing() throws Exception {
        Long buildLifeId = builtLifeId("kept");
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            CleanupConfig config = new CleanupConfig();
            // Zero expiration and zero minimum keep would let cleanup take this life, so its
            // staying active shows the abort took effect.
            config.setBaseExpiration(0);
            config.setBaseMinKeep(0);
            CleanupBuildLivesStep step = new CleanupBuildLivesStep(config,
                    BuildLifeFactory.getInstance().restore(buildLifeId).getProfile());
            step.abort();
            // The status passed to the callback is ignored; the only check is whether the life is
            // still active.
            step.execute(new StepExecutionCallback() {
                public void executionComplete(JobStatusEnum status) {
                }
            });
            assertTrue(BuildLifeFactory.getInstance().restore(buildLifeId).isActive());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aContextWhoseRunFailsIsNoLongerRunning() throws Exception {
        Long requestId;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildProfile profile = createProcess("unprioritized", "6.0.1");
            // a priority script that returns no priority fails the context's run
            WorkflowPriorityScript script = new WorkflowPriorityScript();
            script.setName("no priority");
            script.setLanguage("beanshell");
            // The beanshell body returns null for every workflow, so the request gets no priority.
            script.setBody("return null;");
            script.store();
            profile.getWorkflow().setWorkflowPriorityScript(script);
            BuildRequest request = BuildRequest.createOriginatingRequest(profile,
                    UBuildUserFactory.getSystemUser(), RequestSourceEnum.Manual,
                    UBuildUserFactory.getSystemUser(), null, new PropertyValueMap());
            request.setForcedFlag(true);
            request.store();
            uow.commit();
            requestId = request.getId();
            BuildService.getInstance().runBuild(request);
        }
        finally {
            uow.close();
        }
        // contexts run one at a time in order, so the failed run is over once a later build ends
        builtLifeId("after the unprioritized");
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The request's batch id names the context its run was given; it must have been set
            // even though the run failed.
            Long contextId = BuildRequestFactory.getInstance().restore(requestId).getRequestBatchId();
            assertNotNull(contextId);
            assertFalse("the context of a failed run is still running",
                    BuildService.getInstance().isContextRunning(contextId));
        }
        finally {
            uow.close();
        }
    }

    /** Builds a new process (see createProcess) and returns its build life's id. */
    public static Long builtLifeId(String name) throws Exception {
        BuildProfile profile;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // Every process built here stamps "5.0.1"; only the caller's name tells them apart.
            profile = createProcess(name, "5.0.1");
        }
        finally {
            uow.close();
        }
        // The unit of work is closed first, because buildAndWait opens and closes its own.
        return buildAndWait(profile, WorkflowStatusEnum.COMPLETE);
    }

    /** Adds a secondary process without jobs to the build life's project. */
    private static Workflow createSecondaryProcess(BuildLife life, String name) throws Exception {
        WorkflowTemplate template = new WorkflowTemplate(name + " secondary template", false);
        template.setWorkflowDefinition(new WorkflowDefinition(name + " secondary definition"));
        return life.getProfile().getProject().createWorkflow(name, template);
    }

    /** A build life selector script that picks the build life of the id. */
    private static String selectorScript(Long buildLifeId) {
        // For id 42 the script reads "return
        // com.torrotix.ubuild.domain.buildlife.BuildLifeFactory.getInstance().restore(new
        // Long(42L));", because getName gives the fully qualified class name.
        return "return " + BuildLifeFactory.class.getName() + ".getInstance().restore(new Long(" + buildLifeId
                + "L));";
    }

    private static Properties givenProperties() {
        Properties given = new Properties();
        given.setProperty("given", "value");
        return given;
    }

    /**
     * Waits for the build service to store the request the trigger made, as it does when it starts
     * the request's workflow, and checks that the request holds the given property.
     */
    private static void assertRequestedWithTheGivenProperty(Trigger trigger) throws Exception {
        // The first check comes only after one 200 ms sleep; when 30 s pass with no request, the
        // assertion fails the test.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            assertTrue("no request within 30 s", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            try {
                BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAllBuildLifeRequestsMadeBy(trigger);
                if (requests.length > 0) {
                    // Only the first request the trigger made is checked for the property.
                    assertTrue(requests[0].hasPropertyValue("given"));
                    assertEquals("value", requests[0].getPropertyValue("given").getValue());
                    return;
                }
            }
            finally {
                uow.close();
            }
        }
    }

    /**
     * Makes a project whose originating process runs one agentless job with one stamp step, and
     * commits it in the current unit of work.
     */
    public static BuildProfile createProcess(String name, String stampValue) throws Exception {
        // The job is named after the process, so each process's job name is unique along with its
        // other names.
        JobConfig job = new JobConfig(name + " job");
        StampStepConfig stamp = new StampStepConfig();
        stamp.setValue(stampValue);
        job.addStep(stamp);
        return createProcess(name, job);
    }

    /**
     * Makes a project whose originating process runs the job agentless, and commits it in the
     * current unit of work.
     */
    public static BuildProfile createProcess(String name, JobConfig job) throws Exception {
        WorkflowDefinition definition = new WorkflowDefinition(name + " definition");
        WorkflowTemplate workflowTemplate = new WorkflowTemplate(name + " template", true);
        workflowTemplate.setWorkflowDefinition(definition);
        // Needs an open current unit of work, which every caller opens; the template and
        // definition are committed there before the root job is linked to the definition.
        UnitOfWork.getCurrent().commit();
        WorkflowDefinitionJobConfig root = new WorkflowDefinitionJobConfig(definition, job);
        // Agentless, so the job runs on the server and the tests need no agent.
        root.setAgentless(true);
        definition.addRootWorkflowJob(root);
        Project project = new TemplatedProjectHelper().createProject(name,
                new ProjectTemplate(name + " project template"), new HashMap<String, String>());
        Workflow workflow = project.createWorkflow("build", workflowTemplate);
        BuildProfile profile = new BuildProfile(project, "build");
        // The workflow and the profile refer to each other, and both links are set before the
        // final commit.
        workflow.setBuildProfile(profile);
        profile.setWorkflow(workflow);
        UnitOfWork.getCurrent().commit();
        return profile;
    }

    /**
     * Requests a forced build of a new process (see createProcess) as the web's request does,
     * waits for the workflow case to end with the given status and returns the build life's latest
     * stamp.
     */
    private String buildAndWait(String name, String stampValue, WorkflowStatusEnum status) throws Exception {
        BuildProfile profile;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // createProcess commits inside this unit of work, so closing it right after keeps the
            // new process.
            profile = createProcess(name, stampValue);
        }
        finally {
            uow.close();
        }
        Long buildLifeId = buildAndWait(profile, status);
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // Read in a new unit of work, after the build, so the stamp written on the build's
            // threads is seen.
            return BuildLifeFactory.getInstance().restore(buildLifeId).getLatestStampValue();
        }
        finally {
            uow.close();
        }
    }

    /**
     * Requests a forced build of the process as the web's request does, waits for the workflow
     * case to end with the given status and returns the id of its build life.
     */
    public static Long buildAndWait(BuildProfile profile, WorkflowStatusEnum status) throws Exception {
        Long requestId;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildRequest request = BuildRequest.createOriginatingRequest(profile,
                    UBuildUserFactory.getSystemUser(), RequestSourceEnum.Manual,
                    UBuildUserFactory.getSystemUser(), null, new PropertyValueMap());
            request.setForcedFlag(true);
            // The request is stored and committed before runBuild, so its id is known and the poll
            // below can restore it.
            request.store();
            uow.commit();
            requestId = request.getId();
            BuildService.getInstance().runBuild(request);
        }
        finally {
            uow.close();
        }

        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            assertTrue("workflow not ended within 30 s", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
            uow = UnitOfWork.createSystemUnitOfWork();
            try {
                // The workflow case stays null until the build service starts the request's
                // workflow, so the loop keeps waiting.
                WorkflowCase workflowCase = BuildRequestFactory.getInstance().restore(requestId).getWorkflowCase();
                if (workflowCase != null && workflowCase.isComplete()) {
                    // Once the case is complete its status must equal the expected one, and the id
                    // of the build life it ran on is returned.
                    assertEquals(status, workflowCase.getStatus());
                    return workflowCase.getBuildLife().getId();
                }
            }
            finally {
                uow.close();
            }
        }
    }

    @Test
    public void aParallelWaitOnNoDependenciesCompletes() throws Exception {
        BuildProfile profile;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            JobConfig job = new JobConfig("no dependencies job");
            // The job's only step runs the process's dependency workflows; this process has none,
            // so with PARALLEL_WAIT the build must still complete.
            RunDependencyWorkflowsStepConfig runDependencies = new RunDependencyWorkflowsStepConfig("build");
            runDependencies.setExecutionStrategy(RunDependencyWorkflowsStepConfig.PARALLEL_WAIT);
            job.addStep(runDependencies);
            profile = createProcess("no dependencies", job);
        }
        finally {
            uow.close();
        }
        buildAndWait(profile, WorkflowStatusEnum.COMPLETE);
    }

    @Test
    public void anAbortedRunOfWorkflowsThatHaveNotEndedFails() throws Exception {
        final BuildRequest request;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            request = BuildRequest.createOriginatingRequest(createProcess("aborted", "5.0.1"),
                    UBuildUserFactory.getSystemUser(), RequestSourceEnum.Manual,
                    UBuildUserFactory.getSystemUser(), null, new PropertyValueMap());
            // delayed by an hour, so its workflow does not end while the run waits
            request.setDelayUntilDate(new Date(System.currentTimeMillis() + 3600000L));
            request.store();
            uow.commit();
        }
        finally {
            uow.close();
        }
        // The run is given just this one request, which stays delayed, and it runs on its own
        // thread with its own unit of work.
        final RunMultipleWorkflowsRunnable runnable = new RunMultipleWorkflowsRunnable(null,
                Collections.singletonList(request));
        // A one-element array lets the thread hand back whatever run() threw, because a local
        // captured by the inner class must be final.
        final Throwable[] thrown = new Throwable[1];
        Thread runner = new Thread() {
            @Override
            public void run() {
                try {
                    UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
                    try {
                        runnable.run();
                    }
                    finally {
                        uow.close();
                    }
                }
                catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        };
        runner.start();
        long deadline = System.currentTimeMillis() + 30000;
        // Abort is sent again every 200 ms until the thread ends or 30 s pass, so it also reaches
        // a run that starts waiting after the first abort.
        while (runner.isAlive() && System.currentTimeMillis() < deadline) {
            runnable.abort();
            runner.join(200);
        }
        assertFalse("run() did not end on abort", runner.isAlive());
        // An aborted run must end by throwing; a run that returns normally fails the test.
        assertNotNull("an aborted run reported its pending workflow as successful", thrown[0]);
    }
}
