/*
 * Central entry point for loading Workflow objects through the UnitOfWork bound to the current
 * context. Plain lookups call restore or restoreAll on that scope. Every other query builds a
 * delegate that names a Workflow-side method, its parameter types and its arguments, passes it to
 * executeDelegate and casts whatever comes back. Overloads taking a Project or WorkflowTemplate
 * return an empty array when the object has no id; otherwise they wrap it in a Handle and call the
 * Handle overload. Most array-returning queries sort their result by name with
 * Persistent.NameComparator, while the filter-based and single-result queries return the delegate
 * result as is.
 */
package com.torrotix.ubuild.domain.workflow;

import com.google.inject.Inject;
import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.dashboard.OriginatingWorkflowSummary;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.template.ProcessTemplateUsageQueryFilter;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class WorkflowFactory extends Factory {
    
    @Inject
    private static WorkflowFactory instance = new WorkflowFactory();
    
    public static WorkflowFactory getInstance() {
        return instance;
    }
    
    protected WorkflowFactory() {
        
    }

    /**
     * Loads one workflow by primary key from the current unit of work; the outcome for an unknown
     * id is decided by UnitOfWork.restore.
     */
    public Workflow restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Workflow.class, id);
    }

    /**
     * The scope returns a Persistent[], which cannot be cast to Workflow[] unless its runtime type
     * already is one, so the elements are copied into a new Workflow[]; System.arraycopy checks
     * each element and throws ArrayStoreException if one is not a Workflow.
     */
    public Workflow[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(Workflow.class);
        Workflow[] result = new Workflow[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }
    
    /**
     * The cast requires the delegate to return a Workflow[] at runtime; Arrays.sort then reorders
     * that same array in place, so callers get the workflows in name order.
     */
    public Workflow[] restoreAllActive() throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(Workflow.class, "restoreAllActive");
        Workflow[] result = (Workflow[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    public Workflow restoreForProjectAndWorkflowName(Project project, String workflowName) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The Class array lists the parameter types in the same order as the two arguments after
        // it, project then workflowName; the single result is returned unsorted.
        GenericDelegate delegate = new GenericDelegate(Workflow.class, "restoreForProjectAndWorkflowName", new Class[] { Project.class, String.class},
                project, workflowName);

        return (Workflow) scope.executeDelegate(delegate);
    }
    
    /**
     * Returns a QueryResult of OriginatingWorkflowSummary rows rather than Workflow objects, built
     * with GenericNonPersistentDelegate as the other QueryResult and NamedHandle queries in this
     * class are.
     */
    public QueryResult<OriginatingWorkflowSummary> restoreForOriginatingWorkflowFilterAndProject(Project project,
            QueryFilter queryFilter) throws PersistenceException {
        UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Workflow.class, 
                "restoreForOriginatingWorkflowFilterAndProject", new Class[] { Project.class, QueryFilter.class }, project, queryFilter);
        QueryResult<OriginatingWorkflowSummary> result = (QueryResult<OriginatingWorkflowSummary>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    /**
     * Finds workflows by a property name and value pair and sorts them by name before returning.
     */
    public Workflow[] restoreForWorkflowProperty(String name, String value) 
            throws PersistenceException {
        
        UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(Workflow.class, "restoreForWorkflowProperty",
                new Class[] { String.class, String.class }, name, value);
        Workflow[] result = (Workflow[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * @param resourceId
     * @return A matching <code>Workflow</code> instance, if any.
     * @throws PersistenceException
     */
    public Workflow restoreForResourceId(String resourceId)
            throws PersistenceException {
        
        UnitOfWork.getCurrent();
        
        // Held as the Delegate base type because only executeDelegate uses it; the single match is
        // returned without sorting.
        Delegate delegate = new GenericDelegate(Workflow.class, 
                "restoreForResourceId", new Class[] { String.class }, resourceId);
        Workflow result = (Workflow) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }

    public Workflow[] restoreAllForProject(Project project) 
    throws PersistenceException {
        Workflow[] result = null;
        
        // A project with a null id is not queried: the method returns a zero-length array.
        // Otherwise the project is wrapped in a Handle and the name-sorted Handle overload runs
        // the query.
        if (project.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
        
        return result;
    }

    public Workflow[] restoreAllForWorkflowTemplate(WorkflowTemplate template) 
    throws PersistenceException {
        Workflow[] result = null;
        
        // Same guard as for projects: a template whose id is null yields a zero-length array
        // instead of a query.
        if (template.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllForWorkflowTemplate(new Handle(template));
        }
        
        return result;
    }
    
    public Workflow[] restoreAllForWorkflowTemplate(Handle handle) 
    throws PersistenceException {
        UnitOfWork.getCurrent();
        // This empty array is replaced by the delegate result below.
        Workflow[] result = new Workflow[0];

        GenericDelegate delegate = new GenericDelegate(Workflow.class, "restoreAllForWorkflowTemplate",
                new Class[] { Handle.class }, handle);
        result = (Workflow[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    public Workflow[] restoreAllForTemplateUsageWithFilter(Long id,
            ProcessTemplateUsageQueryFilter queryFilter) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Validate.notNull throws NullPointerException with this message when the filter is null,
        // before the delegate is built.
        Validate.notNull(queryFilter, "Filter cannot be null");
        
        // The delegate receives the filter first and the id second, the reverse of this method's
        // parameter order, and the Class array matches that order. Unlike most queries here, the
        // result is not sorted.
        GenericDelegate delegate = new GenericDelegate(Workflow.class,
                "restoreAllForTemplateUsageWithFilter", new Class[] {
                        ProcessTemplateUsageQueryFilter.class,
                        Long.class }, queryFilter, id);

        return (Workflow[]) scope.executeDelegate(delegate);
    }

    public Workflow[] restoreAllForProject(Handle handle) 
    throws PersistenceException {

        UnitOfWork.getCurrent();
        // Uses the dedicated WorkflowRestoreAllForProjectDelegate, which names the same
        // restoreAllForProject call with the handle as its only argument.
        WorkflowRestoreAllForProjectDelegate delegate = new WorkflowRestoreAllForProjectDelegate(handle);
        Workflow[] result = (Workflow[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    public QueryResult<Workflow> restoreAllOriginatingForProjectWithFilter(Project project, QueryFilter queryFilter) 
    throws PersistenceException {
    	// Unlike the array overloads, this wraps the project in a Handle without first checking
    	// its id.
    	return restoreAllOriginatingForProjectWithFilter(new Handle(project), queryFilter);
    }
    
    public QueryResult<Workflow> restoreAllOriginatingForProjectWithFilter(Handle projectHandle, QueryFilter queryFilter) 
    throws PersistenceException {

        UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Workflow.class,
        		"restoreAllOriginatingForProjectWithFilter", new Class[] { Handle.class, QueryFilter.class }, projectHandle, queryFilter);
        QueryResult<Workflow> result = (QueryResult<Workflow>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }

    /**
     * Returns the delegate's List in whatever order the delegate produced it; a null filter fails
     * in Validate.notNull before the delegate is built.
     */
    public List<Workflow> restoreWithFilter(ProcessQueryFilter filter)
    throws PersistenceException {
        UnitOfWork.getCurrent();
        Validate.notNull(filter, "Filter can not be null");
        
        GenericDelegate delegate = new GenericDelegate(Workflow.class, 
                "restoreWithFilter", 
                new Class[] { ProcessQueryFilter.class }, 
                filter);
        
        return (List<Workflow>) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    public Workflow[] restoreAllActiveForProject(Project project) 
    throws PersistenceException {
        Workflow[] result = null;
        
        // A project with a null id gives an empty array and no query.
        if (project.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllActiveForProject(new Handle(project));
        }
        
        return result;
    }
    
    public Workflow[] restoreAllOriginatingActiveForProject(Project project) 
                throws PersistenceException {
        
            Workflow[] result = null;
            
            // A project with a null id gives an empty array and no query.
            if (project.getId() == null) {
                result = new Workflow[0];
            }
            else {
                result = restoreAllOriginatingActiveForProject(new Handle(project));
            }
            
            return result;
        }
    
    public Workflow[] restoreAllActiveForProject(Handle handle) 
    throws PersistenceException {

        UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(Workflow.class, "restoreAllActiveForProject", 
                new Class[] { Handle.class }, handle);
        Workflow[] result = (Workflow[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    /**
     * Restricts the active query to originating workflows; the result is sorted by name, like the
     * non-originating variant.
     */
    public Workflow[] restoreAllOriginatingActiveForProject(Handle handle) 
                throws PersistenceException {

            UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericDelegate(Workflow.class,
                "restoreAllOriginatingActiveForProject", new Class[] { Handle.class }, handle);
            Workflow[] result = (Workflow[]) UnitOfWork.getCurrent().executeDelegate(delegate);
            
            Arrays.sort(result, new Persistent.NameComparator());

            return result;
        }

    public Workflow[] restoreAllExecutableForProject(Project project) 
    throws PersistenceException {
        Workflow[] result = null;
        
        // A project with a null id gives an empty array and no query.
        if (project.getId() == null) {
            result = new Workflow[0];
        }
        else {
            result = restoreAllExecutableForProject(new Handle(project));
        }
        
        return result;
    }
    
    public Workflow[] restoreAllExecutableForProject(Handle handle) 
    throws PersistenceException {

        UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(Workflow.class, "restoreAllExecutableForProject",
            new Class[] { Handle.class }, handle);
        Workflow[] result = (Workflow[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    public NamedHandle[] restoreExecutablePreflightOriginalWorkflowNamedHandles() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // A GenericNonPersistentDelegate is assignable to this GenericDelegate variable, so it is
        // a subclass of GenericDelegate. The empty Class array means the named method takes no
        // arguments, and the result is an array of NamedHandle rather than workflows.
        GenericDelegate delegate = new GenericNonPersistentDelegate(Workflow.class,
                "restoreExecutablePreflightOriginalWorkflowNamedHandles", new Class[] { });
        return (NamedHandle[]) scope.executeDelegate(delegate);
    }
}
