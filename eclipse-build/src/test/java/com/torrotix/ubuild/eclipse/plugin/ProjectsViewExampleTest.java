/*
 * Hosts the plug-in without a workbench. It starts an OSGi framework with an empty bundle that
 * bears the plug-in's symbolic name, runs the activator against that bundle with an in-memory
 * preference store, and creates the initializer, preference page and view from the classes
 * plugin.xml names. Tests type into the page's text fields, walk the view's tree through the
 * content and label providers, and answer dialogs from timer callbacks on the SWT display. The
 * server test is skipped unless example.server is set, while the other two need only a display. A
 * watchdog closes any dialog left open, and tearDown fails if it had to close one.
 */
package com.torrotix.ubuild.eclipse.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.torrotix.ubuild.eclipse.plugin.views.TreeObject;
import com.torrotix.ubuild.eclipse.plugin.views.ViewContentProvider;
import com.torrotix.ubuild.eclipse.plugin.views.ViewLabelProvider;
import com.torrotix.ubuild.eclipse.plugin.views.UBuildView;
import com.torrotix.ubuild.eclipse.plugin.views.WorkflowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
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
 * a person answering the dialogs. Start the server as the README says, then
 * {@code xvfb-run -a mvn -B test -pl eclipse-build -Dexample.server=http://localhost:8080}.
 */
public class ProjectsViewExampleTest {
    /**
     * Files are resolved against the working directory, which must be the module folder holding
     * META-INF and plugin.xml.
     */
    private static final File BUNDLE_ROOT = new File(".");
    private static final String SERVER = System.getProperty("example.server");

    private Framework framework;
    private Bundle bundle;
    private UBuildPlugin plugin;
    /**
     * Each test method gets its own instance, so every test starts with an empty store that the
     * plug-in reads through the override below.
     */
    private final IPreferenceStore store = new PreferenceStore();
    private Display display;
    private Document pluginXml;
    /**
     * Filled only by closeUnansweredDialogs, and tearDown requires it to be empty.
     */
    private final List<String> unanswered = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The host starts the bundle named by the plug-in's manifest and hands its context to the
        // activator. Its preference service is stood in for by a plain store.
        Manifest manifest = new Manifest(new FileInputStream(new File(BUNDLE_ROOT, "META-INF/MANIFEST.MF")));
        // The header may carry directives after a semicolon, so "name;singleton:=true" yields just
        // "name".
        String symbolicName = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0];
        // The test starts UBuildPlugin itself, so it first checks that the manifest names that
        // class as the activator.
        assertEquals(UBuildPlugin.class.getName(), manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR));
        // Uses the first framework implementation found on the class path, with storage in a new
        // temporary directory so no installed bundles carry over between runs.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
            Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
        framework.start();
        // The jar holds only a manifest; it gives the activator a bundle and context under the
        // plug-in's name without loading any classes from it.
        Manifest bundleManifest = new Manifest();
        bundleManifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, bundleManifest).close();
        bundle = framework.getBundleContext().installBundle(symbolicName, new ByteArrayInputStream(jar.toByteArray()));
        // A bundle's context is available only once it is starting or active, so the bundle is
        // started before the plug-in is.
        bundle.start();
        plugin = new UBuildPlugin() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        };
        plugin.start(bundle.getBundleContext());

        display = Display.getDefault();
        // The watchdog is scheduled before any dialog can open.
        closeUnansweredDialogs();
        // pluginXml must be parsed before create runs the initializer on the next line, which puts
        // the defaults into the store.
        pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(BUNDLE_ROOT, "plugin.xml"));
        ((AbstractPreferenceInitializer) create("initializer")).initializeDefaultPreferences();
    }

    @After
    public void tearDown() throws Exception {
        // The plug-in is stopped while its bundle's context is still valid, then the framework is
        // stopped.
        plugin.stop(bundle.getBundleContext());
        framework.stop();
        // Checked after shutdown, so the framework is stopped even when a dialog went unanswered.
        assertEquals("dialogs nobody answered", List.of(), unanswered);
    }

    @Test
    public void viewListsProjectsAndRunProcessStartsABuild() throws Exception {
        // An unset property skips the test instead of failing it.
        assumeNotNull(SERVER);
        // The server's data for this run: a build process with one runtime property.
        String suffix = String.valueOf(System.currentTimeMillis());
        // The one runtime property, branch with label Branch and default main, is what the run
        // dialog asks for later.
        rest("rest2/processTemplates", "{\"name\":\"example-build-" + suffix + "\",\"description\":\"\","
            + "\"active\":true,\"type\":\"Build\",\"artifact-set-configuration\":[],\"properties\":["
            + "{\"name\":\"branch\",\"label\":\"Branch\",\"description\":\"Branch to build\",\"runtime\":true,"
            + "\"display-type\":\"Text\",\"scripted\":false,\"required\":true,\"default-value\":\"main\"}]}");
        rest("rest2/templates", "{\"name\":\"example-" + suffix + "\",\"description\":\"\","
            + "\"build-pre-process\":[],\"properties\":[],\"teams\":[]}");
        String projectId = ((JSONObject) rest("rest2/projects", "{\"name\":\"web-" + suffix
            + "\",\"description\":\"\",\"template\":\"example-" + suffix + "\",\"teams\":[]}")).getString("id");
        String processId = ((JSONObject) rest("rest2/projects/" + projectId + "/buildProcesses",
            "{\"name\":\"nightly-" + suffix + "\",\"description\":\"\",\"template\":\"example-build-" + suffix
            + "\",\"teams\":[]}")).getString("id");

        enterPreferences(SERVER, "admin", "admin");
        // The store does not keep the password as typed, yet the plug-in returns the original
        // value.
        assertNotEquals("admin", store.getString("password"));
        assertEquals("admin", plugin.getPassword());

        UBuildView view = (UBuildView) create("view");
        ViewContentProvider content = new ViewContentProvider(view);
        ViewLabelProvider labels = new ViewLabelProvider();
        // Passing the view's site as input yields the single root node.
        Object root = content.getElements(view.getViewSite())[0];
        TreeObject project = child(content, labels, root, "web-" + suffix);
        assertEquals(projectId, project.getId());
        TreeObject process = child(content, labels, project, "nightly-" + suffix);
        assertEquals(processId, process.getId());
        // A process with no builds shows one placeholder child instead of an activity.
        assertEquals("No build executions found!", labels.getText(content.getChildren(process)[0]));

        // Run Process on the selected process: the person types a branch and presses OK.
        List<String> dialog = answerNextDialog("release", "OK");
        // answerNextDialog only schedules timers, so it has to be set up before buildWorkflow
        // opens the window; its label list fills in when the timer finds that window.
        plugin.buildWorkflow(projectId, processId, process.getName(), true);
        assertTrue(dialog.toString(), dialog.contains("Branch"));

        // The new build life shows under the process once the server has made it.
        Object[] activities = content.getChildren(process);
        // Re-reads the children once a second, up to 60 times (about a minute), until the
        // placeholder gives way to a WorkflowActivity.
        for (int i = 0; i < 60 && !(activities[0] instanceof WorkflowActivity); i++) {
            Thread.sleep(1000);
            activities = content.getChildren(process);
        }
        assertTrue(labels.getText(activities[0]), activities[0] instanceof WorkflowActivity);
        String buildLifeId = ((TreeObject) activities[0]).getName();
        // The label is expected as "Build Life: <name> | Case ID: <id> | …", with the node's name
        // being the build life id.
        assertTrue(labels.getText(activities[0]), labels.getText(activities[0]).startsWith(
            "Build Life: " + buildLifeId + " | Case ID: " + ((TreeObject) activities[0]).getId() + " | "));
        JSONArray buildLives = (JSONArray) rest("rest2/projects/" + projectId + "/buildProcesses/" + processId
            + "/buildLives", null);
        // The server must list exactly one build life for the new process, with the id the tree
        // showed.
        assertEquals(1, buildLives.length());
        assertEquals(buildLifeId, buildLives.getJSONObject(0).getString("id"));
        JSONObject buildLife = (JSONObject) rest("rest2/build-lives/" + buildLifeId, null);
        assertEquals(processId, buildLife.getString("buildConfigId"));
        List<String> properties = new ArrayList<String>();
        for (int i = 0; i < buildLife.getJSONArray("properties").length(); i++) {
            JSONObject property = buildLife.getJSONArray("properties").getJSONObject(i);
            properties.add(property.getString("name") + "=" + property.getString("value"));
        }
        // The value typed into the dialog, release, must reach the build life in place of the
        // default main.
        assertTrue(properties.toString(), properties.contains("branch=release"));
    }

    @Test
    public void wrongServerUrlGivesThePluginsError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port number with nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        enterPreferences("http://127.0.0.1:" + closedPort, "admin", "secret");
        // No value is typed because the error dialog has no field; only its labels and OK button
        // are used.
        List<String> dialog = answerNextDialog(null, "OK");
        // On failure the plug-in returns an empty list and shows the error dialog that the
        // scheduled answer reads.
        assertTrue(plugin.getProjects().isEmpty());
        assertTrue(dialog.toString(), dialog.contains("Unable to retrieve user projects (see Eclipse error log)"));
    }

    @Test
    public void reopenedPreferencesKeepThePassword() throws Exception {
        enterPreferences("http://127.0.0.1:1", "admin", "secret");
        // The person opens the page again and presses OK without retyping the password.
        Shell shell = new Shell(display);
        PreferencePage page = (PreferencePage) create("page");
        page.createControl(shell);
        // The reopened page loads its fields from the store, and pressing OK with them unchanged
        // must leave the plug-in's password as "secret", as checked below.
        assertTrue(page.performOk());
        shell.dispose();
        assertEquals("secret", plugin.getPassword());
    }

    /**
     * Sends the JSON (POST) or nothing (GET) to the server as admin and returns the parsed answer.
     */
    private static Object rest(String path, String json) throws Exception {
        // SERVER is expected without a trailing slash, since one is added here.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/" + path).openConnection();
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            // Enabling output switches HttpURLConnection from GET to POST; with no JSON, the
            // request stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed call fails the test at this point.
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A body starting with "[" is parsed as an array and anything else as an object; callers
        // cast the result to match.
        return body.startsWith("[") ? new JSONArray(body) : new JSONObject(body);
    }

    /**
     * The child of the given tree node that the view shows with the given label.
     */
    private static TreeObject child(ViewContentProvider content, ViewLabelProvider labels, Object parent,
            String label) {
        // The labels seen go into the failure message when no child matches.
        List<String> seen = new ArrayList<String>();
        for (Object child : content.getChildren(parent)) {
            if (label.equals(labels.getText(child))) {
                return (TreeObject) child;
            }
            seen.add(labels.getText(child));
        }
        throw new AssertionError(label + " not in " + seen);
    }

    /**
     * Creates the class that plugin.xml names on its first element of the given name.
     */
    private Object create(String element) throws Exception {
        // The first element with that tag is used; the class it names needs a public no-argument
        // constructor.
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
        // Fields come in widget-tree order, and the page is expected to create them as URL, user,
        // then password.
        List<Text> fields = texts(page.getControl(), new ArrayList<Text>());
        fields.get(0).setText(url);
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        // performOk returns false when the page rejects the values, and the test fails then.
        assertTrue(page.performOk());
        shell.dispose();
    }

    /**
     * Waits for the next window to open, reads its labels, types the value (if any) into its
     * first text field and presses the named button. The labels seen are returned.
     */
    private List<String> answerNextDialog(String value, String buttonText) {
        // The list is returned empty and filled later by the timer, so callers read it only after
        // the call that opens the dialog.
        List<String> seen = new ArrayList<String>();
        // Windows that exist now are excluded, so the first visible window that is new is taken as
        // the dialog.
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
                // Retries every 100 ms until a new window shows; it has no limit of its own, but
                // the watchdog closes a window left open past five seconds.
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
        // Records when each window was first seen; entries are never removed.
        Map<Shell, Long> opened = new java.util.HashMap<Shell, Long>();
        display.timerExec(1000, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    // putIfAbsent returns null on the first sighting, so a window is judged only
                    // on a later tick, once more than 5000 ms have passed since then.
                    if (shell.isVisible() && opened.putIfAbsent(shell, System.currentTimeMillis()) != null
                            && System.currentTimeMillis() - opened.get(shell) > 5000) {
                        labels(shell, unanswered);
                        shell.close();
                    }
                }
                // Reschedules itself every second; timers run only while the display is
                // dispatching events.
                display.timerExec(1000, this);
            }
        });
    }

    /**
     * Depth-first and in child order, parents before children, since callers pick fields by index.
     */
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

    /**
     * Sends a Selection event to the first button with matching text, which acts as a press
     * without a real mouse click; true stops the search.
     */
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
