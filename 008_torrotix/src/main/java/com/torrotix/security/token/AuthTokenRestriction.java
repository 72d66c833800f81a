/*
 * Hibernate entity, stored in sec_auth_token_restriction, for a uniquely named auth token
 * restriction. It holds a description, a ghosted date and up to MAX_RESTRICTIONS VerbToUrl pairs.
 * setName and setDescription first require the "Manage Auth Token Restrictions" action. setName
 * also rejects control characters and names already held by another restriction, found through the
 * factory. The ghosted date moves from 0 to a set value only once. clearRestrictions deletes the
 * stored pairs through the factory before emptying the list.
 */
package com.torrotix.security.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The unique constraint on name backs the duplicate check in setName at the database level.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="sec_auth_token_restriction",
        uniqueConstraints=@UniqueConstraint(columnNames={"name"}))
public class AuthTokenRestriction {
    // addRestriction checks before appending, so adding the 31st pair raises the
    // exception.
    public static final int MAX_RESTRICTIONS = 30;
    
    // Set on construction, so a new restriction has an id before it is persisted; it is stored as
    // a character UUID.
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;
    
    @Column(name="description")
    @Length(max=255)
    private String description;

    // 0 is the unset value that setGhostedDate tests for.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0L;
    
    // The inverse side of the mapping: the owning side is the restriction field of VerbToUrl, so a
    // pair added only to this list is not linked in the database.
    @OneToMany(mappedBy="restriction")
    private List<VerbToUrl> restrictionList = new ArrayList<VerbToUrl>();
    
    public AuthTokenRestriction(String name, String description) {
        setName(name);
        // Description is assigned directly, while setName above still performs the permission
        // check.
        this.description = description;
    }
    
    /**
     * Should only be used by hibernate. 
     */
    protected AuthTokenRestriction() {}
    
    public UUID getId() {
        return this.id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Permission is checked before validation, so a refused caller causes no name lookup.
        SecuritySchemaHelper.getInstance().
                assertAction("Manage Auth Token Restrictions");
        Validate.checkStringForControlCharacters(name);
        // The check runs before assignment, so a rejected name leaves the old name in place.
        this.duplicateNameCheck(name);
        
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        SecuritySchemaHelper.getInstance().
                assertAction("Manage Auth Token Restrictions");
        this.description = description;
    }

    /**
     * @return the ghostedDate
     */
    public long getGhostedDate() {
        return ghostedDate;
    }

    /**
     * @param ghostedDate the ghostedDate to set
     */
    public void setGhostedDate(long ghostedDate) {
        // Example: from 0, setting 1234 succeeds; after that, any further call throws, even with
        // 1234 or 0.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        
        this.ghostedDate = ghostedDate;
    }

    /**
     * @return the restrictionList
     */
    public List<VerbToUrl> getRestrictionList() {
        // Returns the field itself, so changes made by callers change this entity's list.
        return restrictionList;
    }

    /**
     * @param restriction the restriction to add
     */
    public void addRestriction(VerbToUrl restriction) {
        // Example: with 30 pairs held, size 30 >= 30 throws and the list stays at 30.
        if (restrictionList.size() >= MAX_RESTRICTIONS) {
            throw new TranslatableException("Cannot restrict auth token on more than "
                    + MAX_RESTRICTIONS + " urls");
        }
        this.restrictionList.add(restriction);
    }
        
    public void clearRestrictions() {
        // Each pair is deleted through the factory first, so emptying the list removes them from
        // storage as well as from memory.
        for (VerbToUrl vtu : restrictionList) {
            getAuthTokenRestrictionFactory().deleteVerbToUrl(vtu);
        }
        
        restrictionList.clear();
    }
    
    private void duplicateNameCheck(String name) {
        // Ensure no other AuthTokenRestriction exists with the same name
        AuthTokenRestriction duplicate = getAuthTokenRestrictionFactory()
                .getAuthTokenRestrictionForName(name);

        // This class does not override equals, so only this same instance counts as not a
        // duplicate; re-saving its own name passes.
        if (duplicate != null && !duplicate.equals(this)) {
            throw new TranslatableException("An auth token restriction named %s already exists.",
                    name);
        }
    }
    
    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
}
