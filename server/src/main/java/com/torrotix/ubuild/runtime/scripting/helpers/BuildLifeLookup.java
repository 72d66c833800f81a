package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeProcessStatus;
import com.torrotix.ubuild.domain.buildlife.PriorBuildLifeCriteria;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static lookup class.
 */
public final class BuildLifeLookup {

    private final static Logger log = Logger.getLogger(BuildLifeLookup.class);

    /**
     * The static methods delegate to private instance methods through this single instance; the
     * private constructor keeps it the only one.
     */
    private static BuildLifeLookup instance = new BuildLifeLookup();

    /**
     * Job trace property holding a build life id as a string of digits. It is read only when the
     * job trace itself gives no build life.
     */
    public static final String BUILD_LIFE_CONTEXT_PROPERTY = "context.buildLifeId";

    /**
     * Get the build life related to the current thread of execution. Returns
     * null if there is no associated build life.
     */
    public static BuildLife getCurrent() {
        BuildLife result = null;

        // try loading based on context first
        LookupContext context = LookupContext.getCurrent();
        // The lookup context takes precedence. The job trace is consulted only when there is no
        // context or the context holds no build life.
        if (context != null) {
            result = context.getBuildLife();
        }

        // try loading based on jobTrace
        if (result == null) {
            result = getBuildLifeFromCurrentJob();
        }

        return result;
    }

    /**
     * Two sources are tried in order: the build life held by a BuildLifeJobTrace, then the id
     * stored under BUILD_LIFE_CONTEXT_PROPERTY on any job trace. Returns null when neither yields
     * one, including when there is no current job trace.
     */
    private static BuildLife getBuildLifeFromCurrentJob() {
        BuildLife buildLife = null;
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        // isInstance is false for a null job trace, so no cast happens in that case.
        if (BuildLifeJobTrace.class.isInstance(jobTrace)) {
            BuildLifeJobTrace buildLifeJobTrace = (BuildLifeJobTrace)jobTrace;
            buildLife = buildLifeJobTrace.getBuildLife();
            if (buildLife != null) {
                // A dirty build life is returned exactly as the job trace holds it, so its unsaved
                // in-memory state is kept. Only an instance with nothing unsaved is evicted and
                // reloaded.
                if (!buildLife.isDirty()) {
                    // build life has been stored (not dirty), but it may be a cached instance which could be stale,
                    // so evict it from the cache and re-load it from the database.
                    Handle handle = Handle.valueOf(buildLife);
                    UnitOfWork.getCurrent().evict(handle);
                    buildLife = (BuildLife) handle.dereference();
                }
            }
        }

        // if the job trace already provided the build life, the steps below are not needed.
        if (buildLife == null) {
            if (jobTrace != null) {
                String buildLifeIdStr = jobTrace.getProperty(BuildLifeLookup.BUILD_LIFE_CONTEXT_PROPERTY);
                // Only plain digit strings reach Long.valueOf, so "-5" or "12.0" are skipped
                // without a warning. A digit string too long for a long, such as
                // "99999999999999999999", passes this check but throws in Long.valueOf and is
                // caught below.
                if (!StringUtils.isEmpty(buildLifeIdStr) && StringUtils.isNumeric(buildLifeIdStr)) {
                    try {
                        Long buildLifeId = Long.valueOf(buildLifeIdStr);
                        buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
                    } catch (Exception e) {
                        log.warn("Error loading build life from propety " + BuildLifeLookup.BUILD_LIFE_CONTEXT_PROPERTY + " where the value was " + buildLifeIdStr, e);
                    }
                }
            }
        }

        return buildLife;
    }

