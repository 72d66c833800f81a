/*
 * Models a persistent build profile that ties a project and a workflow to an ordered list of
 * source configs and a lazily loaded list of dependencies. Project and workflow are stored as
 * named handles and dereferenced into transient caches on first get, and each setter marks the
 * object dirty only when the value really changes. Source config order is the list position,
 * mirrored into each config's sequence while the list's lock is held. Deletion is refused while
 * active build lives, dependents or unfinished build requests exist; otherwise owned objects are
 * deleted before the profile, and a distributed event is sent afterwards.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.LazyPersistentList;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfigurationFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectComponent;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatterns;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.services.distributedevents.DistributedEventServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class BuildProfile extends AbstractPersistent
    implements LifecycleStoreRestore, LifecycleDelete, ProjectComponent, Comparable<BuildProfile> {
    
    private static final Logger log = Logger.getLogger(BuildProfile.class);
    
    private static final long serialVersionUID = 4272406632845321197L;

    
    /**
     * Sent as distributedEventType in the event that postDelete publishes.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_DELETED = "DependenciesDeleted";

    
    //**********************************************************************************************
    // INNER CLASS
    //**********************************************************************************************
    public static class ConflictStratEnum extends org.apache.commons.lang.enums.Enum {
        private static final long serialVersionUID = 7463727317646574085L;
        
        public static final ConflictStratEnum FAIL = new ConflictStratEnum("Fail");
        public static final ConflictStratEnum FAVOR_NEW = new ConflictStratEnum("Favor New");
        public static final ConflictStratEnum FAVOR_OLD = new ConflictStratEnum("Favor Old");
        
        /**
         * Looks a constant up by its display name, such as "Favor New", in the commons-lang Enum
         * registry that the three constants above fill.
         */
        public static ConflictStratEnum getEnum(String name) {
            return (ConflictStratEnum) getEnum(ConflictStratEnum.class, name);
        }
        
        /**
         * Builds a fresh array on each call, so callers may change it without touching the
         * constants; the order is FAIL, FAVOR_NEW, FAVOR_OLD.
         */
        public static ConflictStratEnum[] getEnumTypes() {
            return new ConflictStratEnum[] { 
                FAIL, 
                FAVOR_NEW, 
                FAVOR_OLD
            };
        }
        
        /**
         * @param name
         */
        private ConflictStratEnum(String name) {
            super(name);
        }
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    protected String name = null;
    protected String description = null;
    
    /**
     * Transient cache of the project; the persisted reference is projectHandle, and getProject
     * fills this field on demand.
     */
    private transient Project project = null;
    protected NamedHandle projectHandle = null;
    
    /**
     * Source configs in build order; each element's sequence equals its index, and add, remove and
     * every move change the list only while holding its monitor.
     */
    protected LazyPersistentList<SourceConfig> sourceConfigList = new LazyPersistentArrayList<SourceConfig>();
    
    /**
     * Transient cache filled from workflowHandle by getWorkflow.
     */
    private transient Workflow workflow = null;
    protected NamedHandle workflowHandle = null;
    
    /**
     * Null means the dependencies have not been loaded yet, not that there are none;
     * initDependencyCache fills it.
     */
    protected List<Dependency> dependencyList = null;
    
    /**
     * New profiles start with FAIL; setDependencyConflictStrategy refuses null.
     */
    protected ConflictStratEnum conflictStrategy = ConflictStratEnum.FAIL;
    protected boolean triggerOnlyDependencies = false;


    /**
     * Sets project before name, and both setters mark the new object dirty because the values
     * differ from the null defaults.
     */
    public BuildProfile(Project project, String name) {
        setProject(project);
        setName(name);
    }
    
    /**
     * Hands isNew to the superclass and sets no fields, so they all keep their defaults.
     */
    protected BuildProfile(boolean isNew) {
        super(isNew);
    }
    
    public void setName(String name) {
        // Only a differing value marks the object dirty; setting the same name again changes
        // nothing.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    @Override
    public String getName() {
        return name;
    }

    public String getProjectAndWorkflowName() {
        // Both handles must be set; for project "Core" and workflow "Nightly" this gives "Core -
        // Nightly".
        return projectHandle.getName() + " - " + workflowHandle.getName(); 
    }
    
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    public String getDescription() {
        return description;
    }
    
    @Override
    public void setProject(Project project) {
        NamedHandle projectHandle = Handle.namedValueOf(project);
        // Change is judged by comparing handles, so when the new handle equals the old one the
        // cached project object is not replaced.
        if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
            setDirty();
            this.project = project;
            this.projectHandle = projectHandle;
        }
    }
   
    @Override
    public Project getProject() {
        // Dereferences the handle once and keeps the result; a project passed to setProject is
        // returned without a lookup.
        if (project == null && projectHandle != null) {
            project = (Project) projectHandle.dereference();
        }
        return project;
    }
    
    public NamedHandle getProjectNamedHandle() {
        return projectHandle;
    }
    
    public List<SourceConfig> getSourceConfigs() {
        // Copies under the list lock so the snapshot never sees a half-done add, remove or move;
        // the copy is read-only and later changes do not show in it.
        synchronized (sourceConfigList) {
            return Collections.unmodifiableList(new ArrayList<SourceConfig>(sourceConfigList));
        }
    }
    
    public SourceConfig getSourceConfig(int sequence) {
        // Reads by list index without the lock; sequence and index agree because add, remove and
        // the moves keep them in step.
        return sourceConfigList.get(sequence);
    }
    
    public void addSourceConfig(SourceConfig sourceConfig) {
        synchronized (sourceConfigList) {
            // A config already in the list (by equals) is ignored.
            if (!sourceConfigList.contains(sourceConfig)) {
                setDirty();
                // The sequence is the size before appending: adding to a list of two gives
                // sequence 2, which is its index after the add.
                sourceConfig.setSequence(sourceConfigList.size());
                sourceConfigList.add(sourceConfig);
                sourceConfig.setBuildProfile(this);
            }
        }
    }
    
    public void removeSourceConfig(SourceConfig sourceConfig) {
        synchronized (sourceConfigList) {
            if (sourceConfigList.contains(sourceConfig)) {
                setDirty();
                int index = sourceConfigList.indexOf(sourceConfig);
                sourceConfigList.remove(sourceConfig);
                // The removed config is deleted too, not just unlinked.
                sourceConfig.delete();

                // Renumbers only the configs after the gap: removing index 1 from [A0, B1, C2]
                // leaves C at index 1 with sequence 1.
                for (int i = index; i < sourceConfigList.size(); i++) {
                    sourceConfigList.get(i).setSequence(i);
                }
            }
        }
    }
    
    public synchronized void moveSourceConfigUp(SourceConfig sourceConfig) {
        synchronized (sourceConfigList) {
            int index = sourceConfigList.indexOf(sourceConfig);
            // indexOf gives -1 for a config not in the list, so that case and the first config
            // both fail the check and nothing happens.
            if (0 < index && index < sourceConfigList.size()) {
                setDirty();
                // set returns the element it replaced, so the two configs trade places: moving
                // index 2 up puts it at 1 and the former index-1 config at 2, with sequences set
                // to match.
                SourceConfig otherSourceConfig = sourceConfigList.set(index - 1, sourceConfig);
                sourceConfigList.set(index, otherSourceConfig);
                sourceConfig.setSequence(index - 1);
                otherSourceConfig.setSequence(index);
            }
        }
    }
    
    public synchronized void moveSourceConfig(int curIndex, int newIndex) {
        // Equal indexes need no work; indexes out of range are ignored without error below.
        if(curIndex == newIndex) {
            return;
        }
        synchronized (sourceConfigList) {
            if(curIndex >= 0 && newIndex >= 0 &&
                    sourceConfigList.size() > curIndex &&
                    sourceConfigList.size() > newIndex) {
                // Moves run as repeated single-step swaps that re-enter the locks already held on
                // this and the list. For curIndex 3 and newIndex 1, the item at 3 moves to 2, then
                // index 2 (the same item) is read and moved to 1, shifting the items between down
                // by one.
                if(curIndex > newIndex) {
                    for(int i = 0; i < curIndex - newIndex; i++) {
                        moveSourceConfigUp(sourceConfigList.get(curIndex - i));
                    }
                } else {
                    // Mirror case: curIndex + i is where the item sits after i swaps down.
                    for(int i = 0; i < newIndex - curIndex; i++) {
                        moveSourceConfigDown(sourceConfigList.get(curIndex + i));
                    }
                }
            }
        }
    }
    
    public synchronized void moveSourceConfigDown(SourceConfig sourceConfig) {
        synchronized (sourceConfigList) {
            int index = sourceConfigList.indexOf(sourceConfig);
            // The last config and configs not in the list (index -1) are left where they are.
            if (0 <= index && index < (sourceConfigList.size() - 1)) {
                setDirty();
                SourceConfig otherSourceConfig = sourceConfigList.set(index + 1, sourceConfig);
                sourceConfigList.set(index, otherSourceConfig);
                sourceConfig.setSequence(index + 1);
                otherSourceConfig.setSequence(index);
            }
        }
    }

    public void setWorkflow(Workflow workflow) {
        NamedHandle workflowHandle = Handle.namedValueOf(workflow);
        if (!ObjectUtil.isEqual(this.workflowHandle, workflowHandle)) {
            setDirty();
            this.workflow = workflow;
            this.workflowHandle = workflowHandle;
            
            // Links the workflow back to this profile, and a workflow that has a project also sets
            // this profile's project, so the two agree.
            workflow.setBuildProfile(this);
            if (workflow.getProject() != null) {
                setProject(workflow.getProject());
            }
        }
    }
    
    public Workflow getWorkflow() {
        // Dereferences the handle once and caches the workflow.
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        return workflow;
    }
    
    public Long getWorkflowId() {
        // Reads the id from the handle without loading the workflow.
        return getWorkflowNamedHandle().getId();
    }
    
    public NamedHandle getWorkflowNamedHandle() {
        return workflowHandle;
    }
    
    private void initDependencyCache() {
        // Loads at most once per instance; later calls find the list already set and return at
        // once.
        if (dependencyList == null) {
            DependencyFactory factory = DependencyFactory.getInstance();
            
            try {
                Dependency[] array = factory.restoreAllForProfile(this);
                dependencyList = new ArrayList<Dependency>();
                for (Dependency element : array) {
                    // Null entries from the factory are logged and dropped, so the cache never
                    // holds null.
                    if (element != null) {
                        dependencyList.add(element);
                    }
                    else {
                        log.error("It appears we restored a null dependency!");
                    }
                }
            }
            catch (PersistenceException e) {
                // The checked exception is wrapped so the public getters need not declare it.
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    public void addDependency(Dependency dependency) {
        initDependencyCache();
        // Changes only the in-memory list; that list is what getPostCommitPersistentArray returns.
        if (!dependencyList.contains(dependency)) {
            dependencyList.add(dependency);
        }
    }
    
    public void removeDependency(Long id) {
        initDependencyCache();
        // When no dependency has that id, getDependency yields null, and since the cache holds no
        // nulls the remove changes nothing.
        dependencyList.remove(getDependency(id));
    }

    public void removeDependency(Dependency dependency) {
        initDependencyCache();
        dependencyList.remove(dependency);
    }
    
    public Dependency getDependency(Long dependencyId) {
        initDependencyCache();

        Dependency result = null;
        // Linear scan; the first dependency whose id equals the argument wins, and null is
        // returned when none does.
        for (int i = 0; i < dependencyList.size(); i++) {
            Dependency dependency = dependencyList.get(i);
            if (dependency.getId().equals(dependencyId)) {
                result = dependency;
                break;
            }
        }
        return result;
    }
    
    public Dependency getDependencyOn(CodestationCompatibleProject project) {
        initDependencyCache();

        Dependency result = null;
        for (int i = 0; i < dependencyList.size(); i++) {
            Dependency dependency = dependencyList.get(i);
            // Matches the dependency target with equals, so the result depends on how that project
            // type defines equality.
            if (dependency.getDependency().equals(project)) {
                result = dependency;
                break;
            }
        }
        return result;
    }

    public Dependency[] getDependencyArray() {
        initDependencyCache();
        
        Dependency[] result = new Dependency[dependencyList.size()];
        dependencyList.toArray(result);
        return result;
    }
    
    public Dependency[] getAnthillDependencyArray() {
        initDependencyCache();
        
        List<Dependency> anthillDepList = new ArrayList<Dependency>();
        // Filters on the runtime type of the target, so only dependencies on AnthillProject
        // instances are kept.
        for (Dependency dependency : getDependencyArray()) {
            if (dependency.getDependency() instanceof AnthillProject) {
                anthillDepList.add(dependency);
            }
        }
        
        Dependency[] result = new Dependency[anthillDepList.size()];
        anthillDepList.toArray(result);
        return result;
    }
    
    public Dependency[] getCodestationDependencyArray() {
        initDependencyCache();
        
        List<Dependency> anthillDepList = new ArrayList<Dependency>();
        for (Dependency dependency : getDependencyArray()) {
            // Same filter for CodestationProject targets; a dependency whose target is neither
            // type appears in neither array.
            if (dependency.getDependency() instanceof CodestationProject) {
                anthillDepList.add(dependency);
            }
        }
        
        Dependency[] result = new Dependency[anthillDepList.size()];
        anthillDepList.toArray(result);
        return result;
    }

    public ConflictStratEnum getDependencyConflictStrategy() {
        return conflictStrategy;
    }

    public void setDependencyConflictStrategy(ConflictStratEnum conflictResolve) {
        // Null is rejected with an exception instead of being stored.
        if (conflictResolve == null) {
            throw new NullPointerException("A Conflict Resolve Strategy must be specified.");
        }

        if (!conflictResolve.equals(conflictStrategy)) {
            setDirty();
            conflictStrategy = conflictResolve;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // Multi-line form with id, version, name and description only; project and workflow are
        // left out.
        s.append("BuildProfile {");
        s.append("\n  id: ").append(getId());
        s.append("\n  version: ").append(String.valueOf(getVer()));
        s.append("\n  name: ").append(name);
        s.append("\n  description: ").append(description);
        s.append("\n}");
        
        return s.toString();
    }
    
    /**
     * Delete the build profile.
     * @throws PersistenceRuntimeException
     */
    @Override
    public void delete() throws UnableToDeleteException  {
        try {
            // All build lives of the profile are loaded once here and reused for the deletions
            // further down.
            BuildLife[] buildLifeArray =
                BuildLifeFactory.getInstance().restoreAllForProfile(this);
            ArrayList<BuildLife> activeBuildLifes = new ArrayList<BuildLife>();
            // Collection stops at ten active, non-preflight build lives; that is enough both to
            // refuse deletion and to fill the message.
            for (int i = 0; (i < buildLifeArray.length) && 
                            (activeBuildLifes.size() < 10); i++) {
                if (buildLifeArray[i].isActive() && 
                        !buildLifeArray[i].isPreflight()) { 
                    activeBuildLifes.add(buildLifeArray[i]);
                }
            }
            if (activeBuildLifes.size() > 0) {
                StringBuilder message = new StringBuilder(
                    TranslateMessage.translate(
                            "BuildProfileDeleteActiveBuildLivesException", 
                            getName()));
                Iterator<BuildLife> itr = activeBuildLifes.iterator();
                while (itr.hasNext()) {
                    BuildLife life = itr.next();
                    message.append(String.valueOf(life.getId()));
                    // Ids are joined with ", ", and once the cap of ten is hit a separator also
                    // follows the last id before the "..." below; two active lives with ids 5 and
                    // 7 give a tail of "5, 7]".
                    if ((activeBuildLifes.size() >= 10) ||
                            itr.hasNext()) {
                        message.append(", ");
                    }
                }
                if (activeBuildLifes.size() >= 10) {
                    message.append("...");
                }
                message.append("]");
                throw new UnableToDeleteException(message.toString());
            }

            // Any profile that names this one as a dependency blocks deletion, and all their names
            // are listed in the message.
            String[] dependents =
                DependencyFactory.getInstance().getDependentNamesForProfile(this);
            if (dependents.length > 0) {
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < dependents.length; i++) {
                    if (i > 0) {
                        message.append(", ");
                    }
                    message.append(dependents[i]);
                }
                throw new UnableToDeleteException(
                    TranslateMessage.translate(
                        "BuildProfileDeleteDependencyException", 
                        getName()) + " - " + message.toString()
                    );
            }

            BuildRequest[] requests =
                BuildRequestFactory.getInstance().restoreBuildLifeRequestsForBuildProfile(this);
            if(requests.length > 0) {
                StringBuilder message = new StringBuilder();
                for (BuildRequest request : requests) {
                    // A request with no status counts as unfinished.
                    if(request.getStatus() == null || !request.getStatus().isComplete()) {
                        // The id list is cut once it passes 75 characters: the next unfinished
                        // request adds "..." instead of its id, and the loop stops.
                        if(message.length() > 75) {
                            message.append("...");
                            break;
                        }
                        else if (message.length() > 0) {
                            message.append(", ");
                        }
                        message.append(request.getId());
                    }
                }
                // Requests that are all complete do not block; they are deleted further down with
                // the rest.
                if(message.length() > 0) {
                    throw new UnableToDeleteException(
                        TranslateMessage.translate(
                            "BuildProfileDeleteRequestException", getName()) +
                        " - " + message.toString()
                        );
                }
            }
            
            // From here on, deletion goes in this order: source configs, every build life
            // (inactive and preflight ones too), build configurations, dependencies, build
            // requests and job traces, then the profile itself.
            for (SourceConfig sourceConfig : getSourceConfigs()) {
                sourceConfig.delete();
            }

            for (BuildLife element : buildLifeArray) {
                element.delete();
            }
            
            for (BuildConfiguration buildConfig : getBuildConfigurations()) {
                buildConfig.delete();
            }
            
            Dependency[] dependencies = getDependencyArray();
            for (Dependency dependency : dependencies) {
                dependency.delete();
            }
            
            try {
                for (BuildRequest request : requests) {
                    request.delete();
                }
                
                VanillaJobTrace[] miscJobs = VanillaJobTraceFactory.getInstance()
                        .restoreAllForProfile(this);
                for (VanillaJobTrace miscJob : miscJobs) {
                    miscJob.delete();
                }
            }
            catch (PersistenceException e) {
                // Failures in this inner block surface as PersistenceRuntimeException, not as the
                // UnableToDeleteException of the outer catch.
                throw new PersistenceRuntimeException(e);
            }

            super.delete();
        }
        catch (PersistenceException e) {
            // Checked persistence failures from the lookups and deletes above become
            // UnableToDeleteException, with the cause kept.
            throw new UnableToDeleteException(e.getMessage(), e);
        }
    }
    
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Only project and workflow objects already held in the transient fields are added; ones
        // known only by handle are skipped.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(project);
        helper.addIfNotNull(workflow);
        return helper.getArray();
    }

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // dependencyList is still null here if the dependency cache was never loaded.
        helper.addIfNotNull(dependencyList);
        helper.addIfNotNull(sourceConfigList);
        return helper.getArray();
    }

    @Override
    public void preStore() { /* empty */ }

    @Override
    public void postStore() { /* empty */ }

    @Override
    public void postRestore() { /* empty */ }

    @Override
    public void preDelete() { /* empty */ }

    @Override
    public void postDelete() {
        try {
            // The event names its type as a distributed event, gives
            // DISTRIBUTED_EVENT_TYPE_DELETED as the subtype, and carries the profile id under
            // profileId.
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", BuildProfile.DISTRIBUTED_EVENT_TYPE_DELETED);
            json.put("profileId", getId());
            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            // Any failure while building or sending the event is logged and swallowed, so
            // postDelete never throws.
            log.error("Unable to send event for Dependency change of build profile " + getId() + ".", e);
        }
    }
    
    /**
     * Duplicate the object.
     */
    public BuildProfile duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
    	
    	BuildProfile result;
    	
    	try {
            // The copy keeps the project and name but gets no workflow, and build configurations
            // and build lives are not copied.
            result = new BuildProfile(getProject(), getName());
            result.setDescription(getDescription());
    	    
            for (SourceConfig sourceConfig : getSourceConfigs()) {
                SourceConfig dupeSourceConfig = sourceConfig.duplicate();
                // The copy takes the original config's name; addSourceConfig then assigns
                // sequences by position, so the order matches the source.
                dupeSourceConfig.setName(sourceConfig.getName());
                result.addSourceConfig(dupeSourceConfig);
            }
            
            result.setDependencyConflictStrategy(getDependencyConflictStrategy());
            result.setTriggerOnlyDependencies(isTriggerOnlyDependencies());
    		
            Dependency[] dependencies = getDependencyArray();
            for (Dependency dep : dependencies) {
                Dependency depDupe = dep.duplicate();
                // Each copied dependency is repointed so that the new profile, wrapped as an
                // AnthillProject, is the dependent.
                depDupe.setDependent(new AnthillProject(result));
                result.addDependency(depDupe);
            }
    	}
    	finally {
            // Sits in finally so the end marker is logged even when duplication throws.
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
    	}
    	
        return result;
    }
    
    @Override
    public int compareTo(BuildProfile o) {
        // Orders case-insensitively by the "project - workflow" string; both profiles need both
        // handles set.
        return getProjectAndWorkflowName().compareToIgnoreCase(o.getProjectAndWorkflowName());
    }
    
    public void setTriggerOnlyDependencies(boolean triggerOnlyDependencies) {
        // Only a real change marks the object dirty.
        if (this.triggerOnlyDependencies != triggerOnlyDependencies) {
            setDirty();
            this.triggerOnlyDependencies = triggerOnlyDependencies;
        }
    }

    public boolean isTriggerOnlyDependencies() {
        return triggerOnlyDependencies;
    }

    public boolean isActive() {
        // Loads project and workflow if needed; the profile is active only when both are.
        return getProject().isActive() && getWorkflow().isActive();
    }

    @SuppressWarnings("unchecked")
    public List<ArtifactDeliverPatterns> getArtifactDeliverPatterns() {
        // The patterns come from the workflow's template, not from the profile itself.
        Workflow workflow = getWorkflow();
        WorkflowTemplate template = workflow.getTemplate();
        return template.getArtifactDeliverPatterns();
    }

    public List<BuildConfiguration> getBuildConfigurations() {
        try {
            // Returns a new mutable list on each call, so callers may change it without affecting
            // later calls.
            return new ArrayList<BuildConfiguration>(
                    Arrays.asList(
                            BuildConfigurationFactory.getInstance().restoreAllForBuildProfile(this)));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to restore build configs for build profile: " + name, e);
        }
    }

    public List<BuildConfiguration> getInactiveBuildConfigurations() {
        try {
            // Same shape as getBuildConfigurations, restricted to what the factory returns as
            // inactive.
            return new ArrayList<BuildConfiguration>(
                    Arrays.asList(
                            BuildConfigurationFactory.getInstance()
                            .restoreAllInactiveForBuildProfile(this)));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to restore inactive build configs for build profile: " + name, e);
        }
    }

    public BuildConfiguration getBuildConfigurationForName(String name) {
        BuildConfiguration result = null;
        try {
            // Returns whatever the factory gives for that name, with no check here for a missing
            // configuration.
            result = BuildConfigurationFactory.getInstance()
                .restoreForBuildProfileAndName(this, name);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                "Unable to retrieve build configuration \"" + name + "\" on build profile \"" + this.name + "\"");
        }
        
        return result;
    }
}
