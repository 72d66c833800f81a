/*
 * Builds dependency plans and project configurations from project build lives,
 * CodestationBuildLife objects, build profiles and project XML. Each public getProjectConfig or
 * getDependencyPlan entry point gathers one DependencyConfig per dependency build life. These come
 * from stored dependency lives or from XML <dependency> entries, and transitive ones are added
 * through addDependencyConfigs or stored persistent plans. resolveDependencyConflicts then
 * collapses duplicates per project or profile, and generateDependencyPlan turns the survivors into
 * a DependencyPlan. The shared instance keeps no state of its own; work runs inside the current
 * UnitOfWork and, for profile-based projects, inside a LookupContext bound while parameters are
 * resolved.
 */
package com.torrotix.codestation2.server;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.codestation2.domain.project.WithAnthillDependencies;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.ArtifactSetConfig;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.codestation.DependencyConfig;
import com.torrotix.ubuild.codestation.DependencyMapEntry;
import com.torrotix.ubuild.codestation.DependencyPlan;
import com.torrotix.ubuild.codestation.ProjectConfig;
import com.torrotix.ubuild.codestation.xml.ArtifactDelivery;
import com.torrotix.ubuild.codestation.xml.BuildLifeCriteria;
import com.torrotix.ubuild.codestation.xml.CodestationProjectInfo;
import com.torrotix.ubuild.codestation.xml.Deliverables;
import com.torrotix.ubuild.codestation.xml.DependencyConflictStrategy;
import com.torrotix.ubuild.codestation.xml.DependencyDelivery;
import com.torrotix.ubuild.codestation.xml.Project;
import com.torrotix.ubuild.codestation.xml.ProjectInfo;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.buildlife.BuildConfigurationCriteria;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlan;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlanArtifactResolve;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatterns;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.Repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Central location for dealing with Dependency Plans on the server. 
 */
public class CodestationServer {
    /**
     * Shared by all instances. Most dependency walking logs at debug or trace level, so the
     * guarded blocks below cost nothing when those levels are off.
     */
    protected static final Logger log = Logger.getLogger(CodestationServer.class);
    /**
     * Created lazily by getInstance. The synchronized method is the only writer, so every caller
     * sees the same object.
     */
    private static CodestationServer server = null;

    /**
     * Singleton
     * 
     * @return the instance of the CAS server object
     */
    public static synchronized CodestationServer getInstance() {
        // The check runs under the class lock held by this synchronized method, so two threads
        // calling it first at the same time still create a single instance.
        if (server == null) {
            server = new CodestationServer();
        }
        return server;
    }
    
    /**
     * Singleton constructor
     */
    private CodestationServer() {
        // do nothing
    }
    
    /**
     * Describes a project that has no build life. Artifact sets come from the profile's deliver
     * patterns and dependencies from the most recent matching life of each configured Dependency.
     * Ids come from the build profile for an AnthillProject or from the project for a
     * CodestationProject. Any other project type throws IllegalStateException after all the
     * dependency work has already been done.
     */
    public ProjectConfig getProjectConfig(CodestationCompatibleProject project) throws Exception {
        ProjectConfig result = new ProjectConfig(); 

        log.debug("Getting dependencies for " + project.getClass().getSimpleName() + " " + project.getName());
        
        result.setProjectName(project.getName());
        // Passing null as the build life makes the lookup context, if one must be bound, come from
        // the profile's project and workflow rather than from a life.
        result.setArtifactSetConfigs(getArtifactConfigs(project, null));
        
        // filter out any that should not resolve
        java.util.List<DependencyConfig> dependencyConfigList = new java.util.LinkedList<DependencyConfig>();
        // getDependencyConfigs(project) has already dropped the configs that should not resolve.
        // This loop also drops configs with no target directories, so the result holds only
        // configs that will actually copy something.
        DependencyConfig[] dependencyConfigs = getDependencyConfigs(project);
        for (DependencyConfig depConfig : dependencyConfigs) {
            if (depConfig.hasDirsConfigured() && depConfig.isShouldResolve()) {
                dependencyConfigList.add(depConfig);
            }
        }
        // The list is turned back into an array because ProjectConfig takes DependencyConfig[]; an
        // empty list gives a zero-length array, not null.
        dependencyConfigs = new DependencyConfig[dependencyConfigList.size()];
        dependencyConfigList.toArray(dependencyConfigs);
        
        result.setDependencyConfigs(dependencyConfigs);
        
        log.debug("Determined " + dependencyConfigs.length + " dependencies for " + project.getClass().getSimpleName() + " " + project.getName());

        if (project instanceof AnthillProject) {
            AnthillProject aproj = (AnthillProject)project;
            log.warn("Found build profile: " + aproj.getBuildProfile().getProjectAndWorkflowName());
            result.setProfileId(aproj.getBuildProfile().getId());
            result.setProjectId(aproj.getBuildProfile().getProjectNamedHandle().getId());
            result.setProcessId(aproj.getBuildProfile().getWorkflowNamedHandle().getId());
        }
        else if (project instanceof CodestationProject) {
            result.setProjectId(project.getId());
        }
        else {
            throw new IllegalStateException("Unknown type of CodestationCompatibleProject "
                    + project.getClass().getName());
        }
        
        return result;
    }
    
    /**
     * Describes an existing build life. The config carries the life id, and its artifact set
     * patterns are resolved in a context built from the life itself when it is a project build
     * life.
     */
    public ProjectConfig getProjectConfig(CodestationCompatibleBuildLife life) throws Exception {
        ProjectConfig result = new ProjectConfig();
        
        CodestationCompatibleProject project = life.getCodestationProject();
        result.setLifeId(life.getId());
        result.setProjectName(project.getName());
        result.setArtifactSetConfigs(getArtifactConfigs(project, life));
        
        // A project build life with a stored PersistentDependencyPlan is described from that plan,
        // which throws if the plan failed. Without a plan, and for every CodestationBuildLife,
        // configs are recomputed from the life's stored dependency lives with alignment-conflict
        // detection off.
        if (life instanceof BuildLife) {
            BuildLife buildlife = (BuildLife)life;
            PersistentDependencyPlan pplan = buildlife.getDependencyPlan();
            if (pplan != null) {
                result.setDependencyConfigs(translatePersistentDependencyPlanToDependencyConfigs(pplan));
            }
            else {
                result.setDependencyConfigs(getDependencyConfigs(life, false));
            }
        }
        else {
            result.setDependencyConfigs(getDependencyConfigs(life, false));
        }

        // The same id rules as the project overload apply here. They depend on the life's project
        // type, not on the life type, so a CodestationProject yields only a project id.
        if (project instanceof AnthillProject) {
            AnthillProject aproj = (AnthillProject)project;
            result.setProfileId(aproj.getBuildProfile().getId());
            result.setProjectId(aproj.getBuildProfile().getProjectNamedHandle().getId());
            result.setProcessId(aproj.getBuildProfile().getWorkflowNamedHandle().getId());
        }
        else if (project instanceof CodestationProject) {
            result.setProjectId(project.getId());
        }
        else {
            throw new IllegalStateException("Unknown type of CodestationCompatibleProject "
                    + project.getClass().getName());
        }
        
        return result;
    }

    /**
     * Describes a project from its XML alone. The plan looks dependency lives up fresh by the XML
     * criteria, persists nothing, and a failing plan is thrown with its conflict message so the
     * caller gets no partial config.
     */
    public ProjectConfig getProjectConfig(Project projectXml) throws Exception {
        ProjectConfig result = new ProjectConfig();
        result.setArtifactSetConfigs(translateXmlToArtifactSetConfigs(projectXml, null));
        
        DependencyPlan depPlan = getDependencyPlan(projectXml);
        if (depPlan.isFail()) {
            throw new Exception(depPlan.getConflictMessage());
        }
        result.setDependencyConfigs(depPlan.getDependenciesToTransfer());
        
        result.setProjectName(projectXml.getName());
        // Only ids present in the XML are copied, so absent ones leave ProjectConfig's defaults.
        // The process id is written to both the profile id and the process id fields.
        if (projectXml.getProcessId() != null) {
            result.setProfileId(projectXml.getProcessId());
        }
        if (projectXml.getProjectId() != null) {
            result.setProjectId(projectXml.getProjectId());
        }
        if (projectXml.getProcessId() != null) {
            result.setProcessId(projectXml.getProcessId());
        }
        
        return result;
    }

    /**
     * Same as the XML-only overload, except the plan comes from the authoritative, locking resolve
     * for the given build life. Artifact set ids are taken from the life's project instead of the
     * XML process id.
     */
    public ProjectConfig getProjectConfig(Project projectXml, CodestationCompatibleBuildLife buildLife) throws Exception {
        ProjectConfig result = new ProjectConfig();
        result.setArtifactSetConfigs(
            translateXmlToArtifactSetConfigs(projectXml, buildLife.getCodestationProject()));
        DependencyPlan depPlan = getDependencyPlan(projectXml, buildLife);
        if (depPlan.isFail()) {
            throw new Exception(depPlan.getConflictMessage());
        }
        result.setDependencyConfigs(depPlan.getDependenciesToTransfer());
        
        result.setProjectName(projectXml.getName());
        if (projectXml.getProcessId() != null) {
            result.setProfileId(projectXml.getProcessId());
        }
        if (projectXml.getProjectId() != null) {
            result.setProjectId(projectXml.getProjectId());
        }
        if (projectXml.getProcessId() != null) {
            result.setProcessId(projectXml.getProcessId());
        }
        
        // Only a project build life has a profile whose trigger dependencies can be synced to the
        // file-based plan. This runs after the plan succeeded, so a failing plan throws before any
        // Dependency is changed.
        if (buildLife instanceof BuildLife) {
            BuildProfile profile = ((BuildLife) buildLife).getProfile();
            createTriggerDependenciesFromFile(profile, depPlan);
        }
        
        return result;
    }
    
