package com.torrotix.security;

import static org.junit.Assert.assertEquals;

import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.security.authentication.HttpLoginCallbackHandler;
import com.torrotix.security.authentication.LoginConfiguration;
import com.torrotix.security.authentication.internal.InternalLoginModule;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;
import com.torrotix.ubuild.main.server.security.SecuritySessionLookup;

import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs in through JAAS as the server's configureSecurity sets it up, against the security
 * entities in an in-memory database.
 */
public class LoginTest {
    private static HibernateUtil2 util = new HibernateUtil2();

    @BeforeClass
    public static void configureSecurity() {
        org.hibernate.cfg.Configuration config = new org.hibernate.cfg.Configuration()
                .setProperty("hibernate.connection.url", "jdbc:derby:memory:security;create=true")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.cache.use_second_level_cache", "false")
                .setProperty("hibernate.current_session_context_class", "thread");
        HibernateSecurityConfig.getInstance().configurePersistentClasses(config);
        util.init(config.buildSessionFactory());
        HibernateSecurityConfig.getInstance().setSessionLookup(new SecuritySessionLookup(util));
        Configuration.setConfiguration(new LoginConfiguration());
        HibernateSecurityConfig.getInstance().configureStandardFactories();
        AccessManagerFactory.setAccessManager(new LocalAccessManager("APIAuthentication"));

        Session session = util.getCurrentSession();
        session.beginTransaction();
        AuthenticationRealm realm = new AuthenticationRealm("Internal", InternalLoginModule.class.getName());
        session.save(realm);
        SecurityUser user = new SecurityUser(realm, "admin");
        user.setPassword("secret");
        session.save(user);
        session.getTransaction().commit();
    }

    @AfterClass
    public static void close() {
        util.getSessionFactory().close();
    }

    private SecurityUser login(String password) throws LoginException {
        util.getCurrentSession().beginTransaction();
        try {
            return AccessManagerFactory.getAccessManager()
                    .authenticate(new HttpLoginCallbackHandler(null, "admin", password), "admin");
        }
        finally {
            util.getCurrentSession().getTransaction().commit();
        }
    }

    @Test
    public void theRightPasswordLogsIn() throws Exception {
        assertEquals("admin", login("secret").getName());
    }

    @Test(expected = LoginException.class)
    public void aWrongPasswordIsRefused() throws Exception {
        login("wrong");
    }
}
