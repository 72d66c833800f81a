package com.torrotix.ubuild.web.restlet.maven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.codestation2.server.locking.CodestationRepositoryLockManagerFactory;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.main.server.BuildPathTest;
import com.torrotix.ubuild.main.server.LoginTest;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.paths.PublishPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.web.restlet.UBuildRestletApplication;
import com.torrotix.ubuild.web.restlet.UnitOfWorkFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.UUID;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.ext.servlet.ServerServlet;

/**
 * The Maven repository of the XML API, served by the Restlet application as the web application
 * mounts it, on two builds of a process whose project names a Maven artifact: each version's pom
 * and jar come back as uploaded into the "maven" artifact set, and an unknown version is not found.
 * On a built job, a user who is neither admin nor the system user sets no job or step properties
 * and uploads no report, where the admin's same calls do; and on a job of a process's revision
 * check, a user who may not view the project is not shown the job's or its step's properties,
 * which the admin is shown.
 */
public class Maven2ResourceTest extends LoginTest {

    @BeforeClass
    public static void startBuildPath() throws Exception {
        BuildPathTest.startBuildPath();
        // the artifact store's locks, as the server's start begins them
        CodestationRepositoryLockManagerFactory.getLockManager().start();
        CodestationRepositoryLockManagerFactory.getAutoReleasePool().start();
    }

    @Test
    public void versionedRequestsServeTheBuildLifeOfThatVersion() throws Exception {
        BuildProfile profile;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            profile = BuildPathTest.createProcess("widget", "stamp");
            for (String[] property : new String[][] {{"maven.groupId", "com.example"}, {"maven.artifactId", "widget"}}) {
                ProjectProperty projectProperty = new ProjectProperty(property[0]);
                projectProperty.setValue(property[1]);
                profile.getProject().addProperty(projectProperty);
            }
            new ArtifactSet("maven").store();
            uow.commit();
        }
        finally {
            uow.close();
        }
        for (String version : new String[] {"1.0", "1.1"}) {
            Long buildLifeId = BuildPathTest.buildAndWait(profile, WorkflowStatusEnum.COMPLETE);
            uow = UnitOfWork.createSystemUnitOfWork();
            try {
                BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
                buildLife.setProperty("maven.version", version);
                for (String type : new String[] {"jar", "pom"}) {
                    new CodestationFileAccess().addFile(new CodestationClientAcquirer(UUID.randomUUID()), buildLife,
                            "maven", "widget-" + version + "." + type, new ByteArrayInputStream(content(version, type)));
                }
                uow.commit();
            }
            finally {
                uow.close();
            }
        }

