package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.BooleanMarshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.JsonFormatException;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.LongMarshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.ProcessMarshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.ProjectMarshaller;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json.StringMarshaller;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Classpath container configuration model.
 */
public class ConfigModel {
    /**
     * These keys are shared by loadFromJson and toJson; renaming one stops previously saved
     * configurations from loading that field.
     */
    private static final String PROJECT = "project";
    private static final String WORKFLOW = "workflow";
    private static final String BUILD_LIFE_ID = "buildLifeId";
    private static final String WORK_DIR = "workDir";
    private static final String USE_DEPENDENCIES_FILE = "useDependenciesFile";
    private static final String DEPENDENCIES_FILE = "dependenciesFile";
    
    private Project project;
    private Process workflow;
    private String buildLifeId;
    private String workDir;
    
    /**
     * Config model change event.
     */
    public static class ConfigModelChangeEvent extends EventObject {
        /**
         * Version id.
         */
        private static final long serialVersionUID = 1L;
    
        /**
         * Constructor.
         * @param model the config model
         */
        public ConfigModelChangeEvent(ConfigModel model) {
            super(model);
        }
        
        /* (non-JavaDoc)
         * @see java.util.EventObject#getSource()
         */
        @Override
        public ConfigModel getSource() {
            // The cast holds because the only constructor takes a ConfigModel.
            return (ConfigModel) super.getSource();
        }
    }
    
    /**
     * Config model change listener.
     */
    public static interface ConfigModelChangeListener extends EventListener {
        /**
         * Called when the project value changes.
         * @param evt the config model change event
         */
        void projectChanged(ConfigModelChangeEvent evt);
        
        /**
         * Called when the workflow value changes.
         * @param evt the config model change event
         */
        void workflowChanged(ConfigModelChangeEvent evt);
        
        /**
         * Called when the build life id value changes.
         * @param evt the config model change event
         */
        void buildLifeIdChanged(ConfigModelChangeEvent evt);
        
        /**
         * Called when the work directory value changes.
         * @param evt the config model change event
         */
        void workDirChanged(ConfigModelChangeEvent evt);
        
        /**
         * Called when the using file-based dependncies flag changes.
         * @param evt the config model change event
         */
        void usingFileBasedDependenciesChanged(ConfigModelChangeEvent evt);
        
        /**
         * Called when the dependencies file changes.
         * @param evt the config model change event
         */
        void dependenciesFileChanged(ConfigModelChangeEvent evt);
    }
    
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being dispatched;
     * the loop sees the list as it was when dispatch started.
     */
    private List<ConfigModelChangeListener> listeners;
    /**
     * Nesting depth of disableEvents calls; events fire only while it is zero.
     */
    private int disableCallCount;
    private boolean usingFileBasedDependencies;
    private String dependenciesFile;
    
    /**
     * Constructor.
     */
    public ConfigModel() {
        listeners = new CopyOnWriteArrayList<ConfigModelChangeListener>();
    }
    
