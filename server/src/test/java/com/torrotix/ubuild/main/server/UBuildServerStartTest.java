package com.torrotix.ubuild.main.server;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static com.torrotix.ubuild.main.server.RunningServer.read;
import static com.torrotix.ubuild.main.server.RunningServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Starts the server as bin/server.sh does, in a new home laid out as server/setup-home.sh does
 * (home/, the web app, a new keystore) on free ports: the sign-in page answers, the admin signs
 * in and sees the dashboard page, the JSON API lists the (no) projects, a second start in the same
 * home is refused, and ContainerShutdown stops the server.
 */
public class UBuildServerStartTest {
    @Rule
    public RunningServer server = new RunningServer();

    @Test
    public void startsServesTheSignInPageRefusesASecondStartAndStops() throws Exception {
        server.start();
        URL signIn = server.url("/login.jsp");
        HttpURLConnection signInPost = (HttpURLConnection) server.url(
                "/tasks/admin/security/LoginTasks/authenticate").openConnection();
        signInPost.setInstanceFollowRedirects(false);
        signInPost.setDoOutput(true);
        signInPost.getOutputStream().write("param_username=admin&param_password=admin".getBytes("UTF-8"));
        assertEquals(302, signInPost.getResponseCode());
        assertTrue(signInPost.getHeaderField("Location").endsWith("/DashboardTasks/viewDashboard"));
        String session = signInPost.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection dashboard = server.page(session, "/tasks/dashboard/DashboardTasks/viewDashboard", null);
        assertEquals(200, dashboard.getResponseCode());
        assertTrue(body(dashboard).contains("/tasks/admin/project/ProjectTasks/newProject"));
        HttpURLConnection projects = server.api("GET", "/rest2/projects", null);
        assertEquals(200, projects.getResponseCode());
        assertTrue(projects.getContentType().startsWith("application/json"));
        assertEquals("[]", body(projects).trim());

        Process second = server.startProcess("second.out");
        assertTrue("second start not refused", second.waitFor(2, TimeUnit.MINUTES));
        File log = new File(server.home, "var/log/server.out");
        assertTrue(read(log).contains("Unable to acquire exclusive file lock"));
        assertEquals(200, status(signIn));

        server.stop();
        assertTrue(read(log).contains("Server shutdown complete"));
        assertEquals(-1, status(signIn));
    }
}
