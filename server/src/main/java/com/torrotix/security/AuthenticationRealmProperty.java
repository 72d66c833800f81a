/*
 * JPA entity for one named property of an authentication realm, identified by an embedded
 * composite id that pairs the owning realm with the property name. Storage, encryption and masking
 * of the value come from AbstractRealmProperty; this class only supplies the identity and the name
 * that the base class asks for.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCacheNoVersion")
@Entity
@Table(name="sec_authentication_realm_prop")
public class AuthenticationRealmProperty extends AbstractRealmProperty
        implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private AuthenticationRealmPropertyId id;
    
    /**
     * Package protected constructor.
     * @param realm of the property
     * @param name of the property
     * @param value of the property
     */
    AuthenticationRealmProperty(AuthenticationRealm realm, String name,
            @NotNull String value) {
        // The value is stored exactly as given; it is only encrypted if setSecure(true) is called
        // afterwards.
        super(value);
        this.id = new AuthenticationRealmPropertyId(realm, name);
    }

    /**
     * Private no-argument constructor for persistence.
     */
    private AuthenticationRealmProperty() {
        super();
    }

    public AuthenticationRealm getRealm() {
        return this.id.getRealm();
    }

    @Override
    public String getName() {
        // Implements the base class's abstract name hook, so the name always comes from the id and
        // has no separate setter here.
        return this.id.getName();
    }
}
