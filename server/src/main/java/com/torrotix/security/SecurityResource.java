package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The security side of an application object: it is placed in teams (ResourceForTeam), and
 * users get actions on it through their roles on those teams.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_resource")
public class SecurityResource extends AbstractEntity<String> implements Named {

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
    @Type(type="yes_no")
    @Column(name="enabled")
    private Boolean enabled = Boolean.TRUE;

    // True only for an instance made by the application, never for one loaded from the store.
    @Transient
    private boolean isNew = false;

    /**
     * No-argument constructor for persistence.
     */
    protected SecurityResource() {
    }

    public SecurityResource(SecurityResourceType resourceType, String name) {
        this.resourceType = resourceType;
        this.name = name;
        this.isNew = true;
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

    public SecurityResourceType getResourceType() {
        return resourceType;
    }

    /**
     * @return true if this instance was created in this process and not loaded
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Gives the target resource the same team mappings (team and resource role) as this one, so
     * the same users get the same actions on it.
     * @param target the resource to map
     * @throws SecurityException if the current user may not add the target to a team
     */
    public void copySecurityToResource(SecurityResource target) throws SecurityException {
        try {
            for (ResourceForTeam mapping
                    : SecurityConfiguration.getResourceFactory().getTeamMappingsForResource(this)) {
                SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(
                        mapping.getResourceRole(), target, mapping.getTeamSpace());
            }
        }
        catch (AirSecurityException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }
}
