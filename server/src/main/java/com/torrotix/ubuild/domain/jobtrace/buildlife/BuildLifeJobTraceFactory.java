package com.torrotix.ubuild.domain.jobtrace.buildlife;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.RestoreArrayForBuildLifeDelegate;
import com.torrotix.ubuild.domain.jobtrace.RestoreArrayForProjectDelegate;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

/**
 * Factory for BuildLifeJobTrace objects.
 *
 */
public class BuildLifeJobTraceFactory extends JobTraceFactory {
    /**
     * Singleton getter for the factory
     * @return the singleton
     */
    public static BuildLifeJobTraceFactory getInstance() {
        // The field is marked @Inject, so if Guice static injection is requested for this class,
        // the instance returned here may be the injected one rather than the one built by the
        // private constructor.
        return instance;
    }

    /**
     * Singleton instance of the factory
     */
    @Inject
    private static BuildLifeJobTraceFactory instance = new BuildLifeJobTraceFactory();

    /**
     * Private constructor for singleton
     */
    private BuildLifeJobTraceFactory() {
    }

    /**
     * Gets a persistent object of the given id.
     * @param id the id of the object to restore
     * @return the restored object or null if couldn't be found
     * @throws PersistenceException
     */
    @Override
    public
    JobTrace restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // When no object matches the id, the null result passes through unchanged.
        BuildLifeJobTrace result = scope.restore(BuildLifeJobTrace.class, id);
        return result;
    }

    /**
     * Gets an array containing all objects.
     * @return the array of restored objects
     * @throws PersistenceException
     */
    public
    BuildLifeJobTrace[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLifeJobTrace result[] = null;
        // The unit of work returns a Persistent[]. Casting that array straight to
        // BuildLifeJobTrace[] would fail at run time, so each element is cast and copied into a
        // typed array instead. An empty result gives a zero-length array, and an element of
        // another type throws ClassCastException.
        Persistent[] temp = scope.restoreAll(BuildLifeJobTrace.class);
        BuildLifeJobTrace jobTrace = null;
        result = new BuildLifeJobTrace[temp.length];
        for (int i = 0; i < temp.length; i++) {
            jobTrace = (BuildLifeJobTrace) temp[i];
            result[i] = jobTrace;
        }
        return result;
    }

    /**
     * Gets array of all jobtraces based on status
     * @param status the status to search for
     * @return the array of restored job traces
     * @throws PersistenceException
     */
    public
    BuildLifeJobTrace[] restoreAllForStatus(JobStatusEnum status) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The method name and Class array are plain data the compiler cannot check, so they must
        // keep matching, in order and type, the arguments passed after them.
        GenericDelegate delegate = new GenericDelegate(
            BuildLifeJobTrace.class, "restoreAllForStatus", new Class[] { JobStatusEnum.class }, status);

        // This cast holds only if the delegate builds an array whose runtime type is
        // BuildLifeJobTrace[].
        return (BuildLifeJobTrace[]) uow.executeDelegate(delegate);
    }

    /**
     * Gets an array of JobTraces for BuildLife
     * @return the array of job traces
     * @throws PersistenceException
     */
    public
    BuildLifeJobTrace[] restoreArrayForBuildLife(BuildLife buildLife, int start, int count) throws PersistenceException {
        // Wraps the build life in a Handle so both overloads share one query path.
        return restoreArrayForBuildLife(new Handle(buildLife), start, count);
    }

    /**
     * Gets an array of JobTraces for a BuildLife given its handle
     * @param handle the BuildLife handle
     * @param start the start point
     * @param count the maximum number of job traces to restore
     * @return the array of restored objects
     * @throws PersistenceException
     */
    public
    BuildLifeJobTrace[] restoreArrayForBuildLife(Handle handle, int start, int count) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLifeJobTrace[] result = null;
        // start and count are passed to the delegate unchecked, and count caps how many traces
        // come back.
        RestoreArrayForBuildLifeDelegate delegate = new RestoreArrayForBuildLifeDelegate(BuildLifeJobTrace.class, handle, start,
            count);
        result = (BuildLifeJobTrace[]) scope.executeDelegate(delegate);
        return result;
    }

    /**
     * Gets an array of JobTraces for a Project
     * @param project the project to use for the search
     * @param start the start point
     * @param count the maximum number of job traces to restore
     * @return the array of restored objects
     * @throws PersistenceException
     */
    public
    BuildLifeJobTrace[] restoreArrayForProject(Project project, int start, int count) throws PersistenceException {
        return restoreArrayForProject(new Handle(project), start, count);
    }

    /**
     * Gets an array of JobTraces for the given project handle
     * @param projectHandle the project handle
     * @param start the start point
     * @param count the maximum number of job traces to restore
     * @return the array of restored objects
     * @throws PersistenceException
     */
    public BuildLifeJobTrace[] restoreArrayForProject(Handle projectHandle, int start, int count) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildLifeJobTrace[] result = null;
        RestoreArrayForProjectDelegate delegate = new RestoreArrayForProjectDelegate(
                BuildLifeJobTrace.class, projectHandle, start, count);
        result = (BuildLifeJobTrace[]) scope.executeDelegate(delegate);
        return result;
    }

    /**
     * Retrieve all of the job traces for the given Workflow Case and workflow job config.
     * @param workflowCase a WorkflowCase identifying workflow associated with the job trace.
     * @param workflowDefinitionJobConfig a WorkflowDefinitionJobConfig identifying the job to retrieve the job traces for.
     * @return the job traces for the Workflow Case and JobConfig regardless of the agent that was executed on.
     */
    public
    BuildLifeJobTrace[] restoreAllForWorkflowCaseAndJobConfig(WorkflowCase workflowCase, WorkflowDefinitionJobConfig workflowDefinitionJobConfig) throws PersistenceException {
        // Both arguments are dereferenced for their ids, so a null case or job config throws
        // NullPointerException before any query runs.
        return restoreAllForWorkflowCaseAndJobConfig(workflowCase.getId(), workflowDefinitionJobConfig.getId());
    }

    /**
     * Retrieve all of the job traces for the given Workflow Case and workflow job config.
     * @param workflowCaseId an id for the WorkflowCase of the workflow associated with the job trace.
     * @param workflowDefinitionJobConfigId an id for the WorkflowDefinitionJobConfig identifying the job to retrieve the job traces for.
     * @return the job traces for the Workflow Case and JobConfig regardless of the agent that was executed on.
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCaseAndJobConfig(Long workflowCaseId, Long workflowDefinitionJobConfigId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
            BuildLifeJobTrace.class,
            "restoreAllForWorkflowCaseAndJobConfig",
            new Class[] { Long.class, Long.class},
            workflowCaseId, workflowDefinitionJobConfigId);

        return (BuildLifeJobTrace[]) uow.executeDelegate(delegate);
    }

    /**
     * Returns all of the job traces for the given Workflow Case.
     * @param workflowCase a WorkflowCase identifying the workflow for which job traces should be retrieved.
     * @return the job traces for the Workflow Case.
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCase(WorkflowCase workflowCase) throws PersistenceException {
        return restoreAllForWorkflowCase(workflowCase.getId());
    }

    /**
     * Returns all of the job traces for the given Workflow Case.
     * @param workflowCaseId an id for the WorkflowCase identifying the workflow for which job traces should be retrieved.
     * @return the job traces for the Workflow Case.
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCase(Long workflowCaseId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericDelegate delegate = new GenericDelegate(
            BuildLifeJobTrace.class,
            "restoreAllForWorkflowCase",
            new Class[] { Long.class },
            workflowCaseId);

        return (BuildLifeJobTrace[]) uow.executeDelegate(delegate);
    }

    /**
     * Returns the latest trace for the job config on the given agent. A null argument throws
     * NullPointerException when its id is read.
     */
    public BuildLifeJobTrace restoreLatestForWorkflowJobAndAgent(WorkflowDefinitionJobConfig workflowDefinitionJobConfig, Agent agent) throws PersistenceException {
        return restoreLatestForWorkflowJobAndAgent(workflowDefinitionJobConfig.getId(), agent.getId());
    }

    public BuildLifeJobTrace restoreLatestForWorkflowJobAndAgent(Long workflowDefinitionJobConfigId, Long agentId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // This string names restoreLatestForJobAndAgent, not this method's own name, so renaming
        // this method does not change which delegate method is called.
        GenericDelegate delegate = new GenericDelegate(
                BuildLifeJobTrace.class,
                "restoreLatestForJobAndAgent",
                new Class[] { Long.class, Long.class },
                workflowDefinitionJobConfigId,
                agentId);

        // The cast accepts one BuildLifeJobTrace or null, and an array result would throw
        // ClassCastException.
        return (BuildLifeJobTrace) uow.executeDelegate(delegate);
    }
}
