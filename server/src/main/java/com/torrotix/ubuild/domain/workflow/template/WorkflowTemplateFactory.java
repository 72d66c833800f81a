/*
 * Looks up WorkflowTemplate objects through the current UnitOfWork, which every method fetches
 * with UnitOfWork.getCurrent(). Two methods call the unit of work's restore methods directly. The
 * rest build a GenericDelegate or GenericNonPersistentDelegate that names a query method on
 * WorkflowTemplate, with its parameter types and arguments, pass it to executeDelegate and cast
 * the result. Every method returning an array from a named query sorts it by name before returning
 * it. Callers reach one shared instance through getInstance.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class WorkflowTemplateFactory extends Factory {

    @Inject
    private static WorkflowTemplateFactory instance = new WorkflowTemplateFactory();

    public static WorkflowTemplateFactory getInstance() {
        return instance;
    }

    /**
     * The constructor is protected, so code outside the package and its subclasses goes through
     * getInstance.
     */
    protected WorkflowTemplateFactory() {
    }

    /**
     * Restores a WorkflowTemplate from the database
     */
    public WorkflowTemplate restore(Long id) throws PersistenceException {
        return UnitOfWork.getCurrent()
            .restore(WorkflowTemplate.class, id);
    }

    /**
     * Restore all WorkflowTemplates
     */
    public WorkflowTemplate[] restoreAll() throws PersistenceException {
        // restoreAll hands back a Persistent[], so it cannot simply be cast. System.arraycopy
        // copies each element into a WorkflowTemplate[] and throws ArrayStoreException if any
        // element is not a WorkflowTemplate. This result, unlike the query methods below, is not
        // sorted.
        Persistent[] temp = UnitOfWork.getCurrent().restoreAll(
            WorkflowTemplate.class);
        WorkflowTemplate[] result = new WorkflowTemplate[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }

    /**
     * Restore all active WorkflowTemplates
     */
    public WorkflowTemplate[] restoreAllActive() throws PersistenceException {
        // The delegate names the no-argument query restoreAllActive. The cast below only succeeds
        // if that query returns an actual WorkflowTemplate[].
        GenericDelegate delegate = new GenericDelegate(WorkflowTemplate.class,
            "restoreAllActive");

        WorkflowTemplate[] result = (WorkflowTemplate[]) UnitOfWork.getCurrent()
            .executeDelegate(delegate);
        // The array is sorted in place by Persistent.NameComparator. Arrays.sort on objects is
        // stable, so entries the comparator treats as equal keep their query order.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore all WorkflowTemplates that can be used for top-level builds
     */
    public WorkflowTemplate[] restoreAllBuildProcessTemplates()
            throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(WorkflowTemplate.class,
            "restoreAllBuildProcessTemplates");

        WorkflowTemplate[] result = (WorkflowTemplate[]) UnitOfWork.getCurrent()
            .executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore all active WorkflowTemplates that can be used for top-level
     * builds
     */
    public WorkflowTemplate[] restoreAllActiveBuildProcessTemplates()
            throws PersistenceException {
        // This method and the two around it differ from restoreAllActive only in the query name
        // they pass, and their results are sorted by name in the same way.
        GenericDelegate delegate = new GenericDelegate(WorkflowTemplate.class,
            "restoreAllActiveBuildProcessTemplates");

        WorkflowTemplate[] result = (WorkflowTemplate[]) UnitOfWork.getCurrent()
            .executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore all sub process WorkflowTemplates
     */
    public WorkflowTemplate[] restoreAllSecondaryProcessTemplates()
            throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(WorkflowTemplate.class,
            "restoreAllSecondaryProcessTemplates");

        WorkflowTemplate[] result = (WorkflowTemplate[]) UnitOfWork.getCurrent()
            .executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore all active sub process WorkflowTemplates
     */
    public WorkflowTemplate[] restoreAllActiveSecondaryProcessTemplates()
            throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(WorkflowTemplate.class,
            "restoreAllActiveSecondaryProcessTemplates");

        WorkflowTemplate[] result = (WorkflowTemplate[]) UnitOfWork.getCurrent()
            .executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Returns the workflow template that corresponds to the provided name.
     */
    public WorkflowTemplate restoreForName(String name)
            throws PersistenceException {
        // The Class array {String.class} gives the signature the delegate uses to find the query
        // method, and name is its single argument.
        GenericDelegate delegate = new GenericDelegate(
        	WorkflowTemplate.class, "restoreForName",
            new Class[] { String.class }, name);

        return (WorkflowTemplate) UnitOfWork.getCurrent().executeDelegate(
            delegate);
    }

    /**
     * Returns the workflow template that corresponds to the provided workflow definition.
     */
    public WorkflowTemplate restoreForWorkflowDefinition(WorkflowDefinition workflowDef)
            throws PersistenceException {
        // Only the definition's id, typed as Long, reaches the query, so a null workflowDef throws
        // NullPointerException before any query runs.
        GenericDelegate delegate = new GenericDelegate(
        	WorkflowTemplate.class, "restoreForWorkflowDefinition",
            new Class[] { Long.class }, workflowDef.getId());

        return (WorkflowTemplate) UnitOfWork.getCurrent().executeDelegate(
            delegate);
    }

    /**
     * Returns all lock res refs for the given workflowTemplate
     *
     * @param workflowTemplate
     * @return all lock res refs for the given workflowTemplate
     * @throws PersistenceException
     */
    List<LockableResourceRef> restoreAllLockResRefsForWorkflowTemplate(
            WorkflowTemplate workflowTemplate) throws PersistenceException {
        List<LockableResourceRef> result;

        // A template without an id gets a new empty ArrayList, and no delegate runs.
        if (workflowTemplate.getId() == null) {
            result = new ArrayList<LockableResourceRef>();
        } else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // This delegate passes the template object itself, typed as WorkflowTemplate, rather
            // than its id. The unchecked cast below trusts the query to return a List of
            // LockableResourceRef.
            Delegate delegate = new GenericNonPersistentDelegate(
                WorkflowTemplate.class, "restoreAllLockResRefsForWorkflowTemplate",
                new Class[] { WorkflowTemplate.class }, workflowTemplate);

            result = (List<LockableResourceRef>) scope.executeDelegate(delegate);
        }

        return result;
    }

    /**
     * Returns workflow templates that match the filter
     *
     * @return Returns workflow templates that match the filter
     * @throws PersistenceException
     */
    public List<WorkflowTemplate> restoreWithFilter(
            ProcessTemplateQueryFilter queryFilter) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Validate.notNull throws NullPointerException with this message, which happens after the
        // current unit of work has already been fetched.
        Validate.notNull(queryFilter, "Filter can not be null");

        GenericDelegate delegate = new GenericDelegate(
            WorkflowTemplate.class, "restoreWithFilter",
            new Class[] { ProcessTemplateQueryFilter.class }, queryFilter);

        return (List<WorkflowTemplate>) scope.executeDelegate(delegate);
    }
}
