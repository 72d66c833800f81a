package com.torrotix.ubuild.domain.profile;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Static front for BuildProfile reads. Every method resolves through UnitOfWork.getCurrent(), so
 * it must run inside the current unit of work.
 */
public class BuildProfileFactory extends Factory {
    /**
     * Guice injects static fields only when static injection is requested for this class;
     * otherwise the instance created here stays in use.
     */
    @Inject
    private static BuildProfileFactory instance = new BuildProfileFactory();
    
    /**
     * Static accessor for BuildProfileFactory
     * @return static instance of BuildProfileFactory wrapper for 
     *         DAO functionality 
     */
    public static BuildProfileFactory getInstance() {
        return instance;
    }
    
    /**
     * Protected so that subclasses can be supplied in place of the default instance.
     */
    protected BuildProfileFactory() {
        super();
    }
    
    /**
     * Get a BuildProfile by Id
     * @param id Long id of BuildProfile
     * @return BuildProfile
     */
    public BuildProfile restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Restored through the unit of work rather than the DAO directly.
        BuildProfile result = scope.restore(
            BuildProfile.class, id);
        
        return result;
    }
    
    /**
     * Get a BuildProfile array of BuildProfiles
     * @return BuildProfile array of all BuildProfiles
     */
    public BuildProfile[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        return (BuildProfile[]) scope.restoreAll(
            BuildProfile.class);
    }
    
    /**
     * Get a restore array of BuildProfiles that have active projects
     * 
     * @return 
     * BuildProfile array of active BuildProfiles
     */
    public BuildProfile[] restoreAllActive() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The method name and parameter types must match a BuildProfileDaoSql method. Renaming
        // that method breaks this at run time, not at compile time.
        GenericDelegate delegate = new GenericDelegate(
            BuildProfile.class, "restoreAllActive", new Class[0]);
        
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get BuildProfile array of BuildProfiles for a given project
     * @param project project to get build profiles for.
     * @return BuildProfile array of all BuildProfiles for a given project
     */
    public BuildProfile[] restoreAllForProject(Project project)
    throws PersistenceException {
        BuildProfile[] result = null;
        
        // A null or unsaved project returns an empty array without running a query.
        if (project == null || project.getId() == null) {
            result = new BuildProfile[0];
        }
        else {
            result = restoreAllForProject(Handle.valueOf(project));
        }
        
        return result;
    }
    
    /**
     * Restores a list of BuildProfiles for a Project by handle
     */
    public BuildProfile[] restoreAllForProject(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreAllForProjectDelegate delegate =
            new RestoreAllForProjectDelegate(handle, BuildProfile.class);
        
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get BuildProfile array of BuildProfiles for an inactive Project
     */
    public BuildProfile[] restoreAllForInactiveProject(Project project)
    throws PersistenceException {
        BuildProfile[] result = null;
        
        if (project == null || project.getId() == null) {
            result = new BuildProfile[0];
        }
        else {
            result = restoreAllForInactiveProject(Handle.valueOf(project));
        }
        
        return result;
    }
    
    public BuildProfile[] restoreAllForInactiveProject(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Names the DAO's restoreAllForInactiveProject(Handle); the Class array must keep matching
        // its signature.
        GenericDelegate delegate = new GenericDelegate(
            BuildProfile.class, "restoreAllForInactiveProject", 
            new Class[] { Handle.class }, handle);
        
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get BuildProfile array of BuildProfiles for an active Project
     * @param project project to get build profiles for.
     * @return BuildProfile array of all ACTIVE BuildProfiles for a given project
     */
    public BuildProfile[] restoreAllActiveForProject(Project project)
    throws PersistenceException {
        BuildProfile[] result = null;
        
        if (project == null || project.getId() == null) {
            // A null project or one without an id yields an empty array, not null.
            result = new BuildProfile[0];
        }
        else {
            result = restoreAllActiveForProject(Handle.valueOf(project));
        }
        
        return result;
    }
    
    /**
     * Restores a list of BuildProfiles for a Project by handle
     * of projects that are active
     */
    public BuildProfile[] restoreAllActiveForProject(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate =
            new GenericDelegate(BuildProfile.class, "restoreAllActiveForProject",
                new Class[] { Handle.class}, handle);
        
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get BuildProfile array of executable BuildProfiles for a Project
     * @param project 
     *      Project to get build profiles for.
     * @return BuildProfile array of all executable BuildProfiles for a given project
     */
    public BuildProfile[] restoreAllExecutableForProject(Project project) throws PersistenceException {
        BuildProfile[] result = null;
        
        // A null project or one without an id yields an empty array.
        if (project == null || project.getId() == null) {
            result = new BuildProfile[0];
        }
        else {
            result = restoreAllExecutableForProject(Handle.valueOf(project));
        }
        
        return result;
    }
    
    /**
     * Restores the executable BuildProfiles for a Project by handle
     * @return 
     *      List of BuildProfiles
     */
    public BuildProfile[] restoreAllExecutableForProject(Handle handle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(BuildProfile.class,
                "restoreAllExecutableForProject", new Class[] { Handle.class}, handle);
        
        return (BuildProfile[]) scope.executeDelegate(delegate);
    }
    
    /**
     * @param workflow workflow to restore the profile for.
     * @return profile for a given workflow, or null if the workflow is null or unsaved.
     */
    public BuildProfile restoreForWorkflow(Workflow workflow) 
    throws PersistenceException {
        BuildProfile result = null;
        
        // Unlike the array methods, a null or unsaved workflow yields null here.
        if (workflow != null && workflow.getId() != null) {
            result = restoreForWorkflow(Handle.valueOf(workflow));
        }
        
        return result;
    }
    
    /**
     * Restores the BuildProfile for a Workflow by handle
     */
    public BuildProfile restoreForWorkflow(Handle handle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreForWorkflowDelegate delegate =
            new RestoreForWorkflowDelegate(handle);
        
        return (BuildProfile) scope.executeDelegate(delegate);
    }

    /**
     * Restore the build profile for the given Project and Workflow names.
     * @param projectName Name of Project of the profile.
     * @param workflowName Name of Workflow of the profile.
     * @return The specified profile, or null if it can't be found.
     */
    public BuildProfile restoreForProjectAndWorkflow(String projectName, 
            String workflowName) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Names are passed through unchecked; a null name goes straight to the query.
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
            "restoreForProjectAndWorkflow",
            new Class[] { String.class, String.class }, projectName, workflowName);
        return (BuildProfile) scope.executeDelegate(delegate);
    }

    /**
     * Restore the build profile for the given Project and Workflow IDs.
     * @param projectId 
     *      ID of Project of the profile.
     * @param workflowId 
     *      ID of Workflow of the profile.
     * @return The specified profile, or null if it can't be found.
     */
    public BuildProfile restoreForProjectAndWorkflowIds(Long projectId, Long workflowId) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Ids are passed through as given, including null.
        GenericDelegate delegate = new GenericDelegate(BuildProfile.class, 
            "restoreForProjectAndWorkflowIds",
            new Class[] { Long.class, Long.class }, projectId, workflowId);
        return (BuildProfile) scope.executeDelegate(delegate);
    }
}
