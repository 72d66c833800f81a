package com.torrotix.ubuild.domain.repository;

import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.integration.origami.commons.fileutils.FileNameFilter;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.SystemUserProvider;
import com.torrotix.ubuild.domain.security.UBuildUserFactorySystemUserProvider;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.domain.triggercode.Triggerable;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.services.build.BuildService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Triggers builds when there is a source repository change
 * 
 */
public class RepositoryTrigger
    extends AbstractPersistent
    implements Triggerable  {
    
    private static final Logger log = Logger.getLogger(RepositoryTrigger.class.getName());

    protected static final String PREFLIGHT_PROP = "preflight";
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Handles are the persisted references. The transient objects below are caches filled from
     * them on demand, and they are null again after deserialization.
     */
    protected Handle triggerCodeHandle;
    protected Handle repositoryHandle;
    /**
     * The DAO stores this inverted in the INACTIVE column, so an active trigger is written as 0.
     */
    protected boolean isActive = true;
    protected WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;
    
    private transient TriggerCode triggerCode;
    private transient Repository repository;
    /**
     * This field is transient, so readObject recreates it. Without that step, createBuildRequest
     * would fail on a deserialized trigger.
     */
    protected transient SystemUserProvider systemUserProvider = new UBuildUserFactorySystemUserProvider();
    
    /**
     * Constructor
     */
    public RepositoryTrigger() {
        super();
    }
    
    /**
     * Constructor
     * @param isNew
     */
    protected RepositoryTrigger(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return true if the trigger should be used on events
     */
    @Override
    public boolean isTriggerable() {
        return isActive();
    }
    
    /**
     * @return the repository
     */
    public Repository getRepository() {
        // Dereferences the handle once and caches the result. A null handle leaves the result
        // null.
        if (repository == null && repositoryHandle != null) {
            repository = (Repository) repositoryHandle.dereference();
        }
        return repository;
    }
    
    /**
     * @param repository the repository to set
     */
    public void setRepository(Repository repository) {
        if (repository == null) {
            throw new NullPointerException("Repository can not be null");
        }
        
        // The comparison is by handle, not by object. Passing another instance with an equal
        // handle leaves both the cached instance and the dirty flag unchanged.
        Handle repositoryHandle = Handle.valueOf(repository);
        
        if (!ObjectUtil.isEqual(this.repositoryHandle, repositoryHandle)) {
            setDirty();
            
        this.repository = repository;
        this.repositoryHandle = repositoryHandle;
        }
    }
    
    /**
     * @param triggerCode the triggerCode to set
     */
    public void setTriggerCode(TriggerCode triggerCode) {
        if (triggerCode == null) {
            throw new NullPointerException("TriggerCode can not be null");
        }
        
        Handle triggerCodeHandle = Handle.valueOf(triggerCode);
        
        if (!ObjectUtil.isEqual(this.triggerCodeHandle, triggerCodeHandle)) {
            setDirty();
            this.triggerCode = triggerCode;
            this.triggerCodeHandle = triggerCodeHandle;
        }
    }

    /**
     * @param triggerCodeHandle the triggerCodeHandle to set
     */
    protected void setTriggerCode(Handle triggerCodeHandle) {
        // Drops the cached object so the next getTriggerCode call dereferences the new handle.
        // Unlike the public setter, this does not mark the trigger dirty.
        this.triggerCode = null;
        this.triggerCodeHandle = triggerCodeHandle;
    }

    /**
     * @return the triggerCode
     */
    public TriggerCode getTriggerCode() {
        if (this.triggerCode == null && this.triggerCodeHandle != null) {
            this.triggerCode = (TriggerCode) this.triggerCodeHandle.dereference();
        }
        return this.triggerCode;
    }
    
    /**
     * @return the code
     */
    public String getCode() {
        // Requires a trigger code or a handle to one. With neither, getTriggerCode returns null
        // and this line throws NullPointerException.
        return getTriggerCode().getCode();
    }

    /**
     * @see com.torrotix.ubuild.domain.triggercode.Triggerable#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        //our name is derived from our repository
    }

    /**
     * @see com.torrotix.ubuild.domain.triggercode.Triggerable#getName()
     */
    @Override
    public String getName() {
        // Uses only the name carried by the repository handle, so the repository is never
        // dereferenced here. A null or empty name falls back to "Repository Trigger".
        String result = null;
        if (repositoryHandle != null) {
            NamedHandle namedHandle = repositoryHandle.getNamedHandle();
            if (namedHandle != null) {
                if (namedHandle.getName() != null) {
                    result = namedHandle.getName();
                }
            }
        }
        if (result == null || result.length() == 0) {
            result = "Repository Trigger";
        }
        return result;
    }

    /**
     * @return the isActive
     */
    public boolean isActive() {
        return isActive;
    }
    
    /**
     * @param isActive the isActive to set
     */
    public void setActive(boolean isActive) {
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }
    
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Only references already loaded into the transient fields are included. Handles that were
        // never dereferenced add nothing.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(repository);
        helper.addIfNotNull(triggerCode);
        
        return helper.getArray();
    }
    
    /**
     * @return the priority
     */
    public WorkflowPriorityEnum getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(WorkflowPriorityEnum priority) {
        // The comparison is null-safe, so null is accepted and marks the trigger dirty only when
        // the value actually changes.
        if (!ObjectUtils.equals(this.priority, priority)) {
            setDirty();
            this.priority = priority;
        }
    }
    
    @Override
    public void delete() {
        // The trigger itself is deleted before its trigger code. getTriggerCode may dereference
        // the handle here if the code was never loaded.
        super.delete();
        TriggerCode triggerCode = getTriggerCode();
        if (triggerCode != null) {
            triggerCode.delete();
        }
    }
    
    /**
     * Given a set of directories that have changed and a map of ubuild configuration file paths, 
     * returns a set of source configs that are affected by the directory changes.
     * 
     * @param dirsChanged 
     *     An array of Strings representing directory paths in the source repository that have changed
     *     
     * @param pathMap
     *     A Map of known source configurations and their paths from the source repository
     *     
     * @return
     *     A set of {@link SourceConfig}s matching the given directories 
     */
    public Set<SourceConfig> getMatchingSourceConfigArray(String[] dirsChanged, SourceConfigPathMap pathMap) {
        // The result is a set, so a source config reached through several changed directories or
        // config paths is returned once.
        Set<SourceConfig> result = new HashSet<SourceConfig>();
        
        for (String dirChanged : dirsChanged) {
            // matchesPath lowercases both sides again, so matching is case-insensitive either way.
            dirChanged = dirChanged.toLowerCase();
            
            for (String configPath : pathMap.getPaths()) {
                if (matchesPath(dirChanged, configPath)) {
                    for (SourceConfig sourceConfig : pathMap.getSourceConfigs(configPath)) {
                        // Exclusion wins. A config whose path matches is still skipped when any of
                        // its excluded paths also matches the directory.
                        if (!isExcluded(dirChanged, pathMap, sourceConfig)) {
                            result.add(sourceConfig);
                        }
                    }   
                }
            }
        }
        return result;
    }
    
    /**
     * Given a set of files that have changed and a map of ubuild configuration file paths, 
     * returns a set of source configs that are affected by the file changes.
     * 
     * @param filesChanged 
     *     An array of Strings representing file paths in the source repository that have changed
     *     
     * @param pathMap
     *     A Map of known source configurations and their paths from the source repository
     *     
     * @return
     *     A set of {@link SourceConfig}s matching the given filePaths 
     */
    public Set<SourceConfig> getMatchingSourceConfigArrayForFileFilters(String[] filesChanged, SourceConfigPathMap pathMap) {
        Set<SourceConfig> result = new HashSet<SourceConfig>();
        
        for (String fileChanged : filesChanged) {
            for (String configPath : pathMap.getPaths()) {
                // Only the leading config path is cut off, by its length, whatever its letter
                // case. For example, with config path "src/app", the change "src/app/lib/A.java"
                // becomes "/lib/A.java" and then "lib/A.java".
                if (matchesPath(fileChanged, configPath)) {
                    //change file path to relative path from config path
                    String relativePath = fileChanged.substring(configPath.length());
                    
                    //change leading slash to no leading slash
                    while (relativePath.startsWith("/") 
                            || relativePath.startsWith("\\")) {
                        relativePath = relativePath.substring(1, relativePath.length());
                    }
                    
                    for (SourceConfig sourceConfig : pathMap.getSourceConfigs(configPath)) {
                        // Here the excluded paths act as file name patterns through
                        // FileNameFilter, not through matchesPath. The config is added only if the
                        // relative file name is included.
                        FileNameFilter filter = new FileNameFilter(pathMap.getExcludedPaths(sourceConfig));
                        if (filter.isIncluded(relativePath)) {
                            result.add(sourceConfig);
                        }
                    }   
                }
            }
        }
        
        return result;
    }

    /**
     * Test to see if provided paths are the same
     * 
     * @param dirChanged
     *     Directory that has changed (or file when using fileFilters)
     *     
     * @param path
     *     Directory in source provider that we are comparing to (may include the file name)
     *     
     * @return
     *     True if the paths match, False otherwise
     */
    protected boolean matchesPath(String dirChanged, String path) {
        boolean matches = false;
        
        // Both sides are lowercased, so "SRC/App" and "src/app" compare equal.
        String dirChangedCompare = dirChanged.toLowerCase();
        String configPathCompare = path.toLowerCase();
        log.debug("Comparing Changed Path '" + dirChangedCompare + "' to Server Path '" + configPathCompare + "'");
        
        // this is to ensure that config paths that are at the root of 
        // the repository will trigger
        if (configPathCompare.equals("")) { 
            matches = true;
        }
        else if (configPathCompare.endsWith("/") 
                || configPathCompare.endsWith("\\")) {
            // A path already ending in a separator is a plain prefix test: "src/" matches "src/x"
            // but not "src" itself.
            matches = dirChangedCompare.startsWith(configPathCompare);
        } 
        else {
            // Appending a separator keeps "src/app" from matching "src/application". It still
            // matches "src/app/x", "src\app\x" and "src/app" itself.
            String configPathCompareForwardSlash = configPathCompare + "/";
            String configPathCompareBackSlash = configPathCompare + "\\";
            
            matches = dirChangedCompare.startsWith(configPathCompareForwardSlash)
                    || dirChangedCompare.startsWith(configPathCompareBackSlash)
                    || dirChangedCompare.equals(configPathCompare);
        }
        
        return matches;
    }
    
    /**
     * Test to see if the a given path is excluded by the repository configuration.
     * 
     * @param dirChanged
     *     Directory that has changed
     *     
     * @param pathMap
     *     A Map of known source configurations and their paths from the source repository 
     *     
     * @param sourceConfig
     *     SourceConfig whose settings we are checking
     *     
     * @return
     *     True if the path is excluded by the repository configuration, False otherwise
     */
    protected boolean isExcluded(String dirChanged, SourceConfigPathMap pathMap, SourceConfig sourceConfig) {
        boolean excluded = false;
        
        // Reuses matchesPath, so an excluded directory also excludes everything below it, and an
        // empty excluded path excludes every change. A config with no excluded paths is never
        // excluded.
        for (String excludedPath : pathMap.getExcludedPaths(sourceConfig)) {
            excluded = this.matchesPath(dirChanged, excludedPath);
            if (excluded) {
                break;
            }
        }
        
        return excluded;
    }
    
    /**
     * Get a set of build profiles that can be triggered due to changes in the provided list of 
     * SourceConfigs
     * 
     * @param sourceConfigs
     *     SourceConfigs that are being checked to activate builds
     *     
     * @return
     *     An array of BuildProfiles whose SourceConfigs should be triggered
     * @throws PersistenceException 
     */
    public BuildProfile[] getTriggerableProfilesForSourceConfigs(Set<SourceConfig> sourceConfigs) throws PersistenceException {
        // a set keeps out duplicate profiles
        Set<BuildProfile> profileSet = new HashSet<BuildProfile>();
        
        for (SourceConfig sourceConfig : sourceConfigs) {
            BuildProfile profile = sourceConfig.getBuildProfile();
            if (profile != null) {
                Project project = profile.getProject();
                Workflow workflow = profile.getWorkflow();
                // Profiles whose project or workflow is missing or inactive are dropped. The set
                // collapses several configs that share one profile.
                if (project != null 
                        && project.isActive()
                        && workflow != null
                        && workflow.isActive()) {
                    profileSet.add(profile);
                }
            }
        }
        
        return profileSet.toArray(new BuildProfile[profileSet.size()]);
    }
    
    /**
     * @param triggerDate the Date that the build was originally triggered
     * @param properties a Properties object containing properties from the repository trigger
     * @param cause an object that was the cause of the trigger event
     * @see com.torrotix.ubuild.domain.triggercode.Triggerable#trigger(java.util.Date, java.util.Properties, java.lang.Object)
     */
    @Override
    public void trigger(Date triggerDate, Properties properties, Object cause) {
        // An inactive trigger only logs. No script runs and no build is requested.
        if (isTriggerable()) {
            try {
                Repository repository = getRepository();
                // plugin specific scripts and vars
                SourcePlugin plugin = repository.getPlugin();
                String triggerScript = plugin.getRepositoryTriggerScript();
                String triggerScriptLang = plugin.getRepositoryTriggerScriptLanguage();

                // Without both a script and a language, nothing is done and nothing is logged.
                if (!StringUtil.isEmpty(triggerScript) 
                        && !StringUtil.isEmpty(triggerScriptLang)) {
                    Set<SourceConfig> availableSourceConfigSet = new HashSet<SourceConfig>();
                    Set<SourceConfig> matchingSourceConfigSet = new HashSet<SourceConfig>();
                    
                    PropertyValueMap requestPropertyMap = new PropertyValueMap();
                    for (Object prop : properties.keySet()) {
                        // Property keys are cast to String. Any other key type throws, and the
                        // outer catch handles it.
                        String name = (String) prop;
                        requestPropertyMap.setPropertyValue(name, 
                                new PropertyValue(properties.getProperty(name), false));
                    }
                    
                    // get a list of SourceConfigs for the repository
                    SourceConfig[] configs = SourceConfigFactory.getInstance().restoreAllForRepository(repository);
                    // filter out SourceConfigs that do not belong to active projects
                    for (SourceConfig config : configs) {
                        // Only configs that do not ignore repository triggers, and whose project
                        // and workflow are both active, are offered to the script.
                        if (!config.isIgnoringRepositoryTrigger()) {
                            BuildProfile buildProfile = config.getBuildProfile();
                            if (buildProfile != null) {
                                Project project = buildProfile.getProject();
                                if (project != null && project.isActive()) {
                                    Workflow workflow = buildProfile.getWorkflow();
                                    if (workflow != null && workflow.isActive()) {
                                        availableSourceConfigSet.add(config);
                                        log.debug("Added source config for " 
                                                + project.getName() + " - " 
                                                + workflow.getName() 
                                                + " to available list");
                                    }
                                }
                            }
                        }
                    }
                    
                    // These keys become the script's variables. The script reports its choices by
                    // adding to matchingSourceConfigSet, and nothing else in this method fills
                    // that set.
                    Map<String, Object> customTriggerBinding = new HashMap<String, Object>();
                    customTriggerBinding.put("availableSourceConfigSet", availableSourceConfigSet);
                    customTriggerBinding.put("matchingSourceConfigSet", matchingSourceConfigSet);
                    customTriggerBinding.put("requestPropertyMap", requestPropertyMap);
                    customTriggerBinding.put("log", log);

                    String[] customImports  = {
                            "com.torrotix.ubuild.runtime.scripting.helpers",
                            "com.torrotix.ubuild.runtime.scripting"
                            };

                    // Include try/catch here so that we continue to clean up if the repository scripts fail
                    try {
                        // execute the repository filter script
                        ScriptEvaluator.evaluate(
                                triggerScript, 
                                triggerScriptLang, 
                                customTriggerBinding,
                                customImports);
                    }
                    catch (Throwable t) {
                        log.error("Error executing plugin repository trigger script for repository: " 
                                + repository.getName(), t);
                    }
                    
                    // Clearing the binding removes only the map entries. The local sets keep
                    // whatever the script added.
                    customTriggerBinding.clear();

                    // An empty set also covers a script that threw, since its error was only
                    // logged above.
                    if (!matchingSourceConfigSet.isEmpty()) {
                        BuildProfile[] profiles = getTriggerableProfilesForSourceConfigs(matchingSourceConfigSet);
                        if (profiles != null && profiles.length > 0) {
                            BuildRequest[] requests = getRequestsForProfiles(profiles, triggerDate, requestPropertyMap);
                            
                            log.debug("Repository trigger on " + repository.getName() + " is " 
                                    + "triggering " + requests.length + " builds");
                            BuildService.getInstance().runBuilds(requests);
                        }
                        else {
                            log.debug("Repository trigger on " + repository.getName() + " is " 
                                    + "triggering 0 builds");
                        }
                    } else {
                        log.warn("Repository trigger on " + repository.getName() + " did not find any projects to trigger.");
                    }
                }
            }
            catch (Throwable e) {
                // Any failure, including in building or submitting requests, is logged and not
                // rethrown to the caller.
                log.error("Unable to trigger plugin repository: " + e.getMessage(), e);
            }
        } else if (log.isInfoEnabled()) {
            log.info("Ignoring trigger sent to " + getName() + " because it is currently inactive");
        }
    }
    
    /**
     * Locates the paths for the SourceConfig. This implementation returns null.
     * 
     * @param sourceConfig
     *     The SourceConfig whose paths we are looking for
     *     
     * @return
     *     Set of Paths for the SourceConfig
     */
    protected Set<String> locatePathsForSourceConfig(SourceConfig sourceConfig) {
        return null;    
    }

    /**
     * Locates the exclude paths for the SourceConfig. This implementation returns null.
     * 
     * @param sourceConfig
     *     The SourceConfig whose exclude paths we are looking for
     *     
     * @return
     *     Set of exclude Paths for the SourceConfig
     */
    protected Set<String> locateExcludedPathsForSourceConfig(SourceConfig sourceConfig) {
        return null;
    }

    /**
     * @param profiles an array of the BuildProfiles to create requests for
     * @param triggerDate the Date that the build was originally triggered
     * @param properties a PropertyValueMap containing properties from the repository trigger
     * @return an array of triggerable build requests
     * @throws PersistenceException if a request cannot be created
     */
    protected BuildRequest[] getRequestsForProfiles(BuildProfile[] profiles, 
            Date triggerDate,
            PropertyValueMap properties)
    throws PersistenceException {
        Set<BuildRequest> requests = new HashSet<BuildRequest>();
        
        for (BuildProfile profile : profiles) {
            // Creates one request per profile. Each is marked as a source change, gets this
            // trigger's priority, and uses the trigger date as its workspace date.
            BuildRequest request = createBuildRequest(profile, properties);
            request.setSourceChangeFlag(true);
            request.setPriority(getPriority());
            request.setWorkspaceDate(triggerDate);
            request.logMessage("Requested by repository trigger on " + getRepository().getName());
            
            requests.add(request);
        }
        
        return requests.toArray(new BuildRequest[requests.size()]);
    }
    
    /**
     * Creates the build request for the build profile, taking into account the preflight property.
     * 
     * @param profile
     * @param properties
     * @return the build request
     * @throws PersistenceException 
     */
    protected BuildRequest createBuildRequest(BuildProfile profile, PropertyValueMap properties) throws PersistenceException {
        boolean preflight = false;
        
        // get preflight
        PropertyValue preflightPropValue = properties.getPropertyValue(PREFLIGHT_PROP);
        if (preflightPropValue != null) {
            // Boolean.valueOf is true only for "true" in any letter case. "yes", "1", an empty
            // string or a null value all give false.
            preflight = Boolean.valueOf(preflightPropValue.getValue());
        }
        
        if (preflight) {
            return BuildRequest.createPreflightRequest(profile, systemUserProvider.getSystemUser(), this, properties);
        }
        else {
            return BuildRequest.createOriginatingRequest(profile, 
                    systemUserProvider.getSystemUser(),
                    RequestSourceEnum.Repository,
                    this,
                    null,
                    properties);
        }
    }
    
    /**
     * Deserialization method.
     * 
     * @param in the input stream
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a serialized class cannot be found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // systemUserProvider is transient and defaultReadObject leaves it null, so it must be
        // recreated here.
        systemUserProvider = new UBuildUserFactorySystemUserProvider();
    }
}
