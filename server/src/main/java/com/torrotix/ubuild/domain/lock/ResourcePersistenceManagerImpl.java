/*
 * Answers resource lookups from an in-memory map of resource name to Resource, while resource
 * types come from the fixed set in ResourceTypes. Every list returned is a new ArrayList, so
 * callers may change it without touching the map.
 */
package com.torrotix.ubuild.domain.lock;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourcePersistenceManager;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link ResourcePersistenceManager} interface.
 * 
 */
public class ResourcePersistenceManagerImpl
        implements ResourcePersistenceManager {
    
    /**
     * Keyed by resource name; a HashMap, so iteration order is unspecified and a missing name
     * gives null from getResourceByName.
     */
    private Map<String, Resource> name2resourceMap = new HashMap<String, Resource>();


    /**
     * 
     * @see com.torrotix.commons.locking.ResourcePersistenceManager#getResourceByName(java.lang.String)
     */
    public Resource getResourceByName(String name) {
        return name2resourceMap.get(name);
    }

    /**
     * 
     * @see com.torrotix.commons.locking.ResourcePersistenceManager#getAllResources()
     */
    public List<Resource> getAllResources() {
        List<Resource> resourceList = new ArrayList<Resource>();
        // Copies the values into a fresh list, so removing from the result leaves the map as it
        // was; the order follows the HashMap.
        resourceList.addAll(name2resourceMap.values());

        return resourceList;
    }

    /**
     * 
     * @see com.torrotix.commons.locking.ResourcePersistenceManager#getAllResourcesForType(com.torrotix.commons.locking.ResourceType)
     */
    public List<Resource> getAllResourcesForType(ResourceType resourceType) {
        List<Resource> resourceList = new ArrayList<Resource>();
        resourceList.addAll(name2resourceMap.values());
        
        // Filter list to only have resources of interest
        Iterator<Resource> itr = resourceList.iterator();
        // Removal goes through the iterator, since removing from the list directly while looping
        // would throw ConcurrentModificationException; only resources whose type equals the
        // argument remain.
        while (itr.hasNext()) {
            if (!itr.next().getType().equals(resourceType)) {
                itr.remove();
            }
        }
        
        return resourceList;
    }

    /**
     * 
     * @see com.torrotix.commons.locking.ResourcePersistenceManager#getResourceTypeByName(java.lang.String)
     */
    public ResourceType getResourceTypeByName(String name) {
        // Name lookup ignores case and returns null for a name that matches no known type.
        return ResourceTypes.forName(name);
    }

    /**
     * 
     * @see com.torrotix.commons.locking.ResourcePersistenceManager#getAllResourceTypes()
     */
    public List<ResourceType> getAllResourceTypes() {
        return ResourceTypes.getResourceTypes();
    }

}
