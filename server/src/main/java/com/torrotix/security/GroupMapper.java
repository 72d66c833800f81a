package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * Turns the group names an external directory reports into the names of the groups kept here.
 * An LDAP or single sign-on authorization realm names its mapper in the "group-mapper"
 * property. Without a pattern the names are kept as they are.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_group_mapper")
public class GroupMapper extends AbstractEntity<String> implements Named {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    // A regular expression over the external name, replaced by the replacement.
    @Length(max = 1024)
    @Column(name="pattern")
    private String pattern;

    @Length(max = 1024)
    @Column(name="replacement")
    private String replacement;

    /**
     * No-argument constructor for persistence.
     */
    protected GroupMapper() {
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
     * @return the group name the external name maps to
     */
    public String mapGroupName(String externalName) {
        if (pattern == null || pattern.length() == 0) {
            return externalName;
        }
        return externalName.replaceAll(pattern, replacement == null ? "" : replacement);
    }
}
