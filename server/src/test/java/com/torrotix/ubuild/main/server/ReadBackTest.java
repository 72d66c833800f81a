/*
 * Stores data as the server's pages, uploads and REST resources store it, then reads it back
 * through the domain factories and reporting classes. Each test opens its own system or audited
 * unit of work, builds what it needs and closes the unit in finally. Shared state is the static
 * profile that start makes with createProcess; createBuildLife, the source-config test and the
 * search test all use it. Auditing is switched on in ServerSettings during start, before any
 * audited unit of work runs. The helpers parse, storeChangeSet and request supply the SAX parsing,
 * change-set facts and servlet request that several tests share.
 */
package com.torrotix.ubuild.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.air.plugin.server.PluginConfiguration;
import com.torrotix.air.plugin.server.PluginLoader;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.notification.FixedNotificationRecipient;
import com.torrotix.ubuild.domain.notification.FixedNotificationRecipientGenerator;
import com.torrotix.ubuild.domain.notification.NotificationMediumEnum;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeFactory;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhen;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhenMedium;
import com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelector;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.TemplatedProjectHelper;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfigHelper;
import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.domain.workflow.TemplatedWorkflowHelper;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.main.server.properties.PropertySessionLookup;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.persistence.auditing.AuditHelper;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResult;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResults;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.reporting.coverage.CoverageReporting;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueReportingFactory;
import com.torrotix.ubuild.reporting.sourcechange.BuildWithChanges;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.RepositoryUser;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.scripting.notifications.events.NotificationEventEnum;
import com.torrotix.ubuild.web.restlet.buildlife.issues.IssuesContentHandler;
import com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics.SourceAnalyticsContentHandler;
import com.torrotix.ubuild.web.restlet.buildlife.testcoverage.TestCoverageContentHandler;
import com.torrotix.ubuild.web.restlet.buildlife.tests.TestReportContentHandler;
import com.torrotix.ubuild.web.search.SearchTasks;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * On the database, persistence and security the server's start sets up (see {@link LoginTest}),
 * with properties, reporting and plug-ins configured by the server's own configure methods, stores
 * what the pages and REST resources store and reads it back as they do: audit records, issues
 * posted for a change set, source-analytics findings, a saved report, a notification scheme's
 * who/when, the properties of a source made from a template, and the runs and page count of a
 * process-run search for one process.
 */
public class ReadBackTest {
    /**
     * An empty map passed wherever the helpers take property values, so no extra properties are
     * set.
     */
    private static final Map<String, String> NO_PROPS = Collections.emptyMap();
    /**
     * The process made once in start; every build life from createBuildLife belongs to it.
     */
    private static BuildProfile profile;

    @BeforeClass
    public static void start() throws Exception {
        // Runs first; the configuration below uses LoginTest.util and LoginTest.server.
        DomainPersistenceTest.start();
        // as the server's configureProperties, configureReporting and configurePlugins
        PropertyConfiguration.getInstance().setSessionLookup(new PropertySessionLookup(LoginTest.util));
        LoginTest.server.configureReporting();
        PluginConfiguration.getInstance().setHibernateUtil(LoginTest.util);
        // A fresh temporary plug-in directory; the source-plug-in test loads its zip through this
        // configuration.
        PluginConfiguration.getInstance().setPluginDir(Files.createTempDirectory("plugins").toFile());

        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            // Auditing is enabled and stored in the same committed unit as the shared process,
            // before the audit tests run.
            settings.setAudited(true);
            settings.store();
            profile = createProcess("read-back");
            uow.commit();
        }
        finally {
            uow.close();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        LoginTest.stop();
    }

