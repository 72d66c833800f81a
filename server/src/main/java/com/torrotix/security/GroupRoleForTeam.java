/*
 * Persistent link that grants one role to one group within one team space, stored as a row of
 * sec_group_role_on_team and cached in securityServerCache. All three references are required by
 * NotNull constraints. Once built, an instance offers only getters, so a different grant means a
 * new row.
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
 * Gives a group a role on a team.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_group_role_on_team")
public class GroupRoleForTeam extends AbstractEntity<String> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_group_id")
    private Group group;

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
    protected GroupRoleForTeam() {
    }

    /**
     * The arguments are not checked here; a null group, role or team is caught by the NotNull
     * constraints when bean validation runs, not by this constructor.
     */
    public GroupRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        this.group = group;
        this.role = role;
        this.teamSpace = teamSpace;
    }

    @Override
    public String getId() {
        return id;
    }

    public Group getGroup() {
        return group;
    }

    public Role getRole() {
        return role;
    }

    public TeamSpace getTeamSpace() {
        return teamSpace;
    }
}
