/*
 * Tests persistence on the database, persistence and security that LoginTest.startSecurity sets
 * up, plus a temporary logs directory and a temporary codestation VFS repository registered as a
 * service. Most tests open a system unit of work, store objects, commit, and then restore them by
 * id in the same or a new unit of work, closing each one in finally. Besides store, restore,
 * update and delete, they cover factory paging and filtering, XML export and import of scripts,
 * dependencies, step configs and agent pools, notification contexts, the dependency cache, and the
 * local codestation index. All tests share one database for the class, and each uses names of its
 * own; several build processes through ReadBackTest.createProcess.
 */
package com.torrotix.ubuild.main.server;

import com.torrotix.codestation2.domain.project.AnthillProject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.codestation2.domain.project.CodestationProjectQueryFilter;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPoolXMLImporterExporter;
import com.torrotix.ubuild.domain.agentpool.rule.group.LogicEnum;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFailedEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilter;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilterFactory;
import com.torrotix.ubuild.domain.notification.NotificationRecipient;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;
import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.profile.DependencyFactory;
import com.torrotix.ubuild.domain.profile.DependencyXml;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.ProjectQueryFilter;
import com.torrotix.ubuild.domain.project.TemplatedProjectHelper;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.PostProcessScriptXMLImporterExporter;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptXMLImporterExporter;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScriptXMLImporterExporter;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptXMLImporterExporter;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.status.AssignStatusStepConfig;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.workflow.RunDependencyWorkflowsStepConfig;
import com.torrotix.ubuild.domain.workflow.RunDependencyWorkflowsStepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.workflow.TemplatedWorkflowHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigCleanupEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.main.DefaultConfiguration;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.scripting.notifications.NotificationEventContextBuilder;
import com.torrotix.ubuild.scripting.notifications.recipients.RecipientGeneratorJavascriptRunner;
import com.torrotix.ubuild.services.agent.events.DeletedAgentEvent;
import com.torrotix.ubuild.services.build.ProfileDependencyCache;
import com.torrotix.ubuild.services.csindex.LocalCodestationIndexService;
import com.torrotix.ubuild.web.rest.agentpool.dynamic.DynamicAgentPoolResource;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.util.VFSHelper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jettison.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * On the database, persistence and security the server's start sets up (see {@link LoginTest}),
 * stores, restores, updates and deletes the main domain objects through their factories, each
 * step in its own system unit of work.
 */
public class DomainPersistenceTest {
    /**
     * An empty property map passed when making projects and workflows from templates.
     */
    private static final Map<String, String> NO_PROPS = Collections.emptyMap();
    /**
     * An id that no test stores, so every restore by it must give null.
     */
    private static final Long UNKNOWN = Long.valueOf(987654321L);

    @BeforeClass
    public static void start() throws Exception {
        // The database and security must be up before any unit of work opens.
        LoginTest.startSecurity();
        // as the server's DefaultConfiguration (request logs) and startVFS (build life repositories)
        System.setProperty(DefaultConfiguration.LOGS_DIR, Files.createTempDirectory("logs").toString());
        VFSHelper helper = VFSHelper.getInstance();
        // The temporary directory becomes the VFS repository named codestation, which the index
        // test later reaches through VFSHelper.getFileStore.
        helper.registerVFSRepository(Files.createTempDirectory("codestation").toFile(), "codestation",
                new NonCopyingStagingDirectoryFactory(), false);
        // Registers the factory of that repository in the shared ServiceRegistry.
        ServiceRegistry.getInstance().registerService(helper.getRepositoryFactory("codestation"));
    }

    @AfterClass
    public static void stop() throws Exception {
        LoginTest.stop();
    }

