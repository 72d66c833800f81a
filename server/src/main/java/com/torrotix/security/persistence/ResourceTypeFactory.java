/*
 * Looks up resource types, either all of them or by id or name.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.SecurityResourceType;

import java.util.List;

/**
 * Persistence operations for resource types.
 */
public interface ResourceTypeFactory {

    public List<SecurityResourceType> getAllResourceTypes();

    public SecurityResourceType getResourceTypeById(String id);

    /**
     * Looks up a type by its name rather than its id.
     */
    public SecurityResourceType getResourceTypeByName(String name);
}
