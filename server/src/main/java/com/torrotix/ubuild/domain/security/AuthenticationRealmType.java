package com.torrotix.ubuild.domain.security;

import com.torrotix.security.authentication.internal.InternalLoginModule;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;

import javax.security.auth.spi.LoginModule;

/**
 * Contains a mapping of the authentication realm id to the appropriate
 * security library's login module class name.
 */
public enum AuthenticationRealmType {
    Internal("Internal", "AuthenticationRealmTypeInternalDesc",
            InternalLoginModule.class), // EXCLUDE FROM CHECKSTYLE
    LDAP("LDAP / Active Directory", "AuthenticationRealmTypeLDAPDesc",
            LdapLoginModule.class),     // EXCLUDE FROM CHECKSTYLE
    SSO("Single Sign-On", "AuthenticationRealmTypeSSODesc",
            SingleSignOnLoginModule.class); // EXCLUDE FROM CHECKSTYLE
    
    /** name Represents the name of the type. */
    private final String name;
    
    /** description Represents a description of the realm type. */
    private final String description;
    
    /** loginModuleClass The LoginModule class associated to this realm type. */
    private final Class<? extends LoginModule> loginModuleClass;
    
    /**
     * Retrieve a realm 
     * @param loginModuleClassName The fully qualified classname of the login
     *   module.
     * @return The matching type.  Returns {@code null} if the class name is
     *   not found.
     */
    public static AuthenticationRealmType forLoginModuleClassName(
            String loginModuleClassName) {
        AuthenticationRealmType match = null;
        for (AuthenticationRealmType type : values()) {
            if (loginModuleClassName.equals(type.getLoginModuleClassName())) {
                match = type;
                break;
            }
        }
        return match;
    }

    /**
     * Private enum constructor to request a security login module class name.
     * @param name name of the realm type.
     * @param description description of the realm type.
     * @param loginModuleClass loginModuleClass
     */
    private AuthenticationRealmType(
            String name, String description, 
            Class<? extends LoginModule> loginModuleClass) {
        this.name = name;
        this.description = description;
        this.loginModuleClass = loginModuleClass;
    }
    
    /**
     * Retrieves the description of the realm type.
     * @return the description of the realm type.
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Retrieves the name of the realm type.
     * @return the name of the realm type.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Retrieves the corresponding login module class name.
     * @return The fully qualified name of the associated login module class.
     */
    public String getLoginModuleClassName() {
        return this.loginModuleClass.getName();
    }
}
