package com.torrotix.ubuild.domain.profile;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Singleton entry point for loading Dependency objects. Every method runs in the current
 * UnitOfWork.
 */
public class DependencyFactory extends Factory {
    /**
     * Created eagerly at class load. The constructor is protected, so subclasses can still create
     * their own instances.
     */
    private static DependencyFactory instance = new DependencyFactory();
    
    
    /**
     * Get the singleton DependencyFactory instance.
     * @return The singleton DependencyFactory instance.
     */
    public static DependencyFactory getInstance() {
        return instance;
    }

    /**
     * Construct the singleton DependencyFactory instance.
     */
    protected DependencyFactory() {
    }

    /**
     * Restore a Dependency instance for a given Dependency ID.
     * @param id The ID of the Dependency to be restored.
     * @return The Dependency instance for the given ID.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Dependency result = scope.restore(Dependency.class, id);

        return result;
    }


    /**
     * Restore all Dependency instances.
     * @return All stored Dependency instances.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The Persistent[] cannot simply be cast to Dependency[]. arraycopy checks each element
        // and throws ArrayStoreException for any non-Dependency.
        Persistent[] temp = scope.restoreAll(Dependency.class);

        Dependency[] result = new Dependency[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    /**
     * Get a paged and sorted result for the summary view.
     * @param filter The QueryFilter object to retrieve the data.
     * @return A QueryResult containing the properly paginated and sorted data.
     * @throws PersistenceException If there is a database exception.
     */
    public QueryResult<Dependency> restoreForFilter(QueryFilter filter) throws PersistenceException {
        UnitOfWork.getCurrent();
        
        // Names DependencyDaoSql.restoreForFilter by string and parameter types. A rename or
        // signature change there must be mirrored here.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Dependency.class,
                "restoreForFilter", new Class[] {QueryFilter.class}, filter);
        
        QueryResult<Dependency> result = (QueryResult<Dependency>) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }


    /**
     * Restore all of the dependences for the given profile.
     * @param profile The BuildProfile from which to
     * retrieve all of the Dependency instances.
     * @return All of the found Dependencys for the given profile.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency[] restoreAllForProfile(BuildProfile profile) throws PersistenceException {
        Dependency[] result = null;

        // Check if this profile was loaded, it may not have been
        // committed to the database yet.
        if (profile.getId() == null) {
            result = new Dependency[0];
        }
        else {
            result = restoreAllForProfile(new Handle(profile));
        }

        return result;
    }

    /**
     * Restore all of the dependences for the given profile
     * given the profile as a handle.
     * @param profilehandle The BuildProfile handle from which to
     * retrieve all of the Dependency instances.
     * @return All of the found Dependencys for the given profile.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency[] restoreAllForProfile(Handle profilehandle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Dependency[] result = null;
        
        RestoreAllForBuildProfileDelegate delegate = new RestoreAllForBuildProfileDelegate(profilehandle);
        result = (Dependency[])scope.executeDelegate(delegate);

        return result;
    }

    /**
     * Restore all of the dependents for the given profile.
     * @param profile The BuildProfile for which to retrieve
     * all of the dependents.
     * @return All of the found Dependencies for the given profile.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency[]  restoreDependentsForProfile(BuildProfile profile)
            throws PersistenceException {
        // Starts empty, so a profile with a null id returns an empty array and runs no query.
        Dependency[] result = new Dependency[0];
        
        if (profile.getId() != null) {
            result = restoreDependentsForProfile(new Handle(profile));
        }
        
        return result;
    }


    /**
     * Restore all of the dependents for the given profile
     * given the profile as a handle.
     * @param profileHandle A handle to the BuildProfile for
     * which to retrieve all of the dependents.
     * @return All of the found Dependencies for the given profile.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency[]  restoreDependentsForProfile(Handle profileHandle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The method name and the Handle parameter type must match
        // DependencyDaoSql.restoreDependentsForProfile(Handle).
        Delegate delegate = new GenericDelegate(Dependency.class, "restoreDependentsForProfile",
                new Class[] { Handle.class }, profileHandle);

        return (Dependency[])scope.executeDelegate(delegate);
    }
    
    public String[]  getDependentNamesForProfile(BuildProfile profile)
        throws PersistenceException {
        // Starts empty, so a profile with a null id returns an empty array and runs no query.
        String[] result = new String[0];
    
        if (profile.getId() != null) {
            result = getDependentNamesForProfile(new Handle(profile));
        }
    
        return result;
    }

    public String[]  getDependentNamesForProfile(Handle profileHandle)
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
    
        // The DAO method returns String[], not Dependency objects, so it is invoked through the
        // non-persistent delegate.
        Delegate delegate = new GenericNonPersistentDelegate(Dependency.class, "getDependentNamesForProfile",
                new Class[] { Handle.class }, profileHandle);

        return (String[])scope.executeDelegate(delegate);
    }
    
    /**
     * Restore all of the dependents for the given codestation project.
     * @param project The CodestationProject for which to retrieve
     * all of the dependents.
     * @return All of the found Dependencies for the given project.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency[]  restoreDependentsForCodestationProject(CodestationProject project)
            throws PersistenceException {
        // Starts empty, so a project with a null id returns an empty array and runs no query.
        Dependency[] result = new Dependency[0];
        
        if (project.getId() != null) {
            result = restoreDependentsForCodestationProject(new Handle(project));
        }
        
        return result;
    }


    /**
     * Restore all of the dependents for the given codestation project
     * given the project as a handle.
     * @param projectHandle A handle to the CodestationProject for
     * which to retrieve all of the dependents.
     * @return All of the found Dependencies for the given project.
     * @exception PersistenceException If there is a problem
     * during the process.
     */
    public Dependency[]  restoreDependentsForCodestationProject(Handle projectHandle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Dependency[] result = null;

        // The method name and parameter type must match
        // DependencyDaoSql.restoreDependentsForCodestationProject(Handle).
        Delegate delegate = new GenericDelegate(Dependency.class, "restoreDependentsForCodestationProject",
                new Class[] { Handle.class }, projectHandle);        

        result = (Dependency[])scope.executeDelegate(delegate);

        return result;
    }

}