    @Test
    public void storesRestoresUpdatesAndDeletesThroughTheFactories() throws Exception {
        // One unit of work spans three commits: the templates, project, workflow, profile and
        // agent; then the request; then the build life.
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        Project project;
        Workflow workflow;
        WorkflowDefinition definition;
        Agent agent;
        BuildRequest request;
        BuildLife life;
        WorkflowTemplate workflowTemplate;
        try {
            // The objects are built in memory and linked before anything is stored; each one is
            // then stored and all are committed together.
            ProjectTemplate projectTemplate = new ProjectTemplate("project template");
            project = new TemplatedProjectHelper().createProject("project", projectTemplate, NO_PROPS);
            definition = new WorkflowDefinition("definition");
            workflowTemplate = new WorkflowTemplate("process template", true);
            workflowTemplate.setWorkflowDefinition(definition);
            // The workflow is made from the process template, so its definition is reached through
            // the template, as the restore check below shows.
            workflow = new TemplatedWorkflowHelper()
                    .createWorkflow("build", workflowTemplate, project, NO_PROPS);
            BuildProfile profile = new BuildProfile(project, "build");
            profile.setWorkflow(workflow);
            agent = new Agent("agent", "endpoint-1");
            projectTemplate.store();
            definition.store();
            workflowTemplate.store();
            project.store();
            workflow.store();
            profile.store();
            agent.store();
            // The request is made only after this first commit, and the build life only after the
            // request is committed.
            uow.commit();
            // The system user is both the requester and the second user argument; the last two
            // arguments are null.
            request = BuildRequest.createOriginatingRequest(profile, UBuildUserFactory.getSystemUser(),
                    RequestSourceEnum.Manual, UBuildUserFactory.getSystemUser(), null, null);
            request.store();
            uow.commit();
            life = new BuildLife(request);
            life.store();
            uow.commit();
        }
        finally {
            // The unit of work is closed even when a store or commit throws.
            uow.close();
        }

        // A new unit of work, so the restores below read the committed rows by id and not the
        // objects held above.
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            project = ProjectFactory.getInstance().restore(project.getId());
            assertEquals("project", project.getName());
            workflow = WorkflowFactory.getInstance().restore(workflow.getId());
            assertEquals("build", workflow.getName());
            assertEquals(project.getId(), workflow.getProject().getId());
            // The workflow's template gives the definition that was stored, so that link survived
            // the round trip.
            assertEquals(definition.getId(), workflow.getTemplate().getWorkflowDefinition().getId());
            definition = WorkflowDefinitionFactory.getInstance().restore(definition.getId());
            assertEquals("definition", definition.getName());
            agent = AgentFactory.getInstance().restore(agent.getId());
            assertEquals("endpoint-1", agent.getEndpointId());
            request = BuildRequestFactory.getInstance().restore(request.getId());
            assertEquals(workflow.getBuildProfile().getId(), request.getBuildProfile().getId());
            life = BuildLifeFactory.getInstance().restore(life.getId());
            assertEquals(request.getBuildProfile().getId(), life.getProfile().getId());

            project.setDescription("changed");
            definition.setDescription("changed");
            workflow.setDescription("changed");
            agent.setDescription("changed");
            // 1000000 ms after the epoch; the next unit of work compares getTime against that same
            // number.
            Date when = new Date(1000000L);
            request.setQuietPeriodDate(when);
            life.setActualWorkspaceDate(when);
            // Every restored object is changed and stored again, then committed once.
            for (Persistent p : new Persistent[] {project, definition, workflow, agent, request, life}) {
                p.store();
            }
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            assertEquals("changed", ProjectFactory.getInstance().restore(project.getId()).getDescription());
            assertEquals("changed", WorkflowFactory.getInstance().restore(workflow.getId()).getDescription());
            assertEquals("changed",
                    WorkflowDefinitionFactory.getInstance().restore(definition.getId()).getDescription());
            assertEquals("changed", AgentFactory.getInstance().restore(agent.getId()).getDescription());
            assertEquals(1000000L, BuildRequestFactory.getInstance().restore(request.getId())
                    .getQuietPeriodDate().getTime());
            assertEquals(1000000L,
                    BuildLifeFactory.getInstance().restore(life.getId()).getActualWorkspaceDate().getTime());
            // Each factory gives null for an id that was never stored, and does not throw.
            assertNull(ProjectFactory.getInstance().restore(UNKNOWN));
            assertNull(WorkflowFactory.getInstance().restore(UNKNOWN));
            assertNull(WorkflowDefinitionFactory.getInstance().restore(UNKNOWN));
            assertNull(AgentFactory.getInstance().restore(UNKNOWN));
            assertNull(BuildRequestFactory.getInstance().restore(UNKNOWN));
            assertNull(BuildLifeFactory.getInstance().restore(UNKNOWN));
        }
        finally {
            uow.close();
        }

