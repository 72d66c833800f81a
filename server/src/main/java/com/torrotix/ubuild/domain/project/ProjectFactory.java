package com.torrotix.ubuild.domain.project;

import com.google.inject.Inject;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateUsageQueryFilter;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Loads projects through the current UnitOfWork, so every method must run while a unit of work is
 * active.
 */
public class ProjectFactory extends Factory {
    
    /**
     * Guice sets this field only if static injection is requested for this class; otherwise the
     * eagerly created instance is returned.
     */
    @Inject
    private static ProjectFactory instance = new ProjectFactory();
    

    /**
     * @return the instance
     */
    public static ProjectFactory getInstance() {
        return instance;
    }
    
    
    /** 
     * Create a new instance.
     */
    protected ProjectFactory() {
        //do nothing
    }
    
    
    /**
     * Get a project for the specified id.
     * @param id the id.
     * @return the project object
     * @throws PersistenceException
     */
    public Project restore(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        return uow.restore(Project.class, id);
    }

    /**
     * Get a Named Handle for the project for the specified id.
     * @param id the id.
     * @return the Named Handle object.
     * @throws PersistenceException
     */
    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreNamedHandleDelegate delegate = new RestoreNamedHandleDelegate(Project.class, id);
        return (NamedHandle) uow.executeDelegate(delegate);
    }
    
    /**
     * Restore all objects.
     * @return the list of all projects.
     */
    public Project[] restoreAll() 
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Project[] result = null;
        
        // Copied element by element so the result is typed Project[] whatever array type
        // restoreAll creates, then sorted by name.
        Persistent[] temp = uow.restoreAll(Project.class);
        result = new Project[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore all ids.
     * @return the list of all object ids
     */
    @SuppressWarnings("unchecked")
    public List<Long> restoreAllIds() 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Delegate delegate = 
                new GenericNonPersistentDelegate(Project.class, "restoreAllIds", new Class[] { });
        
        // The ids come back in whatever order the delegate returns; no sorting is applied.
        return (List<Long>) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    /**
     * Get all objects that match the query filter.
     * @param filter query filter
     * @return The list of objects returned from the filter.
     */
    @SuppressWarnings("unchecked")
    public List<Project> restoreWithFilter(ProjectQueryFilter filter) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Delegate delegate = 
            new GenericDelegate(Project.class, "restoreWithFilter", 
            new Class[] {ProjectQueryFilter.class}, filter);
    
        // Not sorted here; ordering and paging are left to the filter.
        List<Project> result = (List<Project>) scope.executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * @param resourceId
     * @return The project to which the resource belongs
     * @throws PersistenceException
     */
    public Project restoreForResourceId(String resourceId) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Delegate delegate = new GenericDelegate(Project.class, "restoreForResourceId",
                new Class[] { String.class }, resourceId);
        
        Project result = (Project) scope.executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Get all existing NamedHandles.
     * @return the NamedHandle array containing all NamedHandles.
     */
    public NamedHandle[] restoreAllNamedHandles() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Project.class, "restoreAllNamedHandles");
        return (NamedHandle[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Get all active projects.
     * @return the list of all active projects.
     */
    public Project[] restoreAllActive() 
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Project[] result = null;
        
        // Sorted in place by name, so callers see name order regardless of the delegate's order.
        GenericDelegate delegate = new GenericDelegate(Project.class, "restoreAllActive");
        result = (Project[])uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    /**
     * Get all inactive projects.
     * @return the list of all inactive projects.
     */
    public Project[] restoreAllInactive() 
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Project[] result = null;
        
        GenericDelegate delegate = new GenericDelegate(Project.class, "restoreAllInactive");
        result = (Project[])uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
    
    /**
     * Get all the projects that have a property with the specified name/value.
     * @param name the property name
     * @param value the property value.
     * @return the projects having that property.
     */
    public Project[] restoreForProjectProperty(String name, String value) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Both arguments are passed in the same order as the declared parameter types.
        GenericDelegate delegate = new GenericDelegate(Project.class, "restoreForProjectProperty", 
                new Class[] { String.class, String.class }, name, value);
        Project[] result = (Project[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Get a project for the specified name.
     * @param name the name.
     * @return the object
     * @throws PersistenceException
     */
    public Project restoreForName(String name) 
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // A null, empty or whitespace-only name throws IllegalArgumentException; the name is
        // trimmed, so " build " looks up "build".
        Validate.isTrue(StringUtils.isNotBlank(name),
                "Blank name not allowed");
        
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Project.class, name.trim());
        return (Project) uow.executeDelegate(delegate);
    }
    
    /**
     * Get all projects for the specified name.
     * @param name the name.
     * @return the array of objects with the specified name
     * @throws PersistenceException
     */
    public Project[] restoreAllForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
    
        // Same blank check and trimming as restoreForName, but every match is returned, sorted by
        // name.
        Validate.isTrue(StringUtils.isNotBlank(name),
                "Blank name not allowed");
    
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllForName",
                new Class[] { String.class }, name.trim());
        
        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Get all projects like the specified name.
     * @param name the name to search on.
     * @return Array of persistent's with LIKE matches to name.
     * @throws PersistenceException
     */
    public Project[] restoreAllLikeName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
    
        // The trimmed name goes to a LIKE-style lookup; blank input is rejected first.
        Validate.isTrue(StringUtils.isNotBlank(name),
                "Blank name not allowed");
    
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllLikeName",
                new Class[] { String.class }, name.trim());
        
        Project[] result = (Project[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Get all active projects that match the name filter.
     * @param filter the name to filter on.
     * @return The list of objects returned from the name filter.
     */
    public List<Project> restoreAllActiveWithFilter(String filter) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
    
        // The filter must not be null; it is trimmed but may be empty.
        GenericDelegate delegate = new GenericDelegate(
                Project.class, "restoreAllActiveWithFilter",
                new Class[] { String.class }, filter.trim());
        
        List<Project> result = 
                (List<Project>) uow.executeDelegate(delegate);
        // Collections.sort sorts in place, so the delegate must return a modifiable list.
        Collections.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Restore all objects for the handle to plug-in within a procedure.
     * 
     * @param handle Handle to fetch items for.
     * @return The objects found for the handle.
     */
    public Project[] restoreAllForPlugin(Handle handle) 
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();

        // Unlike the other array lookups, this result is returned unsorted.
        GenericDelegate delegate = new GenericDelegate(Project.class, "restoreAllForPlugin", 
                new Class[] { Handle.class }, handle);
        
        Project[] result = (Project[]) uow.executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Restore all objects related to the template.
     * 
     * @param template the template
     * @return array of projects related to the template
     * @throws PersistenceException
     */
    public Project[] restoreAllForTemplate(ProjectTemplate template) 
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();

        // The template is passed as a Handle, matching the Handle parameter type declared for the
        // delegate.
        GenericDelegate delegate = new GenericDelegate(Project.class, "restoreAllForTemplate", 
                new Class[] { Handle.class }, Handle.valueOf(template));
        
        Project[] result = (Project[]) uow.executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Get projects related to a project template.
     * @param id the template id.
     * @param queryFilter the query filter
     * @return projects.
     * @throws PersistenceException
     */
    public Project[] restoreAllForTemplateUsageWithFilter(Long id, ProjectTemplateUsageQueryFilter queryFilter) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // A null filter throws NullPointerException; the id is not checked.
        Validate.notNull(queryFilter, "Filter cannot be null");
        
        // The argument order, filter then id, must match the Class[] order.
        GenericDelegate delegate = new GenericDelegate(Project.class, "restoreAllForTemplateUsageWithFilter",
                new Class[] { ProjectTemplateUsageQueryFilter.class, Long.class },
                queryFilter, id);
        
        return (Project[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get all the project tags in the project store.
     * @return Set of Strings.
     * @throws PersistenceException
     */
    public Set<String> restoreAllTags() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericNonPersistentDelegate(Project.class,
                "restoreAllTags", new Class[] { });
        
        return (Set<String>) scope.executeDelegate(delegate);
    }
    
    /**
     * @param project
     * @return A set of tag strings related to this project.
     * @throws PersistenceException
     */
    protected PersistentHashSet<String> restoreAllTagsForProject(Project project) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericNonPersistentDelegate(Project.class,
                "restoreAllTagsForProject", new Class[] { Handle.class }, Handle.valueOf(project));
        
        return (PersistentHashSet<String>) scope.executeDelegate(delegate);
    }
    
    /**
     * Get all the properties for the project.
     * @param project
     */
    @SuppressWarnings("unchecked")
    protected List<ProjectProperty> restoreAllPropertiesForProject(Project project) 
            throws PersistenceException {
        List<ProjectProperty> result = null;
        
        // A project without an id has no stored properties, so an empty modifiable list is
        // returned without querying.
        if (project.getId() == null) {
            result = new ArrayList<ProjectProperty>();
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            
            Delegate delegate = new GenericNonPersistentDelegate(Project.class,
                    "restoreAllPropertiesForProject", new Class[] { Project.class }, 
                    project);
            
            result = (List<ProjectProperty>) scope.executeDelegate(delegate);
        }
        
        return result;
    }
}
