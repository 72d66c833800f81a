/*
 * Loads build workflow summaries through the current UnitOfWork, and is shared as one eagerly
 * created instance. The two project methods resolve the project's NamedHandle and then load its
 * profiles: only active ones, or all profiles of an inactive project. For each profile they take
 * the latest summary from BuildWorkflowSummaryService, or build a placeholder when none exists.
 * Single-profile and criteria lookups are not run here; they are wrapped in a GenericDelegate that
 * names a method and its parameter types, and the unit of work executes it.
 */
package com.torrotix.ubuild.domain.summary.buildworkflow;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.summary.BuildWorkflowSummaryService;

import java.util.ArrayList;
import java.util.List;

public class BuildWorkflowSummaryFactory extends Factory {

    /**
     * Created when the class loads, so getInstance never returns null; the protected constructor
     * still allows subclasses.
     */
    private static BuildWorkflowSummaryFactory instance
        = new BuildWorkflowSummaryFactory();

    public static BuildWorkflowSummaryFactory getInstance() {
        return instance;
    }

    protected BuildWorkflowSummaryFactory() {
        // Nothing to do.
    }

    public BuildWorkflowSummary restore(Long id)
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        BuildWorkflowSummary result
            = scope.restore(
                BuildWorkflowSummary.class,
                id);

        return result;
    }

    public BuildWorkflowSummary[] restoreAll()
        throws PersistenceException {
        UnitOfWork scope  = UnitOfWork.getCurrent();

        // restoreAll hands back the base Persistent type, so the elements are copied into a typed
        // array; System.arraycopy throws ArrayStoreException if any element is not a
        // BuildWorkflowSummary.
        Persistent[] temp = scope.restoreAll(BuildWorkflowSummary.class);

        BuildWorkflowSummary[] result = new BuildWorkflowSummary[temp.length];

        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    public BuildWorkflowSummary[] restoreLatestBuildWorkflowSummaryForEachProfileOfProject(Long projectId)
    throws PersistenceException {
        NamedHandle projectHandle = ProjectFactory.getInstance().restoreNamedHandle(projectId);
        BuildProfile[] profiles = BuildProfileFactory.getInstance().restoreAllActiveForProject(projectHandle);

        // Both project methods share this helper and differ only in which profiles they load.
        List<BuildWorkflowSummary> buildLifeSummaryList = getBuildWorkflowSummaryList(profiles, projectId, projectHandle);

        BuildWorkflowSummary[] result
            = new BuildWorkflowSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    public BuildWorkflowSummary[] restoreLatestBuildWorkflowSummaryForEachProfileOfInactiveProject(Long projectId)
    throws PersistenceException {
        NamedHandle projectHandle = ProjectFactory.getInstance().restoreNamedHandle(projectId);
        BuildProfile[] profiles = BuildProfileFactory.getInstance().restoreAllForInactiveProject(projectHandle);

        List<BuildWorkflowSummary> buildLifeSummaryList = getBuildWorkflowSummaryList(profiles, projectId, projectHandle);

        BuildWorkflowSummary[] result
            = new BuildWorkflowSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    /**
     * Returns exactly one summary per profile, in the profiles' order, so an empty profile array
     * gives an empty list.
     */
    private List<BuildWorkflowSummary> getBuildWorkflowSummaryList(BuildProfile[] profiles, Long projectId,
            NamedHandle projectHandle) {
        List<BuildWorkflowSummary> buildLifeSummaryList = new ArrayList<BuildWorkflowSummary>();
        for (BuildProfile profile : profiles) {
            BuildWorkflowSummary summary = BuildWorkflowSummaryService.getInstance().getLatestForProfile(profile);
            // A profile with no recorded summary still gets an entry, filled with only the
            // project, profile and workflow ids and the project and workflow names; its other
            // fields keep their defaults.
            if (summary == null) {
                summary = new BuildWorkflowSummary();
                summary.projectId = projectId;
                summary.profileId = profile.getId();
                summary.workflowId = profile.getWorkflowNamedHandle().getId();
                summary.projectName = projectHandle.getName();
                summary.workflowName = profile.getWorkflowNamedHandle().getName();
            }
            buildLifeSummaryList.add(summary);
        }
        return buildLifeSummaryList;
    }

    public BuildWorkflowSummary restoreLatestBuildWorkflowSummaryForProfile(Long profileId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The method name string and the Class array pick the method the delegate invokes with
        // profileId, so both must stay in step with that method's name and signature.
        GenericDelegate delegate = new GenericDelegate(BuildWorkflowSummary.class,
            "restoreLatestBuildWorkflowSummaryForProfile",
            new Class[] { Long.class }, profileId);

        return (BuildWorkflowSummary) uow.executeDelegate(delegate);
    }

    public BuildWorkflowSummary[] restoreForCriteria(BuildWorkflowSummaryCriteria criteria)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(BuildWorkflowSummary.class,
                "restoreForCriteria",
                new Class[] { BuildWorkflowSummaryCriteria.class }, criteria);

        // The cast relies on the delegated restoreForCriteria returning a BuildWorkflowSummary
        // array.
        return (BuildWorkflowSummary[]) uow.executeDelegate(delegate);
    }
}
