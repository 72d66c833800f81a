package com.torrotix.ubuild.domain.security;

import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.authorization.ldap.LdapAuthorizationModule;
import com.torrotix.security.authorization.sso.SingleSignOnAuthorizationModule;

/**
 * Contains a mapping of the authorization realm id to the appropriate
 * security library's authorization module class name.
 */
public enum AuthorizationRealmType {
    Internal("Internal", "AuthorizationRealmTypeInternalDesc",
            InternalAuthorizationModule.class), // EXCLUDE FROM CHECKSTYLE
    LDAP("LDAP / Active Directory", "AuthorizationRealmTypeLDAPDesc",
            LdapAuthorizationModule.class),     // EXCLUDE FROM CHECKSTYLE
    SSO("Single Sign-On", "AuthorizationRealmTypeSSODesc",
            SingleSignOnAuthorizationModule.class); // EXCLUDE FROM CHECKSTYLE
    
    /** name Represents the name of the type. */
    private final String name;
    
    /** description Represents a description of the realm type. */
    private final String description;
    
    /** authModuleClass The AuthModule class associated to this realm type. */
    private final Class<? extends AuthorizationModule> authModuleClass;
    
    /**
     * Retrieve a realm 
     * @param loginModuleClassName The fully qualified classname of the
     *   authorization module.
     * @return The matching type.  Returns {@code null} if the class name is
     *   not found.
     */
    public static AuthorizationRealmType forAuthModuleClassName(
            String loginModuleClassName) {
        AuthorizationRealmType match = null;
        for (AuthorizationRealmType type : values()) {
            if (loginModuleClassName.equals(type.getAuthModuleClassName())) {
                match = type;
                break;
            }
        }
        return match;
    }

    /**
     * Private enum constructor to request a security AuthModule class name.
     * @param name name of the authorization realm type.
     * @param description description of the authorization realm type.
     * @param authModuleClass authModuleClass
     */
    private AuthorizationRealmType(
            String name, String description, 
            Class<? extends AuthorizationModule> authModuleClass) {
        this.name = name;
        this.description = description;
        this.authModuleClass = authModuleClass;
    }
    
    /**
     * Retrieves the name of the realm type.
     * @return the name of the realm type.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Retrieves the description of the realm type.
     * @return the description of the realm type.
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Retrieves the corresponding AuthModule class name.
     * @return The fully qualified name of the associated AuthModule class.
     */
    public String getAuthModuleClassName() {
        return this.authModuleClass.getName();
    }
}
