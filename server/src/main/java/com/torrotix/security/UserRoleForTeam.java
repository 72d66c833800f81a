/*
 * Persists one grant of a role to a user on a team as a row of sec_user_role_on_team. The row
 * holds foreign keys to the user, the role and the team. An instance is built once with all three
 * and never changed, because there are no setters.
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
 * Gives a user a role on a team.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_user_role_on_team")
public class UserRoleForTeam extends AbstractEntity<String> {

    private static final long serialVersionUID = 1L;

    /**
     * The initializer assigns an id as soon as the object is built, so it is known before the row
     * is saved. On load, the stored id replaces it.
     */
    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_user_id")
    private SecurityUser user;

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_role_id")
    private Role role;

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_team_space_id")
    private TeamSpace teamSpace;

    /**
     * No-argument constructor for persistence.
     */
    protected UserRoleForTeam() {
    }

    /**
     * Nulls are not rejected here; a missing user, role or team only fails at validation or on the
     * database column.
     */
    public UserRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        this.user = user;
        this.role = role;
        this.teamSpace = teamSpace;
    }

    @Override
    public String getId() {
        return id;
    }

    public SecurityUser getUser() {
        return user;
    }

    public Role getRole() {
        return role;
    }

    public TeamSpace getTeamSpace() {
        return teamSpace;
    }
}