    /**
     * Get the most recent BuildLife with a successful execution, prior to the
     * current BuildLife. If there is no current project, then return null.
     */
    public static BuildLife mostRecentSuccess() {
        BuildLife result = null;
        Project project = ProjectLookup.getCurrent();
        // The project is only a guard here. The search itself is relative to the current build
        // life, not to this project.
        if (project != null) {
            Status status;
            try {
                // The checked persistence exception is rethrown unchecked, so script callers need
                // not declare it. The same pattern is used throughout this class.
                status = StatusFactory.getInstance().restoreSuccessStatus();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            result = mostRecentByStatus(status);
        }
        return result;
    }

    /**
     * Get the most recent BuildLife with a failed execution, prior to the
     * current BuildLife. If there is no current project, then return null.
     */
    public static BuildLife mostRecentFailure() {
        BuildLife result = null;
        Project project = ProjectLookup.getCurrent();
        if (project != null) {
            Status status;
            
            try {
                status = StatusFactory.getInstance().restoreFailureStatus();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            result = mostRecentByStatus(status);
        }
        return result;
    }

    /**
     * Get the most recent BuildLife with the given status, prior to the
     * current BuildLife.
     */
    public static BuildLife mostRecentByStatus(Status status) {
        // The null stamp pattern is passed to the criteria unchanged.
        return mostRecentByStatusAndStamp(status, null);
    }

    /**
     * Get the most recent BuildLife with the status of the given name, prior
     * to the current BuildLife.
     */
    public static BuildLife mostRecentByStatus(String statusName) {
        return mostRecentByStatus(StatusLookup.getStatusByName(statusName));
    }

    /**
     * Get the most recent BuildLife with the given status and a stamp matching
     * the given pattern, prior to the current BuildLife.
     */
    public static BuildLife mostRecentByStatusAndStamp(Status status, String stampPattern) {
        return instance.getMostRecentByStatusAndStamp(status, stampPattern);
    }

    /**
     * Get the most recent BuildLife with the status of the given name and a
     * stamp matching the given pattern, prior to the current BuildLife.
     */
    public static BuildLife mostRecentByStatusAndStamp(String statusName, String stampPattern) {
        return mostRecentByStatusAndStamp(StatusLookup.getStatusByName(statusName), stampPattern);
    }



    /**
     * Get the most recent build life with a successful execution for the specified
     * project and workflow name.
     * @param project The project where the workflow is defined
     * @param workflowName The workflow name
     */
    public static BuildLife mostRecentSuccessForProjectAndWorkflowName(
            Project project,
            String workflowName) {
        
        // The resolved workflow must have a build profile, or getMostRecentSuccessForWorkflow
        // throws IllegalArgumentException.
        Workflow workflow = WorkflowLookup.getForProjectAndName(project, workflowName);
        return mostRecentSuccessForWorkflow(workflow);
    }

    /**
     * Get the most recent build life with a successful execution for the specified
     * workflow.
     * @param workflow The originating workflow
     */
    public static BuildLife mostRecentSuccessForWorkflow(Workflow workflow) {
        // Unlike mostRecentSuccess, this sets no prior-to build life and filters on
        // BuildLifeProcessStatus.Success rather than on a Status record.
        return instance.getMostRecentSuccessForWorkflow(workflow);
    }

    /**
     * Get the most recent build life with the given status for the specified
     * project and workflow name.
     * @param project The project where the workflow is defined
     * @param workflowName The workflow name
     * @param statusName The status name
     */
    public static BuildLife mostRecentForProjectWorkflowAndStatus(
            Project project,
            String workflowName,
            String statusName) {
        
        // Both names are resolved before the search. The workflow must be originating, or the
        // search throws IllegalArgumentException.
        Status status = StatusLookup.getStatusByName(statusName);
        Workflow workflow = WorkflowLookup.getForProjectAndName(project, workflowName);
        return mostRecentForWorkflowAndStatus(workflow, status);
    }

    /**
     * Get the most recent build life with the given status for the specified
     * workflow.
     * @param workflow The originating workflow
     * @param status The required status
     */
    public static BuildLife mostRecentForWorkflowAndStatus(
            Workflow workflow,
            Status status) {
        
        return instance.getMostRecentForWorkflowAndStatus(workflow, status);
    }




    /**
     * Checks if a build life has executed a specific secondary workflow. See if
     * the specific secondary workflow is contained inside the array of secondary 
     * workflows for the build life.
     * 
     * @param buildLife The build life you want checked
     * @param workflow The secondary workflow for which you want to check
     * @return True or False depending on whether or not the workflow was executed
     * and therefore inside the secondary workflow array.
     */
    public static boolean hasExecutedSecondaryWorkflow(BuildLife buildLife, Workflow workflow) {

        boolean hasExecuted = false;
        try {
            // Any workflow case for this workflow counts, whatever its status.
            WorkflowCase[] workflows = WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(buildLife);
            for (WorkflowCase workflow2 : workflows) {
                if (workflow.equals(workflow2.getWorkflow())) {
                    hasExecuted = true;
                    break;
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }    
        
        return hasExecuted;
    }
    
    
    /**
     * Checks if a build life has executed a specific secondary workflow that
     * completed successfully or with warnings.
     * 
     * @param buildLife The build life you want checked
     * @param workflow The secondary workflow for which you want to check
     * @return True if a successful execution of the workflow exists
     */
    public static boolean hasExecutedSecondaryWorkflowWithSuccess(BuildLife buildLife, Workflow workflow) {

        boolean hasExecuted = false;
        try {
            WorkflowCase[] workflows = WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(buildLife);
            for (WorkflowCase workflow2 : workflows) {
                // Only COMPLETE and COMPLETE_WARN count, and the loop stops at the first such
                // case.
                if (workflow.equals(workflow2.getWorkflow())
                        && (WorkflowStatusEnum.COMPLETE.equals(workflow2.getStatus())
                        || WorkflowStatusEnum.COMPLETE_WARN.equals(workflow2.getStatus()))) {
                    hasExecuted = true;
                    break;
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }    
        
        return hasExecuted;
    }

    
    
    /**
     * Get all build lives between the specified build life and the specified
     * build lives that this build life was built from.
     * @param buildLife
     * @param since
     * @return The build life array
     */
    public static BuildLife[] getBuildLivesSince(BuildLife buildLife, BuildLife since) {
        return getBuildLivesSinceWithStamp(buildLife, since, null);
    }

    /**
     * Get all build lives between the specified build life and the specified
     * build lives that this build life was built from.
     * @param buildLife The upper limit build life
     * @param since The lower limit build life
     * @param stampPattern The stamp used in searching between build lives
     * @return The build life array
     */
    public static BuildLife[] getBuildLivesSinceWithStamp(BuildLife buildLife, BuildLife since, String stampPattern) {
        // The result leaves since out and ends with buildLife. For example, if the factory returns
        // B and C between since A and buildLife D, the result is [B, C, D]. Passing the same build
        // life for both returns an empty array.
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();

        // Equal start dates pass this check; only a since that started later is rejected.
        if (buildLife.getStartDate().before(since.getStartDate())) {
            throw new IllegalArgumentException("The range of build life activity is not correct. " 
                    + "The previous build life occurred after the end build life.");
        }
        
        if (!buildLife.equals(since)) {
            try {
                Collections.addAll(buildLifeList,
                        BuildLifeFactory.getInstance().restoreAllBetweenWithStamp(buildLife, since, stampPattern));
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            // Appended last, so the upper limit always ends the list after whatever the factory
            // returned.
            buildLifeList.add(buildLife);
        }
        return buildLifeList.toArray(new BuildLife[0]);
    }
    
    /**
     * Get all build lives between the specified build life and the specified
     * build lives that this build life was built from, inclusive of the lower limit.
     * @param buildLife The upper limit build life
     * @param since The lower limit build life
     * @return The build life array
     */
    public static BuildLife[] getBuildLivesSinceInclusive(BuildLife buildLife, BuildLife since) {
        return getBuildLivesSinceInclusiveWithStamp(buildLife, since, null);
    }
    
    /**
     * Get all build lives between the specified build life and the specified
     * build lives that this build life was built from, inclusive of the lower limit.
     * @param buildLife
     * @param since
     * @return The build life array
     */
    public static BuildLife[] getBuildLivesSinceInclusiveWithStamp(BuildLife buildLife, BuildLife since, String stampPattern) {
        // This matches the exclusive variant except that since is placed first. For since A,
        // buildLife D and B, C between, the result is [A, B, C, D]. When buildLife equals since,
        // the result is empty, not [A].
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();

        if (buildLife.getStartDate().before(since.getStartDate())) {
            throw new IllegalArgumentException("The range of build life activity is not correct. " 
                    + "The previous build life occurred after the end build life.");
        }
        
        if (!buildLife.equals(since)) {
            buildLifeList.add(since);
            try {
                Collections.addAll(buildLifeList, BuildLifeFactory.getInstance().restoreAllBetweenWithStamp(buildLife, since, stampPattern));
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            buildLifeList.add(buildLife);
        }
        return buildLifeList.toArray(new BuildLife[0]);
    }

    /**
     * Get all build lives between the specified build life and the specified
     * build lives that this build life was built from. Also, recursively collect
     * all build lives from dependent build lives.
     * @param buildLife
     * @param since
     * @return The build life array
     */
    public static BuildLife[] getBuildLivesSinceWithDependencies(BuildLife buildLife, BuildLife since) {
        // The HashSet drops build lives reached through more than one path. The returned array is
        // in no particular order.
        Set<BuildLife> blSet = new HashSet<BuildLife>();
        getBuildLivesSinceWithDependencies(buildLife, since, blSet);
        BuildLife[] blArray = new BuildLife[blSet.size()];
        blSet.toArray(blArray);
        return blArray;
    }

    /**
     * Get all build lives between the specified build life and the specified
     * build lives that this build life was built from. Also, recursively collect
     * all build lives from dependent build lives.
     * @param buildLife
     * @param since
     * @param blSet The set the build lives are collected into
     */
    private static void getBuildLivesSinceWithDependencies(BuildLife buildLife, BuildLife since, Set<BuildLife> blSet) {
        // This first collects the range from since to buildLife. Then, for each dependency profile
        // of buildLife, it collects the range from the earlier dependency of that profile up to
        // the current one. Nested dependencies are already flattened into the profile maps, so
        // this method does not call itself.
        if (!buildLife.equals(since)) {
            Collections.addAll(blSet, getBuildLivesSince(buildLife, since));

            Map<BuildProfile, BuildLife> profile2dependency = getBuildLifeDependenciesByProfile(buildLife);
            Map<BuildProfile, BuildLife> prevProfile2dependency = getBuildLifeDependenciesByProfile(since);
            for (Map.Entry<BuildProfile, BuildLife> entry : profile2dependency.entrySet()) {
                BuildProfile profile = entry.getKey();
                BuildLife dependency = entry.getValue();

                BuildLife prevDependency = prevProfile2dependency.get(profile);

                if (prevDependency == null) {
                    boolean prevDepFound = false;
                    // this could mean that we have a new dependency, but it could also
                    // mean that the previous build life dependencies are not captured
                    // in the since build life. so we need to walk the build lives
                    // following since to find the previous dependency.
                    BuildLife tmpSince = (BuildLife) since.getNextBuildLife();
                    // The walk stops before buildLife itself and at the end of the chain, so
                    // buildLife's own dependencies are never taken as the previous ones.
                    while (tmpSince != null && !buildLife.equals(tmpSince) && !prevDepFound) {
                        Map<BuildProfile, BuildLife> tmpProfile2dependency = getBuildLifeDependenciesByProfile(tmpSince);
                        prevDependency = tmpProfile2dependency.get(profile);
                        if (prevDependency != null) {
                            prevDepFound = true;
                        }
                        else {
                            tmpSince = (BuildLife) tmpSince.getNextBuildLife();
                        }
                    }
                }

                // An unchanged dependency gives an empty range and adds nothing. A dependency that
                // started before its previous one makes getBuildLivesSince throw
                // IllegalArgumentException.
                if (prevDependency != null) {
                    Collections.addAll(blSet, getBuildLivesSince(dependency, prevDependency));
                }
                else {
                    // With no earlier dependency for this profile anywhere in the range, only the
                    // current dependency is added, without its history.
                    blSet.add(dependency);
                }
            }
        }
    }

    /**
     * Get a map of the build life dependencies, keyed by build profile.
     * Nested/recursively called.
     * @param buildLife
     * @return The dependency build lives keyed by build profile
     */
    private static Map<BuildProfile, BuildLife> getBuildLifeDependenciesByProfile(CodestationCompatibleBuildLife buildLife) {
        // Flattens the transitive dependencies into entries keyed by build profile. A null build
        // life gives an empty map. Dependencies that are not BuildLife instances are skipped,
        // along with everything below them.
        Map<BuildProfile, BuildLife> result = new HashMap<BuildProfile, BuildLife>();
        if (buildLife != null) {
            for (CodestationCompatibleBuildLife dependency : buildLife.getDependencyBuildLifeArray()) {
                if (dependency instanceof BuildLife) {
                    BuildLife depBuildLife = (BuildLife) dependency;
                    if (!result.containsKey(depBuildLife.getProfile())) {
                        result.put(depBuildLife.getProfile(), depBuildLife);
                    }
                    result.putAll(getBuildLifeDependenciesByProfile(depBuildLife));
                }
            }
        }
        return result;
    }

    /**
     * Private constructor.
     */
    private BuildLifeLookup() {
        // nothing to do
    }
    
    /**
     * Get the most recent build life prior to the current one with the given
     * status and stamp pattern.
     */
    private BuildLife getMostRecentByStatusAndStamp(Status status, String stamp) {
        // current is null when no build life is associated with the thread; it is still set as the
        // prior-to build life.
        BuildLife current = getCurrent();
        try {
            PriorBuildLifeCriteria criteria = new PriorBuildLifeCriteria();
            criteria.setPriorToBuildLife(current);
            criteria.setBuildLifeRequiredStatus(status);
            criteria.setRequiredStampPattern(stamp);
            return BuildLifeFactory.getInstance().restorePriorMostRecent(criteria);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * Get the most recent successful build life for the build profile of the
     * given originating workflow.
     */
    private BuildLife getMostRecentSuccessForWorkflow(Workflow workflow) {
        
        // Only a workflow with a build profile is accepted, because the search is keyed on that
        // profile.
        if (workflow.getBuildProfile() == null) {
            throw new IllegalArgumentException("Workflow must be an Originating-Workflow");
        }
        
        try {
            PriorBuildLifeCriteria criteria = new PriorBuildLifeCriteria();
            criteria.setRequiredBuildProfile(workflow.getBuildProfile());
            criteria.setRequiredProcessStatus(BuildLifeProcessStatus.Success);
            return BuildLifeFactory.getInstance().restorePriorMostRecent(criteria);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Get the most recent build life with the given status for the build
     * profile of the given originating workflow.
     */
    private BuildLife getMostRecentForWorkflowAndStatus(
            Workflow workflow,
            Status status) {
        
        // This guard uses isOriginating, whereas getMostRecentSuccessForWorkflow checks for a
        // build profile instead.
        if (!workflow.isOriginating()) {
            throw new IllegalArgumentException("Process must be an build process");
        }
        
        try {
            PriorBuildLifeCriteria criteria = new PriorBuildLifeCriteria();
            criteria.setRequiredBuildProfile(workflow.getBuildProfile());
            criteria.setBuildLifeRequiredStatus(status);
            return BuildLifeFactory.getInstance().restorePriorMostRecent(criteria);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
