package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.profile.BuildProfile;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Stores a group of build requests that all connect through various criteria.
 */
public class BuildRequestGroup {
    
    // Contains all the build requests in this group
    private List<BuildRequest> requestList;
    
    // Contains the caches of all the profiles directly and indirectly dependency
    // connected to the build profiles found in the group
    private Set<ProfileDependencyCache> cacheSet;
    
    // Matches the first batch id that came in
    private Long batchId;
    
    /**
     * Set only by the array constructor. Once true, addRequest throws.
     */
    private AtomicBoolean locked; //if it's locked then it can't be modified
    
    /**
     * Creates a default ProfileRequestGroup with the 
     * first found BuildRequest
     */
    BuildRequestGroup(BuildRequest buildRequest) {
        requestList = new LinkedList<BuildRequest>();
        cacheSet = new HashSet<ProfileDependencyCache>();
        locked = new AtomicBoolean(false);
        
        addRequest(buildRequest);
        
        BuildProfile profile = buildRequest.getBuildProfile();
        if (profile != null) {
            // Connected caches are gathered only here, from the first request. Requests added
            // later never extend cacheSet.
            ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
            cache.getConnectedCaches(cacheSet);
        }
    }
    
    /**
     * Creates a BuildRequestGroup holding all the given requests and locks it
     */
    public BuildRequestGroup(BuildRequest[] buildRequests) {
        // cacheSet stays empty here. Locking happens after the loop so addRequest can run for each
        // element, and any later addRequest throws.
        requestList = new LinkedList<BuildRequest>();
        cacheSet = new HashSet<ProfileDependencyCache>();
        locked = new AtomicBoolean(false);
        
        for (BuildRequest request : buildRequests) {
            addRequest(request);
        }
        
        locked.set(true);
    }
    
    /**
     * Determines if the build request is somehow connected - either through batch ids
     * or through build profile dependencies.
     */
    boolean isConnected(BuildRequest buildRequest) {
        
        if (isSameBatch(buildRequest)) {
            return true;
        }
        
        return isConnectedThroughDependencyTrigger(buildRequest);
    }
    
    /**
     * batch ids are used to determine if one request is related to another one.
     * A request without a batch id is never in the same batch.
     */
    boolean isSameBatch(BuildRequest request) {
        
        // Without this check a request with no batch id would match a group whose batchId is also
        // null, since ObjectUtils.equals treats two nulls as equal.
        if (request.getRequestBatchId() == null) {
            return false;
        }
        
        return ObjectUtils.equals(batchId, request.getRequestBatchId());
    }
    
    /**
     * The build request is connected if the dependency cache of its build profile
     * is among the caches connected to this group.
     */
    boolean isConnectedThroughDependencyTrigger(BuildRequest buildRequest) {
        
        boolean connected = false;
        
        BuildProfile profile = buildRequest.getBuildProfile();
        if (profile != null) {
            ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
            // Relies on ProfileDependencyCache equality. A request without a build profile is
            // never connected this way.
            connected = cacheSet.contains(cache);
        }
        
        return connected;
    }
    
    /**
     * Add a request to the request group
     */
    void addRequest(BuildRequest buildRequest) {
        if (locked.get()) {
            throw new RuntimeException("Not able to add requests to a unmodifiable request group.");
        }
        
        requestList.add(buildRequest);
        
        // batchId keeps the first non-null batch id added and is never replaced afterwards.
        if (this.batchId == null) {
            if (buildRequest.getRequestBatchId() != null) {
                this.batchId = buildRequest.getRequestBatchId();
            }
        }
    }
    
    BuildRequest[] getRequests() {
        return requestList.toArray(new BuildRequest[requestList.size()]);
    }
}
