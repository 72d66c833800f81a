package com.torrotix.security.persistence;

import com.torrotix.security.GroupMapper;

import java.util.List;

/**
 * Persistence operations for group mappers.
 */
public interface GroupMapperFactory {

    public List<GroupMapper> getAllGroupMappers();

    /**
     * The id is the value of a realm's "group-mapper" property, as GroupNameResolver reads it.
     */
    public GroupMapper getGroupMapperById(String id);
}
