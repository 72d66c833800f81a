package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A set of actions. Users and groups get a role on a team, and so get its actions on the
 * team's resources.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_role")
public class Role extends AbstractEntity<String> implements Named {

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

    @OneToMany(mappedBy="role", cascade=CascadeType.ALL)
    private List<RoleAction> actions = new ArrayList<RoleAction>();

    /**
     * No-argument constructor for persistence.
     */
    protected Role() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return a copy of the actions the role grants
     */
    public List<RoleAction> getActions() {
        return new ArrayList<RoleAction>(actions);
    }
}
