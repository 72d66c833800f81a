package com.torrotix.ubuild.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as bin/server.sh does, in a new home laid out as server/setup-home.sh does
 * (home/, the web app, a new keystore) on free ports: the sign-in page answers, the admin signs
 * in and sees the dashboard page, the JSON API lists the (no) projects, a second start in the same
 * home is refused, and ContainerShutdown stops the server.
 */
public class UBuildServerStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process server;

    @After
    public void killServer() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    @Test
    public void startsServesTheSignInPageRefusesASecondStartAndStops() throws Exception {
        File module = new File(System.getProperty("basedir", "."));
        File home = folder.newFolder("home");
        File bin = new File(home, "bin");
        copy(new File(module, "home").toPath(), home.toPath());
        copy(new File(module, "../022_web/src/main/webapp").toPath(),
                new File(home, "opt/tomcat/webapps/ROOT").toPath());
        new File(home, "var/log").mkdirs();
        File keystore = new File(home, "conf/server.keystore");
        run(bin, javaTool("keytool"), "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "secret12", "-keypass", "secret12");
        int webPort = freePort();
        File installed = new File(home, "conf/server/installed.properties");
        write(installed, read(installed).replace("@KEYSTORE@", keystore.getPath())
                .replace("@KEYSTORE_PASSWORD@", "secret12")
                .replace("=8080", "=" + webPort).replace("=8443", "=" + freePort())
                .replace("=7915", "=" + freePort()).replace("11337", String.valueOf(freePort())));
        File secured = new File(home, "conf/server/secured-installed.properties");
        write(secured, read(secured).replace("@KEYSTORE_PASSWORD@", "secret12"));

        server = start(bin, "first.out");
        URL signIn = new URL("http://127.0.0.1:" + webPort + "/login.jsp");
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
        while (status(signIn) != 200) {
            assertTrue("server ended early", server.isAlive());
            assertTrue("no sign-in page within 4 minutes", System.currentTimeMillis() < deadline);
            Thread.sleep(1000);
        }
        HttpURLConnection signInPost = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort
                + "/tasks/admin/security/LoginTasks/authenticate").openConnection();
        signInPost.setInstanceFollowRedirects(false);
        signInPost.setDoOutput(true);
        signInPost.getOutputStream().write(
                "param_username=admin&param_password=admin".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, signInPost.getResponseCode());
        assertTrue(signInPost.getHeaderField("Location").endsWith("/DashboardTasks/viewDashboard"));
        String session = signInPost.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection dashboard = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort
                + "/tasks/dashboard/DashboardTasks/viewDashboard").openConnection();
        dashboard.setRequestProperty("Cookie", session);
        assertEquals(200, dashboard.getResponseCode());
        assertTrue(body(dashboard).contains("/tasks/admin/project/ProjectTasks/newProject"));
        HttpURLConnection projects = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort
                + "/rest2/projects").openConnection();
        projects.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, projects.getResponseCode());
        assertTrue(projects.getContentType().startsWith("application/json"));
        assertEquals("[]", body(projects).trim());

        Process second = start(bin, "second.out");
        assertTrue("second start not refused", second.waitFor(2, TimeUnit.MINUTES));
        File log = new File(home, "var/log/server.out");
        assertTrue(read(log).contains("Unable to acquire exclusive file lock"));
        assertEquals(200, status(signIn));

        run(bin, javaTool("java"), "-cp", classPath(), "com.torrotix.container.tomcat.ContainerShutdown");
        assertTrue("server did not stop", server.waitFor(2, TimeUnit.MINUTES));
        assertTrue(read(log).contains("Server shutdown complete"));
        assertEquals(-1, status(signIn));
    }

    /** The start of bin/server.sh, with the test's class path. */
    private Process start(File bin, String output) throws IOException {
        return new ProcessBuilder(javaTool("java"), "-Djava.security.manager=allow",
                "--add-exports=java.base/sun.security.util=ALL-UNNAMED",
                "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "-Djava.security.policy==../conf/server/server.policy",
                "-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager",
                "-Dcatalina.home=../opt/tomcat", "-Dcatalina.base=../opt/tomcat",
                "-cp", "../conf/server" + File.pathSeparator + classPath(),
                "com.torrotix.ubuild.main.server.UBuildServer")
                .directory(bin).redirectErrorStream(true)
                .redirectOutput(new File(bin, "../var/log/" + output)).start();
    }

    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    private static int status(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(30000);
            return connection.getResponseCode();
        }
        catch (IOException e) {
            return -1;
        }
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String classPath() {
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    }

    private static String javaTool(String name) {
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                }
                else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
