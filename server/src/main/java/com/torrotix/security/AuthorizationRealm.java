/*
 * Persisted, cached entity describing an authorization realm: a unique name, a description, the
 * class name of an AuthorizationModule that is instantiated by reflection on demand, a ghosted
 * date used as a one-way flag, and a set of named properties stored with it. Properties are
 * created or updated only through setProperty, which decides from the property name alone whether
 * the stored value is encrypted. getProperty, getPropertyValueMap and getPropertyObject all find
 * properties by scanning the set in turn, and the two value readers return decrypted plaintext.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.authorization.AuthorizationModule;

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
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache")
@Entity
@Table(name="sec_authorization_realm", uniqueConstraints =
        @UniqueConstraint(columnNames = {"name"}))
public class AuthorizationRealm extends AbstractEntity<String> {

    private static final Logger LOGGER = Logger.getLogger(AuthorizationRealmProperty.class);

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
    
    // Zero means "not ghosted"; any other value marks the realm as ghosted, which is all isGhosted
    // checks.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;
    
    @Basic
    @NotNull
    @Length(min = 1, max = 1024)
    @Column(name="authorization_module")
    private String authorizationModuleClassName;
    
    // The owning side is the realm field inside each property's embedded id. With cascade ALL, a
    // property added to this set is saved and removed along with the realm, and it is loaded only
    // when first used.
    @OneToMany(mappedBy="id.realm",
            fetch=FetchType.LAZY, 
            cascade=CascadeType.ALL)
    Set<AuthorizationRealmProperty> properties = new HashSet<>();
    
    /**
     * Private no-argument constructor for persistence.
     */
    private AuthorizationRealm() {
        super();
    }
    
    /**
     * Public constructor
     * @param name of the realm
     * @param moduleName full class name of a {@link AuthorizationModule}
     * implementation.
     */
    public AuthorizationRealm(final String name, final String moduleName) {
        this.name = name;
        this.authorizationModuleClassName = moduleName;
    }
    
    @Override
    public String getId() {
        return this.id;
    }
    
    private void setId(String id) {
        this.id = id;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * @param name of the realm
     */
    public void setName(String name) {
        this.name = name;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return true if the realm has been ghosted
     */
    public boolean isGhosted() {
        return (this.ghostedDate != 0);
    }

    /**
     * Set the date that the entity was ghosted. The ghost date cannot be reset.
     * @param ghostedDate
     */
    public void setGhostedDate(long ghostedDate) {
        // Ghosting is one-way: once a nonzero date is set, every later call throws, even with the
        // same date. For example, setGhostedDate(5) succeeds and a following setGhostedDate(7)
        // throws UnsupportedOperationException, while setGhostedDate(0) is rejected from the
        // start.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException(
                    "Cannot change the ghosted date once set."); 
        }
        if (ghostedDate == 0) {
            throw new IllegalStateException(
                    "Cannot unghost an authorization realm.");
            
        }
        this.ghostedDate = ghostedDate;
    }

    public void setAuthorizationModuleClassName(String name) {
        this.authorizationModuleClassName = name;
    }
    
    /**
     * @return the authorizationModuleClassName
     */
    public String getAuthorizationModuleClassName() {
        return this.authorizationModuleClassName;
    }
    
    /**
     * Create a new authorization module instance from the configuration of this
     * object.
     * @return AuthorizationModule
     */
    @SuppressWarnings("unchecked")
    public AuthorizationModule newAuthorizationModule() {
        try {
            // Loads the class through Class.forName. The cast is unchecked, so a class that does
            // not implement AuthorizationModule only fails with a ClassCastException when the
            // instance is assigned below, and that exception reaches the caller.
            Class<AuthorizationModule> c = (Class<AuthorizationModule>)Class
                    .forName(getAuthorizationModuleClassName());
            // Needs an accessible no-argument constructor, and each call builds a new, uncached
            // module.
            AuthorizationModule module = c.newInstance();
            return module;
        }
        catch (InstantiationException e) {
            throw new RuntimeException("Invalid authorization module class: "
                    + getAuthorizationModuleClassName() 
                    + " - Error creating new instance.");
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("Invalid authorization module class: "
                    + getAuthorizationModuleClassName() 
                    + " - No public no-argument constructor.");
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Invalid authorization module class: "
                    + getAuthorizationModuleClassName() 
                    + " - Class does not exist.");
        }
        
    }
    
    /**
     * @return array of properties
     */
    public AuthorizationRealmProperty[] getProperties() {
        // Returns a new array, so callers cannot change the set through it; the order follows the
        // HashSet and is not fixed.
        return this.properties.toArray(
                new AuthorizationRealmProperty[this.properties.size()]);
    }
    
    /**
     * Gets the properties in a map.
     * @return properties
     */
    public Map<String, String> getPropertyValueMap() {
        Map<String, String> propertyMap = new HashMap<String, String>();
        // The values are plaintext because getValue decrypts secure ones, and a realm with no
        // properties yields an empty map.
        for (AuthorizationRealmProperty property : getProperties()) {
            propertyMap.put(property.getName(), property.getValue());
        }
        return propertyMap;
    }
    
    /**
     * Sets the property or adds it if not already defined.
     * @param name
     * @param value
     */
    public void setProperty(String name, String value) {
        // Whether a value is secret depends only on its name, and this is decided before the
        // lookup.
        boolean secure = isSecureProperty(name);
        
        AuthorizationRealmProperty property = getPropertyObject(name); 
        if (property == null) {
            // A new property first holds the plaintext, and setSecure below encrypts it. For
            // example, setProperty("connection-password", "abc") stores "abc" here and then
            // encrypts it. A later call with "****" finds the now-secure property, setValue
            // ignores the mask, and setSecure(true) does nothing, so the stored password stays the
            // same.
            property = new AuthorizationRealmProperty(this, name, value);
            properties.add(property);
        }
        else {
            property.setValue(value);
        }
        
        try {
            // Brings the stored form in line with the name's rule, and it does nothing when the
            // property is already in that state.
            property.setSecure(secure);
        }
        catch (GeneralSecurityException e) {
            LOGGER.error("Property encryption failed; property not set.", e);
            throw new TranslatableException("Property encryption failed; property not set.");
        }
    }
    
    /**
     * Indicates that the named property is expected to be secured.
     * @param name of the property
     * @return true if named property should be secured
     */
    private boolean isSecureProperty(String name) {
        // Only this exact, case-sensitive name is treated as secret.
        return "connection-password".equals(name);
    }
    
    /**
     * Gets a property if it's defined, null otherwise.
     * @param name
     * @return value
     */
    public String getProperty(String name) {
        AuthorizationRealmProperty property 
                = getPropertyObject(name);
        // Returns null when no property has this name; otherwise it returns the decrypted value.
        return (property != null) ? property.getValue() : null;
    }
    
    /**
     * Gets the property value object.
     * @param name
     * @return value
     */
    protected AuthorizationRealmProperty getPropertyObject(String name) {
        AuthorizationRealmProperty result = null;
        for (AuthorizationRealmProperty property : properties) {
            // Uses an exact, case-sensitive match and stops at the first hit, and a null name
            // matches nothing and yields null.
            if (property.getName().equals(name)) {
                result = property;
                break;
            }
        }
        return result;
    }
}
