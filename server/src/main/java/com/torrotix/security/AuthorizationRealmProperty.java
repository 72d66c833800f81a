package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Identity is the (realm, name) pair in the embedded id, so each property name appears once per
 * realm.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCacheNoVersion")
@Entity
@Table(name="sec_authorization_realm_prop")
public class AuthorizationRealmProperty extends AbstractRealmProperty 
    implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private AuthorizationRealmPropertyId id;
    
    /**
     * Private no-argument constructor for persistence.
     */
    private AuthorizationRealmProperty() {
        // Leaves id unset; persistence fills it in before getRealm or getName can be used.
        super();
    }
    
    /**
     * Package protected constructor. Use {@link AuthorizationRealm#setProperty(String, String)} 
     * to set a realm property.
     * @param realm of the property
     * @param name of the property
     * @param value of the property
     */
    AuthorizationRealmProperty(AuthorizationRealm realm, String name, String value) {
        // The value is stored as given; AuthorizationRealm.setProperty applies encryption
        // afterwards through setSecure.
        super(value);
        this.id = new AuthorizationRealmPropertyId(realm, name);
    }

    public AuthorizationRealm getRealm() {
        return this.id.getRealm();
    }

    @Override
    public String getName() {
        return this.id.getName();
    }
}