    /**
     * This will add Anthill Dependencies based on the File Dependencies if trigger only is enabled and the
     * Codestation Dependency Trigger Type is either PULL or PUSH. It will perform a limited clean up of
     * existing dependencies.
     * 
     * @param profile The profile to have the dependencies associated with it.
     * @param depPlan The depPlan containing dependencies based on files.
     * @throws Exception
     */
    private void createTriggerDependenciesFromFile(BuildProfile profile, DependencyPlan depPlan) throws Exception {
        // Nothing changes unless the profile is trigger-only and the server's file dependency
        // trigger type is push or pull. Any other trigger type leaves the profile's dependencies
        // untouched.
        if (profile.isTriggerOnlyDependencies()) {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            //check Dep Trigger type
            DependencyTriggerType fileDepTriggerType = settings.getFileDependencyTriggerType();
            if (fileDepTriggerType.isPush() || fileDepTriggerType.isPull()) {
                // Dependencies on a CodestationProject are removed outright. Every other
                // Dependency is cast to AnthillProject and indexed by its target profile, so the
                // loop below can reclaim the ones the plan still needs; whatever stays in the map
                // is deleted afterwards.
                Dependency[] currentDeps = profile.getDependencyArray();
                HashMap<BuildProfile, Dependency> profile2depMap = new HashMap<BuildProfile, Dependency>();
                for (Dependency currentDep : currentDeps) {
                    if (currentDep.getDependency() instanceof CodestationProject) {
                        profile.removeDependency(currentDep);
                    }
                    else {
                        AnthillProject depProject = (AnthillProject) currentDep.getDependency();
                        profile2depMap.put(depProject.getBuildProfile(), currentDep);
                    }
                }
                
                // Each planned dependency on a project build life claims its existing Dependency
                // by removing it from the map, or gets a newly stored one. Either way its trigger
                // type is set to the server setting and its set-to-directory mappings are cleared.
                // Planned CodestationBuildLife entries are skipped here.
                for (DependencyConfig depConfig : depPlan.getDependenciesToTransfer()) {
                    CodestationCompatibleBuildLife depBuildLife = depConfig.getBuildLife();
                    if (depBuildLife instanceof BuildLife) {
                        BuildProfile depProfile = ((BuildLife) depBuildLife).getProfile();
                        Dependency dependency = profile2depMap.remove(depProfile);
                        
                        if (dependency == null) {
                            dependency = Dependency.createDependency(new AnthillProject(profile),
                                new AnthillProject(depProfile));
                            dependency.store();
                            log.debug("Adding Dependency " + depProfile.getName() + " for profile dependencies.");
                        }
                        dependency.setTriggerType(fileDepTriggerType);
                        dependency.clearAllSet2Dir();
                        log.debug("Keeping Dependency " + dependency.getDependency().getName()
                            + " for profile dependencies.");
                    }
                }
                //Clean up
                for (Dependency dependencyToRemove : profile2depMap.values()) {
                    // Entries still in the map matched no planned dependency. Each is detached
                    // from the profile, the profile is marked dirty so the change is saved, and
                    // the Dependency itself is deleted.
                    log.debug("Removing Dependency " + dependencyToRemove.getDependency().getName()
                        + " for profile dependencies.");
                    profile.removeDependency(dependencyToRemove);
                    profile.setDirty();
                    dependencyToRemove.delete();
                }
                // One commit makes the removals, the new dependencies and the trigger type changes
                // durable together at the end of the sync.
                UnitOfWork.getCurrent().commit();
            }
        }
    }
    
    /**
     * Reads whether every conflict, including alignment conflicts, should be reported. If the
     * server settings cannot be restored, the error is logged and true is returned, so detection
     * falls back to the broader mode instead of failing the caller.
     */
    private boolean isDependencyConflictDetectionAll() {
        boolean includeAlignmentConflicts = true;
        try {
            includeAlignmentConflicts =
                    ServerSettingsFactory.getInstance().restore().isDependencyConflictDetectionAll();
        }
        catch (Exception e) {
            log.error("Error retrieving dependency conflict server setting: " + e.getMessage());
        }
        return includeAlignmentConflicts;
    }
    
    /**
     * Computes the plan from the life's stored dependency lives. For a project build life it uses
     * the profile's conflict strategy, and FAIL otherwise.
     */
    public DependencyPlan getDependencyPlan(CodestationCompatibleBuildLife buildLife) throws Exception {
        return generateDependencyPlan(buildLife, isDependencyConflictDetectionAll());
    }
    
    /**
     * Computes the plan for a profile with no build life, picking the most recent matching life
     * for each of the profile's dependencies.
     */
    public DependencyPlan getDependencyPlan(BuildProfile buildProfile) throws Exception {
        return generateDependencyPlan(buildProfile, isDependencyConflictDetectionAll());
    }
    