    /**
     * Builds a project from a new project template, a "build" workflow from a workflow template
     * carrying a definition, and a "build" profile tied to that workflow. It stores all six
     * objects but does not commit; start and the search test commit afterwards. Every object is
     * named after the given name, so each call makes new templates.
     */
    static BuildProfile createProcess(String name) throws Exception {
        ProjectTemplate projectTemplate = new ProjectTemplate(name + " project template");
        Project project = new TemplatedProjectHelper().createProject(name, projectTemplate, NO_PROPS);
        WorkflowDefinition definition = new WorkflowDefinition(name + " definition");
        WorkflowTemplate workflowTemplate = new WorkflowTemplate(name + " process template", true);
        workflowTemplate.setWorkflowDefinition(definition);
        Workflow workflow = new TemplatedWorkflowHelper().createWorkflow("build", workflowTemplate, project, NO_PROPS);
        BuildProfile result = new BuildProfile(project, "build");
        result.setWorkflow(workflow);
        // The array lists each referenced object before the objects that refer to it, and the
        // profile last.
        for (Persistent p : new Persistent[] {projectTemplate, definition, workflowTemplate, project, workflow,
                result}) {
            p.store();
        }
        return result;
    }

    /**
     * Makes a build life of the process in the current unit of work, which keeps its originating
     * request as a build keeps it.
     */
    private static BuildLife createBuildLife() throws Exception {
        // A manual originating request for the shared profile, with the system user in both user
        // arguments.
        BuildRequest request = BuildRequest.createOriginatingRequest(profile, UBuildUserFactory.getSystemUser(),
                RequestSourceEnum.Manual, UBuildUserFactory.getSystemUser(), null, null);
        request.store();
        // Commits the request before the build life is made from it.
        UnitOfWork.getCurrent().commit();
        BuildLife life = new BuildLife(request);
        life.store();
        // Commits again, so the build life is committed before tests use its id in fact rows and
        // uploads.
        UnitOfWork.getCurrent().commit();
        return life;
    }

