package com.torrotix.ubuild.web.restlet.maven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.codestation2.server.locking.CodestationRepositoryLockManagerFactory;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.main.server.BuildPathTest;
import com.torrotix.ubuild.main.server.LoginTest;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.restlet.UBuildRestletApplication;
import com.torrotix.ubuild.web.restlet.UnitOfWorkFilter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(UnitOfWorkFilter.class, "/rest/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(ServerServlet.class, "/rest/*").setInitParameter("org.restlet.application",
                UBuildRestletApplication.class.getName());
        server.setHandler(context);
        server.start();
        try {
            String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                    + "/rest/maven2/com/example/widget/";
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

    /** A GET as the admin, as a Maven client with the server's credentials asks. */
    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    private static byte[] content(String version, String type) {
        return ("widget " + version + " " + type).getBytes(StandardCharsets.UTF_8);
    }
}
