/*
 * Wizard page that lets the user configure a classpath container either from a server-side
 * project, process, buildlife ID and work directory, or from a single dependencies file. The
 * page's widgets mirror one shared ConfigModel: button handlers write choices into the model, and
 * the page, registered as the model's change listener, copies the model's values back into the
 * fields and toggles which controls are enabled. createControl builds the widgets, registers the
 * listener and loads any saved JSON for the Eclipse project passed to initialize. finish validates
 * according to the chosen mode and then saves the model as JSON through the plugin. getSelection
 * always returns a plain container entry, so the settings live only in that saved JSON.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer;

import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationPlugin;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.ProcessSearchDataSource;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.ProjectSearchDataSource;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.ConfigModel;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Process;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Project;

import java.io.File;
import java.net.URI;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPageExtension;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Main page of the CodeStation Classpath Container wizard
 */
public class CodestationContainerPage extends NewElementWizardPage
        implements IClasspathContainerPage, IClasspathContainerPageExtension, ConfigModel.ConfigModelChangeListener {

    /**
     * Decimal text of the largest long, used both as the sample string for sizing the buildlife ID
     * field and, through its length, as that field's character limit.
     */
    private static final String LARGEST_ID_VALUE = String.valueOf(Long.MAX_VALUE);

    /**
     * Set by initialize; read when loading and saving the configuration and when choosing where
     * the directory and file dialogs start.
     */
    private IJavaProject project;
    /**
     * Single source of truth for the page: handlers write into it, and its change events drive
     * every field update below.
     */
    private ConfigModel configModel = new ConfigModel();

    private Label projectLabel;
    private Text projectField;
    private Button projectButton;

    private Label processLabel;
    private Text processField;
    private Button processButton;

    private Label buildLifeIdLabel;
    private Text buildLifeIdField;

    private Label workDirLabel;
    private Text workDirField;
    private Button workDirButton;
    private DirectoryDialog workDirDialog;

    private Label fileDependencySeparator;
    private Button useDependencyFileButton;
    private Label fileDependencyLabel;
    private Text fileDependencyField;
    private Button fileDependencyButton;
    private FileDialog fileDependencyDialog;


    /**
     * Calling getInstance here makes sure the plugin, whose URL, credentials and stored data the
     * page reads later, is loaded before any control exists.
     */
    public CodestationContainerPage() {
        super("CodeStation Container");

        // Force plugin to load
        CodestationPlugin.getInstance();
    }

    /**
     * The page is always in a complete state.
     */
    @Override
    public boolean isPageComplete() {
        // Returning true keeps Finish enabled at all times, so every check is left to finish(),
        // which reports problems in error dialogs.
        return true;
    }

    /**
     * Returns false to keep the wizard open. Each check runs only while result is still true, so
     * at most one error dialog appears and the first missing item is the one reported.
     */
    public boolean finish() {
        boolean result = true;

        // In file mode only the dependencies file is required; project, process, work directory
        // and buildlife ID are neither checked nor written.
        if (configModel.isUsingFileBasedDependencies()) {
            if (configModel.getDependenciesFile() == null) {
                result = false;
                MessageDialog.openError(getShell(), "No Dependencies File", "A dependencies file must be selected.");
            }
        }
        else {
            if (result && configModel.getProject() == null) {
                result = false;
                MessageDialog.openError(getShell(), "No Project", "A project must be selected.");
            }

            if (result && configModel.getWorkflow() == null) {
                result = false;
                MessageDialog.openError(getShell(), "No Process", "A process must be selected.");
            }

            if (result) {
                // The work directory field cannot be typed into, so its text is whatever the
                // directory dialog or a workDirChanged event last put there; it is copied back
                // into the model before saving.
                String workDir = workDirField.getText();
                if (workDir != null && !workDir.isEmpty()) {
                    configModel.setWorkDir(workDir);
                }
                else {
                    result = false;
                    MessageDialog.openError(getShell(), "No Working Directory", "A working directory must be selected.");
                }
            }

            if (result) {
                // The buildlife ID is stored as the raw field text, which may be empty; it is not
                // parsed or checked for digits here.
                configModel.setBuildLifeId(buildLifeIdField.getText());
            }
        }

        if (result) {
            try {
                // The model is serialized to JSON and stored under the Eclipse project, and
                // addMainSection reads it back from there the next time the page is built.
                CodestationPlugin.getInstance().setConfigModelData(project.getProject(),
                        configModel.toJson());
            }
            catch (Throwable t) {
                // Any throwable, including runtime errors from serialization, is turned into a
                // failed finish with one error dialog before being passed to SWT.error.
                result = false;
                MessageDialog.openError(getShell(), "Save Failed", "Saving configuration failed.");
                SWT.error(SWT.NONE, t);
            }
        }

        return result;
    }

    /**
     * Each call builds a fresh entry whose path is only the container ID; nothing from the model
     * is encoded into it.
     */
    public IClasspathEntry getSelection() {
        return createDefaultEntry();
    }

    /**
     * A non-null entry is not inspected; the page always takes its state from the stored JSON
     * instead.
     */
    public void setSelection(IClasspathEntry containerEntry) {
        if (containerEntry == null) {
            createDefaultEntry();
        }
    }

    /**
     * The outer composite has two columns, but all controls go into the three-column composite
     * built in addMainSection.
     */
    public void createControl(Composite parent) {
        setTitle("CodeStation Managed Libraries");
        setDescription("Choose IBM TorroTix Build project and process.");

        Composite control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        control.setLayout(layout);
        GridData data = new GridData(SWT.FILL);
        data.grabExcessHorizontalSpace = true;
        control.setLayoutData(data);

        addMainSection(control);

        setControl(control);
    }

    public void initialize(IJavaProject project, IClasspathEntry[] currentEntries) {
        this.project = project;
    }

    /**
     * Each listener callback returns without touching the view when the event belongs to the other
     * mode, so fields that are disabled and cleared in file mode are not refilled behind the
     * user's back.
     */
    public void workflowChanged(ConfigModel.ConfigModelChangeEvent event) {
        boolean usingFileBaseDependencies = event.getSource().isUsingFileBasedDependencies();
        if (!usingFileBaseDependencies) {
            Process workflow = event.getSource().getWorkflow();
            if (workflow == null) {
                processField.setText("");
            }
            else {
                processField.setText(workflow.getName());
            }
        }
    }

    /**
     * The process button is enabled only while a project is selected, because the process search
     * is scoped to the model's project.
     */
    public void projectChanged(ConfigModel.ConfigModelChangeEvent event) {
        boolean usingFileBaseDependencies = event.getSource().isUsingFileBasedDependencies();
        if (!usingFileBaseDependencies) {
            Project project = event.getSource().getProject();
            if (project == null) {
                projectField.setText("");
                processButton.setEnabled(false);
            }
            else {
                projectField.setText(project.getName());
                processButton.setEnabled(true);
            }
        }
    }

    public void buildLifeIdChanged(ConfigModel.ConfigModelChangeEvent event) {
        boolean usingFileBaseDependencies = event.getSource().isUsingFileBasedDependencies();
        if (!usingFileBaseDependencies) {
            String buildLifeId = event.getSource().getBuildLifeId();
            // A null buildlife ID is shown as an empty field rather than passed to setText.
            buildLifeIdField.setText(buildLifeId == null ? "" : buildLifeId);
        }
    }

    public void workDirChanged(ConfigModel.ConfigModelChangeEvent event) {
        boolean usingFileBaseDependencies = event.getSource().isUsingFileBasedDependencies();
        if (!usingFileBaseDependencies) {
            String workDir = event.getSource().getWorkDir();
            if (workDir == null) {
                workDirField.setText("");
            }
            else {
                workDirField.setText(workDir);
            }
        }
    }

    public void dependenciesFileChanged(ConfigModel.ConfigModelChangeEvent event) {
        boolean usingFileBaseDependencies = event.getSource().isUsingFileBasedDependencies();
        // The dependencies file field is updated only in file mode, matching the fact that it is
        // enabled only then.
        if (usingFileBaseDependencies) {
            String dependenciesFile = event.getSource().getDependenciesFile();
            if (dependenciesFile == null) {
                fileDependencyField.setText("");
            }
            else {
                fileDependencyField.setText(dependenciesFile);
            }
        }
    }

    /**
     * Switching modes clears only the view; the model's values are not changed in this method.
     * Switching back to server mode re-copies project, process, buildlife ID and work directory
     * from the model, so earlier choices reappear. For example, a selected project shows again
     * after the checkbox is ticked and then unticked.
     */
    public void usingFileBasedDependenciesChanged(ConfigModel.ConfigModelChangeEvent event) {
        boolean usingFileBaseDependencies = event.getSource().isUsingFileBasedDependencies();
        if (usingFileBaseDependencies) {
            // Disable/erase the main controls of the UI
            projectField.setText("");
            projectField.setEnabled(false);
            projectButton.setEnabled(false);

            processField.setText("");
            processField.setEnabled(false);
            processButton.setEnabled(false);

            buildLifeIdField.setText("");
            buildLifeIdField.setEnabled(false);

            workDirField.setText("");
            workDirField.setEnabled(false);
            workDirButton.setEnabled(false);

            // Enable the controls related to file-based dependency configuration
            fileDependencyField.setEnabled(true);
            fileDependencyButton.setEnabled(true);
            // When file mode is turned on, any dependencies file already held by the model is
            // shown right away, so a previous choice is not lost.
            String dependenciesFile = event.getSource().getDependenciesFile();
            if (dependenciesFile == null) {
                fileDependencyField.setText("");
            }
            else {
                fileDependencyField.setText(configModel.getDependenciesFile());
            }
        }
        else {
            // Enable main controls of the UI
            projectField.setEnabled(true);
            projectButton.setEnabled(true);

            processField.setEnabled(true);
            // The process button is enabled here first, then disabled again just below if no
            // project is selected.
            processButton.setEnabled(true);

            buildLifeIdField.setEnabled(true);

            workDirField.setEnabled(true);
            workDirButton.setEnabled(true);

            // Disable controls related to file-based dependency configuration
            fileDependencyField.setEnabled(false);
            fileDependencyField.setText("");
            fileDependencyButton.setEnabled(false);

            // Copy the config model to the view
            Project project = event.getSource().getProject();
            if (project == null) {
                projectField.setText("");
                processButton.setEnabled(false);
            }
            else {
                projectField.setText(project.getName());
                processButton.setEnabled(true);
            }

            Process workflow = event.getSource().getWorkflow();
            if (workflow == null) {
                processField.setText("");
            }
            else {
                processField.setText(workflow.getName());
            }

            String buildLifeId = event.getSource().getBuildLifeId();
            buildLifeIdField.setText(buildLifeId == null ? "" : buildLifeId);

            String workDir = event.getSource().getWorkDir();
            if (workDir == null) {
                workDirField.setText("");
            }
            else {
                workDirField.setText(workDir);
            }
        }
    }

    /**
     * The grid is three columns wide and fills row by row in creation order, so widgets must be
     * created in this sequence: label, field and button per row. The buildlife field spans two
     * cells, and the separator and checkbox span all three.
     */
    private void addMainSection(Composite parent) {
        Composite composite = createDefaultComposite(parent);

        // Create controls of the main section
        projectLabel = new Label(composite, SWT.NONE);
        projectField = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
        projectButton = new Button(composite, SWT.PUSH | SWT.CENTER);

        processLabel = new Label(composite, SWT.NONE);
        processField = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
        processButton = new Button(composite, SWT.PUSH | SWT.CENTER);

        buildLifeIdLabel = new Label(composite, SWT.NONE);
        buildLifeIdField = new Text(composite, SWT.BORDER);

        workDirLabel = new Label(composite, SWT.NONE);
        workDirField = new Text(composite, SWT.BORDER);
        workDirButton = new Button(composite, SWT.PUSH | SWT.CENTER);
        // Each dialog is created once and reused on every button press; its filter path is reset
        // before each open.
        workDirDialog = new DirectoryDialog(getShell());

        fileDependencySeparator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        useDependencyFileButton = new Button(composite, SWT.CHECK);

        fileDependencyLabel = new Label(composite, SWT.NONE);
        fileDependencyField = new Text(composite, SWT.BORDER);
        fileDependencyButton = new Button(composite, SWT.PUSH | SWT.CENTER);
        fileDependencyDialog = new FileDialog(getShell());

        // Control values and configuration
        projectLabel.setText("Project");
        projectField.setEditable(false);
        projectField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        projectButton.setText("Projects...");
        projectButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        projectButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The server URI and credentials are read from the plugin on every click, so
                // changed plugin settings apply without rebuilding the page.
                SearchDialog<Project> d = new SearchDialog<Project>(getShell(),
                        new ProjectSearchDataSource(getServerUri(), getCredentials()));
                d.setText("Search Projects");
                Project project = d.open();
                // open() returning null means the user cancelled, so the model and the project
                // field stay as they were.
                if (project != null) {
                    configModel.setProject(project);
                }

            }
        });

        processLabel.setText("Process");
        processField.setEditable(false);
        processField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        processButton.setText("Processes...");
        processButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        processButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The process search is given the model's current project, which the enabled state
                // of this button keeps non-null in normal use.
                SearchDialog<Process> d = new SearchDialog<Process>(getShell(),
                        new ProcessSearchDataSource(getServerUri(), getCredentials(),
                                configModel.getProject()));
                d.setText("Search Processes");
                Process process = d.open();
                if (process != null) {
                    configModel.setWorkflow(process);
                }
            }
        });

        buildLifeIdLabel.setText("Buildlife ID");
        // a Long value has 19 digits max
        GridData buildLifeIdFieldData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
        // The width is measured with a GC on the field itself, so the hint fits the 19-character
        // maximum in that field's font.
        buildLifeIdFieldData.widthHint = getTextWidth(buildLifeIdField, LARGEST_ID_VALUE);
        buildLifeIdField.setLayoutData(buildLifeIdFieldData);
        // The limit caps the length at 19 characters but does not restrict input to digits.
        buildLifeIdField.setTextLimit(LARGEST_ID_VALUE.length());

        workDirLabel.setText("Work Directory");
        workDirLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        workDirField.setEditable(false);
        workDirField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        workDirButton.setText("Directory...");
        workDirButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        workDirButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String filterPath = null;

                // For the initial filter path, either use what the user has already
                //  selected for the working directory, or try to find a 'logical'
                //  starting place for the user to speed up navigation.
                String currentWorkDir = configModel.getWorkDir();
                // With no work directory chosen yet, the dialog opens at the Eclipse project's
                // location on disk.
                if (currentWorkDir == null) {
                    // Lets start out looking in the project itself
                    filterPath = project.getProject().getLocation().toFile().getAbsolutePath();
                }
                else {
                    filterPath = currentWorkDir;
                }

                workDirDialog.setFilterPath(filterPath);
                String workDir = workDirDialog.open();
                if (workDir != null) {
                    // Setting the model fires workDirChanged, which writes the chosen path into
                    // the field, so the handler does not update the field itself.
                    configModel.setWorkDir(workDir);
                }
            }
        });
        workDirDialog.setText("Select Working Directory");

        fileDependencySeparator.setText("File-based Dependency Configuration");
        fileDependencySeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
        useDependencyFileButton.setText("Use File-based Dependency Configuration");
        useDependencyFileButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
        useDependencyFileButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The checkbox only flips the model flag; the resulting
                // usingFileBasedDependenciesChanged event performs all the enabling, disabling and
                // clearing of controls.
                configModel.setUsingFileBasedDependencies(useDependencyFileButton.getSelection());
            }
        });

        fileDependencyLabel.setText("Dependency File");
        // File controls start disabled to match server mode; if the loaded model is in file mode,
        // the mode-change callback enables them.
        fileDependencyField.setEnabled(false);
        fileDependencyField.setEditable(false);
        fileDependencyField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        fileDependencyButton.setText("File...");
        fileDependencyButton.setEnabled(false);
        fileDependencyButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        fileDependencyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String filterPath = null;

                // For the initial filter path, either use what the user has already
                //  selected for the dependencies file, or try to find a 'logical'
                //  starting place for the user to speed up navigation.
                String currentDependenciesFile = configModel.getDependenciesFile();
                if (currentDependenciesFile == null) {
                    // Lets start out looking in the project itself
                    filterPath = project.getProject().getLocation().toFile().getAbsolutePath();
                }
                else {
                    // Lets start out looking in the parent directory of the
                    //  current dependencies file.
                    File parent = new File(currentDependenciesFile).getParentFile();
                    if (parent != null) {
                        filterPath = parent.getAbsolutePath();
                    }
                    else {
                        filterPath = null;
                    }
                }

                fileDependencyDialog.setFilterPath(filterPath);
                String dependenciesFile = fileDependencyDialog.open();
                if (dependenciesFile != null) {
                    configModel.setDependenciesFile(dependenciesFile);
                }
            }
        });
        fileDependencyDialog.setText("Select Dependency File");

        // Register listener
        configModel.addConfigModelChangeListener(this);

        // Load config model data
        try {
            // If no data is stored or it cannot be parsed, the exception is swallowed and the
            // freshly constructed model's defaults stay in place.
            configModel.loadFromJson(CodestationPlugin.getInstance().getConfigModelData(project.getProject()));
        }
        catch (Throwable t) {
            // keep the default configuration if nothing could be loaded
        }

        // Copy flags to non-system controls
        useDependencyFileButton.setSelection(configModel.isUsingFileBasedDependencies());
    }

    /**
     * Create a default CodeStation container entry.
     */
    private IClasspathEntry createDefaultEntry() {
        // The path holds only the container ID, so every entry this page returns is identical.
        return JavaCore.newContainerEntry(
                new Path(CodestationClasspathContainer.CODESTATION_CLASSPATH_CONTAINER_ID));
    }

    /**
     * Three columns match the label, field and button rows built in addMainSection, and the
     * composite grabs extra space in both directions.
     */
    private Composite createDefaultComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        composite.setLayout(layout);

        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);

        return composite;
    }

    /**
     * The URL comes from the plugin on each call; URI.create throws IllegalArgumentException if it
     * is not a valid URI.
     */
    private URI getServerUri() {
        CodestationPlugin plugin = CodestationPlugin.getInstance();
        return URI.create(plugin.getUrl());
    }

    /**
     * User name and password are read fresh on each call and wrapped for the HTTP client used by
     * the search data sources.
     */
    private Credentials getCredentials() {
        CodestationPlugin plugin = CodestationPlugin.getInstance();
        String user = plugin.getUser();
        String password = plugin.getPassword();
        return new UsernamePasswordCredentials(user, password);
    }

    /**
     * Returns null for null or blank text; otherwise the trimmed text is parsed, so " 42 " gives
     * 42 while "4a" throws NumberFormatException.
     */
    private Long getAsLong(String text) {
        Long result = null;

        if (text != null) {
            text = text.trim();
            if (text.length() != 0) {
                result = Long.valueOf(text);
            }
        }

        return result;
    }

    /**
     * Computes the width required by a drawable so that it can draw
     * the text.
     *
     * @param drawable the drawable to measure with
     * @param text the text to measure
     * @return the width required to fully show the given text
     */
    private int getTextWidth(Drawable drawable, String text) {
        int result = 0;

        // A GC holds a native graphics resource, so it is disposed in the finally block even if
        // measuring fails.
        GC gc = new GC(drawable);
        try {
            result = gc.textExtent(text).x;
        }
        finally {
            gc.dispose();
        }

        return result;
    }
}
