/*
 * Maps a row of sec_authentication_realm, cached in securityServerCache, to a login realm. The
 * realm holds its settings, an optional link to an AuthorizationRealm, and a set of name/value
 * properties owned through a cascade. The property methods getProperty, setProperty and
 * getPropertyValueMap all search that one set by name. setProperty keeps at most one property per
 * name, and it marks only "connection-password" as secure.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A way to log in: a JAAS login module class with its properties, and the authorization realm
 * that supplies the groups of its users. Enabled realms are tried in sort order.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_authentication_realm")
public class AuthenticationRealm extends AbstractEntity<String> implements Named {

    /**
     * Used only to record a failure of property encryption in setProperty.
     */
    private static final Logger LOGGER = Logger.getLogger(AuthenticationRealm.class);

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 64)
    @Column(name="name")
    private String name;

    @Basic
    @Length(max = 1024)
    @Column(name="description")
    private String description;

    @Basic
    @NotNull
    @Length(min = 1, max = 1024)
    @Column(name="login_module")
    private String loginModuleClassName;

    /**
     * A new realm starts at 0; the sort order is a plain int with no range check.
     */
    @NotNull
    @Column(name="sort_order")
    private int sortOrder = 0;

    /**
     * Stored through Hibernate's yes_no type as a Y or N character, and a new realm starts
     * enabled.
     */
    @NotNull
    @Type(type="yes_no")
    @Column(name="enabled")
    private Boolean enabled = Boolean.TRUE;

    /**
     * Also a Y or N character, and false for a new realm.
     */
    @NotNull
    @Type(type="yes_no")
    @Column(name="read_only")
    private Boolean readOnly = Boolean.FALSE;

    /**
     * May be null, since there is no NotNull check; getAuthorizationRealms then returns an empty
     * set.
     */
    @ManyToOne
    @JoinColumn(name="sec_authorization_realm_id")
    private AuthorizationRealm authorizationRealm;

    // Saving or deleting the realm saves or deletes its properties; a removed one is deleted.
    @OneToMany(mappedBy="id.realm",
            fetch=FetchType.LAZY,
            cascade=CascadeType.ALL,
            orphanRemoval=true)
    Set<AuthenticationRealmProperty> properties = new HashSet<AuthenticationRealmProperty>();

    /**
     * No-argument constructor for persistence.
     */
    protected AuthenticationRealm() {
    }

    /**
     * @param name of the realm
     * @param loginModuleClassName full class name of a JAAS LoginModule
     */
    public AuthenticationRealm(String name, String loginModuleClassName) {
        // The id comes from the field initializer, and enabled, readOnly, sortOrder and properties
        // keep their defaults.
        this.name = name;
        this.loginModuleClassName = loginModuleClassName;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLoginModuleClassName() {
        return loginModuleClassName;
    }

    public void setLoginModuleClassName(String loginModuleClassName) {
        this.loginModuleClassName = loginModuleClassName;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public AuthorizationRealm getAuthorizationRealm() {
        return authorizationRealm;
    }

    public void setAuthorizationRealm(AuthorizationRealm authorizationRealm) {
        this.authorizationRealm = authorizationRealm;
    }

    /**
     * @return the authorization realms that give the groups of this realm's users
     */
    public Set<AuthorizationRealm> getAuthorizationRealms() {
        // A new set is built on each call and holds zero or one realm, so changing it does not
        // change this realm.
        Set<AuthorizationRealm> result = new HashSet<AuthorizationRealm>();
        if (authorizationRealm != null) {
            result.add(authorizationRealm);
        }
        return result;
    }

    /**
     * @return the properties by name, with secured values decrypted
     */
    public Map<String, String> getPropertyValueMap() {
        // A fresh map is built on each call. If two properties ever shared a name, the one met
        // later in the set's iteration would win.
        Map<String, String> propertyMap = new HashMap<String, String>();
        for (AuthenticationRealmProperty property : properties) {
            propertyMap.put(property.getName(), property.getValue());
        }
        return propertyMap;
    }

    /**
     * @return the property value, or null if it is not defined
     */
    public String getProperty(String name) {
        AuthenticationRealmProperty property = getPropertyObject(name);
        return (property != null) ? property.getValue() : null;
    }

    /**
     * Sets the property, adding it if needed; a null value removes it. Only
     * "connection-password" is stored encrypted.
     */
    public void setProperty(String name, String value) {
        AuthenticationRealmProperty property = getPropertyObject(name);
        // A null value removes the property from the set. Because the mapping sets orphanRemoval,
        // its row is deleted when the session flushes; an unknown name is ignored.
        if (value == null) {
            if (property != null) {
                properties.remove(property);
            }
            return;
        }
        if (property == null) {
            // The new property's key ties it to this realm, so it is saved through the cascade
            // together with the realm.
            property = new AuthenticationRealmProperty(this, name, value);
            properties.add(property);
        }
        else {
            property.setValue(value);
        }
        try {
            // Set on every call for new and existing properties, so "connection-password" becomes
            // secure and any other name, e.g. "url", becomes not secure.
            property.setSecure("connection-password".equals(name));
        }
        catch (GeneralSecurityException e) {
            // The failure is logged with its stack trace, then a TranslatableException with the
            // same message is thrown without the original cause.
            LOGGER.error("Property encryption failed; property not set.", e);
            throw new TranslatableException("Property encryption failed; property not set.");
        }
    }

    /**
     * Scans the set in order and returns the first property whose name matches exactly, case
     * included. It returns null when none matches, which includes a null name.
     */
    private AuthenticationRealmProperty getPropertyObject(String name) {
        for (AuthenticationRealmProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
