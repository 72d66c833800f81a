package com.torrotix.ubuild.codestation.eclipse.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrotix.ubuild.codestation.client.AuthenticationCredentials;
import com.torrotix.ubuild.codestation.client.CodestationClient;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.CodestationClasspathContainer;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.ProcessSearchDataSource;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.ProjectSearchDataSource;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.ConfigModel;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Process;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.ConsolePlugin;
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
 * The workbench's part, done by hand: a framework bundle with the plug-in's name, the console
 * plug-in and this plug-in activated, its initializer and preference page taken from plugin.xml,
 * a workspace project (a folder with its persistent properties), the search the container page
 * runs, the resolve and the container JDT binds. Start the server as the README says, then
 * {@code xvfb-run -a mvn -B test -pl eclipse-codestation -Dexample.server=http://localhost:8080}.
 */
public class ClasspathContainerExampleTest {
    private static final File PART = new File("../009_plugin");
    private static final String SERVER = System.getProperty("example.server");

    private Framework framework;
    private Bundle bundle;
    private CodestationPlugin plugin;
    private final IPreferenceStore store = new PreferenceStore();
    private Document pluginXml;
    private File projectDir;
    private IProject project;

    @Before
    public void setUp() throws Exception {
        // The host starts the bundle named by the plug-in's manifest, the console plug-in, then the
        // plug-in's activator. Its preference service is stood in for by a plain store.
        Manifest manifest = new Manifest(new FileInputStream(new File(PART, "META-INF/MANIFEST.MF")));
        String symbolicName = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0];
        assertEquals(CodestationPlugin.class.getName(), manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR));
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
            Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
        framework.start();
        bundle = install(symbolicName);
        Display.getDefault();
        // The extension registry with the console plug-in's own plugin.xml, and the console
        // plug-in started in its own bundle.
        if (RegistryFactory.getRegistry() == null) {
            Object token = new Object();
            IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
            RegistryFactory.setDefaultRegistryProvider(() -> registry);
            URL consoleXml = new URL("jar:" + ConsolePlugin.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml");
            registry.addContribution(consoleXml.openStream(),
                ContributorFactorySimple.createContributor(ConsolePlugin.getUniqueIdentifier()), false, null, null, token);
        }
        new ConsolePlugin().start(install(ConsolePlugin.getUniqueIdentifier()).getBundleContext());
        plugin = new CodestationPlugin() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        };
        plugin.start(bundle.getBundleContext());
        pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(PART, "plugin.xml"));
        ((AbstractPreferenceInitializer) create("initializer")).initializeDefaultPreferences();

        // A workspace project: a folder, with the persistent properties the workspace keeps.
        projectDir = Files.createTempDirectory("project").toFile();
        Map<QualifiedName, String> properties = new HashMap<QualifiedName, String>();
        project = (IProject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IProject.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getLocation": return new Path(projectDir.getAbsolutePath());
                    case "getPersistentProperty": return properties.get(args[0]);
                    case "setPersistentProperty": return properties.put((QualifiedName) args[0], (String) args[1]);
                    case "refreshLocal": return null;
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    @After
    public void tearDown() throws Exception {
        plugin.stop(bundle.getBundleContext());
        framework.stop();
    }

    @Test
    public void containerPageFindsProcessAndResolveDownloadsItsDependencyJar() throws Exception {
        assumeNotNull(SERVER);
        // On the server: process a, whose build (one job without agent nor steps) gets a jar in
        // its artifact set, and process b, which depends on it and takes that set into "deps".
        String t = Long.toString(System.currentTimeMillis());
        rest("POST", "artifactsets", "{'name':'lib" + t + "','description':''}");
        JsonObject template = rest("POST", "processTemplates", "{'name':'build" + t + "','description':'','active':true,"
            + "'type':'Build','properties':[],'artifact-set-configuration':[{'artifact-set':'lib" + t
            + "','base-dir':'.','includes':'*.jar','excludes':''}]}").getAsJsonObject();
        JsonElement job = rest("POST", "jobs", "{'name':'job" + t + "','description':''}").getAsJsonObject().get("id");
        rest("PUT", "processTemplates/" + template.get("id") + "/workflow/graph", "{'nodes':[{'id':'n1','workflow':"
            + template.get("workflow") + ",'job':" + job + ",'agent-lock-duration':'JOB','pre-condition-script':-2,"
            + "'agent-config':{'type':'NO_AGENT'},'work-dir-config':{'type':'USE_PARENT'}}],'arcs':[]}");
        rest("POST", "templates", "{'name':'projects" + t + "','description':'','build-pre-process':[],'properties':[],'teams':[]}");
        JsonObject processA = createProcess(t, "A", "a");
        rest("POST", "processRequests", "{'processId':" + processA.get("id") + ",'forced':'true'}");
        String lives = "projects/" + processA.get("projectId") + "/buildProcesses/" + processA.get("id") + "/buildLives";
        String lifeId = null;
        for (int i = 0; lifeId == null && i < 60; i++) {
            Thread.sleep(1000);
            JsonArray found = rest("GET", lives, null).getAsJsonArray();
            if (found.size() > 0 && "\"Complete\"".equals(String.valueOf(found.get(0).getAsJsonObject().get("result")))) {
                lifeId = found.get(0).getAsJsonObject().get("id").getAsString();
            }
        }
        assertNotNull("no completed build of " + lives, lifeId);
        File out = Files.createTempDirectory("out").toFile();
        new JarOutputStream(new FileOutputStream(new File(out, "dep" + t + ".jar"))).close();
        CodestationClient client = new CodestationClient(SERVER,
            AuthenticationCredentials.createUsernamePasswordCredentials("admin", "admin"));
        client.uploadArtifactSet(client.getBuildLifeLookup().findBuildLife(lifeId), "lib" + t, out);
        JsonObject processB = createProcess(t, "B", "b");
        rest("POST", "projects/" + processB.get("projectId") + "/buildProcesses/" + processB.get("id") + "/dependencies",
            "{'processId':" + processA.get("id") + ",'artifactRetrieval':[{'artifactSet':'lib" + t + "','locations':['deps']}]}");

        enterPreferences(SERVER, "admin", "admin");

        // The container page's searches, as its dialog runs them while the person types.
        URI serverUri = URI.create(plugin.getUrl());
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(plugin.getUser(), plugin.getPassword());
        List<Project> projects = new ProjectSearchDataSource(serverUri, credentials).matches("B" + t);
        assertEquals(List.of(new Project(processB.get("projectId").getAsLong(), "B" + t, "")), projects);
        List<Process> processes = new ProcessSearchDataSource(serverUri, credentials, projects.get(0)).matches("b");
        assertEquals(List.of(new Process(processB.get("id").getAsLong(), projects.get(0).getId(), "b" + t, "")), processes);

        // Finish on the page keeps the choice on the project.
        ConfigModel config = new ConfigModel();
        config.setProject(projects.get(0));
        config.setWorkflow(processes.get(0));
        config.setWorkDir("lib");
        plugin.setConfigModelData(project, config.toJson());
        ConfigModel loaded = new ConfigModel();
        loaded.loadFromJson(plugin.getConfigModelData(project));
        assertEquals("b" + t, loaded.getWorkflowName());

        // What the resolve job runs: the dependency's jar comes into the project's work folder.
        File jar = new File(projectDir, "lib/deps/dep" + t + ".jar");
        assertArrayEquals(new File[] { jar }, plugin.resolveArtifacts(project));
        assertTrue(jar.isFile());

        // The container JDT binds for the id that plugin.xml declares is the plug-in's; it makes its
        // library entries from the files kept on the project. (Its entries themselves need JDT's
        // running workspace.)
        String containerId = ((Element) pluginXml.getElementsByTagName("classpathContainerInitializer").item(0)).getAttribute("id");
        assertTrue(containerId, CodestationClasspathContainer.isContainerPath(new Path(containerId)));
        assertArrayEquals(new File[] { jar }, plugin.getPersistedArtifactArray(project));
    }

    @Test
    public void wrongServerUrlGivesThePluginsError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        enterPreferences("http://127.0.0.1:" + closedPort, "admin", "secret");
        ConfigModel config = new ConfigModel();
        config.setProject(new Project(1L, "web", null));
        config.setWorkflow(new Process(7L, 1L, "nightly", null));
        config.setWorkDir("lib");
        plugin.setConfigModelData(project, config.toJson());

        // What the resolve job runs; the job turns the failure into its error status. (The job
        // itself first shows the console view, which needs a running workbench.)
        try {
            plugin.resolveArtifacts(project);
            fail("resolved against a closed port");
        }
        catch (IOException e) {
            assertTrue(e.toString(), e.getMessage().contains("127.0.0.1:" + closedPort));
        }
        assertArrayEquals(new File[0], plugin.getPersistedArtifactArray(project));
    }

    /**
     * Installs and starts an empty bundle of the given name, standing for the installed plug-in.
     */
    private Bundle install(String symbolicName) throws Exception {
        Manifest bundleManifest = new Manifest();
        bundleManifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, bundleManifest).close();
        Bundle installed = framework.getBundleContext().installBundle(symbolicName, new ByteArrayInputStream(jar.toByteArray()));
        installed.start();
        return installed;
    }

    /**
     * Creates a project of the test's project template with a process of its process template.
     */
    private static JsonObject createProcess(String t, String project, String process) throws IOException {
        rest("POST", "projects", "{'name':'" + project + t + "','description':'','template':'projects" + t + "','teams':[]}");
        return rest("POST", "projects/" + project + t + "/buildProcesses",
            "{'name':'" + process + t + "','description':'','template':'build" + t + "','teams':[]}").getAsJsonObject();
    }

    /**
     * Sends JSON (single quotes standing for double ones) to the server's REST interface as admin
     * and returns the JSON answered.
     */
    private static JsonElement rest(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/rest2/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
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
        Shell shell = new Shell(Display.getDefault());
        PreferencePage page = (PreferencePage) create("page");
        page.createControl(shell);
        List<Text> fields = texts(page.getControl(), new ArrayList<Text>());
        fields.get(0).setText(url);
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        assertTrue(page.performOk());
        shell.dispose();
        assertTrue(store.getString("password"), !store.getString("password").contains(password));
    }

    private static List<Text> texts(Control control, List<Text> found) {
        if (control instanceof Text) {
            found.add((Text) control);
        }
        if (control instanceof Composite) {
            Arrays.stream(((Composite) control).getChildren()).forEach(child -> texts(child, found));
        }
        return found;
    }
}