    /**
     * Resolves an XML-described project without a build life. Each <dependency> is looked up by
     * its criteria, no lock is taken and nothing is stored. The XML must have a <dependencies>
     * element, because its conflict strategy and entries are read directly.
     */
    public DependencyPlan getDependencyPlan(Project projectXml) throws Exception {
        boolean includeConflicts = isDependencyConflictDetectionAll();
        
        if (projectXml == null) {
            throw new IllegalArgumentException("Project XML not found");
        }
        
        // FAIL is the default. Only an explicit FAVOR_NEW or FAVOR_OLD in the XML changes it, and
        // a missing strategy element keeps FAIL.
        BuildProfile.ConflictStratEnum conflictStrategy = BuildProfile.ConflictStratEnum.FAIL;
        DependencyConflictStrategy conflictStrategyXml = projectXml.getDependencies().getConflictStrategy();
        if (conflictStrategyXml != null && DependencyConflictStrategy.FAVOR_NEW.equals(conflictStrategyXml)) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_NEW;
        }
        else if (conflictStrategyXml != null && DependencyConflictStrategy.FAVOR_OLD.equals(conflictStrategyXml)) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_OLD;
        }
        
        //Step 1 get the xml depdency build lives and artifact sets
        List<Object[]> transitiveDeps = new ArrayList<Object[]>();
        Map<CodestationCompatibleBuildLife, DependencyConfig> life2Config =
            new HashMap<CodestationCompatibleBuildLife, DependencyConfig>();
        // life2Config is keyed by build life, so two <dependency> entries that resolve to the same
        // life share one depth-1 config and their deliveries merge into it.
        for (com.torrotix.ubuild.codestation.xml.Dependency depXml : projectXml.getDependencies().getDependency()) {
            CodestationCompatibleBuildLife depBuildLife;
            DependencyConfig depConfig;
            if (depXml.getProject() != null) {
                // The profile lookup throws rather than returning null when the XML names no
                // existing profile. A null life here therefore means no life matched the criteria.
                BuildProfile profile = getBuildProfileForProjectInfo(depXml.getProject());
                depBuildLife = getBuildLifeForProfileAndCriteria(profile, depXml.getCriteria());
                
                // Make sure we found a build life
                if (depBuildLife == null) {
                    String projectName = profile == null ? "unknown <project>"
                                                         : profile.getProjectAndWorkflowName();
                    throw new Exception("Build Life not found for dependency on " + projectName);
                }
                
                // Obtain the dependency config for this life
                depConfig = getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
            }
            else if (depXml.getCsProject() != null) {
                // A <cs-project> is resolved by project id or name, and its life by the criteria.
                // The criteria lookup for these lives does not take a label.
                CodestationProject csProject =
                    getCodestationProjectForCodestationProjectInfo(depXml.getCsProject());
                depBuildLife =
                    getCodestationBuildLifeForProjectAndCriteria(csProject, depXml.getCriteria());
                
                // Make sure we found a build life
                if (depBuildLife == null) {
                    String name = csProject != null ? csProject.getName() : "unknown <cs-project>";
                    throw new Exception("Build Life not found for dependency on " + name);
                }
                
                // Obtain the dependency config for this life
                depConfig = getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
            }
            else {
                // An entry with neither child aborts the whole plan rather than being skipped.
                throw new Exception("A <dependency> does not contain either a <project> or a <cs-project>");
            }
            
            // Each <delivery> names an artifact set of the dependency's project, and an unknown
            // set name throws. A missing transitive attribute counts as false.
            for (DependencyDelivery deliveryXml : depXml.getDelivery()) {
                String artifactSetName = deliveryXml.getArtifactSet();
                ArtifactSet artifactSet =
                    (ArtifactSet) depBuildLife.getCodestationProject().getArtifactSet(artifactSetName);
                if (artifactSet == null) {
                    throw new Exception("Artifact set " + artifactSetName + " not found");
                }
                
                // Check for transitive dependency
                boolean isTransitive = deliveryXml.isTransitive() != null ? deliveryXml.isTransitive() : false;
                depConfig.setArtifactSetTransitive(artifactSetName, isTransitive);
                
                // Obtain the dependency map entry for this artifact set
                DependencyMapEntry depMapEntry =
                    getOrCreateDependencyMapEntry(depConfig, depBuildLife, artifactSet);
                
                // Add each dir to the map entry;
                for (String directory : deliveryXml.getDirectory()) {
                    depMapEntry.addDir(directory);
                }
                    
                // Transitive and build life based? Save for check for further dependencies
                if (isTransitive && depXml.getProject() != null) {
                    // Only profile-based dependencies are saved for the transitive pass, which
                    // casts each saved life to BuildLife. The array holds life, set and delivery
                    // in that order, and that pass reads them by index.
                    transitiveDeps.add(new Object[] { depBuildLife, artifactSet, deliveryXml });
                }
            }
        }
        
        //Add transitive dependencies to map entries
        createDependencyMapEntriesFromTransitiveDependencies(transitiveDeps, life2Config, includeConflicts);
        
        //Step 2 Handle conflict resolution...
        DependencyConfig[] depConfigs = life2Config.values().toArray(new DependencyConfig[0]);
        // Conflicts are collapsed before the plan is built, so configs for the same project or
        // profile become one and the overridden life ids are recorded. generateDependencyPlan then
        // reports those as a failure or a warning depending on the strategy.
        depConfigs = resolveDependencyConflicts(conflictStrategy, depConfigs);

        return generateDependencyPlan(depConfigs, conflictStrategy, includeConflicts);
    }

    /**
     * For each saved transitive delivery, finds the dependency life's own dependencies for the
     * same artifact set and merges them into life2Config at depth 2. They are delivered into the
     * directories of the top-level <delivery>. The local cache keeps configs from being recomputed
     * when several deliveries refer to one life.
     */
    private void createDependencyMapEntriesFromTransitiveDependencies(List<Object[]> transitiveDeps,
            Map<CodestationCompatibleBuildLife, DependencyConfig> life2Config, boolean includeConflicts)
            throws Exception {
        boolean traceEnabled = log.isTraceEnabled();
        Map<BuildLife, DependencyConfig[]> buildLifeDepCache = new HashMap<BuildLife, DependencyConfig[]>();
        for (Object[] transitiveDep : transitiveDeps) {
            BuildLife depBuildLife = (BuildLife) transitiveDep[0];
            String setName = ((ArtifactSet) transitiveDep[1]).getName();
            if (traceEnabled) {
                log.trace("Processing transitive dependency of build life " + depBuildLife.getId() + ", set " + setName);
            }
            DependencyDelivery deliveryXml = (DependencyDelivery) transitiveDep[2];
            
            // Does the dependency have a persistent dependency plan stored?
            PersistentDependencyPlan transitiveDepPlan =
                    getOrCreateBuildLifePersistentDependencyPlan(depBuildLife);
            // The plan lookup above may compute and store a plan for the dependency life and
            // commit the unit of work. A transitive-enabled stored plan has its recorded resolves
            // reused; otherwise the configuration branch recomputes them from the life's stored
            // dependency lives.
            if (transitiveDepPlan.isTransitiveEnabled()) {
                if (traceEnabled) {
                    log.trace("Dependency has a transitive dependency plan stored, using it...");
                }
                for (PersistentDependencyPlanArtifactResolve depResolve
                        : transitiveDepPlan.getResolvesToTransfer()) {
                    if (traceEnabled) {
                        log.trace("Examining resolve " + depResolve);
                    }
                    // Only resolves that are marked transitive and belong to the same set name are
                    // carried up. A resolve marked skip becomes a config that should not resolve.
                    if (depResolve.isTransitive() && setName.equals(depResolve.getSet().getName())) {
                        if (traceEnabled) {
                            log.trace("Adding resolve as transitive dependency config...");
                        }
                        // Obtain the dependency config for this life
                        CodestationCompatibleBuildLife transitiveBuildLife = depResolve.getLife();
                        ArtifactSet artifactSet =
                            (ArtifactSet) transitiveBuildLife.getCodestationProject().getArtifactSet(setName);
                        // Depth 2 and shouldResolve apply only if this call creates the config. A
                        // life already present as a direct dependency keeps depth 1 and its own
                        // resolve flag.
                        DependencyConfig transitiveDepConfig = getOrCreateDependencyConfig(
                            life2Config, transitiveBuildLife, 2, !depResolve.isDoSkip());    
                        
                        // Only mark the config transitive when it lies below the top level
                        if (transitiveDepConfig.getDepth() > 1) {
                            transitiveDepConfig.setTransitive(true);
                        }
                        transitiveDepConfig.setArtifactSetTransitive(setName, true);
                        
                        // Obtain the dependency map entry for this artifact set
                        DependencyMapEntry depMapEntry =
                            getOrCreateDependencyMapEntry(transitiveDepConfig,
                                transitiveBuildLife, artifactSet);
                        
                        // Add each dir to the map entry;
                        for (String directory : deliveryXml.getDirectory()) {
                            depMapEntry.addDir(directory);
                        }
                    }
                }
            }
            else {
                if (traceEnabled) {
                    log.trace("Dependency does not have a transitive dependency plan stored, using configuration...");
                }
                // Keyed by the dependency life, so several transitive deliveries from the same
                // life walk its dependencies only once per call.
                DependencyConfig[] depDepConfigs = buildLifeDepCache.get(depBuildLife);
                if (depDepConfigs == null) {
                    // includeConflicts is passed as the alignment-conflict flag. With full
                    // detection the recomputed configs include non-resolving ones, and their
                    // isShouldResolve value becomes the resolve flag of any config created from
                    // them.
                    depDepConfigs = getDependencyConfigs(depBuildLife.getCodestationProject(),
                                                         depBuildLife,
                                                         depBuildLife.getDependencyBuildLifeArray(),
                                                         includeConflicts);
                    buildLifeDepCache.put(depBuildLife, depDepConfigs);
                }
                if (traceEnabled) {
                    log.trace("Dependency has " + depDepConfigs.length + " dependency configs");
                }
                for (DependencyConfig depDepConfig : depDepConfigs) {
                    // Unlike the stored-plan branch, this branch never marks the config itself
                    // transitive, only its artifact set.
                    if (depDepConfig.isArtifactSetTransitive(setName)) {
                        // Obtain the dependency config for this life
                        CodestationCompatibleBuildLife transitiveBuildLife = depDepConfig.getBuildLife();
                        ArtifactSet artifactSet =
                            (ArtifactSet) transitiveBuildLife.getCodestationProject().getArtifactSet(setName);
                        DependencyConfig transitiveDepConfig =
                            getOrCreateDependencyConfig(life2Config, transitiveBuildLife, 2,
                                                        depDepConfig.isShouldResolve());    
                        transitiveDepConfig.setArtifactSetTransitive(setName, true);
                        
                        // Obtain the dependency map entry for this artifact set
                        DependencyMapEntry depMapEntry =
                            getOrCreateDependencyMapEntry(transitiveDepConfig,
                                transitiveBuildLife, artifactSet);
                        
                        // Add each dir to the map entry;
                        for (String directory : deliveryXml.getDirectory()) {
                            depMapEntry.addDir(directory);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Authoritative XML resolve for a project build life. It takes a lock on the life, reuses its
     * stored dependency lives or else looks them up by criteria and records them, builds the plan,
     * and stores a PersistentDependencyPlan when the life has none. Everything is committed before
     * the lock is released.
     */
    public DependencyPlan getDependencyPlan(Project projectXml, CodestationCompatibleBuildLife ccbl)
        throws Exception {
        if (!(ccbl instanceof BuildLife)) {
            throw new IllegalArgumentException(
                "Build life must be a project build life to use Project XML.");
        }
        
        BuildLife buildLife = (BuildLife) ccbl;
        boolean includeConflicts = isDependencyConflictDetectionAll();
        
        if (projectXml == null) {
            throw new IllegalArgumentException("Project XML not found");
        }
        
        BuildProfile.ConflictStratEnum conflictStrategy = BuildProfile.ConflictStratEnum.FAIL;
        DependencyConflictStrategy conflictStrategyXml = projectXml.getDependencies().getConflictStrategy();
        if (conflictStrategyXml != null && DependencyConflictStrategy.FAVOR_NEW.equals(conflictStrategyXml)) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_NEW;
        }
        else if (conflictStrategyXml != null && DependencyConflictStrategy.FAVOR_OLD.equals(conflictStrategyXml)) {
            conflictStrategy = BuildProfile.ConflictStratEnum.FAVOR_OLD;
        }
        
        //Step 1 get the xml depdency build lives and artifact sets
        List<Object[]> transitiveDeps = new ArrayList<Object[]>();
        Map<CodestationCompatibleBuildLife, DependencyConfig> life2Config =
            new HashMap<CodestationCompatibleBuildLife, DependencyConfig>();
        
        PersistentDependencyPlan depPlan = buildLife.getDependencyPlan();
        // A write lock is taken when no plan with resolves is stored yet, because this call may
        // then record dependencies and a plan. A plan that already has resolves needs only a read
        // lock. Example: a new build life with no plan gives obtainWriteLock true.
        boolean obtainWriteLock = depPlan == null || depPlan.getResolvesToTransfer().size() == 0;
        // depsSaved picks between reusing the life's recorded dependency lives and looking new
        // ones up by the XML criteria.
        boolean depsSaved = buildLife.getDependencyBuildLifeArray().length > 0;

        // The write-lock case is allowed only for the build user, so recording dependencies
        // happens only as part of a build; other users get an exception before any lock is taken.
        if (obtainWriteLock && !UnitOfWork.getCurrent().getUser().isUBuild()) {
            throw new Exception("Authoritative dependency resolve can only be performed as part of a build.");
        }
        
        CodestationFileAccess codestation = new CodestationFileAccess();
        // A random UUID gives this call its own lock owner. The same acquirer is passed to
        // releaseLock in the finally block.
        CodestationClientAcquirer acquirer =
            new CodestationClientAcquirer(UUID.randomUUID());
        // A failed acquire throws before the try block, so no release is attempted for a lock that
        // was never held.
        if (!codestation.tryAcquireLock(acquirer, ccbl, obtainWriteLock)) {
            throw new Exception("Could not acquire a lock on the build life");
        }
        
        try {
            // Each XML <dependency> element maps to the life chosen in the first phase, so the
            // second phase reads back exactly that life without repeating lookups.
            Map<com.torrotix.ubuild.codestation.xml.Dependency, CodestationCompatibleBuildLife> depXmlCache =
                new HashMap<com.torrotix.ubuild.codestation.xml.Dependency, CodestationCompatibleBuildLife>();

            // Are persisted dependencies available?
            if (depsSaved) {
                // Obtain a cache of project/the persisted build life for it
                Map<CodestationCompatibleProject, CodestationCompatibleBuildLife> project2depBuildLifeCache =
                    new HashMap<CodestationCompatibleProject, CodestationCompatibleBuildLife>();
                // Keyed by project. If two recorded lives share a project, the later one in the
                // array wins.
                for (CodestationCompatibleBuildLife depBuildLife : buildLife.getDependencyBuildLifeArray()) {
                    project2depBuildLifeCache.put(depBuildLife.getCodestationProject(), depBuildLife);
                }
                
                // Build a list of build life dependencies for the xml
                // Also create a config per dependency
                for (com.torrotix.ubuild.codestation.xml.Dependency depXml : projectXml.getDependencies().getDependency()) {
                    CodestationCompatibleBuildLife depBuildLife;
                    if (depXml.getProject() != null) {
                        BuildProfile profile = getBuildProfileForProjectInfo(depXml.getProject());
                        // The lookup relies on equality of a freshly wrapped AnthillProject with
                        // the recorded project keys. The XML criteria are not consulted in this
                        // branch, so the recorded life for that project is used whatever the
                        // criteria ask for.
                        AnthillProject project = new AnthillProject(profile);
                        depBuildLife = project2depBuildLifeCache.get(project);
    
                        // Make sure we found a build life
                        if (depBuildLife == null) {
                            String projectName = profile == null ? "unknown <project>"
                                                                 : profile.getProjectAndWorkflowName();
                            throw new Exception("Build Life not found for dependency on " + projectName);
                        }
                        
                        // Store for second phase
                        depXmlCache.put(depXml, depBuildLife);
                        
                        // Obtain the dependency config for this life
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else if (depXml.getCsProject() != null) {
                        CodestationProject csProject =
                            getCodestationProjectForCodestationProjectInfo(depXml.getCsProject());
                        // As with profile dependencies, the recorded life for the project is used
                        // regardless of the XML criteria.
                        depBuildLife = project2depBuildLifeCache.get(csProject);
                        
                        // Make sure we found a build life
                        if (depBuildLife == null) {
                            String name =
                                csProject != null ? csProject.getName() : "unknown <cs-project>";
                            throw new Exception("Build Life not found for dependency on " + name);
                        }
                        
                        // Store for second phase
                        depXmlCache.put(depXml, depBuildLife);
                        
                        // Obtain the dependency config for this life
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else {
                        throw new Exception("A <dependency> does not contain either a <project> or a <cs-project>");
                    }
                }
            }
            else {
                // No persisted dependencies

                // Build a list of build life dependencies for the xml
                // Also create a config per dependency
                // Also persist the dependencies
                for (com.torrotix.ubuild.codestation.xml.Dependency depXml : projectXml.getDependencies().getDependency()) {
                    CodestationCompatibleBuildLife depBuildLife;
                    if (depXml.getProject() != null) {
                        BuildProfile profile = getBuildProfileForProjectInfo(depXml.getProject());
                        // Unlike the saved branch, these lookups honour the XML criteria, because
                        // no recorded lives exist yet to pin the choice.
                        depBuildLife = getBuildLifeForProfileAndCriteria(profile, depXml.getCriteria());
                        
                        // Make sure we found a build life
                        if (depBuildLife == null) {
                            String projectName = profile == null ? "unknown <project>"
                                                                 : profile.getProjectAndWorkflowName();
                            throw new Exception("Build Life not found for dependency on " + projectName);
                        }
                        
                        // Store for second phase
                        depXmlCache.put(depXml, depBuildLife);
                        
                        // Obtain the dependency config for this life
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else if (depXml.getCsProject() != null) {
                        CodestationProject csProject =
                            getCodestationProjectForCodestationProjectInfo(depXml.getCsProject());
                        depBuildLife =
                            getCodestationBuildLifeForProjectAndCriteria(csProject, depXml.getCriteria());
                        
                        // Make sure we found a build life
                        if (depBuildLife == null) {
                            String name =
                                csProject != null ? csProject.getName() : "unknown <cs-project>";
                            throw new Exception("Build Life not found for dependency on " + name);
                        }
                        
                        // Store for second phase
                        depXmlCache.put(depXml, depBuildLife);
                        
                        // Obtain the dependency config for this life
                        getOrCreateDependencyConfig(life2Config, depBuildLife, 1, true);
                    }
                    else {
                        throw new Exception("A <dependency> does not contain either a <project> or a <cs-project>");
                    }
                    
                    // Persist the dependency
                    buildLife.addDependencyBuildLife(depBuildLife);
                }
            }

            // Add artifact sets and handle transitives
            for (com.torrotix.ubuild.codestation.xml.Dependency depXml : projectXml.getDependencies().getDependency()) {
                // The first phase put every <dependency> into depXmlCache or threw, so both
                // lookups here find an entry.
                CodestationCompatibleBuildLife depBuildLife = depXmlCache.get(depXml);
                DependencyConfig depConfig = life2Config.get(depBuildLife);
                
                // Add each requested artifact set
                for (DependencyDelivery deliveryXml : depXml.getDelivery()) {
                    String artifactSetName = deliveryXml.getArtifactSet();
                    ArtifactSet artifactSet =
                        (ArtifactSet) depBuildLife.getCodestationProject().getArtifactSet(artifactSetName);
                    if (artifactSet == null) {
                        throw new Exception("Artifact set " + artifactSetName + " not found");
                    }
                    
                    // Check for transitive dependency
                    boolean isTransitive = deliveryXml.isTransitive() != null ? deliveryXml.isTransitive() : false;
                    // Same delivery handling as the lock-free XML overload: unknown sets throw,
                    // transitive defaults to false, and directories accumulate per set.
                    depConfig.setArtifactSetTransitive(artifactSetName, isTransitive);
                    
                    // Obtain the dependency map entry for this artifact set
                    DependencyMapEntry depMapEntry =
                        getOrCreateDependencyMapEntry(depConfig, depBuildLife, artifactSet);
                    
                    // Add each dir to the map entry;
                    for (String directory : deliveryXml.getDirectory()) {
                        depMapEntry.addDir(directory);
                    }
                    
                    // Transitive and build life based? Save for check for further dependencies
                    if (isTransitive && depXml.getProject() != null) {
                        transitiveDeps.add(new Object[] { depBuildLife, artifactSet, deliveryXml });
                    }
                }
            }
            
            //Add transitive dependencies to map entries
            createDependencyMapEntriesFromTransitiveDependencies(
                transitiveDeps, life2Config, includeConflicts);
            
            //Step 2 Handle conflict resolution...
            DependencyConfig[] depConfigs = life2Config.values().toArray(new DependencyConfig[0]);
            // Duplicates per project or profile are collapsed before the plan is built, under the
            // strategy from the XML.
            depConfigs = resolveDependencyConflicts(conflictStrategy, depConfigs);
    
            DependencyPlan plan = generateDependencyPlan(depConfigs, conflictStrategy, includeConflicts);
            
            // A plan that is already stored is kept as it is. Only a life with no plan stores this
            // one, and that happens before the life itself is stored, so the life can reference
            // the plan.
            if (depPlan == null) {
                log.debug("No persistent dependency plan found for build life " + buildLife.getId());
                depPlan = new PersistentDependencyPlan(plan, true);
                log.debug("Created persistent dependency plan for build life " + buildLife.getId());
                depPlan.store();
                buildLife.setDependencyPlan(depPlan);
            }
            
            // The life is stored even when a plan already existed, so dependency lives recorded in
            // this call are saved. The commit happens inside the try, before the lock is released.
            buildLife.store();
            UnitOfWork.getCurrent().commit();
            
            log.debug("Returning persistent dependency plan " + depPlan.getId());
            return plan;
        }
        finally {
            // Runs on success and on any exception after the lock was acquired, so the life is
            // never left locked by this call.
            codestation.releaseLock(acquirer, ccbl);
        }
    }
    
        /**
         * Returns the config's entry for the set, creating it on first request. A new entry takes
         * its last-modified date from the latest change set in the life's repository, or gets none
         * when the repository has no change sets. The repository is always closed, and the entry
         * is added to the config only after the read succeeded.
         */
        private DependencyMapEntry getOrCreateDependencyMapEntry(DependencyConfig depConfig,
            CodestationCompatibleBuildLife buildLife,
            CodestationCompatibleArtifactSet artifactSet)
            throws Exception {
        DependencyMapEntry depMapEntry;
        String setName = artifactSet.getName();
        depMapEntry = depConfig.getEntryForArtifactSet(setName);
        if (depMapEntry == null) {
            depMapEntry = new DependencyMapEntry(artifactSet.getName());
            Repository repository = buildLife.getCodestationRepository();
            try {
                ChangeSet changeSet = repository.getLatestChangeSet();
                if (changeSet != null) {
                    depMapEntry.setLastModified(changeSet.getCreatedDate());
                }
                depConfig.addEntry(depMapEntry);
            }
            finally {
                repository.close();
            }
            
        }
        return depMapEntry;
    }

    /**
     * Looks up or creates the config for a build life in the given map. Depth and shouldResolve
     * apply only on creation, so the first caller wins: a life first seen as a direct dependency
     * at depth 1 stays at depth 1 when reached again transitively.
     */
    private DependencyConfig getOrCreateDependencyConfig(
            Map<CodestationCompatibleBuildLife, DependencyConfig> cache,
            CodestationCompatibleBuildLife buildLife, int depth, boolean shouldResolve) {
        DependencyConfig depConfig = cache.get(buildLife);
        if (depConfig == null) {
            depConfig = createEmptyDepConfigForLife(buildLife);
            if (buildLife instanceof BuildLife) {
                BuildProfile profile = ((BuildLife) buildLife).getProfile();
                // Replaces the name set by createEmptyDepConfigForLife with the combined
                // project-and-workflow name for project build lives, and records the profile id as
                // the process id.
                depConfig.setProjectName(profile.getProjectAndWorkflowName());
                depConfig.setProcessId(profile.getId());
            }
            else if (buildLife instanceof CodestationBuildLife) {
                depConfig.setProjectName(buildLife.getCodestationProject().getName());
                depConfig.setCodestationProjectId(buildLife.getCodestationProject().getId());
            }
            depConfig.setDepth(depth);
            depConfig.setShouldResolve(shouldResolve);
            
            depConfig.setBuildLifeId(buildLife.getId());
            depConfig.setCreationTime(buildLife.getStartDate().getTime());
            cache.put(buildLife, depConfig);
        }
        return depConfig;
    }

    /**
     * Returns the life's stored plan, creating and committing one when it is missing. The plan is
     * checked again on the life returned by lockAndReload, so a plan present after the reload is
     * reused rather than replaced.
     */
    private PersistentDependencyPlan getOrCreateBuildLifePersistentDependencyPlan
        (BuildLife buildLife) throws Exception {
        PersistentDependencyPlan pplan = buildLife.getDependencyPlan();
        if (pplan == null) {
            try {
                // Lock the dependency
                UnitOfWork uow = UnitOfWork.getCurrent();
                buildLife = uow.lockAndReload(buildLife);
                pplan = buildLife.getDependencyPlan();
                if (pplan == null) {
                    // Create a dependency and associate it with the build life if one does not exist
                    DependencyPlan plan = CodestationServer.getInstance().getDependencyPlan(buildLife);
                    pplan = new PersistentDependencyPlan(plan, true);
                    buildLife.setDependencyPlan(pplan);
                    pplan.store();
                }
                // Remember to commit
                uow.commit();
            }
            catch (PersistenceException e) {
                // Persistence failures during lock, store or commit are rethrown wrapped, keeping
                // the cause.
                throw new Exception(e);
            }
        }
        return pplan;
    }
    
    /**
     * Determines the dependency configs of a build life from its stored dependency build lives,
     * resolving conflicts with the profile's strategy for project build lives.
     * 
     * @param buildLife
     * @param includeAlignmentConflicts
     * @return the dependency configs of the build life
     * @throws Exception
     */
    private DependencyConfig[] getDependencyConfigs(CodestationCompatibleBuildLife buildLife, boolean includeAlignmentConflicts) throws Exception {
        // Computes configs from the dependency lives recorded on a build life. A null life throws
        // IllegalArgumentException before anything is read.
        if (buildLife == null) {
            throw new IllegalArgumentException("BuildLife not found");
        }
        CodestationCompatibleBuildLife[] dependLives = buildLife.getDependencyBuildLifeArray();
        
        // Fails before any walk when a required Dependency, one not marked ignore-if-not-found,
        // has no recorded life for its project.
        assertDependenciesSatisfied(buildLife, dependLives);
        DependencyConfig[] result = null;
        try {
            result = getDependencyConfigs(buildLife.getCodestationProject(), buildLife, dependLives, includeAlignmentConflicts);
        }
        catch (IOException ioe) {
            // The walk reports all failures as IOException, and they are rewrapped here as a plain
            // Exception.
            throw new Exception(ioe);
        }
        
        // Only a project build life has a profile with a conflict strategy. Configs for a
        // CodestationBuildLife are returned without conflict resolution here, and
        // generateDependencyPlan still reports any conflicts they carry.
        if (buildLife instanceof BuildLife) {
            BuildLife myLife = (BuildLife) buildLife;
            BuildProfile.ConflictStratEnum conflictStrat = myLife.getProfile().getDependencyConflictStrategy();
            result = resolveDependencyConflicts(conflictStrat, result);
        }

        return result;
    }
    
    /**
     * includeAlignmentConflicts is not used here. The profile path goes through getProjectConfig,
     * which always walks with alignment detection on and then drops configs that have no dirs or
     * should not resolve.
     */
    private DependencyConfig[] getDependencyConfigs(BuildProfile profile, boolean includeAlignmentConflicts)
            throws Exception {
        DependencyConfig[] result = new DependencyConfig[0];
        
        AnthillProject project = new AnthillProject(profile);
        ProjectConfig config = getProjectConfig(project);
        result = config.getDependencyConfigs();
        return result;
    }
    
    /**
     * Rebuilds one config per build life from a stored plan's resolves. A failed plan throws with
     * its stored conflict message. Example: two resolves for the same life and set with
     * directories "lib" and "" give one entry with dirs lib and ".".
     */
    private DependencyConfig[] translatePersistentDependencyPlanToDependencyConfigs(PersistentDependencyPlan pplan) throws Exception {
        if (pplan == null) {
            throw new IllegalArgumentException("Dependency Plan not found");
        }
        
        if (pplan.isFail()) {
            String conflictMessage = pplan.getConflictMessage();
            throw new Exception("Conflicts of dependencies caused failure:\n" + conflictMessage);
        }
        
        Map<CodestationCompatibleBuildLife, DependencyConfig> map = new java.util.HashMap<CodestationCompatibleBuildLife, DependencyConfig>();
        
        for (PersistentDependencyPlanArtifactResolve resolve : pplan.getResolvesToTransfer()) {
            DependencyConfig config;
            CodestationCompatibleBuildLife depLife = resolve.getLife();
            ArtifactSet artifactSet = resolve.getSet();
            String directory = resolve.getDirectory();
            if (directory == null || directory.length() == 0) {
                directory = ".";
            }
            boolean skip = resolve.isDoSkip();
            
            config = map.get(depLife);
            if (config == null) {
                config = createEmptyDepConfigForLife(depLife);
                map.put(depLife, config);
            }
            
            // The last resolve read for a life decides shouldResolve, so a life with mixed skip
            // flags ends up with whichever came last.
            config.setShouldResolve(!skip);
            
            // As in getOrCreateDependencyMapEntry, a new entry gets the latest change set date,
            // the repository is always closed, and the entry joins the config only after a
            // successful read.
            DependencyMapEntry e = config.getEntryForArtifactSet(artifactSet.getName());
            if (e == null) {
                e = new DependencyMapEntry(artifactSet.getName());

                // set last modified
                Repository repository = depLife.getCodestationRepository();
                try {
                    ChangeSet changeSet = repository.getLatestChangeSet();
                    if (changeSet != null) {
                        e.setLastModified(changeSet.getCreatedDate());
                    }
                    config.addEntry(e);
                }
                finally {
                    repository.close();
                }
            }
            
            e.addDir(directory);
        }
        
        return map.values().toArray(new DependencyConfig[0]);
    }
    
    /**
     * Each <delivery> in <deliverables> becomes an ArtifactSetConfig, and without <deliverables>
     * the result is empty. The owning id is the given project's id when a project is passed, else
     * the XML process id.
     */
    private ArtifactSetConfig[] translateXmlToArtifactSetConfigs(Project projectXml, CodestationCompatibleProject project) {
        java.util.List<ArtifactSetConfig> configList = new java.util.ArrayList<ArtifactSetConfig>();
        Deliverables deliverablesXml = projectXml.getDeliverables();
        if (deliverablesXml != null) {
            for (ArtifactDelivery delivery : deliverablesXml.getDelivery()) {
                ArtifactSetConfig config = new ArtifactSetConfig();
                config.setBaseDirectory(delivery.getDirectory());
                config.setSetName(delivery.getArtifactSet());
                config.setTargetDirectory(delivery.getOffset());
                config.setIncludes(delivery.getInclude().toArray(new String[0]));
                config.setExcludes(delivery.getExclude().toArray(new String[0]));
                if (project != null) {
                    config.setBuildProfileId(project.getId());
                }
                else {
                    config.setBuildProfileId(projectXml.getProcessId());
                }
                configList.add(config);
            }
        }
        return configList.toArray(new ArtifactSetConfig[configList.size()]);
    }
    
    /**
     * Only projects implementing WithAnthillDependencies have dependencies; any other project
     * yields an empty array. Each Dependency must resolve to a life, because a missing one throws
     * whether or not it is marked ignore-if-not-found.
     */
    private DependencyConfig[] getDependencyConfigs(CodestationCompatibleProject project) throws Exception {
        DependencyConfig[] result = null;
        boolean debugEnabled = log.isDebugEnabled();
        if (project instanceof WithAnthillDependencies) {
            WithAnthillDependencies projectWithDependencies = (WithAnthillDependencies)project;
            BuildProfile.ConflictStratEnum conflictStrat = projectWithDependencies.getDependencyConflictStrategy();
            ArrayList<CodestationCompatibleBuildLife> dependLivesList = new ArrayList<CodestationCompatibleBuildLife>();
            
            Dependency[] dependArray = projectWithDependencies.getDependencyArray();
            
            // if no lookup context then create one global
            LookupContext lookupContext = null;
            // A LookupContext is bound only for profile-based projects and only when none is
            // current. An outer caller's context is therefore reused and never unbound here; the
            // finally block unbinds just the one created.
            if (project instanceof AnthillProject) {
                AnthillProject anthillProject = (AnthillProject) project;
                LookupContext previousLookupContext = LookupContext.getCurrent();
                if (previousLookupContext == null) {
                    lookupContext = new LookupContext(anthillProject.getBuildProfile().getProject(),
                        anthillProject.getBuildProfile().getWorkflow());
                    LookupContext.bind(lookupContext);
                }
            }
            
            try {
                for (Dependency depend : dependArray) {
                    if (debugEnabled) {
                        log.debug("Resolving dependency on " + depend.getDependency().getClass().getSimpleName()
                                + " " + depend.getDependency().getName());
                    }
                    
                    CodestationCompatibleBuildLife buildLife = null;
                    // Profile dependencies use the most recent completed life that matches the
                    // Dependency. Every other target is treated as a CodestationProject.
                    if (depend.getDependency() instanceof AnthillProject) {
                        buildLife = findAnthillDependencyBuildLife(depend);
                    }
                    else {
                        buildLife = findCodestationDependencyBuildLife(depend);
                    }
                    
                    if (buildLife == null) {
                        throw new Exception("Did not find build life for Dependency Project: "
                            + depend.getDependency().getName());
                    }
                    else {
                        if (debugEnabled) {
                            log.debug("Found existing dependency build life [" + buildLife.getId() + "], stamp '"
                                + buildLife.getLatestStampValue() + "'");
                        }
                        dependLivesList.add(buildLife);
                    }
                }
            }
            finally {
                if (lookupContext != null) {
                    LookupContext.unbind();
                }
            }

            CodestationCompatibleBuildLife[] dependLives = new CodestationCompatibleBuildLife[dependLivesList.size()];
            dependLivesList.toArray(dependLives);
            
            // The walk runs with alignment detection always on. The non-resolving configs it
            // creates are filtered out before conflict resolution, so they never win a conflict or
            // appear in the result.
            result = getDependencyConfigs(project, null, dependLives, true);
            //  filter out any that we should not resolve
            List<DependencyConfig> resultList = new ArrayList<DependencyConfig>();
            for (DependencyConfig element : result) {
                if (element.isShouldResolve()) {
                    resultList.add(element);
                }
            }
            result = resultList.toArray(new DependencyConfig[resultList.size()]);
            result = resolveDependencyConflicts(conflictStrat, result);
        }
        else {
            result = new DependencyConfig[0];
        }
        
        return result;
    }
    
    /**
     * Uses the Dependency's own criteria through the factory; a null result makes the caller
     * throw.
     */
    private BuildLife findAnthillDependencyBuildLife(Dependency dep) throws PersistenceException {
        return BuildLifeFactory.getInstance().restoreMostRecentCompletedForDependency(dep, null);
    }

    /**
     * With no fixed build life id, each resolved stamp value is tried in order and the first one
     * with a matching most recent life wins. With no stamps, a single null stamp is tried. A fixed
     * id is used only if its life belongs to the dependency's project; otherwise an error is
     * logged and null returned.
     */
    private CodestationBuildLife findCodestationDependencyBuildLife(Dependency dep) throws PersistenceException {
        CodestationBuildLife buildLife = null;
        CodestationProject depCSProj = (CodestationProject) dep.getDependency();
        
        CodestationBuildLifeFactory cblFactory = CodestationBuildLifeFactory.getInstance();
        
        if (dep.getBuildLifeId() == null) {
            Status status = dep.getStatus();
            String[] stampValues = dep.getResolvedStampValues();
            if (stampValues == null || stampValues.length == 0) {
                stampValues = new String[] { null };
            }
            
            for (String stamp : stampValues) {
                buildLife = cblFactory
                    .restoreMostRecentForProjectAndStatusAndStampValue(
                        depCSProj, status, stamp);
                
                if (buildLife != null) {
                    break;
                }
            }
        }
        else {
            CodestationBuildLife csBuildLife = cblFactory.restore(dep.getBuildLifeId());
            // Compares the dependency's project with the restored life's project using equals.
            if (!depCSProj.equals(csBuildLife.getProject())) {
                log.error("Build life defined in the dependency is not of the "
                          + "project specified in the dependency.");
            }
            else {
                buildLife = csBuildLife;
            }
        }
        
        return buildLife;
    }

    /**
     * Only profile-based projects have deliver patterns; any other project gets an empty array.
     * Base directory and patterns go through ParameterResolver, so a LookupContext is bound around
     * the loop when none is current.
     */
    private ArtifactSetConfig[] getArtifactConfigs(CodestationCompatibleProject project, CodestationCompatibleBuildLife buildLife) {
        ArtifactSetConfig[] result = null;
        
        LookupContext lookupContext = createLookupContextIfNeeded(project, buildLife);
        try {
            List<ArtifactSetConfig> resultList = new LinkedList<ArtifactSetConfig>();
            if (project != null && project instanceof AnthillProject) {
                BuildProfile profile = ((AnthillProject)project).getBuildProfile();
                for (ArtifactDeliverPatterns element : profile.getArtifactDeliverPatterns()) {
                    ArtifactSetConfig artifactConfig = new ArtifactSetConfig();
                    artifactConfig.setBuildProfileId(profile.getId());
                    artifactConfig.setSetName(element.getArtifactSet().getName());
                    artifactConfig.setBaseDirectory(ParameterResolver.resolve(element.getBaseDirectory()));
                    artifactConfig.setIncludePattern(ParameterResolver.resolve(element.getArtifactPatternsString()));
                    artifactConfig.setExcludePattern(ParameterResolver.resolve(element.getArtifactExcludePatternsString()));
                    resultList.add(artifactConfig);
                }
                result = new ArtifactSetConfig[resultList.size()];
                resultList.toArray(result);
            }
            else {
                result = new ArtifactSetConfig[0];
            }
        }
        finally {
            if (lookupContext != null) {
                LookupContext.unbind();
            }
        }
        return result;
    }
    
    /**
     * Configs come from the life's recorded dependency lives. A CodestationBuildLife has no
     * profile, so its plan always uses FAIL.
     */
    private DependencyPlan generateDependencyPlan(CodestationCompatibleBuildLife buildLife,
            boolean includeConflicts) throws Exception {
        DependencyConfig[] dependencyConfigs = getDependencyConfigs(buildLife, includeConflicts);
        BuildProfile.ConflictStratEnum conflictStrategy = BuildProfile.ConflictStratEnum.FAIL;
        if (buildLife instanceof BuildLife) {
            conflictStrategy = ((BuildLife)buildLife).getProfile().getDependencyConflictStrategy();
        }
        return generateDependencyPlan(
            dependencyConfigs, conflictStrategy, includeConflicts);
    }
    
    /**
     * Uses the profile's own conflict strategy. Its configs have already been resolved under that
     * strategy inside getProjectConfig.
     */
    private DependencyPlan generateDependencyPlan(BuildProfile profile, boolean includeConflicts)
            throws Exception {
        DependencyConfig[] dependencyConfigs = getDependencyConfigs(profile, includeConflicts);
        BuildProfile.ConflictStratEnum conflictStrategy = profile.getDependencyConflictStrategy();
        return generateDependencyPlan(
            dependencyConfigs, conflictStrategy, includeConflicts);
    }
    
    /**
     * Every config with overridden life ids adds a line to the conflict message: the project name,
     * the winning life, then the overridden ids. Under FAIL the plan fails and nothing is
     * scheduled; any other strategy only warns, and scheduling continues.
     */
    private DependencyPlan generateDependencyPlan(DependencyConfig[] dependencyConfigs,
            BuildProfile.ConflictStratEnum conflictStrategy, boolean includeConflicts) throws Exception {
        DependencyPlan plan = new DependencyPlan();
        
        // check for conflicts
        StringBuilder conflictMessage = new StringBuilder();
        for (DependencyConfig dependencyConfig : dependencyConfigs) {
            String projectName = dependencyConfig.getProjectName();
            Long lifeId = dependencyConfig.getBuildLifeId();
            
            if (dependencyConfig.hasConflictOverrode()) {
                conflictMessage.append(" - conflict of '")
                               .append(projectName)
                               .append("' between build life ")
                               .append(lifeId)
                               .append(" and build life(s) ")
                               .append(dependencyConfig.getConflictOverrodeIdsString())
                               .append("\n");

                if (BuildProfile.ConflictStratEnum.FAIL.equals(conflictStrategy)) {
                    plan.setFail();
                }
                else {
                    plan.setWarn();
                }
            }
        }
        
        // The message is attached only when a conflict was found, so a clean plan keeps no
        // conflict message.
        if (plan.isFail() || plan.isWarn()) {
            plan.setConflictMessage(conflictMessage.toString());
        }
        
        if (!plan.isFail()) {
            // build up the list of copies to make
            for (DependencyConfig depConfig : dependencyConfigs) {
                if (log.isTraceEnabled()) {
                    log.trace("handling depConfig: " + depConfig);
                }

                // make sure the dependency build life can still be restored
                try {
                    // Each life is restored once to confirm it still exists. The factory is chosen
                    // by whether the config carries a codestation project id. A
                    // PersistenceException aborts the whole plan with the life and project named.
                    if (depConfig.getCodestationProjectId() != null) {
                        CodestationBuildLifeFactory.getInstance().restore(
                            depConfig.getBuildLifeId());
                    }
                    else {
                        BuildLifeFactory.getInstance().restore(
                            depConfig.getBuildLifeId());
                    }
                }
                catch (PersistenceException e) {
                    throw new Exception("An error was encountered while retrieving artifacts for build life "
                            + depConfig.getBuildLifeId() + " of project " + depConfig.getProjectName());
                }
                
                // Configs without target directories are neither transferred nor skipped. Those
                // with directories go to the skip list when they should not resolve, so the plan
                // still records them.
                if (depConfig.hasDirsConfigured()) {
                    if (!depConfig.isShouldResolve()) {
                        plan.addDependencyToSkip(depConfig);
                    }
                    else {
                        plan.addDependencyToTransfer(depConfig);
                    }
                }
            }
        }
        
        return plan;
    }

    private void assertDependenciesSatisfied(CodestationCompatibleBuildLife buildLife,
            CodestationCompatibleBuildLife[] dependLives) throws Exception {
        // Only projects with dependencies are checked. Project keys are Handles built from each
        // project, so matching depends on Handle equality rather than on the project objects being
        // the same.
        if (buildLife.getCodestationProject() instanceof WithAnthillDependencies) {
            HashMap<Handle, CodestationCompatibleBuildLife> dependencyProject2Life =
                new HashMap<>();
            for (CodestationCompatibleBuildLife dependLife : dependLives) {
                dependencyProject2Life.put(new Handle((Persistent) dependLife.getCodestationProject()), dependLife);
            }
                
            WithAnthillDependencies withDeps = (WithAnthillDependencies)buildLife.getCodestationProject();
            Dependency[] dependArray = withDeps.getDependencyArray();
            for (Dependency dependency : dependArray) {
                if (!dependency.isIgnoreIfNotFound()) {
                    CodestationCompatibleProject depProject = dependency.getDependency();
                    CodestationCompatibleBuildLife depLife =
                        dependencyProject2Life.get(new Handle((Persistent) depProject));
                    if (depLife == null) {
                        throw new Exception("Did not find required build life for Dependency Project: "
                            + depProject.getName());
                    }
                }
            }
        }
    }
    
    /**
     * Sorts the dependency configs array using a new comparator and a conflict strategy.
     * 
     * @param configs The dependency configs to sort.
     * @param conflictStrat The conflict strategy to override the configured one.
     */
    private void sortDependencyConfigs(DependencyConfig[] configs, BuildProfile.ConflictStratEnum conflictStrat) {
        // Sorts in place. The comparator is built from the given strategy, so the same configs can
        // come out in a different order under FAVOR_NEW and FAVOR_OLD.
        Arrays.sort(configs, new DependencyConfigComparator(conflictStrat));
    }

    /**
     * Sorts and resolves dependency conflicts. The sorting is based on the conflict<br>
     * strategy enum provided as an argument.<br>
     * <br>
     * See the CodestationServer.sortDependencyConfigs method for more details.
     * 
     * @param conflictStrat The conflict strategy to override the configured one.
     * @param configs The dependency configs to resolve.
     * @return The revised dependency array.
     * @see CodestationServer#sortDependencyConfigs(com.torrotix.ubuild.codestation.DependencyConfig[], com.torrotix.ubuild.domain.profile.BuildProfile.ConflictStratEnum)
     */
    private DependencyConfig[] resolveDependencyConflicts(BuildProfile.ConflictStratEnum conflictStrat,
            DependencyConfig[] configs) {
        // Sort the configs using the override conflict strategy comparator
        sortDependencyConfigs(configs, conflictStrat);
        
        // Dumps the sorted order before collapsing, which shows why a given life won a conflict.
        if (log.isDebugEnabled()) {
            log.debug("===============================================================================");
            log.debug("Dependency / Depth / Build Life / Resolve");
            for(DependencyConfig config : configs) {
                log.debug(config.getProjectName() + " / " + config.getDepth() + " / "
                        + config.getBuildLifeId() + " / " + config.isShouldResolve());
            }
            log.debug("===============================================================================");
        }

        // Build a lookup for the items
        Map<String, DependencyConfig> configMap = new HashMap<String, DependencyConfig>();
        // Configs are grouped by codestation project id when set, else by profile id. The prefixes
        // keep equal numeric ids of the two kinds apart. Because the configs were sorted first,
        // the sort order decides which config is met first for each key.
        for (DependencyConfig config : configs) {
            String key = null;
            if (config.getCodestationProjectId() != null) {
                key = "projectId_" + config.getCodestationProjectId();
            }
            else {
                key = "profileId_" + config.getProcessId();
            }
            
            // For a second config with the same key, a resolving depth-1 existing config always
            // stays. Otherwise a resolving newcomer replaces it. Otherwise the existing one stays
            // and records the conflict only if it resolves or full detection is on. The loser
            // never reaches the returned array.
            DependencyConfig existingConfig = configMap.get(key);
            if (existingConfig == null) {
                configMap.put(key, config);
            }
            else {
                // subsequent conflict.
                log.error("Detected a potential conflict for '" + config.getProjectName()
                        + "' between build life " + config.getBuildLifeId()
                        + " and the existing build life " + existingConfig.getBuildLifeId());
                
                // A resolved top level dependency keeps priority and records the conflict.
                if ((existingConfig.getDepth() == 1) && existingConfig.isShouldResolve()) {
                    // Example: existing life 12 at depth 1 resolving, newcomer life 9 at depth 2;
                    // 9 is recorded on 12 and 9 is dropped.
                    existingConfig.addConflictOverrodeId(config.getBuildLifeId());
                }
                else {
                    // The new item has priority unless it should not resolve.
                    if (config.isShouldResolve()) {
                        // priority on the new one
                        config.addConflictOverrodeId(existingConfig.getBuildLifeId());
                        // Ids already recorded on the displaced config carry over, so the winner
                        // lists every life it replaced across repeated conflicts.
                        for (Long overrideId : existingConfig.getConflictOverrodeIds()) {
                            config.addConflictOverrodeId(overrideId);
                        }
                        configMap.put(key, config);
                        // The displaced config is marked not to resolve. It is no longer in the
                        // map, so only callers holding it elsewhere see this flag.
                        existingConfig.setShouldResolve(false);
                    }
                    else if (existingConfig.isShouldResolve() || isDependencyConflictDetectionAll()) {
                        // priority on the old one, record the conflict on it
                        existingConfig.addConflictOverrodeId(config.getBuildLifeId());
                    }
                }
            }
        }

        // Re-sort the remaining configs.
        configs = configMap.values().toArray(new DependencyConfig[configMap.values().size()]);
        // The map loses the sort order, so the survivors are sorted again with the same comparator
        // before they are returned.
        sortDependencyConfigs(configs, conflictStrat);
        
        return configs;
    }
    
    /**
     * Binds a new LookupContext only when none is current and the project is profile-based. It
     * returns the new context so the caller can unbind exactly what was bound, and null means
     * nothing to unbind. A project build life gives a life-based context; otherwise the profile's
     * project and workflow are used.
     */
    private LookupContext createLookupContextIfNeeded(CodestationCompatibleProject project,
        CodestationCompatibleBuildLife buildLife) {
        LookupContext lookupContext = null;
        if (LookupContext.getCurrent() == null && project instanceof AnthillProject) {
            AnthillProject anthillProject = (AnthillProject) project;
            if (buildLife != null && buildLife instanceof BuildLife) {
                lookupContext = new LookupContext((BuildLife) buildLife);
            }
            else {
                BuildProfile profile = anthillProject.getBuildProfile();
                lookupContext = new LookupContext(profile.getProject(), profile.getWorkflow());
            }
            LookupContext.bind(lookupContext);
        }
        return lookupContext;
    }
    
    /**
     * Works in two passes. The first creates a depth-1 config for each top-level life and records,
     * for each artifact set of the matching Dependency, the resolved target dirs, the transitive
     * flag and the latest change set date. The second walks each set downward with
     * addDependencyConfigs at depth 2.
     */
    private DependencyConfig[] getDependencyConfigs(CodestationCompatibleProject project,
            CodestationCompatibleBuildLife buildLife,
            CodestationCompatibleBuildLife[] topLevelDepLives,
            boolean includeAlignmentConflicts)
            throws IOException {
        Map<CodestationCompatibleBuildLife, DependencyConfig> life2Config =
            new HashMap<CodestationCompatibleBuildLife, DependencyConfig>();
        
        int depth = 1;
        
        LookupContext lookupContext = createLookupContextIfNeeded(project, buildLife);
        
        try {
            for (CodestationCompatibleBuildLife depLife : topLevelDepLives) {

                // create config if needed
                DependencyConfig config = life2Config.get(depLife);
                if (config == null) {
                    config = createEmptyDepConfigForLife(depLife);
                    config.setDepth(depth);
                    life2Config.put(depLife, config);
                }
                
                CodestationCompatibleProject depProject = depLife.getCodestationProject();
                Dependency dep = getDependency(project, depProject);
                
                // iterate sets
                CodestationCompatibleArtifactSet[] sets = dep.getArtifactSets();
                for (CodestationCompatibleArtifactSet set : sets) {
                    String setName = set.getName();
                    
                    String[] dirs = dep.getSetDirs(set);
                    // Directory values may hold several lines, and each is resolved against the
                    // bound LookupContext.
                    dirs = ParameterResolver.resolveMultiLine(dirs);
                    // The repository is opened once per set and closed in finally, even if reading
                    // the change set fails.
                    Repository repository = depLife.getCodestationRepository();
                    try {
                        ChangeSet changeSet = repository.getLatestChangeSet();
                        if (changeSet != null) {
                            config.setLastModifiedForArtifactSet(setName, changeSet.getCreatedDate());
                        }
                        config.setArtifactSetTransitive(setName, dep.isSetTransitive(set));
                        config.addArtifactSetDirs(setName, dirs);
                    }
                    finally {
                        repository.close();
                    }
                }
            }
            
            // now recurse 
            depth++;
            // The second pass starts only after every top-level life has a config. A top-level
            // life later reached transitively is therefore already present at depth 1 and keeps
            // that depth.
            for (CodestationCompatibleBuildLife depLife : topLevelDepLives) {
                CodestationCompatibleProject depProject = depLife.getCodestationProject();
                DependencyConfig config = life2Config.get(depLife);
                // add sub dependencies to list (which will include any artifact sets that are marked for transitivity
                String[] setNames = config.getArtifactSetNames();
                for (String setName : setNames) {
                    boolean isTransEnabled =
                        hasTransEnabledDependencyForSet(project, depProject, setName);
                    // A set is walked when its Dependency is transitive for it, or always when
                    // alignment conflicts are requested. In the second case, non-transitive
                    // branches produce configs that should not resolve.
                    if (isTransEnabled || includeAlignmentConflicts) {
                        // Both caches are fresh for each set of each top-level life, so visits
                        // recorded while walking one set never suppress a walk for another.
                        HashMap<String, Boolean> depConfigCache = new HashMap<>();
                        HashMap<CodestationCompatibleBuildLife, CodestationCompatibleBuildLife[]> life2DepBL =
                            new HashMap<>();
                        
                        String[] dirs = config.getDirsForArtifactSet(setName);
                        ParameterResolver.resolve(dirs);
                        // The top-level life is passed as both parent and current life with
                        // shouldResolve true. Its config is refreshed with the set's dirs, and the
                        // walk then descends into its own dependency lives.
                        addDependencyConfigs(depLife,
                                             depConfigCache,
                                             life2DepBL,
                                             life2Config,
                                             depLife,
                                             setName,
                                             dirs,
                                             isTransEnabled,
                                             true,
                                             includeAlignmentConflicts,
                                             depth);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure in either pass is logged with its stack trace and rethrown as an
            // IOException carrying only the message.
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        finally {
            if (lookupContext != null) {
                LookupContext.unbind();
            }
        }
        
        // One config per distinct life, in HashMap order; callers sort when order matters.
        DependencyConfig[] result = new DependencyConfig[life2Config.size()];
        life2Config.values().toArray(result);
        return result;
    }

    /**
     * Adds the dependency configs by recursing to find all downstream "dependencies" for
     * the build life.
     * 
     * @param parentLife The parent build life (the parent of the life)
     * @param configCache Keeps key-configs to prevent processing that has occurred.
     * @param life2DepBL A map used to cache the downstream dependencies of a life. This should 
     * be preserved the entire current recurse run as a performance helper. 
     * @param life2Config The configs created so far, keyed by build life.
     * @param life The life we are currently considering.
     * @param setName The set name to add these configs for.
     * @param targetDirs The target dirs where these dependencies will end up.
     * @param isTransitive If true then downstream dependencies will need to watch this dependency.
     * @param shouldResolve If false then we don't actually resolve this level. This is used because
     * if we are processing for alignment conflicts, we encounter dependencies to resolve though there
     * are transitive-enabled dependencies further up the stack.
     * @param includeAlignmentConflicts Flag indicating whether we are looking for alignment conflicts.
     * @param depth Used to keep track of recursion depth.
     * @throws IOException
     */
    private void addDependencyConfigs(final CodestationCompatibleBuildLife parentLife,
            final Map<String, Boolean> configCache,
            final Map<CodestationCompatibleBuildLife, CodestationCompatibleBuildLife[]> life2DepBL,
            final Map<CodestationCompatibleBuildLife, DependencyConfig> life2Config,
            final CodestationCompatibleBuildLife life,
            final String setName,
            final String[] targetDirs,
            final boolean isTransitive,
            final boolean shouldResolve,
            final boolean includeAlignmentConflicts,
            int depth)
            throws IOException {
        CodestationCompatibleProject project = life.getCodestationProject();
        com.torrotix.ubuild.codestation.DependencyConfig config = life2Config.get(life);
        
        // create config if needed
        if (config == null) {
            // A config created on a non-resolving visit stays non-resolving until some resolving
            // path reaches the same life. The first creator's depth and parent id are kept.
            config = createEmptyDepConfigForLife(life);
            config.setShouldResolve(shouldResolve);
            config.setTransitive(isTransitive);
            config.setDepth(depth);
            if (parentLife != null) {
                config.setTransitiveParentId(parentLife.getId());
            }
            
            life2Config.put(life, config);
        }

        // check parent configs
        if (shouldResolve) {
            // apply settings
            config.setShouldResolve(true);
            config.setTransitive(isTransitive);
            config.setArtifactSetTransitive(setName, isTransitive);
            config.addArtifactSetDirs(setName, targetDirs);
        }
        else {
            // see if we've been here before
            String cacheKey = parentLife.getId().toString() + "_" +
                                life.getId().toString() + "_" +
                               setName + "_" +
                               isTransitive + "_" +
                               shouldResolve;
            if (configCache.get(cacheKey) != null) {
                return;
            }
            configCache.put(cacheKey, Boolean.TRUE);
        }
        
        // now check to see if we should recurse
        CodestationCompatibleBuildLife[] depLives = life2DepBL.get(life);
        // A life's dependency lives are read once per walk and reused for every later visit.
        if (depLives == null) {
            depLives = getBuildLifeDependencies(life);
            life2DepBL.put(life, depLives);
        }
        // recurse down all build life dependencies
        depth++;
        for (CodestationCompatibleBuildLife depLife : depLives) {

            CodestationCompatibleProject depProject = depLife.getCodestationProject();
            // Transitivity continues only while every link is transitive for the set, judged by
            // the Dependency that the current life's project declares on the next project.
            boolean transEnabled = isTransitive && hasTransEnabledDependencyForSet(project, depProject, setName);
            
            // In alignment mode every dependency life is visited, and a non-transitive link makes
            // the rest of that branch non-resolving. Outside it, the walk follows only transitive
            // links, which always resolve.
            if (includeAlignmentConflicts) {
                boolean depShouldResolve = shouldResolve;
                if (!transEnabled) {
                    depShouldResolve = false;
                }
                
                addDependencyConfigs(life,
                                     configCache,
                                     life2DepBL,
                                     life2Config,
                                     depLife,
                                     setName,
                                     targetDirs,
                                     transEnabled,
                                     depShouldResolve,
                                     includeAlignmentConflicts,
                                     depth);
            }
            else if (transEnabled) {
                // only recurse if trans enabled
                addDependencyConfigs(life,
                                     configCache,
                                     life2DepBL,
                                     life2Config,
                                     depLife,
                                     setName,
                                     targetDirs,
                                     transEnabled,
                                     true,
                                     includeAlignmentConflicts,
                                     depth);
            }
        
        }
        
    }

    /**
     * Returns the dependency build lives of the given build life.
     */
    private CodestationCompatibleBuildLife[] getBuildLifeDependencies(CodestationCompatibleBuildLife life) {
        return life.getDependencyBuildLifeArray();
    }

    /**
     * Fills the ids and name that conflict resolution and plan generation key on. A project build
     * life gets its profile and project ids; any other life gets its codestation project id.
     * Depth, shouldResolve and dirs are not set here.
     */
    private DependencyConfig createEmptyDepConfigForLife(CodestationCompatibleBuildLife buildLife) {
        DependencyConfig config = new DependencyConfig();
        if (buildLife instanceof BuildLife) {
            BuildProfile buildProfile = ((BuildLife) buildLife).getProfile();
            config.setProcessId(buildProfile.getId());
            config.setProjectId(buildProfile.getProject().getId());
        }
        else {
            config.setCodestationProjectId(buildLife.getCodestationProject().getId());
        }
        config.setProjectName(buildLife.getCodestationProject().getName());
        config.setCreationTime(buildLife.getStartDate().getTime());
        config.setBuildLifeId(buildLife.getId());
        
        config.setBuildLife(buildLife);
        return config;
    }
    
    private Dependency getDependency(CodestationCompatibleProject project,
            CodestationCompatibleProject depProject) {
        Dependency result = null;
        // The cast requires the owning project to implement WithAnthillDependencies, or a
        // ClassCastException is thrown. The first Dependency whose target equals depProject is
        // returned, and null if none matches.
        Dependency[] depArray = ((WithAnthillDependencies) project).getDependencyArray();
        for (Dependency dep : depArray) {
            if (depProject.equals(dep.getDependency())) {
                result = dep;
                break;
            }
        }
        return result;
    }
    
    private boolean hasTransEnabledDependencyForSet(CodestationCompatibleProject project,
            CodestationCompatibleProject depProject, String setName) {
        // False when the project declares no Dependency on depProject or depProject has no set of
        // that name. Either case stops a transitive walk at this link.
        boolean result = false;
        
        Dependency dep = getDependency(project, depProject);
        if (dep != null) {
            CodestationCompatibleArtifactSet artifactSet = depProject.getArtifactSet(setName);
            if (artifactSet != null) {
                result = dep.isSetTransitive(artifactSet);
            }
        }
        return result;
    }

    /**
     * A process id takes precedence over name and process, and with no id both name and process
     * are required. Query failures and missing profiles both throw with the XML element named, so
     * this method never returns null.
     */
    private BuildProfile getBuildProfileForProjectInfo(ProjectInfo info) throws Exception {
        BuildProfile profile;
        // find the profile
        if (info.getProcessId() != null) {
            try {
                profile = BuildProfileFactory.getInstance()
                    .restoreForWorkflow(new Handle(Workflow.class, info.getProcessId()));
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying profile for <dependency> <project> " +
                    "<process-id>: " + info.getProcessId());
            }
            
            if (profile == null) {
                throw new Exception("Project dependency was not found for id " + info.getProcessId());
            }
        }
        else if (info.getName() == null || info.getProcess() == null) {
            throw new Exception("A <dependency> <project> entry does not contain the required " +
                "information to locate the project");
        }
        else {
            try {
                profile = BuildProfileFactory.getInstance()
                    .restoreForProjectAndWorkflow(info.getName(), info.getProcess());
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying profile for <dependency> <project> " +
                    "<name>: " + info.getName() + " and <process>: " + info.getProcess());
            }
            
            if (profile == null) {
                throw new Exception("Project dependency was not found by name " + 
                                    info.getName() + " - " + info.getProcess());
            }
        }
        
        return profile;
    }

    /**
     * With no criteria, returns the most recent completed life of the profile with any status,
     * stamp and configuration. A build life id is restored directly. Otherwise an empty status
     * means any status, an unknown status name throws, and the stamp and label narrow the search.
     */
    private BuildLife getBuildLifeForProfileAndCriteria(BuildProfile profile,
            BuildLifeCriteria criteria) throws PersistenceException {
        BuildLifeFactory factory = BuildLifeFactory.getInstance();
        BuildLife buildLife;
        if (criteria == null) {
            buildLife = factory.restoreMostRecentCompletedForProfileAndStatusAndStampValue(
                profile, null, null, BuildConfigurationCriteria.any());
        }
        else {
            if (criteria.getBuildLifeId() != null) {
                buildLife = factory.restore(criteria.getBuildLifeId());
            }
            else {
                Status status = null;
                if (!StringUtil.isEmpty(criteria.getStatus())) {
                    status =
                        StatusFactory.getInstance().restoreForName(criteria.getStatus());
                    if (status == null) {
                        throw new PersistenceException("Status named '"
                            + criteria.getStatus() + "' was not found.");
                    }
                }

                buildLife =
                    factory.restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(
                            profile, status, criteria.getStamp(), criteria.getLabel(), BuildConfigurationCriteria.any());
            }
        }
        
        return buildLife;
    }

    /**
     * A project id takes precedence over the name, and with no id a name is required. Query
     * failures and missing projects both throw with the XML element named, so this method never
     * returns null.
     */
    private CodestationProject getCodestationProjectForCodestationProjectInfo(
        CodestationProjectInfo info) throws Exception {
        CodestationProject project;
        if (info.getProjectId() != null) {
            try {
                project = CodestationProjectFactory.getInstance().restore(info.getProjectId());
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying project for <dependency> <cs-project> "
                        + "<project-id>: " + info.getProjectId());
            }
            
            if (project == null) {
                throw new Exception("Codestation Project dependency was not found by id "
                        + info.getProjectId());
            }
        }
        else if (info.getName() == null) {
            throw new Exception("A <dependency> <cs-project> entry does not contain the required "
                    + "information to locate the Codestation Project");
        }
        else {
            try {
                project = CodestationProjectFactory.getInstance().restoreForName(info.getName());
            }
            catch (PersistenceException e) {
                throw new Exception("Error querying project for <dependency> <cs-project> "
                        + "<name>: " + info.getName());
            }
            
            if (project == null) {
                throw new Exception("Codestation Project dependency was not found by name '" +
                    info.getName() + "'");
            }
        }
        
        return project;
    }
    
    /**
     * No criteria means the most recent life. A build life id overrides the rest. An empty status
     * means any status. A status name that does not exist throws.
     */
    private CodestationBuildLife getCodestationBuildLifeForProjectAndCriteria(
            CodestationProject project, BuildLifeCriteria criteria)
            throws PersistenceException {
        CodestationBuildLife buildLife;
        
        if (criteria == null) {
            buildLife = CodestationBuildLifeFactory.getInstance()
                .restoreMostRecentForProjectAndStatusAndStampValue(project, null, null);
        }
        else if (criteria.getBuildLifeId() != null) {
            buildLife = CodestationBuildLifeFactory.getInstance().restore(criteria.getBuildLifeId());
        }
        else {
            Status status = null;
            if (!StringUtil.isEmpty(criteria.getStatus())) {
                status = StatusFactory.getInstance().restoreForName(criteria.getStatus());
                if (status == null) {
                    throw new PersistenceException("Status named '"
                        + criteria.getStatus() + "' was not found.");
                }
            }
            
            // Only status and stamp are passed to the query; unlike the profile lookup, a label in
            // the criteria does not narrow the search for these lives.
            buildLife = CodestationBuildLifeFactory.getInstance()
                .restoreMostRecentForProjectAndStatusAndStampValue(
                    project, status, criteria.getStamp());
        }
        
        return buildLife;
    }
}
