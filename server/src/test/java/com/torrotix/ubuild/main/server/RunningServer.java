package com.torrotix.ubuild.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A server started as bin/server.sh does, in a new home laid out as server/setup-home.sh does
 * (home/, the web app, a new keystore) on free ports, with the test's class path; and the HTTP
 * calls the tests make on it, as the admin. As a test's rule (or class rule) it lays out the home
 * in a new temporary folder before, where the test may change it before start, and ends the
 * server and removes the folder after.
 */
public class RunningServer extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public File home;
    public File bin;
    public int webPort;
    public int jmsPort;
    private Process process;

    @Override
    protected void before() throws Throwable {
        folder.create();
        home = folder.newFolder("home");
        File module = new File(System.getProperty("basedir", "."));
        bin = new File(home, "bin");
        copy(new File(module, "home").toPath(), home.toPath());
        copy(new File(module, "src/main/webapp").toPath(),
                new File(home, "opt/tomcat/webapps/ROOT").toPath());
        new File(home, "var/log").mkdirs();
        File keystore = new File(home, "conf/server.keystore");
        run(bin, javaTool("keytool"), "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret12", "-keypass", "secret12");
        webPort = freePort();
        jmsPort = freePort();
        File installed = new File(home, "conf/server/installed.properties");
        write(installed, read(installed).replace("@KEYSTORE@", keystore.getPath())
                .replace("@KEYSTORE_PASSWORD@", "secret12")
                .replace("=8080", "=" + webPort).replace("=8443", "=" + freePort())
                .replace("=7915", "=" + jmsPort).replace("11337", String.valueOf(freePort())));
        File secured = new File(home, "conf/server/secured-installed.properties");
        write(secured, read(secured).replace("@KEYSTORE_PASSWORD@", "secret12"));
    }

    @Override
    protected void after() {
        if (process != null) {
            process.destroyForcibly();
        }
        folder.delete();
    }

    /** Starts the server and waits for its sign-in page. */
    public RunningServer start() throws Exception {
        process = startProcess("server-start.out");
        URL signIn = url("/login.jsp");
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
        while (status(signIn) != 200) {
            assertTrue("server ended early", process.isAlive());
            assertTrue("no sign-in page within 4 minutes", System.currentTimeMillis() < deadline);
            Thread.sleep(1000);
        }
        return this;
    }

    /** Stops the server through ContainerShutdown and waits for its end. */
    public void stop() throws Exception {
        if (process != null && process.isAlive()) {
            run(bin, javaTool("java"), "-cp", classPath(), "com.torrotix.container.tomcat.ContainerShutdown");
            assertTrue("server did not stop", process.waitFor(2, TimeUnit.MINUTES));
        }
    }

    /** The start of bin/server.sh, with the test's class path. */
    public Process startProcess(String output) throws IOException {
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

    public String baseUrl() {
        return "http://127.0.0.1:" + webPort;
    }

    public URL url(String path) throws IOException {
        return new URL(baseUrl() + path);
    }

    /** Signs in as admin through the sign-in form and returns the session cookie. */
    public String signIn() throws IOException {
        HttpURLConnection post = (HttpURLConnection) url("/tasks/admin/security/LoginTasks/authenticate")
                .openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write("param_username=admin&param_password=admin".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * Calls the path as the admin (Basic authentication) with the method and, unless null, the JSON
     * body; returns the connection, whose response code and body the caller reads.
     */
    public HttpURLConnection api(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url(path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** Calls a page with the session cookie, posting the form (unless null); redirects are not followed. */
    public HttpURLConnection page(String session, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url(path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", session);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    public static int status(URL url) {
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

    /** The body of the reply, or of the error reply. */
    public static String body(HttpURLConnection connection) throws IOException {
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream();
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    public static String classPath() {
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    }

    public static String javaTool(String name) {
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(File file, String text) throws IOException {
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
