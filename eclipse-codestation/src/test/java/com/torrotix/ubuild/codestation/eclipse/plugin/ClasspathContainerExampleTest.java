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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.internal.content.ContentTypeManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The workbench's part, done by hand: the Eclipse runtime, resources, JDT and console bundles
 * started in a framework on a new workspace, the plug-in's bundle with its plugin.xml and its
 * activator, its initializer and preference page taken from plugin.xml, a Java project, the
 * search the container page runs, the resolve and the container JDT binds. Start the server as
 * the README says, then
 * {@code xvfb-run -a mvn -B test -pl eclipse-codestation -Dexample.server=http://localhost:8080}.
 */
public class ClasspathContainerExampleTest {
    private static final File BUNDLE_ROOT = new File(".");
    private static final String SERVER = System.getProperty("example.server");

    private static Framework framework;
    private static Bundle bundle;
    private static CodestationPlugin plugin;
    private static final IPreferenceStore store = new PreferenceStore();
    private static Document pluginXml;
    private File projectDir;
    private IProject project;

    /**
     * The platform's classes stand on the test's class path, not in bundles of their own: each
     * belongs to the installed bundle that its jar's manifest names.
     */
    public static class ClassPathBundles implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> type) {
            String name = symbolicName(type);
            return Arrays.stream(framework.getBundleContext().getBundles())
                .filter(installed -> installed.getSymbolicName().equals(name)).findFirst();
        }
    }

    @BeforeClass
    public static void startHost() throws Exception {
        // The host starts the platform's bundles, the bundle named by the plug-in's manifest, then
        // the plug-in's activator. Its preference service is stood in for by a plain store.
        Manifest manifest = new Manifest(new FileInputStream(new File(BUNDLE_ROOT, "META-INF/MANIFEST.MF")));
        String symbolicName = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0];
        assertEquals(CodestationPlugin.class.getName(), manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR));
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString(),
            "osgi.instance.area", Files.createTempDirectory("workspace").toString(),
            "osgi.parentClassloader", "app", Constants.FRAMEWORK_BOOTDELEGATION, "*"));
        framework.start();
        Display.getDefault();
        start(IStatus.class);
        start(IExtensionRegistry.class);
        start(IEclipsePreferences.class);
        start(Job.class);
        start(IContentTypeManager.class).getBundleContext().registerService(IContentTypeManager.class,
            new ContentTypeManager(), null);
        start(Platform.class);
        start(EFS.class);
        start(ResourcesPlugin.class);
        start(JavaCore.class);
        start(ConsolePlugin.class);
        bundle = install(symbolicName, new File(BUNDLE_ROOT, "plugin.xml").toURI().toURL());
        plugin = new CodestationPlugin() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        };
        plugin.start(bundle.getBundleContext());
        pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(BUNDLE_ROOT, "plugin.xml"));
        ((AbstractPreferenceInitializer) create("initializer")).initializeDefaultPreferences();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        plugin.stop(bundle.getBundleContext());
        framework.stop();
    }

    @Before
    public void setUp() throws Exception {
        // A Java project in the workspace.
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("example" + System.nanoTime());
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        projectDir = project.getLocation().toFile();
    }

    @Test
    public void containerPageFindsProcessAndResolveDownloadsItsDependencyJar() throws Exception {
        assumeNotNull(SERVER);
        // On the server: process a, whose build (one job without agent nor steps) gets a jar in
        // its artifact set, and process b, which depends on it and takes that set into "deps".
        String suffix = Long.toString(System.currentTimeMillis());
        rest("POST", "artifactsets", "{'name':'lib" + suffix + "','description':''}");
        JsonObject template = rest("POST", "processTemplates", "{'name':'build" + suffix + "','description':'','active':true,"
            + "'type':'Build','properties':[],'artifact-set-configuration':[{'artifact-set':'lib" + suffix
            + "','base-dir':'.','includes':'*.jar','excludes':''}]}").getAsJsonObject();
        JsonElement job = rest("POST", "jobs", "{'name':'job" + suffix + "','description':''}").getAsJsonObject().get("id");
        rest("PUT", "processTemplates/" + template.get("id") + "/workflow/graph", "{'nodes':[{'id':'n1','workflow':"
            + template.get("workflow") + ",'job':" + job + ",'agent-lock-duration':'JOB','pre-condition-script':-2,"
            + "'agent-config':{'type':'NO_AGENT'},'work-dir-config':{'type':'USE_PARENT'}}],'arcs':[]}");
        rest("POST", "templates", "{'name':'projects" + suffix + "','description':'','build-pre-process':[],'properties':[],'teams':[]}");
        JsonObject processA = createProcess(suffix, "A", "a");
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
        new JarOutputStream(new FileOutputStream(new File(out, "dep" + suffix + ".jar"))).close();
        CodestationClient client = new CodestationClient(SERVER,
            AuthenticationCredentials.createUsernamePasswordCredentials("admin", "admin"));
        client.uploadArtifactSet(client.getBuildLifeLookup().findBuildLife(lifeId), "lib" + suffix, out);
        JsonObject processB = createProcess(suffix, "B", "b");
        rest("POST", "projects/" + processB.get("projectId") + "/buildProcesses/" + processB.get("id") + "/dependencies",
            "{'processId':" + processA.get("id") + ",'artifactRetrieval':[{'artifactSet':'lib" + suffix + "','locations':['deps']}]}");

        enterPreferences(SERVER, "admin", "admin");

        // The container page's searches, as its dialog runs them while the person types.
        URI serverUri = URI.create(plugin.getUrl());
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(plugin.getUser(), plugin.getPassword());
        List<Project> projects = new ProjectSearchDataSource(serverUri, credentials).matches("B" + suffix);
        assertEquals(List.of(new Project(processB.get("projectId").getAsLong(), "B" + suffix, "")), projects);
        List<Process> processes = new ProcessSearchDataSource(serverUri, credentials, projects.get(0)).matches("b");
        assertEquals(List.of(new Process(processB.get("id").getAsLong(), projects.get(0).getId(), "b" + suffix, "")), processes);

        // Finish on the page keeps the choice on the project.
        ConfigModel config = new ConfigModel();
        config.setProject(projects.get(0));
        config.setWorkflow(processes.get(0));
        config.setWorkDir("lib");
        plugin.setConfigModelData(project, config.toJson());
        ConfigModel loaded = new ConfigModel();
        loaded.loadFromJson(plugin.getConfigModelData(project));
        assertEquals("b" + suffix, loaded.getWorkflowName());

        // The build path dialog then puts the container, by the id plugin.xml declares, on the
        // project's class path; JDT binds it through the plug-in's initializer.
        String containerId = ((Element) pluginXml.getElementsByTagName("classpathContainerInitializer").item(0)).getAttribute("id");
        IJavaProject javaProject = JavaCore.create(project);
        javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newContainerEntry(new Path(containerId)) }, null);
        CodestationClasspathContainer container =
            (CodestationClasspathContainer) JavaCore.getClasspathContainer(new Path(containerId), javaProject);
        assertEquals(0, container.getClasspathEntries().length);

        // Resolve Dependencies: what the resolve job runs (after it shows the console view, which
        // needs a running workbench), here on the UI thread. The dependency's jar comes into the
        // project's work folder, and the container lists it.
        container.updateClasspathEntries(plugin.resolveArtifacts(project));
        File jar = new File(projectDir, "lib/deps/dep" + suffix + ".jar");
        assertTrue(jar.isFile());
        assertEquals(List.of(new Path(jar.getAbsolutePath())),
            Arrays.stream(container.getClasspathEntries()).map(IClasspathEntry::getPath).collect(Collectors.toList()));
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
     * Installs and starts the bundle of the jar that holds the given class, with that jar's
     * plugin.xml, and starts its activator, if it has one.
     */
    private static Bundle start(Class<?> member) throws Exception {
        URL jar = member.getProtectionDomain().getCodeSource().getLocation();
        Bundle installed = install(symbolicName(member), new URL("jar:" + jar + "!/plugin.xml"));
        String activator = new JarFile(jar.getPath()).getManifest().getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
        if (activator != null) {
            ((BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance())
                .start(installed.getBundleContext());
        }
        return installed;
    }

    private static String symbolicName(Class<?> member) {
        try (JarFile jar = new JarFile(member.getProtectionDomain().getCodeSource().getLocation().getPath())) {
            return jar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0].trim();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Installs and starts a bundle of the given name holding only the given plugin.xml, if there
     * is one, standing for the installed plug-in.
     */
    private static Bundle install(String symbolicName, URL pluginXml) throws Exception {
        Manifest bundleManifest = new Manifest();
        bundleManifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        bundleManifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName + ";singleton:=true");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, bundleManifest); InputStream in = pluginXml.openStream()) {
            out.putNextEntry(new JarEntry("plugin.xml"));
            in.transferTo(out);
        }
        catch (IOException e) {
            // no plugin.xml
        }
        Bundle installed = framework.getBundleContext().installBundle(symbolicName, new ByteArrayInputStream(jar.toByteArray()));
        installed.start();
        return installed;
    }

    /**
     * Creates a project of the test's project template with a process of its process template.
     */
    private static JsonObject createProcess(String suffix, String project, String process) throws IOException {
        rest("POST", "projects", "{'name':'" + project + suffix + "','description':'','template':'projects" + suffix + "','teams':[]}");
        return rest("POST", "projects/" + project + suffix + "/buildProcesses",
            "{'name':'" + process + suffix + "','description':'','template':'build" + suffix + "','teams':[]}").getAsJsonObject();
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
    private static Object create(String element) throws Exception {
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
