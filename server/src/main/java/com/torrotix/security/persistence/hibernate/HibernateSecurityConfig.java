/*
 * Holds the single configuration that wires the security library to Hibernate. Startup code passes
 * a Hibernate Configuration to configurePersistentClasses, sets the SessionLookup and calls
 * configureStandardFactories. HibernateBaseFactory fetches its session through getSessionLookup on
 * every call, so the lookup must be set before any factory method runs. The transaction manager is
 * not stored separately; it is read from the lookup when the lookup offers one.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.Action;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthenticationRealmProperty;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.AuthorizationRealmProperty;
import com.torrotix.security.Group;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import org.hibernate.cfg.Configuration;

/**
 * Sets the security library up on Hibernate: the annotated classes for the session factory,
 * the session lookup the factories use, and the Hibernate factories in SecurityConfiguration.
 */
public class HibernateSecurityConfig {

    /**
     * The instance is created eagerly at class load, so getInstance never returns null and needs
     * no locking.
     */
    private static final HibernateSecurityConfig instance = new HibernateSecurityConfig();

    /**
     * Every entity the factories query by class or in HQL must be listed here, or Hibernate will
     * not map it.
     */
    private static final Class<?>[] PERSISTENT_CLASSES = {
        Action.class, AuthenticationRealm.class, AuthenticationRealmProperty.class,
        AuthorizationRealm.class, AuthorizationRealmProperty.class, AuthToken.class, Group.class,
        GroupMapper.class, GroupRoleForTeam.class, ResourceForTeam.class, Role.class,
        RoleAction.class, SecurityResource.class, SecurityResourceRole.class,
        SecurityResourceType.class, SecurityUser.class, TeamSpace.class, UserRoleForTeam.class
    };

    public static HibernateSecurityConfig getInstance() {
        return instance;
    }

    /**
     * volatile, so a lookup set by one thread is visible to factory calls on other threads.
     */
    private volatile SessionLookup sessionLookup;

    /**
     * Protected rather than private, so subclasses can exist; getInstance still returns only the
     * built-in instance.
     */
    protected HibernateSecurityConfig() {
    }

    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }

    /**
     * @return the transaction manager when the session lookup is one, otherwise null
     */
    public TxManager getTxManager() {
        // The field is read once, so the type check and the cast work on the same object even if
        // another thread replaces the lookup in between.
        SessionLookup lookup = sessionLookup;
        return (lookup instanceof TxManagerReference)
                ? ((TxManagerReference) lookup).getTxManager() : null;
    }

    /**
     * Adds the security entities to the Hibernate configuration.
     */
    public void configurePersistentClasses(Configuration config) {
        for (Class<?> persistentClass : PERSISTENT_CLASSES) {
            config.addAnnotatedClass(persistentClass);
        }
    }

    /**
     * Installs the Hibernate factories in SecurityConfiguration.
     */
    public void configureStandardFactories() {
        // Each call installs a new set of factory objects. The factory classes here keep no
        // instance state, because all their reads go through the shared session lookup.
        SecurityConfiguration config = SecurityConfiguration.getInstance();
        config.setActionFactory(new HibernateActionFactory());
        config.setAuthenticationRealmFactory(new HibernateAuthenticationRealmFactory());
        config.setAuthorizationRealmFactory(new HibernateAuthorizationRealmFactory());
        config.setAuthTokenFactory(new HibernateAuthTokenFactory());
        config.setGroupFactory(new HibernateGroupFactory());
        config.setGroupMapperFactory(new HibernateGroupMapperFactory());
        config.setResourceFactory(new HibernateResourceFactory());
        config.setResourceRoleFactory(new HibernateResourceRoleFactory());
        config.setResourceTypeFactory(new HibernateResourceTypeFactory());
        config.setRoleFactory(new HibernateRoleFactory());
        config.setTeamFactory(new HibernateTeamFactory());
        config.setUserFactory(new HibernateUserFactory());
    }
}
