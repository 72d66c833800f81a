package com.torrotix.ubuild.domain.buildlife;

import com.google.inject.Inject;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.label.LabelFactory;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.logging.LoggerInterface;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueReportingFactory;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * The factory class for build life objects.
 */
public class BuildLifeFactory
extends Factory {
    
    /**
     * The instance of this factory.
     */
    @Inject
    private static BuildLifeFactory instance = new BuildLifeFactory();

    
    /**
     * Fetches the instance of this factory.
     * @return The instance of this factory.
     */
    public static BuildLifeFactory getInstance() {
        // The field is initialized when declared, so this returns the eager instance unless
        // injection has set another.
        return instance;
    }
    
    /**
     * Parameter types for the "restoreMostRecent" delegate. Three methods share it, so every call
     * must pass its arguments in this order: profile handle, status handle, stamp value, search
     * properties, the flag that orders by status date, and build configuration criteria.
     */
    private static final Class[] CLASSES_restoreMostRecent =
        new Class[] { Handle.class, Handle.class, String.class, Properties.class, boolean.class, BuildConfigurationCriteria.class };

    /**
     * The constructor for the factory.
     */
    protected BuildLifeFactory() {
        super();
    }
    
    
    /**
     * Fetches a build life by id.
     * @param id The id of the build life to fetch.
     * @throws PersistenceException if the build life cannot be restored.
     */
    public BuildLife restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Every lookup in this factory runs in the current unit of work.
        return scope.restore(BuildLife.class, id);
    }

    /**
     * Fetches all the build lives associated with this source change reference.
     * 
     * @param changeSet The associated ChangeSet.
     * 
     * @return The build lives that the source change reference represents.
     * 
     * @throws PersistenceException
     */
    public BuildLife[] restoreForChangeSet(ChangeSet changeSet)
    throws PersistenceException {
        List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance()
            .getSourceChangesForChangeSet(changeSet);
        
        // Several source changes can belong to the same build life, so the set collapses
        // duplicates. The order of the returned array is not defined.
        Set<BuildLife> result = new HashSet<BuildLife>();
        for (SourceChange sc : sourceChanges) {
            result.add(restore(Long.valueOf(sc.getBuildLifeId())));
        }
        
        return result.toArray(new BuildLife[0]);
    }
    
    /**
     * Restores build lives for an issue.
     * @param issue The issue to fetch for.
     * @return All the associated build life objects.
     */
    public BuildLife[] restoreAllForIssue(Issue issue)
    throws PersistenceException {
        List<Long> buildLifeIds = IssueReportingFactory.getInstance().getBuildLifeIdsForIssue(issue);
        
        List<BuildLife> buildLives = new ArrayList<BuildLife>();
        for (Long id : buildLifeIds) {
            BuildLife buildLife = restore(id); 
            // Ids whose build life cannot be restored are skipped. The result keeps the order of
            // the id list.
            if (buildLife != null) {
                buildLives.add(buildLife);
            }
        }
        
        return buildLives.toArray(new BuildLife[0]);
    }

    /**
     * Restores build lives for a specified issue and project.
     * @param issue The issue to fetch build lives for.
     * @param project The project to fetch build lives for.
     * @return All the associated build life objects.
     */
    public BuildLife[] restoreAllForIssueAndProject(Issue issue, Project project) 
    throws PersistenceException {
        List<BuildLife> result = new ArrayList<BuildLife>();
        BuildLife[] buildLives = restoreAllForIssue(issue);
        
        for (BuildLife buildLife : buildLives) {
            // Filtering happens in memory after all build lives for the issue have been loaded.
            if (buildLife.getProject().equals(project)) {
                result.add(buildLife);
            }
        }
        
        return result.toArray(new BuildLife[0]);
    }
    
    /**
     * Restores build lives for a specified issue and project.
     * @param issue The issue to fetch build lives for.
     * @param projectHandle The handle of the project to fetch build lives for.
     * @return All the associated build life objects.
     */
    public BuildLife[] restoreAllForIssueAndProject(Issue issue, Handle projectHandle)
    throws PersistenceException {
        // The handle is dereferenced and cast, so it must point to a Project.
        return restoreAllForIssueAndProject(issue, (Project) projectHandle.dereference());
    }

    /**
     * Restores build lives for a specified issue and workflow.
     * @param issue The issue to fetch build lives for.
     * @param workflow The workflow to fetch build lives for.
     * @return All the associated build life objects.
     */
    public BuildLife[] restoreAllForIssueAndWorkflow(Issue issue, Workflow workflow)
    throws PersistenceException {
        List<BuildLife> result = new ArrayList<BuildLife>();
        BuildLife[] buildLives = restoreAllForIssue(issue);
        
        for (BuildLife buildLife : buildLives) {
            // Matches on the workflow behind each build life's originating workflow, not on the
            // build life's project.
            if (buildLife.getOriginatingWorkflow().getWorkflow().equals(workflow)) {
                result.add(buildLife);
            }
        }
        
        return result.toArray(new BuildLife[0]);
    }
    
    /**
     * Restores build lives for a specified issue and workflow.
     * @param issue The issue to fetch build lives for.
     * @param workflowHandle The handle of the workflow to fetch build lives for.
     * @return All the associated build life objects.
     */
    public BuildLife[] restoreAllForIssueAndWorkflow(Issue issue, Handle workflowHandle)
    throws PersistenceException {
        // The handle is dereferenced and cast, so it must point to a Workflow.
        return restoreAllForIssueAndWorkflow(issue, (Workflow) workflowHandle.dereference());
    }
    
    /**
     * Get the count for the number of persisted build lives.
     * @return The number of persisted build lives.
     */
    public Integer getCount()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "getCount", new Class[] {});
         
        return (Integer) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Fetches all build lives in the system.
     */
    public BuildLife[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] temp = scope.restoreAll(BuildLife.class);
        BuildLife[] result = new BuildLife[temp.length]; 
        // The unit of work returns a Persistent[], which cannot be cast to BuildLife[]. Copying
        // into a typed array checks each element at run time and throws ArrayStoreException on a
        // non-BuildLife.
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }
    
    
    /**
     * Fetches all preflight build lives in the system.
     */
    public BuildLife[] restoreAllPreflight()
    throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllPreflight", new Class[] {});
        
        return (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    
    /**
     * Fetches all preflight build lives in the system for the workflow.
     */
    public BuildLife[] restoreAllPreflightForWorkflow(Workflow workflow)
    throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllPreflightForWorkflow", 
                new Class[] { Handle.class }, new Handle(workflow));
        
        return (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    
    /**
     * Fetches all preflight build lives in the system for the project.
     */
    public BuildLife[] restoreAllPreflightForProject(Project project)
    throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllPreflightForProject", 
                new Class[] { Handle.class }, new Handle(project));
        
        return (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    /**
     * Fetches all build lives for a given list of BuildLife IDs
     */
    public List<BuildLife> restoreAllForIds(List<Long> idSet)
    throws PersistenceException {
        List<BuildLife> result = new ArrayList<BuildLife>();
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // break idSet into lists of idList which are of size 2000 or less
        List<List<Long>> idLists = splitIdList(idSet, 2000);
        // Each chunk is a separate delegate call, and results are appended in chunk order. An
        // empty id list makes no calls and returns an empty list.
        for (List<Long> idList : idLists) {
            GenericDelegate delegate = new GenericDelegate(
                    BuildLife.class, "restoreAllForIds", new Class[] {List.class}, idList);
            List<BuildLife> buildLives = (List<BuildLife>) scope.executeDelegate(delegate);
            result.addAll(buildLives);
        }
        
        return result;
    }
    
    /*
     * Split the ids into lists of limit sized lists.
     */
    public List<List<Long>> splitIdList(List<Long> buildLifeIds, int limit) {
        // Splits the ids into consecutive chunks of at most limit ids; for example, 4500 ids with
        // limit 2000 give chunks of 2000, 2000 and 500. Empty input gives an empty result. Limit
        // must be at least 1.
        List<List<Long>> splitValues = new ArrayList<List<Long>>();
        // Works on a copy, so the caller's list is left unchanged while chunks are removed from
        // the front.
        List<Long> tempValues = new ArrayList<Long>(buildLifeIds);
        while (!tempValues.isEmpty()) {
            if (tempValues.size() <= limit) {
                splitValues.add(new ArrayList<Long>(tempValues));
                tempValues.clear();
            } else {
                splitValues.add(new ArrayList<Long>(tempValues.subList(0, limit)));
                // Clearing this sub-list view removes the chunk just copied from the working list
                // itself.
                tempValues.subList(0, limit).clear();
            }
        }
        return splitValues;
    }
    
    /**
     * Fetches all the build lives for a given project.
     */
    public BuildLife[] restoreAllForProject(Project project)
    throws PersistenceException {
        // Converts the project to a handle and shares the handle-based query.
        return this.restoreAllForProject(Handle.valueOf(project));
    }
    
    
    /**
     * Fetches all the build lives for a given project.
     */
    public BuildLife[] restoreAllForProject(Handle handle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreAllForProjectDelegate delegate = new RestoreAllForProjectDelegate(handle, BuildLife.class);
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    
    /**
     * Fetches all build lives with matching custom properties.
     */
    public BuildLife[] restoreAllForBuildLifeProperty(String name, String value)
    throws PersistenceException {
        // Validate.notEmpty rejects both a null and an empty name. The value is passed through as
        // given, including null.
        Validate.notEmpty(name, "A name must be specified");
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllForBuildLifeProperty",
                new Class[] { String.class, String.class }, name, value);
        
        return (BuildLife[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    
    /**
     * Fetches all the build lives that reference the specified label
     */
    public BuildLife[] restoreAllForLabel(Label label) 
    throws PersistenceException {
        
        if (label == null) {
            throw new IllegalArgumentException("Label must not be null.");
        }
        
        // The label is passed by handle, so it must already have an id. An unsaved label is
        // rejected before any query runs.
        if (label.getId() == null) {
            throw new IllegalArgumentException("Label must be persisted first.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restoreAllForLabel", 
                new Class[] {Handle.class}, Handle.valueOf(label));
        return (BuildLife[]) scope.executeDelegate(delegate);
    }

    
    /**
     * Fetches all the build lives that have labels for the specified workflow
     */
    public BuildLife[] restoreAllWithLabelsForWorkflow(Workflow workflow) 
    throws PersistenceException {
        
        if (workflow == null) {
            throw new IllegalArgumentException("Workflow must not be null.");
        }
        
        // The workflow is passed by handle, so it must already have an id.
        if (workflow.getId() == null) {
            throw new IllegalArgumentException("Workflow must be persisted first.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllWithLabelsForWorkflow",
                new Class[] { Handle.class }, Handle.valueOf(workflow));

        return (BuildLife[]) scope.executeDelegate(delegate);
    }

    
    /**
     * Fetches all build lives for a given profile.
     */
    public BuildLife[] restoreAllForProfile(BuildProfile profile)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllForProfile", 
                new Class[] { Handle.class }, new Handle(profile));
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Fetches a recent set of build lives for a given profile, up to the given maximum.
     */
    public BuildLife[] restoreAllInactiveForProfile(BuildProfile profile, Integer max) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The profile object itself is passed here, not a handle as in restoreAllForProfile.
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllInactiveForProfile",
                new Class[] { BuildProfile.class, Integer.class }, profile, max);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Fetches all active build lives for the given profile.
     */
    public BuildLife[] restoreAllActiveForProfile(BuildProfile profile) 
    throws PersistenceException {
        ArrayList<BuildLife> resultList = new ArrayList<BuildLife>();
        BuildLife[] result = restoreAllForProfile(profile);
        // The full profile count is an upper bound for the active ones, so the list never grows
        // past this.
        resultList.ensureCapacity(result.length);
        for (BuildLife element : result) {
            if (element.isActive()) {
                resultList.add(element);
            }
        }
        
        result = new BuildLife[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * A recent set of build lives for a given profile and status.
     * NB if Status is null, no status id is passed to the query.
     */
    public BuildLife[] restoreAllRecentForProfileAndStatus(BuildProfile profile, Status status, 
            Integer max) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllRecentForProfileAndStatus",
                new Class[] { Long.class, Long.class, Integer.class }, 
                profile.getId(), (status == null) ? null : status.getId(), max);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }

    /**
     * This will bring back the max number of build lives for a given profile and status
     * ordered by when the status was assigned.
     */
    public BuildLife[] restoreAllRecentForProfileAndStatusByDateAssigned(BuildProfile profile, Status status, 
            Integer max) throws PersistenceException {
        
        // Unlike restoreAllRecentForProfileAndStatus, this variant needs a status and a maximum as
        // well as the profile.
        Validate.notNull(profile, "BuildProfile can not be null");
        Validate.notNull(status, "Status can not be null");
        Validate.notNull(max, "Maximum can not be null");
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreAllRecentForProfileAndStatusByDateAssigned",
                new Class[] { Long.class, Long.class, Integer.class }, 
                profile.getId(), status.getId(), max);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }

    /**
     * Query to determine if the build life is in use.
     * @param handle The handle of the build life to query against
     * @return boolean Returns true if the build life is in use.
     */
    public boolean isBuildLifeInUse(Handle handle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                BuildLife.class, "isBuildLifeInUse", new Class[] { Handle.class }, handle);
        // The delegate result is unboxed, so it must be a non-null Boolean.
        return (Boolean)scope.executeDelegate(delegate);
    }
    
    /**
     * Query by a build life for all of its parent handles.
     * @throws PersistenceException
     */
    public Handle[] restoreAllParentsForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        // Converts the build life to a handle and shares the handle-based query.
        return this.restoreAllParentsForBuildLife(Handle.valueOf(buildLife));
    }
    
    
    /**
     * Query by a build life handle for all of its parent handles.
     * @throws PersistenceException
     */
    public Handle[] restoreAllParentsForBuildLife(Handle buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildLife.class,
                "restoreParentsForBuildLife", new Class[] { Handle.class }, buildLife);
        return (Handle[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Query by a build life for all of its active parent handles.
     * @throws PersistenceException
     */
    public Handle[] restoreAllActiveParentsForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        // Converts the build life to a handle and shares the handle-based query.
        return this.restoreAllActiveParentsForBuildLife(Handle.valueOf(buildLife));
    }

    /**
     * Query by a build life handle for all of its active parent handles.
     * @throws PersistenceException
     */
    public Handle[] restoreAllActiveParentsForBuildLife(Handle buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildLife.class,
                "restoreActiveParentsForBuildLife", new Class[] { Handle.class }, buildLife);
        return (Handle[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Query by a build life for all of its inactive parent handles.
     * @throws PersistenceException
     */
    public Handle[] restoreAllInactiveParentsForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        // Converts the build life to a handle and shares the handle-based query.
        return this.restoreAllInactiveParentsForBuildLife(Handle.valueOf(buildLife));
    }
    

    /**
     * Query by a build life handle for all of its inactive parent handles.
     * @throws PersistenceException
     */
    public Handle[] restoreAllInactiveParentsForBuildLife(Handle buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildLife.class,
                "restoreInactiveParentsForBuildLife", new Class[] { Handle.class }, buildLife);
        return (Handle[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Get the active build life immediately preceding the provided one.
     */
    public BuildLife restorePreviousActiveBuildLifeForProfile(BuildLife buildLife)
    throws PersistenceException {
        
        BuildLife previous = null;
        
        // Asks for one build life only. A null or empty result gives null.
        BuildLife[] buildLives = restorePreviousActiveBuildLivesForProfile(buildLife, 1);
        if (buildLives != null && buildLives.length > 0) {
            previous = buildLives[0];
        }
        
        return previous;
    }
    

    /**
     * Get completed, active build life immediately preceding the provided one.
     */
    public BuildLife restorePreviousCompletedActiveBuildLifeForProfile(BuildLife buildLife)
    throws PersistenceException {
        
        BuildLife previous = null;
        
        // Asks for one build life only. A null or empty result gives null.
        BuildLife[] buildLives = restorePreviousCompletedActiveBuildLivesForProfile(buildLife, 1);
        if (buildLives != null && buildLives.length > 0) {
            previous = buildLives[0];
        }
        
        return previous;
    }
    
    
    /**
     * Get the active build lives immediately preceding the provided one.
     */
    public BuildLife[] restorePreviousActiveBuildLivesForProfile(BuildLife buildLife, int amount)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restorePreviousActiveBuildLivesForProfile",
                new Class[] { BuildLife.class, Integer.class }, buildLife, amount);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Get completed, active build lives immediately preceding the provided one.
     */
    public BuildLife[] restorePreviousCompletedActiveBuildLivesForProfile(BuildLife buildLife, int amount)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restorePreviousCompletedActiveBuildLivesForProfile",
                new Class[] { BuildLife.class, Integer.class }, buildLife, amount);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Get the active build life immediately following the provided one.
     */
    public BuildLife restoreNextActiveBuildLifeForProfile(BuildLife buildLife)
    throws PersistenceException {
        
        BuildLife previous = null;
        
        // Asks for one build life only. A null or empty result gives null, meaning none follows.
        BuildLife[] buildLives = restoreNextActiveBuildLivesForProfile(buildLife, 1);
        if (buildLives != null && buildLives.length > 0) {
            previous = buildLives[0];
        }
        
        return previous;
    }
    
    

    /**
     * Get the active build lives immediately following the provided one.
     */
    public BuildLife[] restoreNextActiveBuildLivesForProfile(BuildLife buildLife, int amount)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreNextActiveBuildLivesForProfile",
                new Class[] { BuildLife.class, Integer.class }, buildLife, amount);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Look up the most recent build life that fulfills the given criteria.
     */
    public BuildLife restorePriorMostRecent(PriorBuildLifeCriteria criteria) 
    throws PersistenceException {
        Check.nonNull(criteria, "prior build life criteria");
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restorePriorMostRecent", 
                new Class[] {PriorBuildLifeCriteria.class}, criteria);
        
        return (BuildLife) scope.executeDelegate(delegate);
    }
    
    
    /**
     * Get the most recent build life for the provided profile.
     * @param profile The build profile to fetch a build life.
     * @param buildConfig The build configuration filtering criteria.
     * @return The most recent build life, or null if none is found.
     */
    public BuildLife restoreMostRecentForProfile(BuildProfile profile, BuildConfigurationCriteria buildConfig)
    throws PersistenceException {
        // Passing null for both status and stamp value means the lookup is narrowed only by
        // profile and configuration.
        return restoreMostRecentForProfileAndStatusAndStampValue(profile, null, null, buildConfig);
    }
    
    
    /**
     * Get the most recent build life for the provided profile and stamp value.
     * @param buildProfile The build profile to fetch a build life.
     * @param stampValue The stamp value to filter on.
     * @return The most recent build life with the given stamp, or null if none is found.
     */
    public BuildLife restoreMostRecentForProfileAndStampValue(BuildProfile buildProfile, String stampValue)
    throws PersistenceException {
        // Narrowed by profile and stamp only, with no status and any build configuration.
        return restoreMostRecentForProfileAndStatusAndStampValue(buildProfile, null, stampValue);
    }

    
    
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValue(BuildProfile profile, 
            Status status, String stampValue) throws PersistenceException {
        // With no criteria given, any build configuration matches.
        return restoreMostRecentForProfileAndStatusAndStampValue(profile, status, stampValue, 
            BuildConfigurationCriteria.any());
    }
    
    
    /**
     * Fetch the most recent build life for the profile and status, optionally filtered
     * by a stamp value.
     * @param profile The profile to get build lives for.
     * @param status The status to get build lives for.
     * @param stampValue The stamp value to filter on.
     * @param buildConfigCriteria The build configuration filtering criteria.
     * @return The most recent build determined by the criteria.
     */
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValue(BuildProfile profile,
            Status status, String stampValue, BuildConfigurationCriteria buildConfigCriteria)
    throws PersistenceException {
        
        // Only the profile is required. Status, stamp value and criteria are handed to the query
        // as given.
        if (profile == null) {
            throw new IllegalArgumentException("BuildProfile is required.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Search properties are null and the status-date flag is false, so results are not ordered
        // by status date.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restoreMostRecent", 
                CLASSES_restoreMostRecent, Handle.valueOf(profile), Handle.valueOf(status), 
                    stampValue, null, false, buildConfigCriteria);
        
        return (BuildLife) scope.executeDelegate(delegate);
    }


    /**
     * Note: this is the same as restoreMostRecentForProfileAndStatusAndStampValue,
     * but this one orders by the status date and requires a status.
     */
    public BuildLife restoreMostRecentForProfileAndStatusAndStampValueByStatusDate(BuildProfile profile, 
                Status status, String stampValue) 
    throws PersistenceException {
        // This variant orders by status date, so a status is required as well as the profile.
        if (profile == null) {
            throw new IllegalArgumentException("BuildProfile is required.");
        }

        if (status == null) {
            throw new IllegalArgumentException("Status is required.");
        }

        UnitOfWork scope = UnitOfWork.getCurrent();

        BuildConfigurationCriteria buildConfigCriteria = BuildConfigurationCriteria.any();
        // Same query as restoreMostRecentForProfileAndStatusAndStampValue, except the flag is true
        // so results are ordered by status date.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restoreMostRecent", 
                CLASSES_restoreMostRecent, Handle.valueOf(profile), Handle.valueOf(status), 
                    stampValue, null, true, buildConfigCriteria);

        return (BuildLife) scope.executeDelegate(delegate);
    }

    /**
     * Get the most recent build life for the provided profile using the build life properties.
     * @param profile The build profile to fetch a build life.
     * @param searchProps The build life properties used for the query.
     * @param buildConfigCriteria The build configuration filtering criteria.
     * @return The most recent build life with specified build life properties.
     */
    public BuildLife restoreMostRecentForProfileAndProperties(BuildProfile profile, 
            Properties searchProps, BuildConfigurationCriteria buildConfigCriteria) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Handle profileHandle = Handle.valueOf(profile);

        // Status and stamp are null here. Only the profile, the search properties and the
        // configuration criteria narrow the result.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restoreMostRecent", 
                CLASSES_restoreMostRecent, profileHandle, null, null, searchProps, false, buildConfigCriteria);

        return (BuildLife) scope.executeDelegate(delegate);
    }

    /**
     * Get the most recent completed build life for the provided profile.
     * @param buildProfile The build profile to fetch a build life.
     * @param searchProps The considered properties for the search
     * @return The most recent completed build life with the given properties.
     */
    public BuildLife restoreMostRecentCompletedForProfileAndProperties(BuildProfile buildProfile, Properties searchProps)
    throws PersistenceException {
        
        // Converts the profile to a handle and shares the handle-based query.
        Handle profileHandle = Handle.valueOf(buildProfile);
        return this.restoreMostRecentCompletedForProfileAndProperties(profileHandle, searchProps);
    }

    /**
     * Get the most recent completed build life for the provided profile.
     * @param profileHandle The handle to the build profile to fetch a build life.
     * @param searchProps The considered properties for the search 
     * @return The most recent completed build life with the given properties.
     */
    public BuildLife restoreMostRecentCompletedForProfileAndProperties(Handle profileHandle, Properties searchProps)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Four-argument form of the completed query. It takes no configuration criteria, and
        // status and stamp are passed as null.
        GenericDelegate delegate = new GenericDelegate(BuildLife.class, 
                "restoreMostRecentCompletedForProfileAndStatusAndStampValue", 
                new Class[]{Handle.class, Handle.class, String.class, Properties.class},
                profileHandle, null, null, searchProps);

        return (BuildLife) scope.executeDelegate(delegate);
    }
    
    /**
     * Get the most recent completed (successful) build life for the profile, and optional status and stamp.
     * @param profile The profile.
     * @param status The optional status.
     * @param stampValue The optional stamp value.
     * @param buildConfig The build configuration filtering criteria.
     * @return The build life.
     * @throws PersistenceException
     */
    public BuildLife restoreMostRecentCompletedForProfileAndStatusAndStampValue(BuildProfile profile, 
            Status status, String stampValue, BuildConfigurationCriteria buildConfig)
    throws PersistenceException {
        
        // No label filter is applied.
        return restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(profile, status, 
            stampValue, null, buildConfig);
    }
    
    /**
     * Get the most recent completed (successful) build life for the profile, and optional status, stamp and label.
     * @param profile The profile.
     * @param status The optional status.
     * @param stampValue The optional stamp value.
     * @param labelValue The optional label name for the BuildLife
     * @param buildConfig The build configuration filtering criteria.
     * @return The build life.
     * @throws PersistenceException
     */
    public BuildLife restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(BuildProfile profile, 
            Status status, String stampValue, String labelValue, BuildConfigurationCriteria buildConfig)
    throws PersistenceException {
        
        BuildLife buildLife = null;
        UnitOfWork scope = UnitOfWork.getCurrent();

        Label label = null;
        if (!StringUtil.isEmpty(labelValue)) {
            label = LabelFactory.getInstance().restoreForName(labelValue);
        }
        
        // An unknown label name skips the query and returns null. Without this check the missing
        // label would be passed as a null handle, the same value sent when no label is asked for,
        // and the query would not be narrowed by label at all.
        if (!StringUtil.isEmpty(labelValue) && label == null) {
            // the label does not exist, so no matching build life exists
            buildLife = null;
        }
        else {

            // The label goes in as a handle and the search properties are always null here.
            GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restoreMostRecentCompleted", 
                    new Class[] {Handle.class, Handle.class, String.class, Handle.class, Properties.class, BuildConfigurationCriteria.class}, 
                        Handle.valueOf(profile), Handle.valueOf(status), 
                        stampValue, Handle.valueOf(label), null, buildConfig);
            
            buildLife = (BuildLife) scope.executeDelegate(delegate);
        }
        
        return buildLife;
    }
    
    /**
     * Get the most recent completed (successful) build life for a dependency
     * @param dependency The dependency
     * @param logger For logging configuration errors
     * @return The build life.
     * @throws PersistenceException
     */
    public BuildLife restoreMostRecentCompletedForDependency(final Dependency dependency, 
            LoggerInterface logger) throws PersistenceException {
        
        BuildLife buildLife = null;
        
        // The dependency target must be an AnthillProject, or this cast throws ClassCastException.
        AnthillProject depProject = (AnthillProject) dependency.getDependency();
        BuildProfile depProfile = depProject.getBuildProfile();
        // An explicit build life id in the dependency takes precedence over status, stamps and
        // labels. The configured build life is used only if it belongs to the dependency's
        // profile.
        if (dependency.getBuildLifeId() != null) { 
            BuildLife ahBuildLife = restore(dependency.getBuildLifeId()); 
            // On a profile mismatch the result stays null. The message is logged only when a
            // logger was given.
            if (ahBuildLife == null || !depProfile.equals(ahBuildLife.getProfile())) {
                if (logger != null) {
                    logger.logMessage("Build life defined in the dependency configuration "
                    		+ "is not from the project specified as the dependency.");
                }
            }
            else {
                buildLife = ahBuildLife;
            }
        }
        else {
            Status status = dependency.getStatus();
            String[] stamps = dependency.getResolvedStampValues();
            String[] labels = dependency.getResolvedLabelValues();
            // Dependencies resolved by status, stamp and label accept any build configuration.
            BuildConfigurationCriteria buildConfigCriteria = 
                BuildConfigurationCriteria.any();
            
            buildLife = restoreMostRecentCompletedForStatusStampsAndLabels(depProfile, 
                status, stamps, labels, logger, buildConfigCriteria);
        }
        
        return buildLife;
    }
    
    public BuildLife restoreMostRecentCompletedForStatusStampsAndLabels(
            BuildProfile buildProfile,
            Status status, 
            String[] stamps, 
            String[] labels,
            LoggerInterface logger, 
            BuildConfigurationCriteria buildConfig)
    throws PersistenceException {

        BuildLife buildLife = null;
        
        // An empty or null stamp array becomes a single null entry so the loop still runs once
        // with no stamp filter. Labels are handled the same way below.
        if (stamps == null || stamps.length == 0) {
            stamps = new String[]{null};
        }
        if (labels == null || labels.length == 0) {
            labels = new String[]{null};
        }

        // Stamps are the outer loop and labels the inner one, and the first match wins. For stamps
        // [a, b] and labels [x, y] the order tried is (a,x), (a,y), (b,x), (b,y).
        for (String stamp : stamps) {
            for (String label : labels) {

                buildLife = restoreMostRecentCompletedForProfileAndStatusAndStampValueAndLabel(buildProfile, 
                    status, stamp, label, buildConfig);
                
                if (buildLife != null) {
                    // This break only leaves the label loop. The check after the inner loop is
                    // what stops the stamp loop.
                    break;
                }
            }
            
            if (buildLife != null) {
                break;
            }
        }
            
        return buildLife;
    }
    
    
    
    
    
    public BuildLife[] restoreAllBefore(BuildLife buildLife)
    throws PersistenceException {
        // Inactive build lives are excluded by default.
        return restoreAllBefore(buildLife, false);
    }
    
    
    public BuildLife[] restoreAllBefore(BuildLife buildLife, boolean includeInactive)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildLife.class, "restoreAllBefore", 
                new Class[] {BuildLife.class, boolean.class}, buildLife, includeInactive);
        
        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    public BuildLife restoreOldestBefore(BuildLife buildLife)
    throws PersistenceException {
        // Inactive build lives are excluded by default.
        return restoreOldestBefore(buildLife, false);
    }

    
    /**
     * Get the oldest build life before the provided one.
     * @param includeInactive true to include inactive build lives, false otherwise.
     * @param buildLife The build life.
     * @return The oldest build life before the provided one.
     */
    public BuildLife restoreOldestBefore(BuildLife buildLife, boolean includeInactive)
    throws PersistenceException {

        GenericDelegate delegate = new GenericDelegate(
                BuildLife.class, "restoreOldestBefore", 
                new Class[] { BuildLife.class, boolean.class }, buildLife, includeInactive);
        
        return (BuildLife) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    
    /**
     * Get all active build lives between the provided build lives.
     * @param buildLife The most recent build life.
     * @param since The oldest build life.
     * @return All active build lives between the provided build lives.
     */
    public BuildLife[] restoreAllBetween(BuildLife buildLife, BuildLife since)
    throws PersistenceException {
        // Inactive build lives are excluded and no stamp pattern is applied.
        return restoreAllBetween(buildLife, since, false);
    }

    
    public BuildLife[] restoreAllBetween(BuildLife buildLife, BuildLife since, boolean includeInactive)
    throws PersistenceException {
        // A null stamp pattern is passed, so no stamp pattern narrows the range.
        return restoreAllBetweenWithStamp(buildLife, since, null, includeInactive);
    }
  
    
    /**
     * Get all build lives between the two that match the stamp name pattern.
     */
    public BuildLife[] restoreAllBetweenWithStamp(BuildLife buildLife, BuildLife since, 
            String stampPattern) 
    throws PersistenceException {
        // Inactive build lives are excluded by default.
        return restoreAllBetweenWithStamp(buildLife, since, stampPattern, false);
    }
    
    
    /**
     * Get all build lives between the two that match the stamp name pattern.
     */
     public BuildLife[] restoreAllBetweenWithStamp(BuildLife buildLife, BuildLife since, 
            String stampPattern, boolean includeInactive) 
    throws PersistenceException {
        // Both build lives must have the same profile, and neither may be null. The check compares
        // profiles only.
        if (!buildLife.getProfile().equals(since.getProfile())) {
            throw new IllegalArgumentException("You can only restore build lives between two "
                    + "build lives that were created from the same originating workflow.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(BuildLife.class,
                "restoreAllBetweenWithStamp", new Class[] { BuildLife.class, BuildLife.class, 
                String.class, boolean.class }, buildLife, since, stampPattern, includeInactive);

        return (BuildLife[]) scope.executeDelegate(delegate);
    }
    
    
    protected CodestationCompatibleBuildLife[] lazyRestoreDependentArrayForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildLife.class, 
                "lazyRestoreParentsForBuildLife", new Class[] { Handle.class }, new Handle(buildLife));
        
        // The dependents array is filled from the delegate's "lazyRestoreParentsForBuildLife"
        // query.
        return (CodestationCompatibleBuildLife []) scope.executeDelegate(delegate);    
    }
    
    
    protected CodestationCompatibleBuildLife[] lazyRestoreDependencyArrayForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreDependencyArrayForBuildLifeDelegate delegate = 
            new RestoreDependencyArrayForBuildLifeDelegate(new Handle(buildLife));
        
        return (CodestationCompatibleBuildLife []) 
            scope.executeDelegate(delegate);
    }
    
    
    /**
     * The delegate returns Object, so the cast to the typed map is unchecked.
     */
    @SuppressWarnings("unchecked")
    protected void lazyRestorePropertiesForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestorePropertiesForBuildLifeDelegate delegate = new RestorePropertiesForBuildLifeDelegate(new Handle(buildLife));
        PersistentHashMap<String, PropertyValue> propMap = 
            (PersistentHashMap<String, PropertyValue>) scope.executeDelegate(delegate);
        // The loaded map replaces the build life's property map directly instead of being
        // returned.
        buildLife.name2property = propMap;
    }
    
    
    protected BuildLifeStatus[] lazyRestoreStatusArrayForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreStatusArrayForBuildLifeDelegate delegate = new RestoreStatusArrayForBuildLifeDelegate(new Handle(buildLife));
        return (BuildLifeStatus []) scope.executeDelegate(delegate);    
    }

    
    protected BuildLifeStamp[] lazyRestoreStampArrayForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreStampArrayForBuildLifeDelegate delegate = new RestoreStampArrayForBuildLifeDelegate(new Handle(buildLife));
        return (BuildLifeStamp [])  scope.executeDelegate(delegate);    
    }

    
    protected BuildLifeNote[] restoreAllNotesForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        return this.restoreAllNotesForBuildLife(Handle.valueOf(buildLife));
    }

    
    protected BuildLifeNote[] restoreAllNotesForBuildLife(Handle buildLifeHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericNonPersistentDelegate(BuildLife.class, 
                "restoreAllNotesForBuildLife",
                new Class[] { Handle.class }, buildLifeHandle);
        return (BuildLifeNote []) scope.executeDelegate(delegate);
    }
    
    
    protected BuildLifeLink[] restoreAllLinksForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        return this.restoreAllLinksForBuildLife(Handle.valueOf(buildLife));
    }
 

    protected BuildLifeLink[] restoreAllLinksForBuildLife(Handle buildLifeHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericNonPersistentDelegate(BuildLife.class, 
                "restoreAllLinksForBuildLife", new Class[] { Handle.class }, buildLifeHandle);
        return (BuildLifeLink[]) scope.executeDelegate(delegate);
    }
    
    
    protected BuildLifeLabel[] lazyRestoreLabelArrayForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                BuildLife.class, "restoreLabelArrayForBuildLife", 
                new Class[] { Handle.class }, Handle.valueOf(buildLife));
                
        return (BuildLifeLabel[]) scope.executeDelegate(delegate);    
    }
}
