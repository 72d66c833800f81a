package com.torrotix.ubuild.main.server;

import com.google.inject.AbstractModule;
import com.torrotix.air.plugin.server.PluginConfiguration;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryImpl;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryImpl;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryImpl;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.workflow.persistence.WorkflowHibernatePersistenceConfig;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;
import com.torrotix.ubuild.persistence.auditing.HibernateSecurityAuditInterceptor;
import com.torrotix.ureport.UReportConfiguration;

import java.util.Enumeration;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class PersistenceModule extends AbstractModule {

    private final Properties props;

    PersistenceModule(final Properties props) {
        this.props = props;
    }

    @Override
    protected void configure() {
        // Order matters: classes and the interceptor are set up first, then connection properties,
        // and the session factory is built last from the complete configuration.
        Configuration annotationConfig = new Configuration();

        configurePersistentClasses(annotationConfig);

        configureListenersAndInterceptors(annotationConfig);

        try {
            // Checked errors from reading or decrypting database settings are wrapped, so
            // configure() can report them during injector creation.
            configureProperties(annotationConfig, this.props);
        }
        catch (Exception e) {
            throw new RuntimeException("Error configuring persistence.", e);
        }

        HibernateUtil2 hibernateUtil = initialize(annotationConfig);
        bind(HibernateUtil2.class).toInstance(hibernateUtil);
        // Both the wrapper and its session factory are bound as fixed instances; every injection
        // shares the same factory.
        bind(SessionFactory.class).toInstance(hibernateUtil.getSessionFactory());
    }

    /**
     * Tells Hibernate about the classes that will need to be persisted.
     *
     * @param hibernateConfig the Configuration object to modify.
     */
    private void configurePersistentClasses(final Configuration hibernateConfig) {
        new WorkflowHibernatePersistenceConfig().configurePersistentClasses(hibernateConfig);
        PluginConfiguration.configurePersistentClasses(hibernateConfig);
        PropertyConfiguration.configurePersistentClasses(hibernateConfig);
        PropSheetFactoryRegistry.getInstance().setFactory(new PropSheetFactoryImpl());
        PropSheetDefFactoryRegistry.getInstance().setFactory(new PropSheetDefFactoryImpl());
        PropSheetGroupFactoryRegistry.getInstance().setFactory(new PropSheetGroupFactoryImpl());
        HibernateSecurityConfig.getInstance().configurePersistentClasses(hibernateConfig);
        UReportConfiguration.configurePersistentClasses(hibernateConfig);
    }

    /**
     * Configures Hibernate with the listeners and interceptors
     * that will be used to persist the classes.
     *
     * @param hibernateConfig the Configuration object to modify.
     */
    private void configureListenersAndInterceptors(Configuration hibernateConfig) {
        HibernateSecurityAuditInterceptor interceptor = new HibernateSecurityAuditInterceptor();
        hibernateConfig.setInterceptor(interceptor);
    }

    /**
     * Reads the configuration for the database, and sets
     * the related properties in Hibernate's configuration.
     *
     * @param hibernateConfig the Configuration object to modify.
     */
    private void configureProperties(Configuration hibernateConfig, final Properties properties)
            throws Exception {

        Properties propertiesForHibernate = new Properties();

        String username = properties.getProperty(ServerConstants.DATABASE_USER);
        // The stored password is encrypted and is decrypted here before it is handed to Hibernate.
        String password = CryptStringUtil.decrypt(properties.getProperty(ServerConstants.DATABASE_PASSWORD));
        String driver = properties.getProperty(ServerConstants.DATABASE_DRIVER);
        String url = properties.getProperty(ServerConstants.DATABASE_URL);

        // Add known connection properties
        propertiesForHibernate.setProperty("hibernate.connection.username", username);
        propertiesForHibernate.setProperty("hibernate.connection.password", password);
        propertiesForHibernate.setProperty("hibernate.connection.driver_class", driver);
        propertiesForHibernate.setProperty("hibernate.connection.url", url);
        // Hibernate creates the tables of its mapped classes (sec_*, pl_*, ps_*, ur_report ...) that
        // are missing; the other tables come from DerbyDatabaseService's schema script.
        propertiesForHibernate.setProperty("hibernate.hbm2ddl.auto", "update");
        // The cached entities (@Cache) live in the process's one ehcache CacheManager.
        propertiesForHibernate.setProperty("hibernate.cache.use_second_level_cache", "true");
        propertiesForHibernate.setProperty("hibernate.cache.region.factory_class",
                "org.hibernate.cache.SingletonEhCacheRegionFactory");
        // Sessions work on the unit of work's connection, so the DAOs' SQL and Hibernate share one
        // transaction; the unit of work gives the current session.
        propertiesForHibernate.setProperty("hibernate.connection.provider_class",
                "com.torrotix.ubuild.persistence.UBuildConnectionProvider");
        propertiesForHibernate.setProperty("hibernate.current_session_context_class",
                "com.torrotix.ubuild.persistence.UnitOfWorkCurrentSessionContext");

        // Copy all properties starting with "hibernate" directly to Hibernate
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); ) {
            String param = (String) e.nextElement();
            String value = properties.getProperty(param);
            // The copy runs after the explicit settings, so a hibernate.connection.* entry in the
            // input overrides the values set above. The prefix test also matches keys with no dot
            // after "hibernate".
            if (param.startsWith("hibernate")) {
                propertiesForHibernate.setProperty(param, value);
            }
        }

        hibernateConfig.addProperties(propertiesForHibernate);
    }

    /**
     * Initializes Hibernate using the current configuration.
     *
     * @param hibernateConfig the Hibernate Configuration to use for initialization.
     */
    private HibernateUtil2 initialize(Configuration hibernateConfig) {
        // Connection and mapping errors surface here, while the Guice module is being configured.
        SessionFactory sessionFactory = hibernateConfig.buildSessionFactory();
        HibernateUtil2 result = new HibernateUtil2();
        result.init(sessionFactory);
        return result;
    }
}
