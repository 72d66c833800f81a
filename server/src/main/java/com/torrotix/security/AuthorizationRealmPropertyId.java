/*
 * Composite key that identifies one property of an authorization realm by its realm and a property
 * name, used as an embedded key. Two keys are equal when their realms have equal ids and their
 * names are equal. Keys built from different loaded copies of the same realm therefore still
 * match, and hashCode is derived from the same two values.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Key of an authorization realm property: the realm and the property name.
 */
@Embeddable
public class AuthorizationRealmPropertyId implements Serializable {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name="sec_authorization_realm_id")
    private AuthorizationRealm realm;

    @Column(name="name")
    private String name;

    /**
     * No-argument constructor for persistence.
     */
    protected AuthorizationRealmPropertyId() {
    }

    AuthorizationRealmPropertyId(AuthorizationRealm realm, String name) {
        this.realm = realm;
        this.name = name;
    }

    public AuthorizationRealm getRealm() {
        return realm;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AuthorizationRealmPropertyId)) {
            return false;
        }
        AuthorizationRealmPropertyId other = (AuthorizationRealmPropertyId) o;
        // Realms are compared by id rather than by object, so a key holding a realm loaded in
        // another session still equals one holding the same stored realm.
        return realm.getId().equals(other.realm.getId()) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // This uses the same two values as equals, so equal keys hash alike; for example, a realm
        // id hash of 7 and a name hash of 3 give 7 * 31 + 3 = 220.
        return realm.getId().hashCode() * 31 + name.hashCode();
    }
}