    /**
     * Add config model change listener.
     * @param listener the config model change listener to add
     */
    public void addConfigModelChangeListener(ConfigModelChangeListener listener) {
        // Null is ignored. Duplicates are kept, so a listener added twice is notified twice and
        // needs two removals.
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove config model change listener.
     * @param listener the config model change listener to remove
     */
    public void removeConfigModelChangeListener(ConfigModelChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Gets the project.
     * @return the project.
     */
    public Project getProject() {
        return project;
    }
    
    /**
     * Gets the projects name.
     * @return the project name
     */
    public String getProjectName() {
        // Null when no project is set.
        String result = null;
        
        Project project = getProject();
        if (project != null) {
            result = project.getName();
        }
        
        return result;
    }
    
    /**
     * Sets the project.
     * @param project the project to set
     */
    public void setProject(Project project) {
        // The project event fires first, then workflow and build life id are cleared, each firing
        // its own event only if it was not already null. projectChanged listeners therefore still
        // see the old workflow and build life id.
        if (!equals(this.project, project)) {
            this.project = project;
            fireProjectConfigModelChange();
            
            setWorkflow(null);
            setBuildLifeId(null);
        }
    }
    
    /**
     * Gets the workflow.
     * @return the workflow
     */
    public Process getWorkflow() {
        return workflow;
    }
    
    /**
     * Gets the workflow name.
     * @return the workflow name
     */
    public String getWorkflowName() {
        String result = null;
        
        Process workflow = getWorkflow();
        if (workflow != null) {
            result = workflow.getName();
        }
        
        return result;
    }
    
    /**
     * Sets the workflow
     * @param workflow the workflow to set
     */
    public void setWorkflow(Process workflow) {
        // Any workflow change also clears the build life id, after the workflow event has fired.
        if (!equals(this.workflow, workflow)) {
            this.workflow = workflow;
            fireWorkflowConfigModelChange();
            
            setBuildLifeId(null);
        }
    }
    
    /**
     * Gets the build life id.
     * @return the build life id
     */
    public String getBuildLifeId() {
        return buildLifeId;
    }
    
    /**
     * Sets the build life id.
     * @param buildLifeId the build life id to set
     */
    public void setBuildLifeId(String buildLifeId) {
        if (!equals(this.buildLifeId, buildLifeId)) {
            this.buildLifeId = buildLifeId;
            fireBuildLifeIdConfigModelChange();
        }
    }
    
    /**
     * Gets the work dir.
     * @return the work dir
     */
    public String getWorkDir() {
        return workDir;
    }
    
    /**
     * Sets the work dir.
     * @param workDir the work dir to set
     */
    public void setWorkDir(String workDir) {
        // Empty and whitespace-only values become null, so "  " and null count as equal and no
        // event fires between them; " /tmp " is stored as "/tmp".
        if (workDir != null) {
            workDir = workDir.trim();
            if (workDir.length() == 0) {
                workDir = null;
            }
        }
        
        if (!equals(this.workDir, workDir)) {
            this.workDir = workDir;
            fireWorkDirConfigModelChange();
        }
    }
    
    /**
     * Test whether the container should use file-based dependency declararations.
     * @return the using file-based dependencies value
     */
    public boolean isUsingFileBasedDependencies() {
        return usingFileBasedDependencies;
    }
    
    /**
     * Sets the using file-based dependencies value.
     * @param usingFileBasedDependencies whether to use file-based dependency declarations
     */
    public void setUsingFileBasedDependencies(boolean usingFileBasedDependencies) {
        // Both booleans are boxed for the null-safe equals; the event fires only on an actual
        // flip.
        if (!equals(this.usingFileBasedDependencies, usingFileBasedDependencies)) {
            this.usingFileBasedDependencies = usingFileBasedDependencies;
            fireUsingFileBasedDependenciesChanged();
        }
    }
    
    /**
     * Gets the dependencies file.
     * @return the dependencies file
     */
    public String getDependenciesFile() {
        return dependenciesFile;
    }
    
    /**
     * Sets the dependencies file.
     * @param dependenciesFile the dependencies file to set
     */
    public void setDependenciesFile(String dependenciesFile) {
        // Unlike setWorkDir, the value is stored untrimmed, so "" and null are different values
        // here.
        if (!equals(this.dependenciesFile, dependenciesFile)) {
            this.dependenciesFile = dependenciesFile;
            fireDependenciesFileChanged();
        }
    }
    
    /**
     * Creates a ConfigModel object from json-formatted string.
     * @param json JSON data to parse
     * @throws JsonFormatException thrown if there is a problem parsing the json data
     */
    public void loadFromJson(String json)
    throws JsonFormatException {
        ProjectMarshaller projectMarshaller = new ProjectMarshaller();
        ProcessMarshaller workflowMarshaller = new ProcessMarshaller();
        @SuppressWarnings("unused")
        LongMarshaller buildLifeIdMarshaller = new LongMarshaller();
        StringMarshaller stringMarshaller = new StringMarshaller();
        BooleanMarshaller booleanMarshaller = new BooleanMarshaller();
        // For null, empty or non-object input nothing is changed, but the six events at the end
        // still fire.
        if (json != null) {
            JsonStreamParser parser = new JsonStreamParser(json);
            if (parser.hasNext()) {
                JsonElement element = parser.next();
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    
                    // All fields are read before any setter runs, so a failure while reading
                    // leaves the model unchanged and events enabled.
                    Project project = projectMarshaller.unmarshal(object.get(PROJECT));
                    Process workflow = workflowMarshaller.unmarshal(object.get(WORKFLOW));
                    String buildLifeId = stringMarshaller.unmarshal(object.get(BUILD_LIFE_ID));
                    String workDir = stringMarshaller.unmarshal(object.get(WORK_DIR));
                    String dependenciesFile = stringMarshaller.unmarshal(object.get(DEPENDENCIES_FILE));
                    Boolean useDependenciesFile = booleanMarshaller.unmarshal(object.get(USE_DEPENDENCIES_FILE));
                    
                    // Suppresses the per-setter events, including those from the cascading clears
                    // in setProject and setWorkflow; one full set fires after enableEvents.
                    disableEvents();
                    
                    // Order matters: setProject clears workflow and build life id, and setWorkflow
                    // clears build life id, so each must run before the value it would clear is
                    // set.
                    setProject(project);
                    setWorkflow(workflow);
                    setBuildLifeId(buildLifeId);
                    setWorkDir(workDir);
                    setDependenciesFile(dependenciesFile);
                    
                    if (useDependenciesFile == null) {
                        // If we didn't get a value for this field, then disable
                        // file-based dependencies.
                        setUsingFileBasedDependencies(false);
                    }
                    else {
                        setUsingFileBasedDependencies(useDependenciesFile);
                    }
                    
                    enableEvents();
                }
            }
        }
        
        // Fired unconditionally, once per field, so listeners refresh from the whole model even
        // when no value changed or the input held no object.
        fireProjectConfigModelChange();
        fireWorkflowConfigModelChange();
        fireBuildLifeIdConfigModelChange();
        fireWorkDirConfigModelChange();
        fireDependenciesFileChanged();
        fireUsingFileBasedDependenciesChanged();
    }
    
    /**
     * Converts this object to json-formatted string.
     * @return the object in json-formatted string
     */
    public String toJson() {
        ProjectMarshaller projectMarshaller = new ProjectMarshaller();
        ProcessMarshaller workflowMarshaller = new ProcessMarshaller();
        @SuppressWarnings("unused")
        LongMarshaller buildLifeIdMarshaller = new LongMarshaller();
        StringMarshaller stringMarshaller = new StringMarshaller();
        BooleanMarshaller booleanMarshaller = new BooleanMarshaller();
        JsonObject object = new JsonObject();
        // Every key is always added, so a saved string carries all six fields that loadFromJson
        // reads.
        object.add(PROJECT, projectMarshaller.marshal(getProject()));
        object.add(WORKFLOW, workflowMarshaller.marshal(getWorkflow()));
        object.add(BUILD_LIFE_ID, stringMarshaller.marshal(getBuildLifeId()));
        object.add(WORK_DIR, stringMarshaller.marshal(getWorkDir()));
        object.add(DEPENDENCIES_FILE, stringMarshaller.marshal(getDependenciesFile()));
        object.add(USE_DEPENDENCIES_FILE, booleanMarshaller.marshal(isUsingFileBasedDependencies()));
        
        return new Gson().toJson(object);
    }
    
    /**
     * Trigger a project change event.
     */
    protected void fireProjectConfigModelChange() {
        if (isEventFiringEnabled()) {
            // One event instance is shared by all listeners for this dispatch.
            ConfigModelChangeEvent evt = new ConfigModelChangeEvent(this);
            for (ConfigModelChangeListener l : listeners) {
                l.projectChanged(evt);
            }
        }
    }
    
    /**
     * Trigger a procss change event.
     */
    protected void fireWorkflowConfigModelChange() {
        if (isEventFiringEnabled()) {
            ConfigModelChangeEvent evt = new ConfigModelChangeEvent(this);
            for (ConfigModelChangeListener l : listeners) {
                l.workflowChanged(evt);
            }
        }
    }
    
    /**
     * Trigger a build life change event.
     */
    protected void fireBuildLifeIdConfigModelChange() {
        if (isEventFiringEnabled()) {
            ConfigModelChangeEvent evt = new ConfigModelChangeEvent(this);
            for (ConfigModelChangeListener l : listeners) {
                l.buildLifeIdChanged(evt);
            }
        }
    }
    
    /**
     * Trigger a work dir change event.
     */
    protected void fireWorkDirConfigModelChange() {
        if (isEventFiringEnabled()) {
            ConfigModelChangeEvent evt = new ConfigModelChangeEvent(this);
            for (ConfigModelChangeListener l : listeners) {
                l.workDirChanged(evt);
            }
        }
    }
    
    /**
     * Trigger a using file-based dependencies change event.
     */
    protected void fireUsingFileBasedDependenciesChanged() {
        if (isEventFiringEnabled()) {
            ConfigModelChangeEvent evt = new ConfigModelChangeEvent(this);
            for (ConfigModelChangeListener l : listeners) {
                l.usingFileBasedDependenciesChanged(evt);
            }
        }
    }
    
    /**
     * Trigger a dependencies file change event.
     */
    protected void fireDependenciesFileChanged() {
        if (isEventFiringEnabled()) {
            ConfigModelChangeEvent evt = new ConfigModelChangeEvent(this);
            for (ConfigModelChangeListener l : listeners) {
                l.dependenciesFileChanged(evt);
            }
        }
    }
    
    /**
     * Compare for equality, handling nulls.
     * @param lhs the left hand side of the equality
     * @param rhs the right hand side of the equality
     * @return true if equal
     */
    private boolean equals(Object lhs, Object rhs) {
        // Null-safe: two nulls are equal. Otherwise the left value's equals decides, so Project
        // and Process comparisons rely on their own equals.
        return (lhs == null) ? (rhs == null) : lhs.equals(rhs);
    }
    
    /**
     * Test whether event firing is enabled.
     * @return true if firing events is enabled
     */
    protected boolean isEventFiringEnabled() {
        return disableCallCount == 0;
    }
    
    /**
     * Disables firing events.
     */
    protected void disableEvents() {
        disableCallCount++;
    }
    
    /**
     * Enables firing events. This must be called an equal number of times to disableEvents().
     */
    protected void enableEvents() {
        // The guard keeps the count from going negative: an unmatched enableEvents is a no-op,
        // while each extra disableEvents needs its own enableEvents.
        if (!isEventFiringEnabled()) {
            disableCallCount--;
        }
    }
}
