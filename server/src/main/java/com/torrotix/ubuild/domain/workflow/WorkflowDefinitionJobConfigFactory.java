/*
 * Singleton factory that loads workflow nodes through the current UnitOfWork. Single and bulk
 * restores go straight to the unit of work. The per-workflow query and the job-trace check run as
 * delegates that name a method on WorkflowDefinitionJobConfig taking one Long. Every method reads
 * UnitOfWork.getCurrent(), so a unit of work must be active on the calling thread.
 */
package com.torrotix.ubuild.domain.workflow;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class WorkflowDefinitionJobConfigFactory extends Factory {
    @Inject
    private static WorkflowDefinitionJobConfigFactory instance = new WorkflowDefinitionJobConfigFactory();

    public static WorkflowDefinitionJobConfigFactory getInstance() {
        return instance;
    }

    protected WorkflowDefinitionJobConfigFactory() {
    }

    /**
     * Restore an object from the persistent store.
     * @param id the ID of the object to restore
     * @return the restored instance
     */
    public WorkflowDefinitionJobConfig restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        return scope.restore(WorkflowDefinitionJobConfig.class, id);
    }

    public WorkflowDefinitionJobConfig[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        final Persistent[] temp = scope.restoreAll(WorkflowDefinitionJobConfig.class);

        // The result is copied into a typed array so callers get WorkflowDefinitionJobConfig[]
        // rather than Persistent[].
        final WorkflowDefinitionJobConfig[] result = new WorkflowDefinitionJobConfig[temp.length];

        System.arraycopy(temp, 0, result, 0, temp.length);
        // The array is sorted by Persistent.NameComparator, and a node's name is its job config's
        // name.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public WorkflowDefinitionJobConfig[] restoreAllForWorkflowDefinition(Long workflowDef) throws PersistenceException {
        // The workflow definition id is the delegate's only Long argument, and the delegate's
        // result is cast straight to the node array.
        Delegate delegate = new GenericDelegate(WorkflowDefinitionJobConfig.class,
                "restoreAllForWorkflowDefinition", new Class[]{Long.class}, workflowDef);
        return (WorkflowDefinitionJobConfig[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public boolean checkJobTracesUsingWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig jobConfig) throws PersistenceException {
        // The node's id is passed, and the Boolean result is unboxed. delete() relies on this
        // check to choose between marking the node inactive and removing it.
        Delegate delegate = new GenericNonPersistentDelegate(WorkflowDefinitionJobConfig.class,
            "checkJobTracesUsingWorkflowDefinitionJobConfig", new Class[]{Long.class}, jobConfig.getId());
        return (Boolean) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
