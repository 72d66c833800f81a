package com.torrotix.ubuild.eclipse.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.ubuild.eclipse.plugin.views.ViewContentProvider;
import com.torrotix.ubuild.eclipse.plugin.views.ViewLabelProvider;
import com.torrotix.ubuild.eclipse.plugin.views.UBuildView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The workbench's part, done by hand: a framework bundle with the plug-in's name, its activator,
 * its preference initializer, page and view taken from plugin.xml, the viewer walking the tree and
 * a person answering the dialogs. The server's REST interface is a small stand-in on localhost.
 * Needs a display (under Xvfb: xvfb-run mvn test).
 */
public class ProjectsViewExampleTest {
    private static final File PART = new File("../002_ubuild");

    private HttpServer server;
    private final List<String> processRequests = Collections.synchronizedList(new ArrayList<String>());
    private Framework framework;
    private Bundle bundle;
    private UBuildPlugin plugin;
    private final IPreferenceStore store = new PreferenceStore();
    private Display display;
    private Document pluginXml;
    private final List<String> unanswered = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/rest2/projects", "[{\"id\":\"1\",\"name\":\"web\"}]");
        answer("/rest2/projects/1/buildProcesses", "[{\"id\":\"7\",\"name\":\"nightly\"}]");
        answer("/rest2/projects/1/buildProcesses/7/runtimeProperties",
            "[{\"name\":\"branch\",\"description\":\"Branch to build\",\"label\":\"Branch\","
            + "\"display-type\":\"Text\",\"required\":\"true\",\"default-value\":\"main\"}]");
        answer("/rest2/projects/1/buildProcesses/7/activity/5/1", "[{\"buildLifeId\":\"12\","
            + "\"workflowCaseId\":\"34\",\"latestStamp\":\"1.0.12\",\"status\":\"Success\"}]");
        server.createContext("/rest2/processRequests", exchange -> {
            processRequests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();

        // The host starts the bundle named by the plug-in's manifest and hands its context to the
        // activator. Its preference service is stood in for by a plain store.
        Manifest manifest = new Manifest(new FileInputStream(new File(PART, "META-INF/MANIFEST.MF")));
        String symbolicName = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0];
        assertEquals(UBuildPlugin.class.getName(), manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR));
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
            Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
        framework.start();
        Manifest bundleManifest = new Manifest();
        bundleManifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, bundleManifest).close();
        bundle = framework.getBundleContext().installBundle(symbolicName, new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        plugin = new UBuildPlugin() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        };
        plugin.start(bundle.getBundleContext());

        display = Display.getDefault();
        closeUnansweredDialogs();
        pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(PART, "plugin.xml"));
        ((AbstractPreferenceInitializer) create("initializer")).initializeDefaultPreferences();
    }

    @After
    public void tearDown() throws Exception {
        plugin.stop(bundle.getBundleContext());
        framework.stop();
        server.stop(0);
        assertEquals("dialogs nobody answered", List.of(), unanswered);
    }

    @Test
    public void viewListsProjectsAndRunProcessStartsABuild() throws Exception {
        enterPreferences("http://127.0.0.1:" + server.getAddress().getPort(), "admin", "secret");
        assertNotEquals("secret", store.getString("password"));
        assertEquals("secret", plugin.getPassword());

        UBuildView view = (UBuildView) create("view");
        ViewContentProvider content = new ViewContentProvider(view);
        ViewLabelProvider labels = new ViewLabelProvider();
        Object root = content.getElements(view.getViewSite())[0];
        Object[] projects = content.getChildren(root);
        assertEquals("web", labels.getText(projects[0]));
        Object[] processes = content.getChildren(projects[0]);
        assertEquals("nightly", labels.getText(processes[0]));
        Object[] activities = content.getChildren(processes[0]);
        assertEquals("Build Life: 12 | Case ID: 34 | 1.0.12 | Success", labels.getText(activities[0]));

        // Run Process on the selected process: the person types a branch and presses OK.
        List<String> dialog = answerNextDialog("release", "OK");
        plugin.buildWorkflow("1", "7", "nightly", true);
        assertTrue(dialog.toString(), dialog.contains("Branch"));
        assertEquals(1, processRequests.size());
        assertEquals("{\"processId\":\"7\",\"forced\":true,\"properties\":[{\"name\":\"branch\",\"value\":\"release\"}]}",
            processRequests.get(0));
    }

    @Test
    public void wrongServerUrlGivesThePluginsError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        enterPreferences("http://127.0.0.1:" + closedPort, "admin", "secret");
        List<String> dialog = answerNextDialog(null, "OK");
        assertTrue(plugin.getProjects().isEmpty());
        assertTrue(dialog.toString(), dialog.contains("Unable to retrieve user projects (see Eclipse error log)"));
    }

    private void answer(String path, String json) {
        server.createContext(path, (HttpExchange exchange) -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(path) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Creates the class that plugin.xml names on its first element of the given name.
     */
    private Object create(String element) throws Exception {
        String className = ((Element) pluginXml.getElementsByTagName(element).item(0)).getAttribute("class");
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Opens the preference page in a window, types the values into its fields and presses OK.
     */
    private void enterPreferences(String url, String user, String password) throws Exception {
        Shell shell = new Shell(display);
        PreferencePage page = (PreferencePage) create("page");
        page.createControl(shell);
        List<Text> fields = texts(page.getControl(), new ArrayList<Text>());
        fields.get(0).setText(url);
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        assertTrue(page.performOk());
        shell.dispose();
    }

    /**
     * Waits for the next window to open, reads its labels, types the value (if any) into its
     * first text field and presses the named button. The labels seen are returned.
     */
    private List<String> answerNextDialog(String value, String buttonText) {
        List<String> seen = new ArrayList<String>();
        Shell[] before = display.getShells();
        Runnable answer = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!List.of(before).contains(shell) && shell.isVisible()) {
                        labels(shell, seen);
                        if (value != null) {
                            texts(shell, new ArrayList<Text>()).get(0).setText(value);
                        }
                        press(shell, buttonText);
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, answer);
        return seen;
    }

    /**
     * A dialog left open for 5 s was not expected: it is closed so the test ends, and its labels
     * fail the test.
     */
    private void closeUnansweredDialogs() {
        Map<Shell, Long> opened = new java.util.HashMap<Shell, Long>();
        display.timerExec(1000, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && opened.putIfAbsent(shell, System.currentTimeMillis()) != null
                            && System.currentTimeMillis() - opened.get(shell) > 5000) {
                        labels(shell, unanswered);
                        shell.close();
                    }
                }
                display.timerExec(1000, this);
            }
        });
    }

    private static List<Text> texts(Control control, List<Text> found) {
        if (control instanceof Text) {
            found.add((Text) control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                texts(child, found);
            }
        }
        return found;
    }

    private static void labels(Control control, List<String> found) {
        if (control instanceof Label) {
            found.add(((Label) control).getText());
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                labels(child, found);
            }
        }
    }

    private static boolean press(Control control, String text) {
        if (control instanceof Button && text.equals(((Button) control).getText())) {
            ((Button) control).notifyListeners(SWT.Selection, null);
            return true;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                if (press(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
