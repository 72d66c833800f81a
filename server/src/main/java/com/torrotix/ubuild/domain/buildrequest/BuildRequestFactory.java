package com.torrotix.ubuild.domain.buildrequest;

import com.google.inject.Inject;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Handles data access (persistence) operations for build requests
 *  
 */
public class BuildRequestFactory extends Factory {
    
    /**
     * Starts as a non-null default instance, so getInstance returns a usable factory even before
     * any static injection replaces this field.
     */
    @Inject
    private static BuildRequestFactory instance = new BuildRequestFactory();
    
    public static BuildRequestFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected BuildRequestFactory() {
        super();
    }
    
    /**
     * Obtains the build request with the given id from the database.
     * 
     * @param id
     *            the id of the requested build request
     * @return the found BuildRequest object that corresponds to the given id
     * @throws PersistenceException
     */
    public BuildRequest restore(Long id) throws PersistenceException {
        // Every method here uses the current unit of work, so calls must run inside one.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(BuildRequest.class, id);
    }
    
    /**
     * Obtains the build request for the given build life from the database.
     * 
     * @param bl the build life
     * @return the request for the build life
     * @throws PersistenceException
     */
    public BuildRequest restoreForBuildLife(BuildLife bl) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // bl must be non-null; only its id is passed to the restore.
        GenericDelegate delegate = new GenericDelegate(BuildRequest.class, 
                "restoreForBuildLife", 
                new Class[] { Long.class }, 
                bl.getId()); 
        return (BuildRequest) uow.executeDelegate(delegate);
    }

    /**
     * Obtains all build requests for the given build life from the database.
     * 
     * @return an array of build requests
     * @throws PersistenceException if there is a persistence problem
     */
    public BuildRequest[] restoreAllForBuildLife(BuildLife buildLife) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(BuildRequest.class, 
                "restoreAllForBuildLife", new Class[] { Long.class }, buildLife.getId());
        // The restore returns Persistent[], which cannot be cast to BuildRequest[], so elements
        // are copied into a new array. An element that is not a BuildRequest raises
        // ArrayStoreException, and an empty result gives an empty array.
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    /**
     * Obtains all build requests from the database.
     * 
     * @return an array of build requests
     * @throws PersistenceException if there is a persistence problem
     */
    public BuildRequest[] restoreAll() throws PersistenceException {
        // A null project id means no project filter.
        return this.restoreAll(null);
    }

    /**
     * Obtains all build requests from the database only for the given project.
     * 
     * @param projectId the id of the containing project or null
     * @return array of all build life requests
     * @throws PersistenceException if there is a persistence problem
     */
    public BuildRequest[] restoreAll(Long projectId) throws PersistenceException {
        // Null status, start and quantity mean no status filter and no paging.
        return this.restoreBuildLifeRequests(projectId, null, null, null);
    }

    /**
     * Obtains the recent build requests from the database. Enough build requests are returned to fill the
     * dashboard.
     * 
     * @return array of all build life requests in the dashboard
     * @throws PersistenceException
     *             if there is a persistence problem
     * @see #countBuildLifeRequests(Long, String)
     */
    public BuildRequest[] restoreRecentBuildLifeRequests() throws PersistenceException {
        return this.restoreRecentBuildLifeRequests(null);
    }

    /**
     * Obtains the build requests from the database only for the given project. Enough build requests are returned to fill the
     * dashboard.
     * 
     * @param projectId
     *            the id of the containing project or null
     * @return array of all build life requests in the dashboard
     * @throws PersistenceException
     *             if there is a persistence problem
     * @see #countBuildLifeRequests(Long, String)
     */
    public BuildRequest[] restoreRecentBuildLifeRequests(Long projectId) throws PersistenceException {
        // Paging starts at the beginning (null start), and the quantity is the dashboard row
        // count, so exactly one dashboard page is fetched.
        return this.restoreBuildLifeRequests(projectId, null, null, UBuildUserFactory.getNumDashRows());
    }

    /**
     * Obtains build life requests by filters.
     * 
     * @param projectId
     *            the id of the containing project or null
     * @param statusName
     *            of the build request or null
     * @param start the first record number zero based or null
     * @param quantity of records
     * @return array of all matching build life requests
     * @throws PersistenceException
     *             if there is a persistence problem
     * @see #countBuildLifeRequests(Long, String)
     */
    public BuildRequest[] restoreBuildLifeRequests(
            Long projectId, String statusName, Integer start, Integer quantity) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, 
                "restoreBuildLifeRequests",
                new Class[] { Long.class, String.class, Integer.class, Integer.class }, 
                projectId, statusName, start, quantity); 
        // The same Persistent[] to BuildRequest[] copy as in restoreAllForBuildLife; the array is
        // sized to the result, so zero rows give an empty array.
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    /**
     * @param profile
     * @return the build requests for the profile
     * @throws PersistenceException
     */
    public BuildRequest[] restoreBuildLifeRequestsForBuildProfile(BuildProfile profile) throws PersistenceException {
        // profile must be non-null; a profile with a null id gets an empty array from the
        // overload.
        return this.restoreBuildLifeRequestsForBuildProfile(profile.getId());
    }

    /**
     * @param profileId
     * @return the build requests for the given profile id, empty if the id is null
     * @throws PersistenceException
     */
    public BuildRequest[] restoreBuildLifeRequestsForBuildProfile(Long profileId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // A null id returns an empty array without running a query.
        if (profileId == null) {
            return new BuildRequest[0];
        }
        
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, 
                "restoreBuildLifeRequestsForBuildProfile",
                new Class[] { Long.class }, 
                profileId);
        // Casts directly, so the restore method must return an array whose runtime type is
        // BuildRequest[]; a plain Persistent[] would raise ClassCastException.
        return (BuildRequest[]) uow.executeDelegate(delegate);
    }

    /**
     * @param requester
     * @return the build life requests
     * @throws PersistenceException
     */
    public BuildRequest[] restoreAllBuildLifeRequestsMadeBy(Persistent requester) throws PersistenceException {
        // Wraps the requester in a handle so both overloads run the same query.
        return this.restoreAllBuildLifeRequestsMadeBy(new Handle(requester));
    }
    
    /**
     * @param requester handle
     * @return the build life requests
     * @throws PersistenceException
     */
    public BuildRequest[] restoreAllBuildLifeRequestsMadeBy(Handle requester) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, 
                "restoreAllBuildLifeRequestsMadeBy", 
                new Class[] { Handle.class }, 
                requester); 
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    /**
     * Obtains build life requests by status.
     * 
     * @param status the build life request status enum
     * @return array of all matching build life requests
     * @throws PersistenceException if there is a persistence problem
     */
    public BuildRequest[] restoreAllBuildLifeRequestsByStatus(BuildRequestStatusEnum status) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, 
                "restoreAllBuildLifeRequestsByStatus", 
                new Class[] { BuildRequestStatusEnum.class }, 
                status); 
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    /**
     * Obtains all Build Requests for recovery.
     * 
     * @return array of all eligible Build Requests
     * @throws PersistenceException if there is a persistence problem
     */
    public BuildRequest[] restoreAllForRecovery() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // An empty parameter-type array matches the no-argument restore method.
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, "restoreAllForRecovery", new Class[] {});
        
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    /**
     * @param contextId the context id field for the build request is populated with this number 
     * @return all build requests with this context id
     * @throws PersistenceException
     */
    public BuildRequest[] restoreAllForContext(Long contextId) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, "restoreAllForContext", 
                new Class[] { Long.class }, contextId);
        
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    /**
     * @return all delayed build requests
     * @throws PersistenceException
     */
    public BuildRequest[] restoreDelayedBuilds() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, "restoreDelayedBuilds", new Class[] {});

        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    /**
     * Finds the build request for the build profile in the context.
     * @param buildProfile
     * @param contextId
     * @return the request in the context for the build profile
     * @throws PersistenceException if the build profile, its id or the context id is missing
     */
    public BuildRequest restoreForBuildProfileAndContext(BuildProfile buildProfile, Long contextId)
            throws PersistenceException {
        // Arguments are checked before the unit of work is used, so bad input fails with
        // PersistenceException before any query runs. The profile is checked first.
        if (buildProfile == null || buildProfile.getId() == null) {
            throw new PersistenceException("Build profile is required and it must have an id to query "
                    + "the request in the context for it.");
        }
        
        if (contextId == null) {
            throw new PersistenceException("Context id is required to query the request in it for the build profile.");
        }
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                BuildRequest.class, "restoreForBuildProfileAndContext", 
                new Class[] { Long.class, Long.class }, buildProfile.getId(), contextId);
        
        return (BuildRequest) uow.executeDelegate(delegate);
    }

    /**
     * @return the maximum batch id
     * @throws PersistenceException
     */
    public Long getMaximumBatchId() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Like the counts below, this scalar result goes through GenericNonPersistentDelegate,
        // whereas the entity queries above use GenericDelegate.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildRequest.class,
                "getMaximumBatchId", new Class[] {});
        return (Long) uow.executeDelegate(delegate);
    }
    
    /**
     * Counts all build requests.
     *
     * @return the number of build life requests
     * @throws PersistenceException if there is a persistence problem
     */
    public Integer countBuildLifeRequests() throws PersistenceException {
        // Both filters null means every build request is counted.
        return countBuildLifeRequests(null, null);
    }

    /**
     * Counts the build requests for the given filter criteria.
     *
     * @param projectId the id of the containing project or null
     * @param statusName of the build request
     * @return the number of build requests
     * @throws PersistenceException if there is a persistence problem
     */
    public Integer countBuildLifeRequests(Long projectId, String statusName) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildRequest.class,
                "countBuildLifeRequests", new Class[] { Long.class, String.class }, projectId, statusName);
        return (Integer) uow.executeDelegate(delegate);
    }

    /**
     * @param buildConfig the config that possibly has build requests
     * @return all the build requests for the build config
     * @throws PersistenceException
     */
    public BuildRequest[] restoreAllForBuildConfiguration(BuildConfiguration buildConfig) throws PersistenceException {
        // buildConfig must be non-null; only its id is passed.
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(BuildRequest.class, "restoreAllForBuildConfiguration",
                new Class[] { Long.class }, buildConfig.getId());
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        BuildRequest[] result = new BuildRequest[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }

    /**
     * @param buildConfig the config that possibly has build requests
     * @return the count of all the build requests for the build config
     * @throws PersistenceException
     */
    public Integer countBuildRequestsForBuildConfiguration(BuildConfiguration buildConfig) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(BuildRequest.class,
                "countBuildRequestsForBuildConfiguration", new Class[] { Long.class }, buildConfig.getId());
        return (Integer) uow.executeDelegate(delegate);
    }

    /**
     * Retrieves the properties for the given build request
     * 
     * @param buildRequest the build request
     * @throws PersistenceException
     */
    protected void lazyRestorePropertiesForBuildRequest(BuildRequest buildRequest) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The build request is loaded lazily; the properties are read only when this is called.
        Delegate delegate = new RestorePropertiesForBuildRequestDelegate(buildRequest);
        PersistentHashMap propMap = (PersistentHashMap) scope.executeDelegate(delegate);
        // The restored map replaces whatever map the request held before.
        buildRequest.name2property = propMap;
    }
}
