package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A team: users and groups get roles on it, and resources are placed in it. The membership
 * changes here go through the TeamFactory, which checks and audits them.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_team_space")
public class TeamSpace extends AbstractEntity<String> implements Named, Comparable<TeamSpace> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @Length(max = 1024)
    @Column(name="description")
    private String description;

    @NotNull
    @Type(type="yes_no")
    @Column(name="enabled")
    private Boolean enabled = Boolean.TRUE;

    /**
     * No-argument constructor for persistence.
     */
    protected TeamSpace() {
    }

    public TeamSpace(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Adds the resource to this team.
     * @param role the resource role, or null for none
     */
    public ResourceForTeam addResource(SecurityResourceRole role, SecurityResource resource)
            throws AirSecurityException {
        return SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(role,
                resource, this);
    }

    public void removeResource(SecurityResourceRole role, SecurityResource resource) {
        SecurityConfiguration.getTeamFactory().removeResourceFromTeam(this, role, resource);
    }

    /**
     * @return true if the user had the role on this team
     */
    public boolean removeUserFromRole(SecurityUser user, Role role) {
        return SecurityConfiguration.getTeamFactory().removeUserFromRole(this, user, role);
    }

    public void removeGroupFromRole(Group group, Role role) {
        SecurityConfiguration.getTeamFactory().removeGroupFromRole(this, group, role);
    }

    public UserRoleForTeam addUserToRole(SecurityUser user, Role role) {
        return SecurityConfiguration.getTeamFactory().addUserToTeam(this, user, role);
    }

    public GroupRoleForTeam addGroupToRole(Group group, Role role) {
        return SecurityConfiguration.getTeamFactory().addGroupToTeam(this, group, role);
    }

    /**
     * @return the roles given to users on this team (not through a group)
     */
    public List<UserRoleForTeam> getUserRoles() {
        return SecurityConfiguration.getTeamFactory().getUserRolesForTeam(this);
    }

    /**
     * @return the roles given to groups on this team
     */
    public List<GroupRoleForTeam> getGroupRoles() {
        return SecurityConfiguration.getTeamFactory().getGroupRolesForTeam(this);
    }

    /**
     * @return the users given the role on this team (not through a group)
     */
    public List<SecurityUser> getUsersInRole(Role role) {
        return SecurityConfiguration.getUserFactory().getUsersInRoleForTeam(role, this);
    }

    /**
     * @return the groups given the role on this team
     */
    public List<Group> getGroupsInRole(Role role) {
        List<Group> result = new ArrayList<Group>();
        for (GroupRoleForTeam groupRole : getGroupRoles()) {
            if (groupRole.getRole().equals(role)) {
                result.add(groupRole.getGroup());
            }
        }
        return result;
    }

    /**
     * @return true if the user is given the role on this team (not through a group)
     */
    public boolean hasUserRole(SecurityUser user, Role role) {
        return getUsersInRole(role).contains(user);
    }

    public boolean hasGroupRole(Group group, Role role) {
        return SecurityConfiguration.getTeamFactory().isGroupInRoleForTeam(group, role, this);
    }

    /**
     * @return the roles the user has on this team, directly or through a group
     */
    public List<Role> getRolesForUser(SecurityUser user) {
        return SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(this, user);
    }

    /**
     * @return the types of the resources placed in this team, sorted by name
     */
    public List<SecurityResourceType> getResourceTypes() {
        Set<SecurityResourceType> types = new HashSet<SecurityResourceType>();
        for (ResourceForTeam mapping
                : SecurityConfiguration.getResourceFactory().getAllResourcesForTeam(this)) {
            types.add(mapping.getResource().getResourceType());
        }
        List<SecurityResourceType> result = new ArrayList<SecurityResourceType>(types);
        Collections.sort(result, new NamedComparator());
        return result;
    }

    /**
     * @return the mappings of the resources of the given type placed in this team
     */
    public List<ResourceForTeam> getResourcesForResourceType(SecurityResourceType type) {
        List<ResourceForTeam> result = new ArrayList<ResourceForTeam>();
        for (ResourceForTeam mapping
                : SecurityConfiguration.getResourceFactory().getAllResourcesForTeam(this)) {
            if (type.getId().equals(mapping.getResource().getResourceType().getId())) {
                result.add(mapping);
            }
        }
        return result;
    }

    /**
     * @param role the resource role of the mappings, or null for any
     * @return the mappings of this team's enabled resources of the given type
     */
    public List<ResourceForTeam> getActiveResourcesForResourceTypeAndRole(SecurityResourceType type,
            SecurityResourceRole role) {
        List<ResourceForTeam> result = new ArrayList<ResourceForTeam>();
        for (ResourceForTeam mapping : SecurityConfiguration.getResourceFactory()
                .getAllActiveResourcesForTeamByResourceType(this, type)) {
            if (role == null || role.equals(mapping.getResourceRole())) {
                result.add(mapping);
            }
        }
        return result;
    }

    /**
     * Orders teams by name, ignoring case.
     */
    @Override
    public int compareTo(TeamSpace other) {
        return new NamedComparator().compare(this, other);
    }
}