        Server server = startRestlet();
        try {
            String base = rest(server) + "maven2/com/example/widget/";
            for (String version : new String[] {"1.0", "1.1"}) {
                for (String type : new String[] {"jar", "pom"}) {
                    HttpURLConnection file = get(base + version + "/widget-" + version + "." + type);
                    assertEquals(200, file.getResponseCode());
                    try (InputStream in = file.getInputStream()) {
                        assertArrayEquals(content(version, type), in.readAllBytes());
                    }
                }
            }
            assertEquals(404, get(base + "2.0/widget-2.0.jar").getResponseCode());
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void aUserNeitherAdminNorSystemSetsNoPropertiesAndUploadsNoReport() throws Exception {
        Long jobId = buildJob("guarded");
        addUser("bob");
        Server server = startRestlet();
        try {
            postPropertiesAndReport(rest(server), jobId, "bob");
            assertArrayEquals(new boolean[3], setBy(jobId, "bob"));
            // the same calls as the admin set them
            postPropertiesAndReport(rest(server), jobId, "admin");
            assertArrayEquals(new boolean[] {true, true, true}, setBy(jobId, "admin"));
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void aJobsPropertiesAreShownOnlyToAUserWhoMayViewItsProject() throws Exception {
        addUser("carol");
        Long jobId;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // a job outside a build life, as a revision check runs one for the process
            BuildProfile profile = BuildPathTest.createProcess("hidden", "1.0");
            profile.store();
            uow.commit();
            JobTrace job = new VanillaJobTrace(Handle.valueOf(profile), null, null,
                    Handle.valueOf(UBuildUserFactory.getSystemUser()), RequestSourceEnum.Manual, "revision check");
            job.setProperty("kept", "job value");
            job.store();
            uow.commit();
            StampStepConfig stamp = new StampStepConfig();
            stamp.setValue("1.0");
            StepTrace step = job.createStepTrace(stamp.buildStep(), "check");
            step.setStatus(JobStatusEnum.SUCCESS);
            step.setPropertyValue("kept", "step value", false);
            job.store();
            uow.commit();
            jobId = job.getId();
        }
        finally {
            uow.close();
        }
        Server server = startRestlet();
        try {
            String[][] reads = {{"job/" + jobId + "/properties", "job value"},
                    {"job/" + jobId + "/step/0/properties", "step value"}};
            for (String[] read : reads) {
                assertFalse(read[0], body(call(rest(server) + read[0], "carol", null, null)).contains(read[1]));
                assertTrue(read[0], body(call(rest(server) + read[0], "admin", null, null)).contains(read[1]));
            }
        }
        finally {
            server.stop();
        }
    }

    /** A GET as the admin, as a Maven client with the server's credentials asks. */
    private static HttpURLConnection get(String url) throws Exception {
        return call(url, "admin", null, null);
    }

    /**
     * A call as the user (whose password is its name): a GET, or with a body of the type a POST.
     */
    private static HttpURLConnection call(String url, String user, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            connection.setRequestProperty("Content-Type", type);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * As the user, posts a property named after the user to the job's and its first step's
     * properties, and uploads a report named after the user, as a step does.
     */
    private static void postPropertiesAndReport(String rest, Long jobId, String user) throws Exception {
        byte[] properties = ("<properties><property name=\"" + user + "\">set</property></properties>")
                .getBytes(StandardCharsets.UTF_8);
        for (String path : new String[] {"job/" + jobId + "/properties", "job/" + jobId + "/step/0/properties"}) {
            call(rest + path, user, "text/xml", properties).getResponseCode();
        }
        StringBuilder form = new StringBuilder();
        for (String[] field : new String[][] {{"reportName", user}, {"pathSeparator", "/"}, {"jobId", "" + jobId}}) {
            form.append("--b\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1]
                    + "\r\n");
        }
        form.append("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"index.html\"\r\n\r\n"
                + "report\r\n--b--\r\n");
        Long buildLifeId;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            buildLifeId = ((BuildLifeJobTrace) JobTraceFactory.getBaseInstance().restore(jobId)).getBuildLife().getId();
        }
        finally {
            uow.close();
        }
        call(rest + "buildlife/" + buildLifeId + "/publishedReports", user, "multipart/form-data; boundary=b",
                form.toString().getBytes(StandardCharsets.UTF_8)).getResponseCode();
    }

    /**
     * Whether the user's property is set on the job and its first step, and whether the user's
     * report is in the job's publish folder.
     */
    private static boolean[] setBy(Long jobId, String user) throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            JobTrace job = JobTraceFactory.getBaseInstance().restore(jobId);
            String publish = ParameterResolver.resolve(PublishPathHelper.getInstance().getPublishPath(job, user));
            return new boolean[] {job.getProperty(user) != null,
                    job.getStepTraceArray()[0].getPropertyValue(user) != null, new File(publish, "index.html").isFile()};
        }
        finally {
            uow.close();
        }
    }

    /** The Restlet application, mounted at /rest/ as the web application mounts it, on a free port. */
    private static Server startRestlet() throws Exception {
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(UnitOfWorkFilter.class, "/rest/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(ServerServlet.class, "/rest/*").setInitParameter("org.restlet.application",
                UBuildRestletApplication.class.getName());
        server.setHandler(context);
        server.start();
        return server;
    }

    private static String rest(Server server) {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest/";
    }

    /** Builds a new process whose one job stamps, and gives the id of the job's trace. */
    private static Long buildJob(String name) throws Exception {
        Long buildLifeId = BuildPathTest.builtLifeId(name);
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            return BuildLifeJobTraceFactory.getInstance().restoreAllForWorkflowCase(
                    BuildLifeFactory.getInstance().restore(buildLifeId).getOriginatingWorkflow())[0].getId();
        }
        finally {
            uow.close();
        }
    }

    /** Makes a user with no roles, whose password is its name, as the Users page makes one. */
    private static void addUser(String name) throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
                    .getAuthenticationRealmById(SecurityHelper.UBUILD_AUTHENTICATION_REALM_ID);
            new UBuildUser(SecurityConfiguration.getUserFactory().createUser(realm, name, name)).store();
            uow.commit();
        }
        finally {
            uow.close();
        }
    }

    private static byte[] content(String version, String type) {
        return ("widget " + version + " " + type).getBytes(StandardCharsets.UTF_8);
    }
}