        // deleting the process template deletes its definition
        Persistent[] all = {life, request, agent, workflow, project, workflowTemplate, definition};
        // The loop stops one short, so the definition at the end of the array is never deleted
        // directly. With seven objects, indexes 0 to 5 are deleted, dependents before what they
        // refer to, each in its own unit of work.
        for (int i = 0; i < all.length - 1; i++) {
            uow = UnitOfWork.createSystemUnitOfWork();
            try {
                // uow.restore is given the object's runtime class and id, so one loop serves every
                // type.
                uow.restore(all[i].getClass(), all[i].getId()).delete();
                uow.commit();
            }
            finally {
                uow.close();
            }
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // All seven, the definition too, must be gone, which confirms it went with its process
            // template.
            for (Persistent p : all) {
                assertNull(p.getClass().getSimpleName(), uow.restore(p.getClass(), p.getId()));
            }
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aRestoredFilterAndArtifactSetUpdateAgainAndKeepTheirValues() throws Exception {
        // The rename is done twice, each time on an object restored in a new unit of work, so an
        // update is checked on an object that was already updated.
        CurrentActivityFilter filter;
        ArtifactSet set;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            filter = new CurrentActivityFilter(UBuildUserFactory.getSystemUser());
            filter.setName("filter");
            filter.store();
            set = new ArtifactSet("set");
            set.store();
            uow.commit();
        }
        finally {
            uow.close();
        }
        for (String name : new String[] {"renamed", "renamed again"}) {
            uow = UnitOfWork.createSystemUnitOfWork();
            try {
                CurrentActivityFilter restoredFilter =
                        CurrentActivityFilterFactory.getInstance().restore(filter.getId());
                restoredFilter.setName(name);
                restoredFilter.store();
                ArtifactSet restoredSet = ArtifactSetFactory.getInstance().restore(set.getId());
                // The set is marked inactive in both passes; the second pass stores it without a
                // change.
                restoredSet.setInactive(true);
                restoredSet.store();
                uow.commit();
            }
            finally {
                uow.close();
            }
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // Only the last name of the loop remains.
            assertEquals("renamed again",
                    CurrentActivityFilterFactory.getInstance().restore(filter.getId()).getName());
            assertTrue(ArtifactSetFactory.getInstance().restore(set.getId()).isInactive());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void theSecondPageStartsAfterTheFirst() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            for (String name : new String[] {"page-a", "page-b", "page-c"}) {
                // Three codestation projects whose names share the page- prefix.
                new CodestationProject(name).store();
            }
            uow.commit();
            CodestationProjectQueryFilter named = new CodestationProjectQueryFilter();
            // page-* is a wildcard pattern; the three projects above must give exactly three
            // results.
            named.setNamePattern("page-*");
            List<CodestationProject> all = CodestationProjectFactory.getInstance()
                    .restoreCodestationWithFilter(named).getResults();
            assertEquals(3, all.size());
            // The second query has no name pattern, and both numbers are 2, so it asks for page 2
            // at two rows per page. With rows 0 and 1 on the first page, page 2 begins at the
            // third row, which the assertion compares with all.get(2).
            List<CodestationProject> page = CodestationProjectFactory.getInstance()
                    .restoreCodestationWithFilter(new CodestationProjectQueryFilter(2, 2)).getResults();
            assertEquals(all.get(2).getName(), page.get(0).getName());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void findsAProjectByItsDescriptionAlone() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            Project project = new TemplatedProjectHelper().createProject("described",
                    new ProjectTemplate("described template"), NO_PROPS);
            project.setDescription("a distinct description");
            // The template is stored before the project that uses it, in the same commit.
            project.getTemplate().store();
            project.store();
            uow.commit();

            ProjectQueryFilter filter = new ProjectQueryFilter(1, 10);
            // distinct desc is only part of the stored a distinct description, so the filter must
            // match part of the text; exactly one project must match.
            filter.addFilterColumn(SortColumn.DESCRIPTION, "distinct desc");
            List<Project> found = ProjectFactory.getInstance().restoreWithFilter(filter);
            assertEquals(1, found.size());
            assertEquals("described", found.get(0).getName());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void theSecondPageOfDependenciesStartsAfterTheFirst() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            ProjectTemplate projectTemplate = new ProjectTemplate("dependent template");
            Project project = new TemplatedProjectHelper().createProject("dependent", projectTemplate, NO_PROPS);
            WorkflowDefinition definition = new WorkflowDefinition("dependent definition");
            WorkflowTemplate workflowTemplate = new WorkflowTemplate("dependent process template", true);
            workflowTemplate.setWorkflowDefinition(definition);
            // Stored in the same order as in the first test, before the workflows and profiles
            // that use them.
            projectTemplate.store();
            definition.store();
            workflowTemplate.store();
            project.store();
            BuildProfile[] profiles = new BuildProfile[3];
            // Three processes, each with its own profile, stored before the dependencies that
            // refer to them.
            for (int i = 0; i < profiles.length; i++) {
                Workflow workflow = new TemplatedWorkflowHelper()
                        .createWorkflow("process " + i, workflowTemplate, project, NO_PROPS);
                profiles[i] = new BuildProfile(project, "process " + i);
                profiles[i].setWorkflow(workflow);
                workflow.store();
                profiles[i].store();
            }
            uow.commit();
            // Three dependencies: 0 on 1, 0 on 2 and 1 on 2, all stored in one commit.
            for (int[] pair : new int[][] {{0, 1}, {0, 2}, {1, 2}}) {
                Dependency.createDependency(new AnthillProject(profiles[pair[0]]),
                        new AnthillProject(profiles[pair[1]])).store();
            }
            uow.commit();

            // An empty anonymous subclass gives a plain query filter with no columns of its own.
            QueryFilter filter = new QueryFilter() {};
            // 1000 rows per page reads every dependency, including those made by other tests.
            filter.setRowsPerPage(1000);
            List<Dependency> all = DependencyFactory.getInstance().restoreForFilter(filter).getResults();
            // Page 2 at two rows per page should hold rows 2 and 3 of the full list.
            filter.setRowsPerPage(2);
            filter.setPageNumber(2);
            List<Dependency> second = DependencyFactory.getInstance().restoreForFilter(filter).getResults();
            // The end of the sub-list is capped at the list size; with three dependencies in all,
            // the expected page is subList(2, 3), one item.
            assertEquals(all.subList(2, Math.min(4, all.size())), second);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aDeletedAgentEventGivesItsAgent() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            Agent agent = new Agent("deleted agent", "endpoint-2");
            agent.store();
            uow.commit();
            // The event must give back the same agent object, not a restored copy.
            assertSame(agent, new DeletedAgentEvent(agent).getAgent());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void theNotificationContextOfARequestEventGivesThatRequest() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        // A lookup context is bound before the context is built and unbound in finally, so it does
        // not stay on this thread for other tests.
        LookupContext.bind(new LookupContext());
        try {
            BuildProfile profile = ReadBackTest.createProcess("notified");
            uow.commit();
            BuildRequest request = BuildRequest.createOriginatingRequest(profile, UBuildUserFactory.getSystemUser(),
                    RequestSourceEnum.Manual, UBuildUserFactory.getSystemUser(), null, null);
            request.store();
            uow.commit();
            // Building the context for a failed request event makes that request available through
            // the static getBuildRequest.
            NotificationEventContextBuilder.buildContext(new BuildRequestFailedEvent(request));
            assertEquals(request.getId(), NotificationEventContextBuilder.getBuildRequest().getId());
        }
        finally {
            LookupContext.unbind();
            uow.close();
        }
    }

    @Test
    public void aRecipientScriptForARequestEventRunsWithoutABoundContext() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildProfile profile = ReadBackTest.createProcess("recipients");
            uow.commit();
            BuildRequest request = BuildRequest.createOriginatingRequest(profile, UBuildUserFactory.getSystemUser(),
                    RequestSourceEnum.Manual, UBuildUserFactory.getSystemUser(), null, null);
            request.store();
            uow.commit();
            NotificationRecipient[] recipients = new RecipientGeneratorJavascriptRunner().runScript(
                    "recipients.forAddresses('team@example.com')", "recipients", new BuildRequestFailedEvent(request));
            assertEquals(1, recipients.length);
            // No LookupContext was bound by this test, and none is bound after the script runs.
            assertNull(LookupContext.getCurrent());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void twoProcessesPullingEachOtherGiveTheirPullChain() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        BuildProfile[] profiles = new BuildProfile[2];
        try {
            for (int i = 0; i < profiles.length; i++) {
                profiles[i] = ReadBackTest.createProcess("pulling " + i);
            }
            uow.commit();
            for (int i = 0; i < profiles.length; i++) {
                // 1 - i picks the other process: 0 pulls from 1 and 1 pulls from 0, which forms a
                // cycle.
                Dependency pull = new Dependency(new AnthillProject(profiles[i]), new AnthillProject(profiles[1 - i]));
                pull.setTriggerType(DependencyTriggerType.Pull);
                profiles[i].addDependency(pull);
            }
            ProfileDependencyCache cache = ProfileDependencyCache.getCache(profiles[0]);
            // It starts from an empty visited set; the cycle still yields exactly two caches, both
            // processes.
            assertEquals(2, cache.getCachesToPull(new HashSet<ProfileDependencyCache>()).size());
        }
        finally {
            // The caches of both profiles are deleted in finally, even when the assertion fails.
            for (BuildProfile profile : profiles) {
                ProfileDependencyCache.deleteCache(profile);
            }
            uow.close();
        }
    }