    /** Parses an upload with a resource's SAX handler, as the REST resource does. */
    private static void parse(String xml, DefaultHandler handler) throws Exception {
        // Uses a new parser for every call. The handler keeps what it collects, and callers then
        // hand that to a fact table or dimension.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    }

    @Test
    public void theProjectAuditListsAnEditWithItsUserAndValues() throws Exception {
        // The project is stored with description "first" in one audited unit and edited to
        // "second" in another, so its audit holds a Create row and an Edit row.
        Long projectId = storeAuditedProject("audited", "first");
        UnitOfWork uow = UnitOfWork.createAndAudit(UBuildUserFactory.getSystemUser());
        try {
            ProjectFactory.getInstance().restore(projectId).setDescription("second");
            uow.commit();
        }
        finally {
            uow.close();
        }

        List<String> rows = new ArrayList<String>();
        for (AuditQueryResult result : projectAudit(projectId)) {
            rows.add(result.getUserName() + " " + result.getAction() + " " + result.getObjectName() + " "
                    + result.getOldValue() + " > " + result.getNewValue());
        }
        // Sorting removes any dependence on query order. "ubuild Create …" sorts before "ubuild
        // Edit …", and the Create row carries null old and new values.
        Collections.sort(rows);
        assertEquals(Arrays.asList("ubuild Create audited null > null", "ubuild Edit audited first > second"), rows);
    }

    @Test
    public void theProjectAuditListsARemovedProperty() throws Exception {
        // The property "kept" with value "unchanged" is stored with the project and then removed
        // in a second audited unit.
        ProjectProperty property = new ProjectProperty("kept");
        property.setValue("unchanged");
        Long projectId = storeAuditedProject("property audited", null, property);
        UnitOfWork uow = UnitOfWork.createAndAudit(UBuildUserFactory.getSystemUser());
        try {
            ProjectFactory.getInstance().restore(projectId).removeProperty("kept");
            uow.commit();
        }
        finally {
            uow.close();
        }

        List<String> deletes = new ArrayList<String>();
        for (AuditQueryResult result : projectAudit(projectId)) {
            // Keeps only delete rows, which leaves out the Create rows of the project and its
            // property; exactly one is expected, with the old value "unchanged".
            if (result.isDelete()) {
                deletes.add(result.getOldValue());
            }
        }
        assertEquals(Arrays.asList("unchanged"), deletes);
    }

    /** Stores a new project with the given description and properties, audited; gives its id. */
    private static Long storeAuditedProject(String name, String description, ProjectProperty... properties)
            throws Exception {
        UnitOfWork uow = UnitOfWork.createAndAudit(UBuildUserFactory.getSystemUser());
        try {
            Project project = new TemplatedProjectHelper().createProject(name,
                    new ProjectTemplate(name + " template"), NO_PROPS);
            project.setDescription(description);
            for (ProjectProperty property : properties) {
                project.addProperty(property);
            }
            // The template is stored before the project that refers to it.
            project.getTemplate().store();
            project.store();
            uow.commit();
            return project.getId();
        }
        finally {
            uow.close();
        }
    }

    /** The audit rows of a project, as the project's audit page queries them. */
    private static AuditQueryResults projectAudit(Long projectId) throws Exception {
        // Filters the audit query to rows whose object type is Project and whose object id
        // matches, then runs it and returns every matching row.
        AuditHelper auditHelper = new AuditHelper();
        Query query = auditHelper.createAuditQuery();
        query.addCriteria(CriteriaFactory.equals(query, "CONFIG_OBJECT.OBJECT_TYPE", AuditObjectType.Project.name()));
        // The id is compared as text, through Long.toString.
        query.addCriteria(CriteriaFactory.equals(query, "CONFIG_OBJECT.OBJECT_ID", projectId.toString()));
        return auditHelper.runQuery(query);
    }

    @Test
    public void issuesPostedForAChangeSetOfTheBuildLifeAreListed() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = createBuildLife();
            // a change set of the build life, as the source-changes upload stores it
            com.torrotix.ubuild.reporting.sourcechange.Repository repo =
                    new com.torrotix.ubuild.reporting.sourcechange.Repository("31", "repo", "Dir");
            // The change-set id "7.r1" is the id that both uploaded issues name in their change-id
            // attribute.
            ChangeSet changeSet = new ChangeSet("7.r1", "r1", "2024-01-02", "03:04:05", "core", "main", "fix", 1L,
                    new com.torrotix.ubuild.reporting.sourcechange.SourceConfig("7", "source", repo),
                    new RepositoryUser("41", "alice", repo));
            Values sourceChange = new ReportingValuesHelper().getChangeSetValues(changeSet, "CHANGE_SET");
            // Ties the source-change fact to this build life; the test expects issues naming
            // change set 7.r1 to be listed for the build life through this row.
            sourceChange.put("BUILD_LIFE.BUILD_LIFE_ID", life.getId().toString());
            UReportConfiguration.getInstance().getFactTableFactory().getFactTable("SOURCE_CHANGE")
                    .createFacts(new ValuesList(Arrays.asList(sourceChange)));
            // The handler is built with the build life, and both issues refer to change set 7.r1.
            IssuesContentHandler handler = new IssuesContentHandler(life);
            parse("<issues><issue id='BUG-1' issue-tracker='T' change-id='7.r1'><name>one</name></issue>"
                    + "<issue id='BUG-2' issue-tracker='T' change-id='7.r1'><name>two</name></issue></issues>", handler);
            UReportConfiguration.getInstance().getFactTableFactory().getFactTable("CHANGE_SET_ISSUE_FACT")
                    .createFacts(handler.getIssuesList());
            List<String> names = new ArrayList<String>();
            for (Issue issue : life.getIssueList()) {
                names.add(issue.getIssueId() + " " + issue.getName());
            }
            // After sorting, the expected list is "BUG-1 one", "BUG-2 two".
            Collections.sort(names);
            assertEquals(Arrays.asList("BUG-1 one", "BUG-2 two"), names);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void anIssueOfTwoChangeSetsIsListedForEach() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = createBuildLife();
            // Two change sets, 8.r1 and 8.r2, both on the same build life.
            storeChangeSet(life, "8.r1", "2024-03-01");
            storeChangeSet(life, "8.r2", "2024-03-02");
            IssuesContentHandler handler = new IssuesContentHandler(life);
            // One issue whose change-id lists both change sets separated by a comma; the loop
            // below expects BUG-3 exactly once under each id.
            parse("<issues><issue id='BUG-3' issue-tracker='T' change-id='8.r1,8.r2'><name>both</name></issue></issues>",
                    handler);
            UReportConfiguration.getInstance().getFactTableFactory().getFactTable("CHANGE_SET_ISSUE_FACT")
                    .createFacts(handler.getIssuesList());
            for (String changeSetId : new String[] {"8.r1", "8.r2"}) {
                List<Issue> issues = IssueReportingFactory.getInstance().getIssuesForChangeSetId(changeSetId);
                assertEquals(changeSetId, 1, issues.size());
                assertEquals("BUG-3", issues.get(0).getIssueId());
            }
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void theIssuesOfSeveralBuildLivesAreCountedAndListedTogether() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            List<String> buildLifeIds = new ArrayList<String>();
            // Two iterations, each with its own build life, a change set "10.BUG-4" or "10.BUG-5",
            // and an issue with the matching id.
            for (String issueId : new String[] {"BUG-4", "BUG-5"}) {
                BuildLife life = createBuildLife();
                // an issue of the build life's change set, stored with that change set's values
                Values issue = new ReportingValuesHelper().getChangeSetValues(
                        storeChangeSet(life, "10." + issueId, "2024-04-01"), "CHANGE_SET");
                issue.put("ISSUE.ISSUE_ID", issueId);
                issue.put("ISSUE.NAME", issueId);
                issue.put("ISSUE.ISSUE_TRACKER.NAME", "T");
                UReportConfiguration.getInstance().getFactTableFactory().getFactTable("CHANGE_SET_ISSUE_FACT")
                        .createFacts(new ValuesList(Arrays.asList(issue)));
                buildLifeIds.add(life.getId().toString());
            }
            IssueReportingFactory issues = IssueReportingFactory.getInstance();
            // The count comes back as an Integer: one issue for each of the two build lives, so 2.
            assertEquals(Integer.valueOf(2), issues.countIssuesForBuildLifeIds(buildLifeIds));
            assertEquals(2, issues.getIssuesForBuildLifeIds(buildLifeIds).size());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aTestReportWithoutTestsIsStored() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = createBuildLife();
            TestReportContentHandler handler = new TestReportContentHandler(life);
            // The report has no test elements.
            parse("<test-report name='none' type='JUnit'></test-report>", handler);
            // as the test report upload stores a report without tests
            UReportConfiguration.getInstance().getDimensionFactory().getDimension("TEST_REPORT_DIM")
                    .populateDimensions(handler.getValuesList());
            // The report counts as 1 even though it holds no tests.
            assertEquals(1, new TestReporting().getNumberOfReportsOnBuildLife(life));
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aCoverageReportWithoutBranchCoverageIsReadBack() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = createBuildLife();
            TestCoverageContentHandler handler = new TestCoverageContentHandler();
            // The attributes give line and method percentages but neither a branch percentage nor
            // a group complexity. The build life is passed as an attribute because this handler is
            // built without one.
            parse("<coverage-report name='lines' type='Lines' build-life-id='" + life.getId()
                    + "' line-percentage='80.5' method-percentage='70'>"
                    + "<coverage-group name='core' line-percentage='80.5' method-percentage='70'/></coverage-report>",
                    handler);
            UReportConfiguration.getInstance().getFactTableFactory().getFactTable("CODE_COVERAGE_GROUP")
                    .createFacts(handler.getValuesList());
            List<CoverageReport> reports = new CoverageReporting().getReportsOnBuildLife(life);
            assertEquals(1, reports.size());
            assertEquals(Double.valueOf(80.5), reports.get(0).getLinePercentage());
            // The missing branch percentage reads back as null, not zero, and so does the group's
            // complexity on the next line.
            assertNull(reports.get(0).getBranchPercentage());
            assertNull(reports.get(0).getCoverageGroupArray()[0].getComplexity());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void twoReportsOfOneNameAreReadBackAsTwoWholeReports() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = createBuildLife();
            ValuesList tests = new ValuesList();
            // Two uploads share the name "unit". Replacing the comma closes one suite and opens
            // another, so "A,C" yields suites A and C with one test each, and "B" yields one suite
            // with one test.
            for (String suites : new String[] {"A,C", "B"}) {
                TestReportContentHandler handler = new TestReportContentHandler(life);
                parse("<test-report name='unit' type='JUnit'><test-suite name='" + suites.replace(",",
                        "'><test name='t' result='success' time='1'/></test-suite><test-suite name='")
                        + "'><test name='t' result='success' time='1'/></test-suite></test-report>", handler);
                for (Values values : handler.getValuesList()) {
                    // The report id ends in the length of the suites string, giving ".unit.3" for
                    // "A,C" and ".unit.1" for "B"; the two reports thus share a name but have
                    // different ids.
                    values.put("REPORT.REPORT_ID", life.getId() + ".unit." + suites.length());
                    tests.add(values);
                }
            }
            // The rows of both uploads go into the fact table in one call.
            UReportConfiguration.getInstance().getFactTableFactory().getFactTable("TEST_INSTANCE").createFacts(tests);
            List<String> reports = new ArrayList<String>();
            for (TestReport report : new TestReporting().getReportOnBuildLife(life, "unit")) {
                reports.add(report.getId() + ":" + report.getNumberOfTests());
            }
            // The list is compared in order: report .unit.1 with 1 test comes first, then .unit.3
            // with 2 tests.
            assertEquals(Arrays.asList(life.getId() + ".unit.1:1", life.getId() + ".unit.3:2"), reports);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aBuildWithChangesBeforeAndAfterAnotherBuildsChangeIsListedOnce() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife first = createBuildLife();
            BuildLife second = createBuildLife();
            // The first build life gets 9.r3 and 9.r1, and the second gets 9.r2, whose date lies
            // between them.
            storeChangeSet(first, "9.r3", "2024-02-03");
            storeChangeSet(second, "9.r2", "2024-02-02");
            storeChangeSet(first, "9.r1", "2024-02-01");
            List<String> ids = new ArrayList<String>();
            for (BuildWithChanges build : SourceChangeReportingFactory.getInstance().getBuildsWithChanges()) {
                // Keeps only this test's two build lives, since build lives from other tests in
                // the class are in the same store.
                if (build.getId().equals(first.getId().toString()) || build.getId().equals(second.getId().toString())) {
                    ids.add(build.getId() + ":" + build.getChangeSets().size());
                }
            }
            // The first build life is expected once, with 2 change sets, ahead of the second with
            // 1.
            assertEquals(Arrays.asList(first.getId() + ":2", second.getId() + ":1"), ids);
        }
        finally {
            uow.close();
        }
    }

    /** Stores a change set of the build life, as the source-changes upload stores it, and gives it. */
    private static ChangeSet storeChangeSet(BuildLife life, String id, String date) throws Exception {
        // Every call uses the same repository "31", source config "7" and time; only the id, which
        // fills both of the first two ChangeSet arguments, and the date vary.
        com.torrotix.ubuild.reporting.sourcechange.Repository repo =
                new com.torrotix.ubuild.reporting.sourcechange.Repository("31", "repo", "Dir");
        ChangeSet changeSet = new ChangeSet(id, id, date, "03:04:05", "core", "main", "fix", 1L,
                new com.torrotix.ubuild.reporting.sourcechange.SourceConfig("7", "source", repo),
                new RepositoryUser("41", "alice", repo));
        Values sourceChange = new ReportingValuesHelper().getChangeSetValues(changeSet, "CHANGE_SET");
        sourceChange.put("BUILD_LIFE.BUILD_LIFE_ID", life.getId().toString());
        UReportConfiguration.getInstance().getFactTableFactory().getFactTable("SOURCE_CHANGE")
                .createFacts(new ValuesList(Arrays.asList(sourceChange)));
        return changeSet;
    }

    @Test
    public void postedFindingsAreReadBackWithTheirReport() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = createBuildLife();
            SourceAnalyticsContentHandler handler = new SourceAnalyticsContentHandler();
            // Two findings, F1 and F2, attached to the build life through its buildLifeId
            // attribute.
            parse("<analytics name='lint' type='Static' buildLifeId='" + life.getId() + "'>"
                    + "<finding><id>F1</id><name>unused</name><file>a.c</file><line>3</line></finding>"
                    + "<finding><id>F2</id><name>null</name><file>b.c</file><line>9</line></finding></analytics>",
                    handler);
            UReportConfiguration.getInstance().getFactTableFactory().getFactTable("SOURCE_ANALYTIC")
                    .createFacts(handler.getValuesList());
            List<SourceAnalyticReport> reports = new SourceAnalyticReporting().getReportsOnBuildLife(life);
            assertEquals(1, reports.size());
            // Both findings come back under the single report "lint".
            assertEquals("lint", reports.get(0).getReportName());
            assertEquals(2, reports.get(0).getFindings().length);
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aSavedReportWithALongQueryReadsBackWhole() throws Exception {
        // The wrapper adds 11 characters to the 390 x's, 9 before and 2 after, giving 401. The
        // read-back below must equal all 401.
        String queryJson = "{\"note\":\"" + StringUtils.repeat("x", 390) + "\"}";
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            Report report = new Report();
            report.setName("long");
            report.setQueryJson(queryJson);
            UReportConfiguration.getInstance().getReportFactory().saveReport(report);
            uow.commit();
        }
        finally {
            uow.close();
        }
        // The report is read back in a new unit of work, after the saving unit has been closed.
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            assertEquals(queryJson, UReportConfiguration.getInstance().getReportFactory().getReportByName("long")
                    .getQueryJson());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aSchemeRestoresItsWhoWhenWithMediumAndTemplate() throws Exception {
        Long schemeId;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The selector fires on the workflow end event, using a script on the workflow.
            ScriptedWorkflowCaseSelector selector = new ScriptedWorkflowCaseSelector();
            selector.setName("success");
            selector.setEventType(NotificationEventEnum.WORKFLOW_END_EVENT);
            selector.setScript("workflow.statusIsSuccess()");
            FixedNotificationRecipientGenerator generator = new FixedNotificationRecipientGenerator();
            generator.setName("ops");
            // A generator with a single fixed recipient and a null second argument.
            generator.addRecipient(new FixedNotificationRecipient("ops@example.test", null));
            Template template = new Template();
            template.setName("mail");
            // The template text has one Subject section.
            template.setTemplateText("## BEGIN SECTION Subject\nbuilt\n## END SECTION Subject\n");
            NotificationScheme scheme = new NotificationScheme();
            scheme.setName("scheme");
            NotificationSchemeWhoWhen whoWhen = new NotificationSchemeWhoWhen();
            whoWhen.setWhenSelector(selector);
            whoWhen.setWhoGenerator(generator);
            // The EMAIL medium carries the template, and the who/when links the selector and
            // generator to it.
            NotificationSchemeWhoWhenMedium medium = new NotificationSchemeWhoWhenMedium();
            medium.setMediumEnum(NotificationMediumEnum.EMAIL);
            medium.setTemplate(template);
            whoWhen.addMediumTemplate(medium);
            scheme.addWhoWhen(whoWhen);
            // The selector, generator and template are stored before the scheme that refers to
            // them.
            selector.store();
            generator.store();
            template.store();
            scheme.store();
            uow.commit();
            schemeId = scheme.getId();
        }
        finally {
            uow.close();
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // Restored in a fresh unit of work; only the first who/when and its first medium are
            // checked.
            NotificationSchemeWhoWhen whoWhen = NotificationSchemeFactory.getInstance().restore(schemeId)
                    .getWhoWhenArray()[0];
            assertEquals("success", whoWhen.getWhenSelector().getName());
            assertEquals("ops", whoWhen.getWhoGenerator().getName());
            assertEquals(NotificationMediumEnum.EMAIL, whoWhen.getMediumTemplateArray()[0].getMediumEnum());
            assertEquals("mail", whoWhen.getMediumTemplateArray()[0].getTemplate().getName());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aSourceMadeFromATemplateHasItsRepositorysProperties() throws Exception {
        // A temporary zip for a source plug-in. Its plugin.xml declares a required repository
        // property baseDir and two source properties: repo, a propsheetref to the repository
        // sheet, and module.
        File zip = Files.createTempFile("dirsrc", ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("plugin.xml"));
            out.write(("<plugin><header><identifier id='com.example.dirsrc' version='1' name='DirSource'/></header>"
                    + "<repository-properties><property name='baseDir' required='true'/></repository-properties>"
                    + "<source-properties><property name='repo' type='propsheetref' prop-sheet-def='repository'/>"
                    + "<property name='module'/></source-properties></plugin>").getBytes(StandardCharsets.UTF_8));
        }
        Long sourceConfigId;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The loaded plug-in is cast to SourcePlugin, which this plugin.xml's source and
            // repository properties describe.
            SourcePlugin plugin = (SourcePlugin) new PluginLoader(PluginConfiguration.getInstance()).loadPlugin(zip);
            // The repository supplies baseDir; the template below supplies module.
            Repository repository = new Repository(plugin, "dir", Collections.singletonMap("baseDir", "/srv/dir"));
            repository.store();
            // as the source templates resource makes a template
            SourceConfig templateConfig = new SourceConfig(null, "dir template", plugin,
                    Collections.singletonMap("module", "core"));
            templateConfig.store();
            SourceConfigTemplate template = new SourceConfigTemplate("dir template", plugin);
            template.setSourceConfig(templateConfig);
            template.store();
            // The template is committed before a source is made from it.
            uow.commit();
            // as a process's source configs resource makes a source from it
            TemplatedSourceConfig sourceConfig = new TemplatedSourceConfigHelper()
                    .createSourceConfig("dir source", profile, template, new HashMap<String, String>());
            // The repository is attached after the source is created from the template.
            sourceConfig.setRepository(repository);
            sourceConfig.store();
            uow.commit();
            sourceConfigId = sourceConfig.getId();
        }
        finally {
            uow.close();
        }
        uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // The flat, dereferenced map is expected to hold baseDir from the repository and
            // module from the template side by side.
            Map<String, String> properties = SourceConfigFactory.getInstance().restore(sourceConfigId)
                    .getFlatDereferencedPropMap();
            assertEquals("/srv/dir", properties.get("baseDir"));
            assertEquals("core", properties.get("module"));
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void aProcessRunSearchForAProcessWithoutRunsHasNoPages() throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            BuildLife life = createBuildLife();
            // A workflow case for the shared process, so that runs exist in the store while the
            // process searched for has none.
            new WorkflowCase(life.getOriginatingRequest(), profile.getWorkflow(), life).store();
            // A second process, "no runs", made by the same helper and committed with the case.
            Workflow idle = createProcess("no runs").getWorkflow();
            uow.commit();
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("search", "Search");
            parameters.put("workflowId", idle.getId().toString());
            // With 1 result per page and no runs, the search is expected to give 0 summaries and 0
            // pages.
            parameters.put("resultsPerPage", "1");
            HttpServletRequest request = request(parameters);
            // The response is null; the assertions read only what the task puts into the request's
            // attributes.
            new SearchTasks().viewBuildLifeActivityHistory(request, null);
            assertEquals(0, ((BuildLifeWorkflowCaseSummary[]) request.getAttribute(
                    SearchTasks.KEY_BUILD_LIFE_WORKFLOW_SUMMARIES)).length);
            // numPages is stored as an Integer, so the expected value is boxed.
            assertEquals(Integer.valueOf(0), request.getAttribute("numPages"));
        }
        finally {
            uow.close();
        }
    }

    /** A request of a search page with the given parameters, keeping its attributes as a container does. */
    private static HttpServletRequest request(Map<String, String> parameters) {
        // Each request has its own attribute map. getParameterValues wraps the one value in an
        // array, or gives null if the parameter is absent; getParameterNames enumerates the keys;
        // setAttribute returns the previous value from put. Every other method returns null.
        Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(ReadBackTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getParameter":
                        return parameters.get(args[0]);
                    case "getParameterValues":
                        return parameters.containsKey(args[0]) ? new String[] {parameters.get(args[0])} : null;
                    case "getParameterNames":
                        return Collections.enumeration(parameters.keySet());
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "getAttribute":
                        return attributes.get(args[0]);
                    default:
                        return null;
                    }
                });
    }
}
