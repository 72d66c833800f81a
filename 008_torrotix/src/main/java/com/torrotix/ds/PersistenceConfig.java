/*
 * Builds the Hibernate session factory for the server from the server properties and returns it
 * wrapped in a new HibernateUtil2. configureFromProperties runs four steps on one Hibernate
 * Configuration. First it registers the entity classes, then the event listeners and the
 * interceptor, then it copies the properties across, decrypting the connection password on the
 * way. Last it builds the SessionFactory, which needs all earlier steps to be finished. The
 * workflowConfig field is shared by the class step and the listener step, so the workflow entities
 * and the workflow listeners come from one object. Each listener is appended to the arrays already
 * present on the Configuration rather than replacing them.
 */
package com.torrotix.ds;

import com.torrotix.air.agent_topology.hibernate.AgentTopologyHibernateConfig;
import com.torrotix.air.halock.HALock;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.CommitLock;
import com.torrotix.air.vc.CommitPathEntry;
import com.torrotix.air.vc.LatestVersionEntry;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.workflow.persistence.WorkflowHibernatePersistenceConfig;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.cleanup.DeletableTrace;
import com.torrotix.ds.cleanup.HistoryCleanupRecord;
import com.torrotix.ds.domain.integration.IntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.network.ActiveMQNetworkConnectorManager;
import com.torrotix.ds.network.NetworkRelay;
import com.torrotix.ds.network.NetworkRelayHibernateListener;
import com.torrotix.ds.pattern.automation.StackExecutionRecord;
import com.torrotix.ds.perftrace.UDPerfTracerHibernateListener;
import com.torrotix.ds.persistence.database.DeployServerHibernateInterceptor;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.rcl.LicenseLogEntry;
import com.torrotix.ds.rcl.tracking.AgentUsageRecord;
import com.torrotix.ds.rcl.tracking.AgentWaterMarkImpl;
import com.torrotix.ds.repl.codestation.PtrStoreLock;
import com.torrotix.ds.repl.codestation.upgrade.VersionUpgrade;
import com.torrotix.ds.subsys.audit.AuditEntry;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecord;
import com.torrotix.ds.subsys.deploy.agent.AgentTestResult;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandThin;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKey;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotConfigurationMapping;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentVersionCondition;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.repo.integration.ComponentVersionIntegrationRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VFSRepoRecord;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.RequestVersionMapping;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.locking.LockRequest;
import com.torrotix.ds.subsys.locking.Lockable;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.activity.CopiedActivity;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.report.domain.RecentReportRecord;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.synchronization.ProcessSync;
import com.torrotix.ds.subsys.task.domain.ApplicationTask;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotion;
import com.torrotix.ds.subsys.task.domain.ComponentTask;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskMemberMapping;
import com.torrotix.ds.subsys.task.domain.TaskResourceRoleMapping;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.lang.reflect.Array;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.event.EventListeners;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreDeleteEventListener;
import org.hibernate.event.PreInsertEventListener;
import org.hibernate.event.PreUpdateEventListener;

/**
 * Only the static configureFromProperties is public. The constructor is private, so each call uses
 * a fresh instance and a fresh Configuration, and nothing from one build carries over to the next.
 */
public class PersistenceConfig {

    /**
     * Used only to report a failure to decrypt the connection password.
     */
    private static final Logger log = Logger.getLogger(PersistenceConfig.class);


    /**
     * Configure Hibernate given a configuration
     *
     * @param props Server Properties File
     */
    public static HibernateUtil2 configureFromProperties(Properties props) {
        // Each call gets its own instance, so the workflow configuration is created anew each
        // time.
        PersistenceConfig config = new PersistenceConfig();
        Configuration annotationConfig = new Configuration();

        // Entity classes are registered first. The listener and property steps that follow do not
        // depend on them, but all three must be done before buildSessionFactory in initialize.
        config.configurePersistentClasses(annotationConfig);
        // Either value is null if its key is absent. The credentials are used only when no
        // ActiveMQNetworkConnectorManager is registered yet.
        String brokerUsername = props.getProperty("server.broker.username");
        String brokerPassword = props.getProperty("server.broker.password");
        config.configureListenersAndInterceptors(
                annotationConfig,
                brokerUsername,
                brokerPassword);

        // Every property in props goes to Hibernate, not only the hibernate.* keys.
        config.configureProperties(annotationConfig, props);

        // Errors in mappings, listeners or connection settings first surface here, when the
        // session factory is built.
        HibernateUtil2 result = config.initialize(annotationConfig);
        return result;
    }

