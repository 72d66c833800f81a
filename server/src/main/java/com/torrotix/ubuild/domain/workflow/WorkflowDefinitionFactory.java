/*
 * Singleton entry point that routes workflow definition lookups through the current UnitOfWork
 * rather than calling the DAO directly. Restores by id, and the full list, go to the scope's
 * restore methods, and restoreAll sorts the result by name. Agent pool, name and graph lookups are
 * wrapped in delegates that name the DAO method and its argument types, then run through
 * executeDelegate. Definitions without an id get an empty graph without touching the scope.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.graph.TableDisplayableGraph;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class WorkflowDefinitionFactory
extends Factory {
    /**
     * Created eagerly at class load; the protected constructor leaves subclasses as the only other
     * way to make one.
     */
    private static WorkflowDefinitionFactory instance = new WorkflowDefinitionFactory();
    
    
    public static WorkflowDefinitionFactory getInstance() {
        return instance;
    }

    

    protected WorkflowDefinitionFactory() {
    }

    
    
    
    public WorkflowDefinition restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(WorkflowDefinition.class, id);
    }
    
    public WorkflowDefinition[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(WorkflowDefinition.class);
        WorkflowDefinition[] result = new WorkflowDefinition[temp.length];
        // The scope returns Persistent[], so the elements are copied into a WorkflowDefinition[]
        // to give callers the narrower array type.
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    public List<WorkflowDefinition> restoreAllForAgentPool(AgentPool pool) throws PersistenceException {
        // The method name and the Class array must match the DAO signature
        // restoreAllForAgentPool(Long) for the delegate to find it.
        Delegate delegate = new GenericDelegate(WorkflowDefinition.class, 
                "restoreAllForAgentPool", new Class[] {Long.class}, pool.getId());
        return (List<WorkflowDefinition>) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public WorkflowDefinition restoreForName(String name) throws PersistenceException {
        // Blank names fail here, before any delegate is built.
        org.apache.commons.lang3.Validate.isTrue(
                StringUtils.isNotBlank(name), "Blank name not allowed");
        
        Delegate delegate = new GenericDelegate(WorkflowDefinition.class, 
                "restoreForName", new Class[] {String.class}, name.trim());
        return (WorkflowDefinition) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    
    @SuppressWarnings("unchecked")
    public TableDisplayableGraph<WorkflowDefinitionJobConfig> 
    lazyRestoreWorkflowDefinitionJobConfigGraph(WorkflowDefinition workflowDef)
    throws PersistenceException {
        TableDisplayableGraph<WorkflowDefinitionJobConfig> result = null;
        // A null id yields an empty graph without using the scope; the DAO method itself checks
        // isNew instead.
        if (workflowDef.getId() == null) {
            result = new TableDisplayableGraph<WorkflowDefinitionJobConfig>();
        } else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // A GenericNonPersistentDelegate is used because the result is a graph rather than
            // persistent definition objects.
            Delegate delegate = new GenericNonPersistentDelegate(
                    WorkflowDefinition.class, 
                    "lazyRestoreWorkflowDefinitionJobConfigGraph", 
                    new Class[] {WorkflowDefinition.class}, workflowDef);
            result = (TableDisplayableGraph<WorkflowDefinitionJobConfig>) 
            scope.executeDelegate(delegate);
        }

        return result;
    }
}