    @Test
    public void anExportedDependencyImportsWithAllItsStampsAndLabels() throws Exception {
        // The dependency goes through export and import, and both its stamp and label arrays must
        // come back whole and in order.
        Dependency imported = reimportedDependency("stamped");
        assertArrayEquals(new String[] {"s1", "s2"}, imported.getStampValues());
        assertArrayEquals(new String[] {"l1", "l2"}, imported.getLabelValues());
    }

    @Test
    public void anArtifactIsFoundOncePerBuildLifeAfterItsProjectIsReindexed() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildProfile profile = ReadBackTest.createProcess("indexed");
            CodestationProject csProject = new CodestationProject("reindexed codestation");
            csProject.store();
            BuildRequest request = BuildRequest.createOriginatingRequest(profile, UBuildUserFactory.getSystemUser(),
                    RequestSourceEnum.Manual, UBuildUserFactory.getSystemUser(), null, null);
            request.store();
            uow.commit();
            // A codestation build life is stamped 1.0; the project search below must report that
            // stamp.
            CodestationBuildLife csLife = new CodestationBuildLife(csProject, UBuildUserFactory.getSystemUser());
            csLife.setStamp("1.0");
            // One build life of each kind, both handled through the codestation-compatible
            // interface.
            CodestationCompatibleBuildLife[] lives = {new BuildLife(request), csLife};
            LocalCodestationIndexService index =
                    new LocalCodestationIndexService(Files.createTempDirectory("index").toFile());
            Hash hash = null;
            // For each life: store and commit, stage two files, commit them as one change set in
            // the life's repository, then index its dist and src folders.
            for (CodestationCompatibleBuildLife life : lives) {
                ((Persistent) life).store();
                uow.commit();
                FileStoreTransaction transaction = VFSHelper.getInstance().getFileStore("codestation").beginTransaction();
                // The same one-byte content is staged as dist/a.jar for both lives; the hash kept
                // from the last pass is the one searched for below.
                hash = transaction.getStagingDirectory().stageFileContent("dist/a.jar", new ByteArrayInputStream(new byte[] {1}));
                // src/A.java holds other bytes, so its hash does not match the search.
                Hash other = transaction.getStagingDirectory().stageFileContent("src/A.java", new ByteArrayInputStream(new byte[] {2}));
                Repository repository = life.getCodestationRepository();
                repository.commitChangeSet("admin", "", new PathEntry[] {
                        PathEntry.createFile("dist/a.jar", hash, 1, 0, null, null),
                        PathEntry.createFile("src/A.java", other, 1, 0, null, null)}, transaction);
                repository.close();
                index.indexBuildLife(life, "dist");
                index.indexBuildLife(life, "src");
            }
            // as a store of each does after its build lives were indexed
            index.indexWorkflow(profile.getWorkflow());
            index.indexCodestationProject(csProject);
            // Both lives hold dist/a.jar, and each life must be found once, even after the process
            // and the codestation project are indexed again.
            assertEquals(2, index.searchBuildLivesByHash(hash.getValue()).size());
            // The project is found by its id as text, and its only stamp is 1.0.
            assertArrayEquals(new String[] {"1.0"}, index.searchProjectsById(csProject.getId().toString()).getStamps());
        }
        finally {
            uow.close();
        }
    }

    /**
     * Exports a dependency with two stamps and two labels from one process and imports it into
     * another process; returns the imported dependency.
     */
    private static Dependency reimportedDependency(String name) throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // Three processes: the dependency goes from from onto on, and the import moves it to
            // to.
            BuildProfile from = ReadBackTest.createProcess(name + " from");
            BuildProfile to = ReadBackTest.createProcess(name + " to");
            BuildProfile on = ReadBackTest.createProcess(name + " on");
            uow.commit();
            // The stamps and labels are set before the store, so the export carries two of each.
            Dependency dependency = Dependency.createDependency(new AnthillProject(from), new AnthillProject(on));
            dependency.setStampValues(new String[] {"s1", "s2"});
            dependency.setLabelValues(new String[] {"l1", "l2"});
            dependency.store();
            uow.commit();
            String xml = new DependencyXml().exportDependencies(from.getWorkflow());
            // Every element text equal to the from process name is renamed, so the import attaches
            // the dependency to the to process. For stamped, >stamped from< becomes >stamped to<.
            new DependencyXml().importDependencies(xml.replace(">" + name + " from<", ">" + name + " to<"));
            uow.commit();
            // The first dependency of to is taken; a new to process has only the imported one.
            return DependencyFactory.getInstance().restoreAllForProfile(to)[0];
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void anImportedPriorityScriptOfAStoredNameIsTheStoredOne() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            WorkflowPriorityScript stored = new WorkflowPriorityScript();
            stored.setName("imported priority");
            stored.setLanguage("beanshell");
            stored.setBody("stored body");
            // The export gets another body, yet the import must give the stored script's id, so a
            // script whose name is stored resolves to the stored one.
            Long imported = reimportWithOtherBody(stored, new WorkflowPriorityScriptXMLImporterExporter());
            assertEquals(stored.getId(), imported);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void anImportedStepPreConditionScriptOfAStoredNameIsTheStoredOne() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            StepPreConditionScript stored = new StepPreConditionScript();
            stored.setName("imported step condition");
            stored.setLanguage("javascript");
            stored.setBody("stored body");
            // As for the priority script: the import must resolve by name to the stored step
            // pre-condition script.
            Long imported = reimportWithOtherBody(stored, new StepPreConditionScriptXMLImporterExporter());
            assertEquals(stored.getId(), imported);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void anImportedJobPreConditionScriptOfAStoredNameIsTheStoredOne() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            JobPreConditionScript stored = new JobPreConditionScript();
            stored.setName("imported job condition");
            stored.setLanguage("javascript");
            stored.setBody("stored body");
            // The same name-resolution check for a job pre-condition script.
            Long imported = reimportWithOtherBody(stored, new JobPreConditionScriptXMLImporterExporter());
            assertEquals(stored.getId(), imported);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void anImportedPostProcessScriptOfAStoredNameIsTheStoredOne() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            PostProcessScript stored = new PostProcessScript();
            stored.setName("imported post-process");
            stored.setLanguage("beanshell");
            stored.setBody("stored body");
            // The same name-resolution check for a post-process script.
            Long imported = reimportWithOtherBody(stored, new PostProcessScriptXMLImporterExporter());
            assertEquals(stored.getId(), imported);
        }
        finally {
            uow.close();
        }
    }

    /**
     * Stores the script, exports it, gives the export another body and imports it back in the
     * current unit of work; returns the id of the script the import gives.
     */
    private static Long reimportWithOtherBody(Persistent stored, XMLImporterExporter xml) throws Exception {
        // The script is stored and committed in the caller's current unit of work, so it has an id
        // to compare with.
        stored.store();
        UnitOfWork.getCurrent().commit();
        // Exported into a new empty document as an element named script.
        Element element = xml.doExport(stored, "script", new XMLExportContext(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));
        // Only the text of the first child element named script is replaced; the name and language
        // stay as exported.
        DOMUtils.getFirstChild(element, "script").setTextContent("other body");
        // The imported object is cast to Persistent to read its id; the caller compares it with
        // the stored id.
        return ((Persistent) xml.doImport(element, new XMLImportContext())).getId();
    }

    @Test
    public void anOlderRunDependencyStepExportWithOnlyWaitImportsAsWaitForWorkflow() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            XMLImporterExporter xml = new RunDependencyWorkflowsStepConfigXMLImporterExporter();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // A root element is appended before the export into this document.
            doc.appendChild(doc.createElement("export"));
            Element element = xml.doExport(new RunDependencyWorkflowsStepConfig(), "step", new XMLExportContext(doc));
            // The exported element is given id 1.
            element.setAttribute("id", "1");
            // The execution-strategy child is removed and a wait child set to true is added, so
            // the element carries only the wait flag.
            element.removeChild(DOMUtils.getFirstChild(element, "execution-strategy"));
            Element wait = doc.createElement("wait");
            wait.setTextContent("true");
            element.appendChild(wait);
            RunDependencyWorkflowsStepConfig imported =
                    (RunDependencyWorkflowsStepConfig) xml.doImport(element, new XMLImportContext());
            // The import must turn wait=true into wait-for-workflows.
            assertTrue(imported.isWaitForWorkflows());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aServerPropertyRemovedByReferenceStaysRemovedAndAnAbsentNameRemovesNothing() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The property is added to the restored settings and committed in its own unit of
            // work.
            ServerSettingsFactory.getInstance().restore().addProperty(new Property("removed by reference"));
            uow.commit();
        }
        finally {
            uow.close();
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            // Removing a name that was never added must not throw and must leave the other
            // properties as they are.
            settings.removeProperty("never added");
            // The second removal passes the Property object that getProperty returns, not its
            // name.
            settings.removeProperty(settings.getProperty("removed by reference"));
            uow.commit();
        }
        finally {
            uow.close();
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // A new unit of work shows that the removal by object was committed.
            assertNull(ServerSettingsFactory.getInstance().restore().getProperty("removed by reference"));
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aServerPropertyIsFoundByItsNameWhateverItsPunctuation() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            // Three names that differ only in their punctuation mark.
            for (String name : new String[] {"p$x", "p.x", "p_x"}) {
                settings.addProperty(new Property(name));
            }
            // Asking for p_x must give p_x itself and not the p$x or p.x added before it.
            assertEquals("p_x", settings.getProperty("p_x").getName());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aCleanupChoiceIsFoundByItsDisplayName() {
        // getEnum takes the display name with its space and capital letters, and must give the
        // ON_FAILURE constant itself.
        assertSame(WorkflowDefinitionJobConfigCleanupEnum.ON_FAILURE,
                WorkflowDefinitionJobConfigCleanupEnum.getEnum("On Failure"));
    }

    @Test
    public void anAssignStatusStepKeepsItsStatusThroughItsMarshaller() throws Exception {
        // A handle to a Status id 42; no unit of work is opened, so marshalling needs only the
        // handle.
        Handle status = new Handle(Status.class, Long.valueOf(42L));
        XMLMarshaller<AssignStatusStepConfig> marshaller =
                XMLMarshallerFactory.getInstance().getXMLMarshaller(AssignStatusStepConfig.class);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = marshaller.marshal(new AssignStatusStepConfig(status), doc);
        // Handles are compared with equals after a marshal and an unmarshal.
        assertEquals(status, marshaller.unmarshal(element).getStatusHandle());
    }

    @Test
    public void aPoolsGroupLogicSurvivesAGroupUpdateAndAnExportAndImport() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        DynamicAgentPool pool;
        try {
            pool = new DynamicAgentPool("anded");
            pool.store();
            uow.commit();
            // The group is set through the REST resource, with logic AND and no nested groups or
            // rules; the pool is then read back in a new unit of work.
            new DynamicAgentPoolResource(pool).createGroupRule(new JSONObject(
                    "{\"group\": {\"logic\": \"AND\", \"groups\": [], \"rules\": []}}"));
        }
        finally {
            uow.close();
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The restored pool must still have logic AND.
            pool = (DynamicAgentPool) AgentPoolFactory.getInstance().restore(pool.getId());
            assertEquals(LogicEnum.AND, pool.getGroup().getLogic());
            XMLImporterExporter xml = new DynamicAgentPoolXMLImporterExporter();
            Element element = xml.doExport(pool, "pool", new XMLExportContext(
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));
            // The exported copy gets another name before it is imported.
            DOMUtils.getFirstChild(element, "name").setTextContent("anded imported");
            DynamicAgentPool imported = (DynamicAgentPool) xml.doImport(element, new XMLImportContext());
            // The logic must also survive the export and import.
            assertEquals(LogicEnum.AND, imported.getGroup().getLogic());
        }
        finally {
            uow.close();
        }
    }
}
