package com.torrotix.security.authorization;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.SecurityConfiguration;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns external group names into the realm's groups: each name goes through the realm's group
 * mapper (property "group-mapper") and names no group of the realm has are skipped.
 */
public class GroupNameResolver {

    public Group[] resolve(AuthorizationRealm realm, Collection<String> externalNames) {
        String mapperId = realm.getProperty("group-mapper");
        GroupMapper mapper = (mapperId == null) ? null
                : SecurityConfiguration.getGroupMapperFactory().getGroupMapperById(mapperId);
        Set<Group> groups = new LinkedHashSet<Group>();
        for (String externalName : externalNames) {
            String name = (mapper == null) ? externalName : mapper.mapGroupName(externalName);
            Group group = SecurityConfiguration.getGroupFactory().getGroupByName(realm, name);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups.toArray(new Group[groups.size()]);
    }
}
