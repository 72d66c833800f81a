/*
 * Maps a kind of secured resource to a row of sec_resource_type, with a name unique across the
 * table and the actions that belong to it. It has no public constructor or setters, so instances
 * come only from the persistence layer.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * A kind of secured object, such as "Project". Actions and resource roles belong to a type.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_resource_type", uniqueConstraints =
        @UniqueConstraint(columnNames = {"name"}))
public class SecurityResourceType extends AbstractEntity<String> implements Named {

    private static final long serialVersionUID = 1L;

    // The initializer gives a new instance an id. When a row is loaded, the stored id is set over
    // it, because the mapping annotations sit on the fields.
    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    // The table's unique constraint on name means two types cannot share a name, even if they
    // differ only in other columns.
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    // This is the inverse side, mapped by Action's resourceType. Adding to this list writes
    // nothing; the link is stored on the Action. No ordering is declared, so the list order is
    // whatever the load returns.
    @OneToMany(mappedBy="resourceType")
    private List<Action> actions = new ArrayList<Action>();

    /**
     * No-argument constructor for persistence.
     */
    protected SecurityResourceType() {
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
     * @return a copy of the actions defined on this type
     */
    public List<Action> getActions() {
        // A copy is returned so callers cannot change the mapped collection through it.
        return new ArrayList<Action>(actions);
    }
}
