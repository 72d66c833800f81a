/*
 * Persistent group of users that belongs to one authorization realm, stored in sec_group and
 * cached in the securityServerCache region. Membership is a many-to-many link kept in
 * sec_user_to_group. addUser and removeUser change both this group's users and the user's groups,
 * so the two sides agree in memory before anything is flushed. getUsers hands out the mapped set
 * itself, so changes made through it skip the user side.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A group of users, kept by one authorization realm. Groups are given roles on teams.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_group")
public class Group extends AbstractEntity<String> implements Named {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @NotNull
    @Type(type="yes_no")
    @Column(name="enabled")
    private Boolean enabled = Boolean.TRUE;

    @ManyToOne
    @JoinColumn(name="sec_authorization_realm_id")
    private AuthorizationRealm authorizationRealm;

    @ManyToMany
    @JoinTable(name="sec_user_to_group",
            joinColumns=@JoinColumn(name="sec_group_id"),
            inverseJoinColumns=@JoinColumn(name="sec_user_id"))
    private Set<SecurityUser> users = new HashSet<SecurityUser>();

    /**
     * No-argument constructor for persistence.
     */
    protected Group() {
    }

    public Group(AuthorizationRealm authorizationRealm, String name) {
        this.authorizationRealm = authorizationRealm;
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

    public boolean isEnabled() {
        return enabled;
    }

    public AuthorizationRealm getAuthorizationRealm() {
        return authorizationRealm;
    }

    /**
     * @return the members; the set is the live mapped collection
     */
    public Set<SecurityUser> getUsers() {
        return users;
    }

    public boolean containsUser(SecurityUser user) {
        return users.contains(user);
    }

    /**
     * Both sides are updated so that the group and the user agree without a reload; adding a user
     * who is already a member leaves users unchanged.
     */
    public void addUser(SecurityUser user) {
        users.add(user);
        user.groups.add(this);
    }

    /**
     * The link is removed from both sides; removing a user who is not a member changes nothing in
     * users.
     */
    public void removeUser(SecurityUser user) {
        users.remove(user);
        user.groups.remove(this);
    }
}
