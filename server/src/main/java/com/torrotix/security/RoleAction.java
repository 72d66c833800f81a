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
 * Grants an action to a role, on the team resources mapped with the given resource role (or,
 * when that is null, on those mapped without one).
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_role_action")
public class RoleAction extends AbstractEntity<String> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_role_id")
    private Role role;

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_action_id")
    private Action action;

    @ManyToOne
    @JoinColumn(name="sec_resource_role_id")
    private SecurityResourceRole resourceRole;

    /**
     * No-argument constructor for persistence.
     */
    protected RoleAction() {
    }

    @Override
    public String getId() {
        return id;
    }

    public Role getRole() {
        return role;
    }

    public Action getAction() {
        return action;
    }

    public SecurityResourceRole getResourceRole() {
        return resourceRole;
    }
}
