/*
 * Maps one row of sec_action, cached read-write in the securityServerCache region, to an action
 * with a string id, a name and the resource type it applies to. Java code can only read it, since
 * there are no setters and the constructor is protected; the fields are filled by the persistence
 * layer.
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
import org.hibernate.validator.constraints.Length;

/**
 * Something a user may be allowed to do to resources of one type, e.g. "Run" on "Project
 * Process". Roles grant actions.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_action")
public class Action extends AbstractEntity<String> implements Named {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    /**
     * Must be present and 1 to 255 characters long.
     */
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    /**
     * Each action belongs to exactly one resource type, joined on sec_resource_type_id.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_resource_type_id")
    private SecurityResourceType resourceType;

    /**
     * No-argument constructor for persistence.
     */
    protected Action() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public SecurityResourceType getResourceType() {
        return resourceType;
    }
}
