/*
 * Plugin singleton that registers a console and keeps CodeStation connection settings in the
 * shared preference store and per-project state in Eclipse persistent project properties. The main
 * path is resolveArtifacts: it reads the project's config model (JSON) and the global URL and
 * credentials, builds a CodestationClient, downloads dependencies into a working directory and
 * records the returned file paths in numbered project properties. getPersistedArtifactArray reads
 * those properties back. Every property key goes through qualify, which needs the singleton set by
 * the constructor and cleared in stop, so these methods only work while the plugin is started.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.codestation.client.AuthenticationCredentials;
import com.torrotix.ubuild.codestation.client.BuildLife;
import com.torrotix.ubuild.codestation.client.BuildProcess;
import com.torrotix.ubuild.codestation.client.CodestationClient;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.fragmentinfo.IPackageFragmentExtraInfo;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.fragmentinfo.PreferenceStoreInfo;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.ConfigModel;
import com.torrotix.ubuild.codestation.eclipse.plugin.ui.console.CodestationConsole;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CodestationPlugin extends AbstractUIPlugin {
    
    /**
     * Set by the constructor and reset to null in stop; qualify and getInstance both read it, so
     * callers after stop get null or a NullPointerException.
     */
    private static CodestationPlugin plugin;
    
    private static final String CONFIG_MODEL_DATA = "config-model-data"; 
    private static final String ARTIFACT_COUNT = "artifact-count";
    private static final String FILE_PATH = "filePath";

    /**
     * Created lazily on the first getPackageFragmentExtraInfo call and reused afterwards.
     */
    private PreferenceStoreInfo packageExtraInfo;
    
    /**
     * Stays null if console creation in start failed, because that error is only logged.
     */
    private CodestationConsole console;

	public CodestationPlugin() {
		super();
		plugin = this;
	}
	
	/**
	 * Prefixes the key with this bundle's symbolic name, so the same string used by another plugin
	 * never clashes with the properties stored here.
	 */
	public static QualifiedName qualify(String property) {
	    String id = plugin.getBundle().getSymbolicName();
	    return new QualifiedName(id, property);
	}
	

	/**
	 * Returns the plugin instance
	 * @return the plugin instance
	 */
	public static CodestationPlugin getInstance() {
		return plugin;
	}

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        
        try {
            // A failure here is logged rather than rethrown, so the plugin still starts without a
            // console.
            console = new CodestationConsole();
            ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
            IConsoleManager manager = consolePlugin.getConsoleManager();
            manager.addConsoles(new IConsole[] { console });
        }
        catch (RuntimeException e) {
            getInstance().getLog().log(new Status(Status.ERROR, 
                    "CodeStation plugin internal error", 0, 
                    "Errors occurred starting the CodeStation console",
                    e));
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Cleared before the console is removed so that static lookups no longer return this
        // stopping instance.
        plugin = null;
        ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
        IConsoleManager manager = consolePlugin.getConsoleManager();
        manager.removeConsoles(new IConsole[] { console });
        super.stop(context);
    }

    /**
     * Returns the downloaded files, or an empty array when the project is null or the connection
     * is not fully configured. A CoreException while reading settings or persisting paths is shown
     * in a dialog and rethrown, while other persistence failures are only logged and shown, and
     * the downloaded files are still returned. The project is refreshed after each run, configured
     * or not, so the workspace sees the new files.
     */
    public File[] resolveArtifacts(IProject project) throws Exception {
        
        File[] result = new File[0];
        
        if (project != null) {
            // The client runs with this bundle's class loader as the thread context loader, so
            // code that loads classes through the context loader can see this bundle's classes;
            // the old loader is put back in the finally block.
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            
            try {
                String url = null;
                String projectName = null;
                String workflowName = null;
                String buildLifeId = null;
                boolean useDependenciesFile = false;
                String dependenciesFileLocation = null;
                File dependenciesFile = null;
                String user = null;
                String password = null;
                String workDir = null;
                
                boolean dependenciesFileConfigured;
    
                //try to restore the preferences, may throw a CoreException
                try {
                    // The config model comes from the project's persistent property, while URL,
                    // user and password are global preferences shared by all projects.
                    url = getUrl();
                    ConfigModel config = new ConfigModel();
                    config.loadFromJson(getConfigModelData(project));
                    projectName = config.getProjectName();
                    workflowName = config.getWorkflowName();
                    buildLifeId = config.getBuildLifeId();
                    workDir = config.getWorkDir();
                    useDependenciesFile = config.isUsingFileBasedDependencies();
                    dependenciesFileLocation = config.getDependenciesFile();
                    user = getUser();
                    password = getPassword();
                    dependenciesFileConfigured = (dependenciesFileLocation != null);
                    
                }
                catch (final CoreException ce) {
                    // Dialogs must run on the UI thread, and this method is called from a
                    // background job, so syncExec blocks until the user closes the dialog.
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            Shell shell = new Shell();
                            MessageDialog.openError(shell, "Error restoring CodeStation plugin properties!", 
                                    ce.getMessage());
                            shell.dispose();
                        }
                    });
                    throw ce;
                }
                
                if (dependenciesFileConfigured) {
                    dependenciesFile = new File(dependenciesFileLocation);
                }
                
                // Latest-build mode needs both names; if either is null, only file-based mode can
                // pass.
                boolean projectAndWorkflowConfigured = ((projectName != null) && (workflowName != null));
                
                // Example: useDependenciesFile is true but no file location is set, so
                // projectConfigured is false and nothing is downloaded, even when project and
                // workflow are set.
                boolean projectConfigured = (useDependenciesFile && dependenciesFileConfigured)
                    || (!useDependenciesFile && projectAndWorkflowConfigured);
                
                if (workDir != null) {
                    workDir = workDir.trim();
                }
                
                File workDirFile;
                // A null or blank workDir falls back to ".", which is resolved against the JVM's
                // current directory, not the project.
                if ((workDir == null) || (workDir.length() == 0)) {
                    workDirFile = new File(".");
                }
                else {
                    workDirFile = new File(workDir.trim());
                }
                
                // A relative workDir such as "lib" becomes <project location>/lib. A blank workDir
                // is not null, so it resolves to the project directory itself. Only a null workDir
                // keeps the "." fallback.
                if (!workDirFile.isAbsolute() && (workDir != null)) {
                    // make it relative to the project directory
                    File projectDirectory = project.getLocation().toFile();
                    workDirFile = new File(projectDirectory, workDir);
                }
                
                // Canonical form removes "." and ".." parts before the path is logged and passed
                // to the client.
                workDirFile = workDirFile.getCanonicalFile();
                
                // If not configured, do nothing
                if ((url != null) && (url.trim().length() > 0) && projectConfigured) {
                    // getUrl already adds a trailing slash, so this check only guards the
                    // concatenation below; a base URL ending in /cs becomes /cs/rest2.
                    if (!url.endsWith("/")) {
                        url += "/";
                    }
                    
                    url = url + "rest2";
                    AuthenticationCredentials credentials = AuthenticationCredentials.
                        createUsernamePasswordCredentials(user, password);
                    CodestationClient codestationClient = new CodestationClient(
                        url, credentials);
                    
                    List<File> downloadedFiles;
                    
                    // A non-empty build life id selects that exact build. Otherwise the latest
                    // build of the project and workflow is used. In both modes the dependencies
                    // file is used only when file mode is on and a location is set.
                    if (!StringUtil.isEmpty(buildLifeId)) {
                        // buildlife mode
                        console.log("Downloading dependencies for build life " + buildLifeId 
                            + " to " + workDirFile.getAbsolutePath());
    
                        BuildLife buildLife = codestationClient.
                            getBuildLifeLookup().findBuildLife(buildLifeId);
                        if (useDependenciesFile && dependenciesFileConfigured) {
                            console.log("Using dependencies file '" 
                                + dependenciesFile.getAbsolutePath() + "'");
                            downloadedFiles = codestationClient.
                                downloadDependencies(buildLife, dependenciesFile, workDirFile);
                        }
                        else {
                            downloadedFiles = codestationClient.
                                downloadDependencies(buildLife, workDirFile);
                        }
                    }
                    else {
                        // latest buildlife mode
                        console.log("Downloading latest dependencies for "
                            + projectName + " - " + workflowName);
                        
                        BuildProcess process = codestationClient.
                            getBuildProcessLookup().findBuildProcess(projectName, workflowName);
                        if (useDependenciesFile && dependenciesFileConfigured) {
                            console.log("Using dependencies file '" 
                                + dependenciesFile.getAbsolutePath() + "'");
                            downloadedFiles = codestationClient.
                                downloadDependencies(process, dependenciesFile, workDirFile);
                        }
                        else {
                            downloadedFiles = codestationClient
                                .downloadDependencies(process, workDirFile);
                        }
                    }
                    
                    // The downloaded paths are stored before the refresh, so a later
                    // getPersistedArtifactArray returns them without contacting the server.
                    result = downloadedFiles.toArray(new File[0]);
                    
                    try {
                        // This try block covers only persisting the paths. Download errors above
                        // propagate to the caller unchanged.
                        persistArtifactArray(project, result);
                    }
                    catch (final CoreException ce) {
                        Display.getDefault().syncExec(new Runnable() {
                            public void run() {
                                MessageDialog.openError(
                                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        "Error persisting artifact array!", 
                                        ce.getMessage());
                            }
                        });
                        throw ce;
                    }
                    catch (final MalformedURLException e) {
                        final String finalUrl = url;
                        Display.getDefault().syncExec(new Runnable() {
                            public void run() {
                                CodestationPlugin.this.displayUrlError(finalUrl, e);
                            }
                        });
                    }
                    catch (Throwable t) {
                        
                        /* log the details and show a short message to the user */
                        
                        String error = "Dependency resolution failed for unknown reason";
                        // The long form with project, process and build life goes to the error
                        // log. The dialog below shows a shorter, line-broken version.
                        String statusMessage = error;
                        statusMessage += "; project: " + projectName;
                        statusMessage += ", process: " + workflowName;
                        if (buildLifeId != null) {
                            statusMessage += ", buildlife: " + buildLifeId;
                        }
                        
                        String symbolicName = getBundle().getSymbolicName();
                        Status status = new Status(Status.ERROR, symbolicName, 1, statusMessage, t);
                        getLog().log(status);
                        
                        String message = error + " (see Eclipse error log)";
                        message += "\nProject: " + projectName;
                        message += "\nProcess: " + workflowName;
                        if (buildLifeId != null) {
                            message += "\nBuildlife: " + buildLifeId;
                        }
                        
                        final String dialogMessage = message;
                        Display.getDefault().syncExec(new Runnable() {
                            public void run() {
                                MessageDialog.openError(
                                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                    "Codestation Plugin Error", 
                                    dialogMessage);
                            }
                        });
                    }
                }
                
                //You must refresh after dependencies are installed.
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            finally {
                // Runs even when settings loading or the download throws, so the calling thread
                // never keeps this bundle's class loader.
                Thread.currentThread().setContextClassLoader(old);
            }
        }
        
        return result;
    }

    /**
     * Reads the count property, then filePath0 to filePath(count-1). Blank or missing paths are
     * skipped, so the result can be shorter than the count. A missing or non-numeric count gives
     * an empty array. If parsing fails partway, the files collected so far are returned.
     */
    public File[] getPersistedArtifactArray(IProject project) throws CoreException {
        List<File> resultList = new ArrayList<File>();
        if (project != null) {
            // first get the count
            String countStr = project.getPersistentProperty(qualify(ARTIFACT_COUNT));
            int count = 0;
            if ((countStr != null) && (countStr.trim().length() > 0)) {
                try {
                    // Parsing happens inside the try, so a malformed count skips the whole loop
                    // and never reaches an index.
                    count = Integer.parseInt(countStr);
                    for (int i = 0; i < count; i++) {
                        QualifiedName propertyName = qualify(FILE_PATH + i);
                        String filePath = project.getPersistentProperty(propertyName);
                        if ((filePath != null) && (filePath.trim().length() > 0)) {
                            resultList.add(new File(filePath));
                        }
                    }
                }
                catch (NumberFormatException nfe) {}
            }
        }
        return resultList.toArray(new File[resultList.size()]);
    }

    /**
     * Stores the array as a count property plus one numbered path property per file. A null
     * project is ignored. A file whose canonical path cannot be computed throws IOException after
     * the count and earlier paths have already been written.
     */
    public void persistArtifactArray(IProject project, File[] fileArray) 
        throws CoreException, IOException 
    {
        if (project != null) {
            // first, if the old array was larger, then blast away the extra
            // artifact properties
            
            int oldCount = 0;
            String countStr = project.getPersistentProperty(qualify(ARTIFACT_COUNT));
            if ((countStr != null) && (countStr.trim().length() > 0)) {
                try {
                    oldCount = Integer.parseInt(countStr);
                    // Example: an old count of 5 and a new array of 3 clear filePath3 and
                    // filePath4, so no stale entries stay behind the new count. An unparsable old
                    // count skips the cleanup.
                    for (int i = fileArray.length; i < oldCount; i++) {
                        QualifiedName propertyName = qualify(FILE_PATH + i);
                        project.setPersistentProperty(propertyName, null);
                    }
                }
                catch (NumberFormatException nfe) {}
            }
            
            // now set the count
            project.setPersistentProperty(qualify(ARTIFACT_COUNT), 
                Integer.toString(fileArray.length));
            
            // set all the file paths
            for (int i = 0; i < fileArray.length; i++) {
                QualifiedName propertyName = qualify(FILE_PATH + i);
                // Canonical paths are stored so the reader gets absolute, normalized paths that do
                // not depend on the working directory.
                String canonicalPath = fileArray[i].getCanonicalPath();
                project.setPersistentProperty(propertyName, canonicalPath);
            }
        }
    }

    /**
     * Returns the stored URL with a trailing slash, writing the normalized form back to the
     * preferences as a side effect. An unset URL comes back as whatever the store returns for a
     * missing key, without the slash added.
     */
    public String getUrl() {
        String result = null;
        result = getPreferenceStore().getString("url");
        if ((result != null) && (result.trim().length() > 0) && !result.endsWith("/")) {
            // if result does not end in '/', then append it
            result = result + "/";
            getPreferenceStore().setValue("url", result);
        }
        return result;
    }

    public void setUrl(String value) {
        if (value != null) {
            value = value.trim();
            
            // if result does not end in '/', then append it
            if (!value.endsWith("/")) {
                value = value + "/";
            }
            
            getPreferenceStore().setValue("url", value);
        }
    }

    public String getUser() {
        return getPreferenceStore().getString("username");
    }

    /**
     * Unlike setUrl, a null value is passed on to the store rather than ignored.
     */
    public void setUser(String value) {
        if (value != null) {
            value = value.trim();
        }
        
        getPreferenceStore().setValue("username", value);
    }

    /**
     * If decryption fails, the raw stored string is returned as the password and a warning is
     * logged. This covers values saved before encryption was applied.
     */
    public String getPassword() {
        String password = getPreferenceStore().getString("password");
        try {
            password = CryptStringUtil.decrypt(password);
        }
        catch (Exception e) {
            getLog().log(new Status(Status.WARNING, 
                "CodeStation plugin unable to decrypt password", 0, 
                "Assuming the password is stored in cleartext.....you may need to reset your " +
                    "CodeStation password.",
                e));
        }
        return password;
    }

    /**
     * Trims the value and stores it encrypted. If encryption fails, the trimmed value is stored as
     * is, which matches the fallback in getPassword.
     */
    public void setPassword(String value) {
        if (value != null) {
            value = value.trim();
        }
        
        String encryptedValue = value;
        
        try {
            encryptedValue = CryptStringUtil.encrypt(value);
        }
        catch (Exception e) {
            getLog().log(new Status(Status.WARNING, 
                "CodeStation plugin unable to encrypt password", 0, 
                "Storing the password in cleartext!",
                e));
        }
        
        getPreferenceStore().setValue("password", encryptedValue);
    }
    
    /**
     * Returns the JSON that ConfigModel.loadFromJson parses in resolveArtifacts, or null for a
     * null project or an unset property.
     */
    public String getConfigModelData(IProject project) throws CoreException {
        String result = null;
        if (project != null) {
            result = project.getPersistentProperty(qualify(CONFIG_MODEL_DATA));
        }
        
        return result;
    }
    
    public void setConfigModelData(IProject project, String value) throws CoreException {
        if (project != null) {
            // Passing null removes the stored config. A null project is silently ignored.
            project.setPersistentProperty(qualify(CONFIG_MODEL_DATA), value);
        }
    }

    /**
     * The extra info wraps the preference store, not a copy, so later preference changes show
     * through the cached instance.
     */
    public IPackageFragmentExtraInfo getPackageFragmentExtraInfo() {
        if (packageExtraInfo == null) {
            packageExtraInfo = new PreferenceStoreInfo(getPreferenceStore());
        }
        return packageExtraInfo;
    }

    /**
     * Get the console
     */
    public CodestationConsole getConsole() {
        return console;
    }
    
    /**
     * Must run on the UI thread, because it opens a dialog on the active workbench window's shell.
     * The error is also written to the plugin log with the exception attached.
     */
    private void displayUrlError(String url, Exception e) {
        String error = "The IBM TorroTix Build server URL (" + url + ") is not valid.";
        String symbolicName = getBundle().getSymbolicName();
        Status status = new Status(Status.ERROR, symbolicName, 1, error, e);
        getLog().log(status);
        
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String dialogMessage = error + "\nReason: " + e.getMessage();
        dialogMessage += "\nCheck your CodeStation connection setting on the preferences page.";
        MessageDialog.openError(shell, "CodeStation Plugin Error", dialogMessage);
    }
}
