/*
 * Persistent mapping that places one security resource in one team space, optionally under a
 * resource role, stored in sec_resource_for_team and cached in securityServerCache. The resource
 * and the team are required, while a null resource role marks a mapping without a role. Once
 * built, an instance offers only getters. SecurityResource.copySecurityToResource reads these
 * mappings to give another resource the same team and role placement.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Places a resource in a team, optionally in a resource role.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_resource_for_team")
public class ResourceForTeam extends AbstractEntity<String> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_resource_id")
    private SecurityResource resource;

    /**
     * Unlike the other references this one has no NotNull, so the column may hold null for a
     * mapping without a role.
     */
    @ManyToOne
    @JoinColumn(name="sec_resource_role_id")
    private SecurityResourceRole resourceRole;

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_team_space_id")
    private TeamSpace teamSpace;

    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    /**
     * No-argument constructor for persistence.
     */
    protected ResourceForTeam() {
    }

    /**
     * The role comes first in the argument order, ahead of the resource and the team; passing null
     * as the role creates a mapping without one.
     */
    public ResourceForTeam(SecurityResourceRole resourceRole, SecurityResource resource,
            TeamSpace teamSpace) {
        this.resourceRole = resourceRole;
        this.resource = resource;
        this.teamSpace = teamSpace;
    }

    @Override
    public String getId() {
        return id;
    }

    public SecurityResource getResource() {
        return resource;
    }

    /**
     * @return the resource role, or null for a mapping without one
     */
    public SecurityResourceRole getResourceRole() {
        return resourceRole;
    }

    public TeamSpace getTeamSpace() {
        return teamSpace;
    }
}