    // workflow's hibernate persistence configuration class
    private WorkflowHibernatePersistenceConfig workflowConfig;

    private PersistenceConfig() {
        // Created once per instance, so configurePersistentClasses and
        // configureListenersAndInterceptors use the same workflow configuration.
        this.workflowConfig = new WorkflowHibernatePersistenceConfig();
    }


    /**
     * @param hibernateConfig The Hibernate configuration
     */
    private void configurePersistentClasses(Configuration hibernateConfig)
    {
        // Registers every annotated entity the server persists, including entities supplied by
        // other modules. Any entity that a query or mapping refers to must be added here before
        // the session factory is built, or Hibernate will not know it.
        hibernateConfig.addAnnotatedClass(Tag.class);
        hibernateConfig.addAnnotatedClass(VFSRepoRecord.class);
        hibernateConfig.addAnnotatedClass(CopiedActivity.class);
        hibernateConfig.addAnnotatedClass(ComponentVersionIntegrationRecord.class);
        hibernateConfig.addAnnotatedClass(LockRequest.class);
        hibernateConfig.addAnnotatedClass(Lockable.class);
        hibernateConfig.addAnnotatedClass(Application.class);
        hibernateConfig.addAnnotatedClass(Component.class);
        hibernateConfig.addAnnotatedClass(Environment.class);
        hibernateConfig.addAnnotatedClass(EnvironmentVersionCondition.class);
        hibernateConfig.addAnnotatedClass(Version.class);
        hibernateConfig.addAnnotatedClass(VersionUpgrade.class);
        hibernateConfig.addAnnotatedClass(VersionStatus.class);
        hibernateConfig.addAnnotatedClass(Snapshot.class);
        hibernateConfig.addAnnotatedClass(SnapshotConfigurationMapping.class);
        hibernateConfig.addAnnotatedClass(SnapshotStatus.class);
        hibernateConfig.addAnnotatedClass(SnapshotVersionMapping.class);
        hibernateConfig.addAnnotatedClass(Status.class);
        hibernateConfig.addAnnotatedClass(HistoryCleanupRecord.class);
        hibernateConfig.addAnnotatedClass(Server.class);
        hibernateConfig.addAnnotatedClass(ApplicationProcessRequest.class);
        hibernateConfig.addAnnotatedClass(VersionSelector.class);
        hibernateConfig.addAnnotatedClass(ComponentProcessRequest.class);
        hibernateConfig.addAnnotatedClass(DeploymentRequest.class);
        hibernateConfig.addAnnotatedClass(ProcessRequest.class);
        hibernateConfig.addAnnotatedClass(ProcessRequestBase.class);
        hibernateConfig.addAnnotatedClass(RequestVersionMapping.class);
        hibernateConfig.addAnnotatedClass(PropertyContext.class);
        hibernateConfig.addAnnotatedClass(PropertyContextGroupMapping.class);
        hibernateConfig.addAnnotatedClass(StackExecutionRecord.class);
        hibernateConfig.addAnnotatedClass(DeletableTrace.class);
        hibernateConfig.addAnnotatedClass(AgentCommand.class);
        hibernateConfig.addAnnotatedClass(AgentCommandThin.class);
        hibernateConfig.addAnnotatedClass(DesiredInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(EnvironmentPropertyInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(ResourceConfigInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(ResourceInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(AllowedParentRoleMapping.class);
        hibernateConfig.addAnnotatedClass(UDApiKey.class);
        hibernateConfig.addAnnotatedClass(Agent.class);
        hibernateConfig.addAnnotatedClass(AgentTestResult.class);
        hibernateConfig.addAnnotatedClass(AgentPool.class);
        hibernateConfig.addAnnotatedClass(Relay.class);
        hibernateConfig.addAnnotatedClass(Resource.class);
        hibernateConfig.addAnnotatedClass(ResourceRole.class);
        hibernateConfig.addAnnotatedClass(ResourceTemplate.class);
        hibernateConfig.addAnnotatedClass(CloudConnection.class);
        hibernateConfig.addAnnotatedClass(RecentReportRecord.class);
        hibernateConfig.addAnnotatedClass(NetworkRelay.class);
        hibernateConfig.addAnnotatedClass(Calendar.class);
        hibernateConfig.addAnnotatedClass(CalendarEntry.class);
        hibernateConfig.addAnnotatedClass(RecurringEntry.class);
        hibernateConfig.addAnnotatedClass(Blackout.class);
        hibernateConfig.addAnnotatedClass(Task.class);
        hibernateConfig.addAnnotatedClass(ApplicationTask.class);
        hibernateConfig.addAnnotatedClass(ApprovalTask.class);
        hibernateConfig.addAnnotatedClass(ComponentTask.class);
        hibernateConfig.addAnnotatedClass(Approval.class);
        hibernateConfig.addAnnotatedClass(TaskMemberMapping.class);
        hibernateConfig.addAnnotatedClass(TaskResourceRoleMapping.class);
        hibernateConfig.addAnnotatedClass(ComponentProcessPromotion.class);
        hibernateConfig.addAnnotatedClass(NotificationScheme.class);
        hibernateConfig.addAnnotatedClass(NotificationEntry.class);
        // Hands the same Configuration to the workflow module, which adds its own entity classes
        // in the middle of this list.
        workflowConfig.configurePersistentClasses(hibernateConfig);

        // CodeStation
        hibernateConfig.addAnnotatedClass(Commit.class);
        // Version-control records and their metadata entities.
        hibernateConfig.addAnnotatedClass(CommitPathEntry.class);
        hibernateConfig.addAnnotatedClass(LatestVersionEntry.class);
        hibernateConfig.addAnnotatedClass(PersistentRecord.class);
        hibernateConfig.addAnnotatedClass(CommitLock.class);
        hibernateConfig.addAnnotatedClass(GenericRecordMetadata.class);
        hibernateConfig.addAnnotatedClass(ProcessPluginUsageMetadata.class);
        hibernateConfig.addAnnotatedClass(RecordMetadataGeneratorState.class);

        // Plugins
        hibernateConfig.addAnnotatedClass(AutomationPlugin.class);
        // Plugin definitions together with their command, task-request and execution-record
        // entities.
        hibernateConfig.addAnnotatedClass(Command.class);
        hibernateConfig.addAnnotatedClass(PluginTaskRequest.class);
        hibernateConfig.addAnnotatedClass(SourceConfigPlugin.class);
        hibernateConfig.addAnnotatedClass(SourceConfigExecutionRecord.class);
        hibernateConfig.addAnnotatedClass(DiscoveryExecutionRecord.class);

        // The registrations from here down are single entities from unrelated subsystems, grouped
        // only by blank lines.
        hibernateConfig.addAnnotatedClass(LicenseLogEntry.class);

        hibernateConfig.addAnnotatedClass(AgentRequestRecord.class);

        hibernateConfig.addAnnotatedClass(AuditEntry.class);
        hibernateConfig.addAnnotatedClass(RequestAuditEntry.class);

        hibernateConfig.addAnnotatedClass(AgentUsageRecord.class);
        hibernateConfig.addAnnotatedClass(AgentWaterMarkImpl.class);

        hibernateConfig.addAnnotatedClass(ProcessSync.class);

        hibernateConfig.addAnnotatedClass(IntegrationProvider.class);
        hibernateConfig.addAnnotatedClass(PatternIntegrationProvider.class);

        hibernateConfig.addAnnotatedClass(ExternalEnvironment.class);

        hibernateConfig.addAnnotatedClass(PtrStoreLock.class);

        // After this come three delegated registrations: agent topology, property configuration
        // and security, each adding classes to the same Configuration.
        hibernateConfig.addAnnotatedClass(HALock.class);

        // Agent Topology objects
        new AgentTopologyHibernateConfig().configure(hibernateConfig);

        // Property Configuration objects
        PropertyConfiguration.configurePersistentClasses(hibernateConfig);

        // Hibernate Security Config
        new HibernateSecurityConfig().configurePersistentClasses(hibernateConfig);
    }


    /**
     * @param hibernateConfig The Hibernate configuration
     */
    private void configureListenersAndInterceptors(
            Configuration hibernateConfig,
            String brokerUser,
            String brokerPass) {
        // Reuses a connector manager that is already registered in the process-wide
        // ServiceRegistry. On a later call a registered manager is found, so the broker
        // credentials passed in that call are ignored.
        ActiveMQNetworkConnectorManager connectionManager =
            (ActiveMQNetworkConnectorManager) ServiceRegistry.getInstance()
                .getInstance(ActiveMQNetworkConnectorManager.class);
        if (connectionManager == null) {
            // Created only when none is registered. The broker username and password from the
            // server properties are used only here.
            connectionManager = new ActiveMQNetworkConnectorManager(3, 1000, brokerUser, brokerPass);
            // Registering it makes later lookups, including later calls of this method, return
            // this same instance.
            ServiceRegistry.getInstance().registerService(ActiveMQNetworkConnectorManager.class,
                    connectionManager);
        }

        // Add listener for network relay changes
        addPostCommitListener(hibernateConfig, new NetworkRelayHibernateListener(connectionManager));

        // Add post-commit of performance tracing
        addPostCommitListener(hibernateConfig, new UDPerfTracerHibernateListener());

        // Add post-commit listeners for workflow
        for (Object listener : this.workflowConfig.getPostCommitListeners()) {
            // Each workflow listener goes only to the post-commit lists whose interfaces it
            // implements. An object that implements none of the three is added nowhere.
            this.addPostCommitListener(hibernateConfig, listener);
        }

        // Add pre-listeners for workflow
        for (Object listener : this.workflowConfig.getPreListeners()) {
            // Same routing as above, but into the pre-event lists, which Hibernate runs before the
            // statement rather than after commit.
            this.addPreListener(hibernateConfig, listener);
        }

        // A Configuration holds one interceptor, so this replaces any interceptor set on it
        // before.
        hibernateConfig.setInterceptor(new DeployServerHibernateInterceptor());
    }

    /**
     * @param hibernateConfig The Hibernate configuration
     * @param properties Properties from server properties file
     */
    private void configureProperties(Configuration hibernateConfig, Properties properties) {
        // The values go into a new Properties object rather than back into the caller's, so the
        // decrypted password never enters the caller's props.
        Properties propertiesForHibernate = new Properties();

        // propertyNames also lists keys that come only from the defaults of props, and getProperty
        // resolves them too, so defaults are flattened into the copy.
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            // The cast assumes string keys. Properties.propertyNames throws ClassCastException if
            // any key is not a String.
            String propertyName = (String)propertyNames.nextElement();
            String propertyValue = properties.getProperty(propertyName);

            // Only this exact key is decrypted. Every other value is copied unchanged.
            if (propertyName.equals("hibernate.connection.password")) {
                try {
                    propertyValue = CryptStringUtil.decrypt(propertyValue);
                }
                catch (GeneralSecurityException e) {
                    // On failure the error is logged and the value stays as read from the file, so
                    // that same value is passed to Hibernate.
                    log.error(e.getMessage(), e);
                }
            }

            propertiesForHibernate.setProperty(propertyName, propertyValue);
        }

        // Merges into the properties the Configuration already holds. A key present in both takes
        // the value from the server properties.
        hibernateConfig.addProperties(propertiesForHibernate);
    }

    /**
     * Builds a SessionFactory from the Hibernate configuration and gives it
     * to a new HibernateUtil2 object.
     *
     * @param hibernateConfig The Hibernate configuration
     * @return the initialized HibernateUtil2
     */
    private HibernateUtil2 initialize(Configuration hibernateConfig) {

        // The session factory gets its settings here, from the entities, listeners, interceptor
        // and properties set on the Configuration by the earlier steps.
        SessionFactory sessionFactory = hibernateConfig.buildSessionFactory();

        HibernateUtil2 result = new HibernateUtil2();
        // The new HibernateUtil2 is given the factory before it is returned. The caller receives
        // it ready to use.
        result.init(sessionFactory);

        return result;
    }

    /**
     * @param hibernateConfig: configuration to which to add the new listener
     * @param listener the listener to add
     */
    private void addPostCommitListener(Configuration hibernateConfig, Object listener) {
        // Each of the three checks is independent. A listener that implements both
        // PostInsertEventListener and PostUpdateEventListener is appended to both the insert and
        // the update post-commit lists.
        EventListeners listeners = hibernateConfig.getEventListeners();
        // The cast is needed because combine takes the element type; the instanceof check above
        // keeps it from failing.
        if (listener instanceof PostDeleteEventListener) {
            listeners.setPostCommitDeleteEventListeners(
                    combine(PostDeleteEventListener.class,
                            listeners.getPostCommitDeleteEventListeners(),
                            (PostDeleteEventListener)listener));
        }
        // The insert array is rebuilt with one more slot, and the new listener is placed last.
        if (listener instanceof PostInsertEventListener) {
            listeners.setPostCommitInsertEventListeners(
                    combine(PostInsertEventListener.class,
                            listeners.getPostCommitInsertEventListeners(),
                            (PostInsertEventListener)listener));
        }
        // The update array is rebuilt in the same way. Listeners already registered keep their
        // positions ahead of the new one.
        if (listener instanceof PostUpdateEventListener) {
            listeners.setPostCommitUpdateEventListeners(
                    combine(PostUpdateEventListener.class,
                            listeners.getPostCommitUpdateEventListeners(),
                            (PostUpdateEventListener)listener));
        }
    }

    /**
     * @param hibernateConfig: configuration to which to add the new listener
     * @param listener the listener to add
     */
    private void addPreListener(Configuration hibernateConfig, Object listener) {
        // Mirrors addPostCommitListener for the pre-delete, pre-insert and pre-update lists. A
        // listener that implements several of the interfaces is added to each matching list.
        EventListeners listeners = hibernateConfig.getEventListeners();
        if (listener instanceof PreDeleteEventListener) {
            listeners.setPreDeleteEventListeners(
                    combine(PreDeleteEventListener.class,
                            listeners.getPreDeleteEventListeners(),
                            (PreDeleteEventListener)listener));
        }
        // The new listener is appended after any pre-insert listeners already set, for example
        // ones added by Hibernate itself.
        if (listener instanceof PreInsertEventListener) {
            listeners.setPreInsertEventListeners(
                    combine(PreInsertEventListener.class,
                            listeners.getPreInsertEventListeners(),
                            (PreInsertEventListener)listener));
        }
        // The cast is guarded by the instanceof check, as in the branches above.
        if (listener instanceof PreUpdateEventListener) {
            listeners.setPreUpdateEventListeners(
                    combine(PreUpdateEventListener.class,
                            listeners.getPreUpdateEventListeners(),
                            (PreUpdateEventListener)listener));
        }
    }

    /**
     * @param type
     * @param oldListeners
     * @param newListener
     * @return an array including the old listeners and the new listener, if
     *  available
     */
    @SuppressWarnings("unchecked")
    private <T> T[] combine(Class<T> type, T[] oldListeners, T newListener) {
        // A null old array counts as empty. For example, with two old listeners and one new
        // listener, oldLen is 2, newLen is 1 and the result has length 3, with the new listener at
        // index 2.
        int oldLen = 0;
        if (oldListeners != null) {
            oldLen = oldListeners.length;
        }
        int newLen = 0;
        // A null new listener adds no slot, so the result is then just a copy of the old array, or
        // an empty array.
        if (newListener != null) {
            newLen = 1;
        }

        // Array.newInstance gives the array the real component type, such as
        // PostInsertEventListener[]. A plain Object[] cast to T[] would fail when passed to the
        // typed setters on EventListeners.
        final T[] array = (T[]) Array.newInstance(type, (oldLen + newLen));
        if (oldListeners != null) {
            // Copies the references in their existing order, so earlier listeners stay ahead of
            // the new one.
            System.arraycopy(oldListeners, 0, array, 0, oldLen);
        }
        if (newListener != null) {
            // The new listener goes into the single extra slot, at the end.
            array[oldLen] = newListener;
        }

        // The result is always a new array, never oldListeners itself, even when newListener is
        // null.
        return array;
    }
}
