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
 * A role a resource of one type can play in a team, so that role actions can be limited to
 * resources mapped in that role. Deleting ghosts it: ghostedDate becomes non-zero.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_resource_role")
public class SecurityResourceRole extends AbstractEntity<String> implements Named {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_resource_type_id")
    private SecurityResourceType resourceType;

    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    /**
     * No-argument constructor for persistence.
     */
    protected SecurityResourceRole() {
    }

    public SecurityResourceRole(SecurityResourceType resourceType, String name) {
        this.resourceType = resourceType;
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

    public SecurityResourceType getResourceType() {
        return resourceType;
    }

    /**
     * The ghosted date cannot be changed once set.
     */
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    @Override
    public String toString() {
        return name;
    }
}
