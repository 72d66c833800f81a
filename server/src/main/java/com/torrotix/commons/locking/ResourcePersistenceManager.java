package com.torrotix.commons.locking;

import java.util.List;

/**
 * Finds the stored lockable resources and their types.
 */
public interface ResourcePersistenceManager {

    Resource getResourceByName(String name);

    List<Resource> getAllResources();

    List<Resource> getAllResourcesForType(ResourceType resourceType);

    ResourceType getResourceTypeByName(String name);

    List<ResourceType> getAllResourceTypes();
}
