/*
 * Gives out one shared instance of each persistence and domain factory, with one getter per
 * factory type, and builds each instance only when its getter first runs. Each instance sits in a
 * static final field of its own private nested holder class. Each getter only reads that field, so
 * the JVM's class-initialization rules both put off construction until first use and run it once,
 * even with concurrent callers. Because the fields are static, every FactoryProviderImpl object
 * returns the same instances. Many holders pick the concrete implementation behind an abstract
 * factory type, so callers depend only on the declared type.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.UCReleaseFactory;
import com.torrotix.ds.cleanup.HistoryCleanupRecordFactory;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ResterFactory;
import com.torrotix.ds.domain.integration.pattern.model.ResterFactoryImpl;
import com.torrotix.ds.monitor.agent.AgentMonitorFactory;
import com.torrotix.ds.monitor.application.ApplicationMonitorFactory;
import com.torrotix.ds.monitor.component.ComponentMonitorFactory;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorFactory;
import com.torrotix.ds.network.NetworkRelayFactory;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.pattern.automation.DBStackExecutionRecordFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.pattern.config.VCPatternApplicationProcessFactory;
import com.torrotix.ds.plugin.DigestFactory;
import com.torrotix.ds.plugin.DigestUtilFactory;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.plugin.PluginDOMUtilFactory;
import com.torrotix.ds.plugin.PluginXmlParserFactory;
import com.torrotix.ds.plugin.UDServerPluginXmlParserFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.source.DBSourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.rcl.tracking.AgentUsageFactory;
import com.torrotix.ds.rcl.tracking.HibernateAgentUsageFactory;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.VCDOMUtilFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.CryptStringUtilWrapper;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKeyFactory;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.VCApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.VCComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.VCConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.DBLicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.DBWorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.locking.LockRequestFactory;
import com.torrotix.ds.subsys.locking.LockableFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.VCProcessFactory;
import com.torrotix.ds.subsys.process.activity.CopiedActivityFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.DeploymentRequestFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.report.domain.RecentReportRecordFactory;
import com.torrotix.ds.subsys.report.domain.ReportFactory;
import com.torrotix.ds.subsys.report.domain.VCReportFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.subsys.script.VCPostProcessingScriptFactory;
import com.torrotix.ds.subsys.system.DiagnosticFactory;
import com.torrotix.ds.subsys.system.SystemFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalTaskFactory;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.subsys.task.domain.DBApprovalFactory;
import com.torrotix.ds.subsys.task.domain.DBTaskFactory;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.VCApprovalProcessFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.file.FileIOFactory;
import com.torrotix.ds.util.file.SshFactory;
import com.torrotix.ds.util.file.SshFactoryImpl;
import com.torrotix.ds.util.thread.ThreadFactory;
import com.torrotix.ds.util.thread.ThreadFactoryImpl;
import com.torrotix.ds.version.ServerVersionRecordFactory;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateAuthTokenFactory;
import com.torrotix.security.persistence.hibernate.HibernateRoleFactory;
import com.torrotix.security.persistence.hibernate.HibernateTeamFactory;
import com.torrotix.security.persistence.hibernate.HibernateUserFactory;
import com.torrotix.security.persistence.hibernate.token.HibernateAuthTokenRestrictionFactory;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;

/**
 * Implementation of FactoryProvider that holds one lazily created instance of each factory.
 */
public class FactoryProviderImpl implements FactoryProvider {
    /**
     * The JVM does not initialize this holder when FactoryProviderImpl loads. It runs the static
     * initializer only when getDeployConfigFactory first reads factory, and makes other threads
     * wait until that finishes, so the getter needs no lock and no null check. Each holder below
     * follows the same pattern.
     */
    private static class DeployConfigFactoryInit {
        static final DeployConfigFactory factory = new DeployConfigFactory();
    }

    /**
     * Each holder is initialized independently, so asking for the resource factory builds only
     * this object and none of the other factories declared in this class.
     */
    private static class ResourceFactoryInit {
        static final ResourceFactory factory = new ResourceFactory();
    }

    /**
     * If a constructor such as ResourceTemplateFactory's throws, its holder's initialization
     * fails. The first caller gets an ExceptionInInitializerError, and later calls get
     * NoClassDefFoundError, with no retry. A factory whose constructor can fail therefore stays
     * unusable until the class is reloaded.
     */
    private static class ResourceTemplateFactoryInit {
        static final ResourceTemplateFactory factory = new ResourceTemplateFactory();
    }

    /**
     * UDApiKeyFactory is built when getUDApiKeyFactory first runs, not at its place in this list.
     * The order in which holders are declared has no effect on when, or in what order, factories
     * are created.
     */
    private static class UDApiKeyFactoryInit {
        static final UDApiKeyFactory factory = new UDApiKeyFactory();
    }

    /**
     * Because the field is final and set in a static initializer, the reference cannot be replaced
     * after first use. Nothing in this class lets a caller put a different
     * ServerVersionRecordFactory in its place.
     */
    private static class ServerVersionRecordFactoryInit {
        static final ServerVersionRecordFactory factory = new ServerVersionRecordFactory();
    }

    private static class ApplicationProcessFactoryInit {
        static final ApplicationProcessFactory factory = new ApplicationProcessFactory();
    }

    private static class VersionFactoryInit {
        static final VersionFactory factory = new VersionFactory();
    }

    /**
     * The DeployRuntimeFactory stays reachable for as long as FactoryProviderImpl's class stays
     * loaded; nothing here releases or rebuilds it.
     */
    private static class DeployRuntimeFactoryInit {
        static final DeployRuntimeFactory factory = new DeployRuntimeFactory();
    }

    private static class TagFactoryInit {
        static final TagFactory factory = new TagFactory();
    }

    private static class CalendarFactoryInit {
        static final CalendarFactory factory = new CalendarFactory();
    }

    /**
     * AgentFactory, ServerFactory, AgentPoolFactory and RelayFactory each have their own holder,
     * so fetching one of them does not construct the others.
     */
    private static class AgentFactoryInit {
        static final AgentFactory factory = new AgentFactory();
    }

    private static class ServerFactoryInit {
        static final ServerFactory factory = new ServerFactory();
    }

    private static class AgentPoolFactoryInit {
        static final AgentPoolFactory factory = new AgentPoolFactory();
    }

    private static class RelayFactoryInit {
        static final RelayFactory factory = new RelayFactory();
    }

    private static class EnvironmentFactoryInit {
        static final EnvironmentFactory factory = new EnvironmentFactory();
    }

    private static class EnvironmentTemplateFactoryInit {
        static final EnvironmentTemplateFactory factory = new EnvironmentTemplateFactory();
    }

    private static class VirtualResourceFactoryInit {
        static final VirtualResourceFactory factory = new VirtualResourceFactory();
    }

    private static class CopiedActivityFactoryInit {
        static final CopiedActivityFactory factory = new CopiedActivityFactory();
    }

    private static class AgentRequestRecordFactoryInit {
        static final AgentRequestRecordFactory factory = new AgentRequestRecordFactory();
    }

    private static class ApplicationFactoryInit {
        static final ApplicationFactory factory = new ApplicationFactory();
    }

    /**
     * The field is typed ProcessFactory but holds a VCProcessFactory. getProcessFactory callers
     * get that subclass's behavior while compiling only against ProcessFactory. Changing the
     * implementation means editing just this one expression.
     */
    private static class ProcessFactoryInit {
        static final ProcessFactory factory = new VCProcessFactory();
    }

    /**
     * This is the same substitution as the process holder: ApplicationTemplateFactory is the
     * declared type, and VCApplicationTemplateFactory is the object built.
     */
    private static class ApplicationTemplateFactoryInit {
        static final ApplicationTemplateFactory factory = new VCApplicationTemplateFactory();
    }

    private static class DeployInventoryFactoryInit {
        static final DeployInventoryFactory factory = new DeployInventoryFactory();
    }

    private static class DiscoveryExecutionRecordFactoryInit {
        static final DiscoveryExecutionRecordFactory factory = new DiscoveryExecutionRecordFactory();
    }

    private static class ExternalEnvironmentFactoryInit {
        static final ExternalEnvironmentFactory factory = new ExternalEnvironmentFactory();
    }

    /**
     * The four request factories below each have their own holder and their own new expression.
     * Building the application, component, deployment or generic process request factory never
     * builds any of the other three.
     */
    private static class ApplicationProcessRequestFactoryInit {
        static final ApplicationProcessRequestFactory factory = new ApplicationProcessRequestFactory();
    }

    private static class ComponentProcessRequestFactoryInit {
        static final ComponentProcessRequestFactory factory = new ComponentProcessRequestFactory();
    }

    private static class DeploymentRequestFactoryInit {
        static final DeploymentRequestFactory factory = new DeploymentRequestFactory();
    }

    private static class ProcessRequestFactoryInit {
        static final ProcessRequestFactory factory = new ProcessRequestFactory();
    }

    private static class ComponentProcessFactoryInit {
        static final ComponentProcessFactory factory = new ComponentProcessFactory();
    }

    private static class ComponentFactoryInit {
        static final ComponentFactory factory = new ComponentFactory();
    }

    private static class ComponentTemplateFactoryInit {
        /**
         * ComponentTemplateFactory callers receive a VCComponentTemplateFactory, chosen here and
         * nowhere else in this class.
         */
        static final ComponentTemplateFactory factory = new VCComponentTemplateFactory();
    }

    private static class PatternIntegrationProviderFactoryInit {
        static final PatternIntegrationProviderFactory factory = new PatternIntegrationProviderFactory();
    }

    private static class StatusFactoryInit {
        static final StatusFactory factory = new StatusFactory();
    }

    private static class SnapshotFactoryInit {
        static final SnapshotFactory factory = new SnapshotFactory();
    }

    private static class ApprovalProcessFactoryInit {
        /**
         * ApprovalProcessFactory is satisfied by VCApprovalProcessFactory. This instance is
         * separate from the ApprovalFactory and ApprovalTaskFactory instances further down.
         */
        static final ApprovalProcessFactory factory = new VCApprovalProcessFactory();
    }

    private static class ReportFactoryInit {
        /**
         * getReportFactory hands out a VCReportFactory typed as ReportFactory.
         * RecentReportRecordFactory has its own holder and is not built through this one.
         */
        static final ReportFactory factory = new VCReportFactory();
    }

    private static class HistoryCleanupRecordFactoryInit {
        static final HistoryCleanupRecordFactory factory = new HistoryCleanupRecordFactory();
    }

    private static class PatternApplicationProcessFactoryInit {
        /**
         * The pattern, config template and post-processing script holders all bind an abstract
         * type to its VC-prefixed implementation. Callers of their getters never see the concrete
         * class name.
         */
        static final PatternApplicationProcessFactory factory = new VCPatternApplicationProcessFactory();
    }

    private static class ConfigTemplateFactoryInit {
        static final ConfigTemplateFactory factory = new VCConfigTemplateFactory();
    }

    private static class PostProcessingScriptFactoryInit {
        static final PostProcessingScriptFactory factory = new VCPostProcessingScriptFactory();
    }

    private static class WorkflowFactoryInit {
        /**
         * WorkflowFactory is satisfied by DBWorkflowFactory. Changing that choice affects every
         * caller of getWorkflowFactory, because they all share this single instance.
         */
        static final WorkflowFactory factory = new DBWorkflowFactory();
    }

    private static class TaskFactoryInit {
        /**
         * TaskFactory resolves to DBTaskFactory, created on the first getTaskFactory call.
         */
        static final TaskFactory factory = new DBTaskFactory();
    }

    /**
     * No getter returns this object as a SystemFactory. getDiagnosticFactory returns it typed as
     * DiagnosticFactory, which compiles only because SystemFactory is assignable to
     * DiagnosticFactory. Changing this field's type or implementation changes what
     * getDiagnosticFactory returns.
     */
    private static class SystemFactoryInit {
        static final SystemFactory factory = new SystemFactory();
    }

    private static class StackExecutionRecordFactoryInit {
        /**
         * The stack execution record, source config execution record and license holders each pair
         * an abstract type with its DB-prefixed implementation.
         */
        static final StackExecutionRecordFactory factory = new DBStackExecutionRecordFactory();
    }

    private static class SourceConfigExecutionRecordFactoryInit {
        static final SourceConfigExecutionRecordFactory factory = new DBSourceConfigExecutionRecordFactory();
    }

    private static class LicenseFactoryInit {
        static final LicenseFactory factory = new DBLicenseFactory();
    }

    /**
     * LockRequestFactory and LockableFactory have separate holders, so each can be constructed
     * without the other.
     */
    private static class LockRequestFactoryInit {
        static final LockRequestFactory factory = new LockRequestFactory();
    }

    /**
     * NetworkRelayFactory is a different type and instance from the RelayFactory held earlier, and
     * the two are obtained through different getters.
     */
    private static class NetworkRelayFactoryInit {
        static final NetworkRelayFactory factory = new NetworkRelayFactory();
    }

    private static class ApprovalTaskFactoryInit {
        static final ApprovalTaskFactory factory = new ApprovalTaskFactory();
    }

    /**
     * Each of the four monitor factories has its own holder, so requesting the component summary
     * monitor factory does not create the agent, application or component monitor factories.
     */
    private static class AgentMonitorFactoryInit {
        static final AgentMonitorFactory factory = new AgentMonitorFactory();
    }

    private static class ApplicationMonitorFactoryInit {
        static final ApplicationMonitorFactory factory = new ApplicationMonitorFactory();
    }

    private static class ComponentMonitorFactoryInit {
        static final ComponentMonitorFactory factory = new ComponentMonitorFactory();
    }

    private static class ComponentSummaryMonitorFactoryInit {
        static final ComponentSummaryMonitorFactory factory = new ComponentSummaryMonitorFactory();
    }

    private static class FileFactoryInit {
        /**
         * getFileFactory callers receive a FileIOFactory behind the FileFactory type.
         */
        static final FileFactory factory = new FileIOFactory();
    }

    private static class AutomationPluginFactoryInit {
        static final AutomationPluginFactory factory = new AutomationPluginFactory();
    }

    private static class ResterFactoryInit {
        /**
         * ResterFactory is satisfied by ResterFactoryImpl, built on the first getResterFactory
         * call.
         */
        static final ResterFactory factory = new ResterFactoryImpl();
    }

    private static class UDHttpClientFactoryInit {
        static final UDHttpClientFactory factory = new UDHttpClientFactory();
    }

    /**
     * This field is typed as the concrete DigestUtilFactory, unlike the abstract-typed fields
     * elsewhere. getDigestFactory widens it to DigestFactory when returning it.
     */
    private static class DigestUtilFactoryInit {
        static final DigestUtilFactory factory = new DigestUtilFactory();
    }

    private static class PluginXmlParserFactoryInit {
        /**
         * PluginXmlParserFactory resolves to UDServerPluginXmlParserFactory, so plugin XML parsing
         * obtained through this class always uses that implementation.
         */
        static final PluginXmlParserFactory factory = new UDServerPluginXmlParserFactory();
    }

    private static class VCDOMFactoryInit {
        /**
         * VCDOMFactory and PluginDOMFactory are backed by two separate util-factory objects.
         * Changing one binding does not affect the other.
         */
        static final VCDOMFactory factory = new VCDOMUtilFactory();
    }

    private static class PluginDOMFactoryInit {
        static final PluginDOMFactory factory = new PluginDOMUtilFactory();
    }

    private static class SshFactoryInit {
        /**
         * SshFactory resolves to SshFactoryImpl. This instance is unrelated to the
         * SshAgentInstallPropertiesFactory holder below.
         */
        static final SshFactory factory = new SshFactoryImpl();
    }

    private static class TransientResourceFactoryInit {
        static final TransientResourceFactory factory = new TransientResourceFactory();
    }

    private static class SourceConfigPluginFactoryInit {
        static final SourceConfigPluginFactory factory = new SourceConfigPluginFactory();
    }

    private static class WinRSAgentInstallPropertiesFactoryInit {
        /**
         * The WinRS and Ssh agent install property factories are separate holders, so each is
         * built only when its own getter is called.
         */
        static final WinRSAgentInstallPropertiesFactory factory = new WinRSAgentInstallPropertiesFactory();
    }

    private static class SystemPropertyFactoryInit {
        static final SystemPropertyFactory factory = new SystemPropertyFactory();
    }

    private static class SshAgentInstallPropertiesFactoryInit {
        static final SshAgentInstallPropertiesFactory factory = new SshAgentInstallPropertiesFactory();
    }

    private static class UCReleaseFactoryInit {
        /**
         * UCReleaseFactory is created lazily like the rest, on the first getUCReleaseFactory call.
         */
        static final UCReleaseFactory factory = new UCReleaseFactory();
    }

    private static class RecentReportRecordFactoryInit {
        static final RecentReportRecordFactory factory = new RecentReportRecordFactory();
    }

    private static class LockableFactoryInit {
        static final LockableFactory factory = new LockableFactory();
    }

    private static class PropertyContextFactoryInit {
        static final PropertyContextFactory factory = new PropertyContextFactory();
    }

    private static class NotificationFactoryInit {
        static final NotificationFactory factory = new NotificationFactory();
    }

    private static class AuditFactoryInit {
        static final AuditFactory factory = new AuditFactory();
    }

    private static class TeamFactoryInit {
        /**
         * The team, user, auth token restriction and auth token holders all bind security
         * persistence types to their Hibernate-prefixed implementations. Each is built
         * independently on first request.
         */
        static final TeamFactory factory = new HibernateTeamFactory();
    }

    private static class UserFactoryInit {
        static final UserFactory factory = new HibernateUserFactory();
    }

    private static class AuthTokenRestrictionFactoryInit {
        static final AuthTokenRestrictionFactory factory = new HibernateAuthTokenRestrictionFactory();
    }

    private static class AuthTokenFactoryInit {
        static final AuthTokenFactory factory = new HibernateAuthTokenFactory();
    }

    private static class AgentUsageFactoryInit {
        /**
         * AgentUsageFactory is satisfied by HibernateAgentUsageFactory.
         */
        static final AgentUsageFactory factory = new HibernateAgentUsageFactory();
    }

    private static class AgentCommandFactoryInit {
        /**
         * This is the only factory here built with constructor arguments. A new UDTxManagerWrapper
         * (not imported, so resolved from this package) and a new CryptStringUtilWrapper are
         * created during this holder's initialization. They are therefore made once, together with
         * the factory, on the first getAgentCommandFactory call, and nothing else in this class
         * holds them.
         */
        static final AgentCommandFactory factory = new AgentCommandFactory(new UDTxManagerWrapper(), new CryptStringUtilWrapper());
    }

    /**
     * This ThreadFactory is the com.torrotix.ds.util.thread type imported above, not
     * java.util.concurrent.ThreadFactory. Code that expects the JDK interface cannot use this
     * instance.
     */
    private static class ThreadFactoryInit {
        static final ThreadFactory factory = new ThreadFactoryImpl();
    }

    private static class ApprovalFactoryInit {
        /**
         * ApprovalFactory resolves to DBApprovalFactory, a separate instance from the
         * ApprovalTaskFactory and ApprovalProcessFactory objects.
         */
        static final ApprovalFactory factory = new DBApprovalFactory();
    }

    private static class ComponentProcessPromotionFactoryInit {
        static final ComponentProcessPromotionFactory factory = new ComponentProcessPromotionFactory();
    }

    private static class RoleFactoryInit {
        /**
         * RoleFactory resolves to HibernateRoleFactory, the last holder in this class.
         */
        static final RoleFactory factory = new HibernateRoleFactory();
    }

    /**
     * FactoryProviderImpl has no instance fields, so creating several provider objects costs
     * nothing and changes nothing. This getter returns the same DeployConfigFactory to all of
     * them. Only the first call anywhere runs the constructor; later calls are a plain static
     * field read.
     */
    public DeployConfigFactory getDeployConfigFactory() {
        return DeployConfigFactoryInit.factory;
    }

    /**
     * Returns the single shared ApplicationProcessFactory, so any state it keeps is visible to
     * every caller.
     */
    public ApplicationProcessFactory getApplicationProcessFactory() {
        return ApplicationProcessFactoryInit.factory;
    }

    public VersionFactory getVersionFactory() {
        return VersionFactoryInit.factory;
    }

    public DeployRuntimeFactory getDeployRuntimeFactory() {
        return DeployRuntimeFactoryInit.factory;
    }

    public TagFactory getTagFactory() {
        return TagFactoryInit.factory;
    }

    /**
     * Reading ResourceFactoryInit.factory here is the step that triggers that holder's
     * initialization. Referencing the holder class without reading its field would not create the
     * factory.
     */
    public ResourceFactory getResourceFactory() {
        return ResourceFactoryInit.factory;
    }

    public ResourceTemplateFactory getResourceTemplateFactory() {
        return ResourceTemplateFactoryInit.factory;
    }

    public AgentFactory getAgentFactory() {
        return AgentFactoryInit.factory;
    }

    public ServerFactory getServerFactory() {
        return ServerFactoryInit.factory;
    }

    public AgentPoolFactory getAgentPoolFactory() {
        return AgentPoolFactoryInit.factory;
    }

    public RelayFactory getRelayFactory() {
        return RelayFactoryInit.factory;
    }

    public CalendarFactory getCalendarFactory() {
        return CalendarFactoryInit.factory;
    }

    public EnvironmentFactory getEnvironmentFactory() {
        return EnvironmentFactoryInit.factory;
    }
    
    public EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return EnvironmentTemplateFactoryInit.factory;
    }

    public VirtualResourceFactory getVirtualResourceFactory() {
        return VirtualResourceFactoryInit.factory;
    }

    public CopiedActivityFactory getCopiedActivityFactory() {
        return CopiedActivityFactoryInit.factory;
    }

    public AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return AgentRequestRecordFactoryInit.factory;
    }

    public ApplicationFactory getApplicationFactory() {
        return ApplicationFactoryInit.factory;
    }

    /**
     * The declared return type is ProcessFactory. The object is the VCProcessFactory chosen in its
     * holder, so callers see only ProcessFactory's methods unless they cast.
     */
    public ProcessFactory getProcessFactory() {
        return ProcessFactoryInit.factory;
    }
    
    public DeployInventoryFactory getDeployInventoryFactory() {
        return DeployInventoryFactoryInit.factory;
    }

    public DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return DiscoveryExecutionRecordFactoryInit.factory;
    }

    public ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return ExternalEnvironmentFactoryInit.factory;
    }

    public PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return PatternIntegrationProviderFactoryInit.factory;
    }

    public ComponentProcessFactory getComponentProcessFactory() {
        return ComponentProcessFactoryInit.factory;
    }

    public ComponentFactory getComponentFactory() {
        return ComponentFactoryInit.factory;
    }

    public StatusFactory getStatusFactory() {
        return StatusFactoryInit.factory;
    }

    public ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return ApplicationProcessRequestFactoryInit.factory;
    }

    public ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return ComponentProcessRequestFactoryInit.factory;
    }

    public ProcessRequestFactory getProcessRequestFactory() {
        return ProcessRequestFactoryInit.factory;
    }

    public DeploymentRequestFactory getDeploymentRequestFactory() {
        return DeploymentRequestFactoryInit.factory;
    }

    public SnapshotFactory getSnapshotFactory() {
        return SnapshotFactoryInit.factory;
    }

    public HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        return HistoryCleanupRecordFactoryInit.factory;
    }

    public ComponentTemplateFactory getComponentTemplateFactory() {
        return ComponentTemplateFactoryInit.factory;
    }

    /**
     * Returns the VCApplicationTemplateFactory instance typed as ApplicationTemplateFactory.
     */
    public ApplicationTemplateFactory getApplicationTemplateFactory() {
        return ApplicationTemplateFactoryInit.factory;
    }

    public ApprovalProcessFactory getApprovalProcessFactory() {
        return ApprovalProcessFactoryInit.factory;
    }

    /**
     * Returns the VCReportFactory. The same object comes back on every call from every thread.
     */
    public ReportFactory getReportFactory() {
        return ReportFactoryInit.factory;
    }

    public UDApiKeyFactory getUDApiKeyFactory() {
        return UDApiKeyFactoryInit.factory;
    }

    public ServerVersionRecordFactory getServerVersionRecordFactory() {
        return ServerVersionRecordFactoryInit.factory;
    }

    public PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        return PatternApplicationProcessFactoryInit.factory;
    }

    public ConfigTemplateFactory getConfigTemplateFactory() {
        return ConfigTemplateFactoryInit.factory;
    }

    public PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return PostProcessingScriptFactoryInit.factory;
    }

    public WorkflowFactory getWorkflowFactory() {
        return WorkflowFactoryInit.factory;
    }

    public TaskFactory getTaskFactory() {
        return TaskFactoryInit.factory;
    }

    /**
     * Returns the SystemFactory instance from SystemFactoryInit, widened to DiagnosticFactory.
     * Code that casts it back to SystemFactory gets that same shared object.
     */
    public DiagnosticFactory getDiagnosticFactory() {
        return SystemFactoryInit.factory;
    }

    public StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return StackExecutionRecordFactoryInit.factory;
    }

    public SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return SourceConfigExecutionRecordFactoryInit.factory;
    }

    public LicenseFactory getLicenseFactory() {
        return LicenseFactoryInit.factory;
    }

    public LockRequestFactory getLockRequestFactory() {
        return LockRequestFactoryInit.factory;
    }

    public NetworkRelayFactory getNetworkRelayFactory() {
        return NetworkRelayFactoryInit.factory;
    }

    public AutomationPluginFactory getAutomationPluginFactory() {
        return AutomationPluginFactoryInit.factory;
    }

    public ApprovalTaskFactory getApprovalTaskFactory() {
        return ApprovalTaskFactoryInit.factory;
    }

    /**
     * The first call constructs the FileIOFactory; any exception from that constructor surfaces
     * from this call as an initialization error.
     */
    public FileFactory getFileFactory() {
        return FileFactoryInit.factory;
    }

    public ResterFactory getResterFactory() {
        return ResterFactoryInit.factory;
    }

    public UDHttpClientFactory getUDHttpClientFactory() {
        return UDHttpClientFactoryInit.factory;
    }

    /**
     * Returns the DigestUtilFactory instance widened to DigestFactory, the only path in this class
     * to that holder.
     */
    public DigestFactory getDigestFactory() {
        return DigestUtilFactoryInit.factory;
    }

    public PluginXmlParserFactory getPluginXmlParserFactory() {
        return PluginXmlParserFactoryInit.factory;
    }

    /**
     * Returns the VCDOMUtilFactory as a VCDOMFactory; getPluginDOMFactory returns a different
     * object.
     */
    public VCDOMFactory getVCDOMFactory() {
        return VCDOMFactoryInit.factory;
    }

    public PluginDOMFactory getPluginDOMFactory() {
        return PluginDOMFactoryInit.factory;
    }

    /**
     * Returns the SshFactoryImpl instance shared by every caller.
     */
    public SshFactory getSshFactory() {
        return SshFactoryInit.factory;
    }

    public AgentMonitorFactory getAgentMonitorFactory() {
        return AgentMonitorFactoryInit.factory;
    }

    public ApplicationMonitorFactory getApplicationMonitorFactory() {
        return ApplicationMonitorFactoryInit.factory;
    }

    public ComponentMonitorFactory getComponentMonitorFactory() {
        return ComponentMonitorFactoryInit.factory;
    }

    public ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory() {
        return ComponentSummaryMonitorFactoryInit.factory;
    }

    public TransientResourceFactory getTransientResourceFactory() {
        return TransientResourceFactoryInit.factory;
    }

    public SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return SourceConfigPluginFactoryInit.factory;
    }

    public WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory() {
        return WinRSAgentInstallPropertiesFactoryInit.factory;
    }

    public SystemPropertyFactory getSystemPropertyFactory() {
        return SystemPropertyFactoryInit.factory;
    }

    public SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return SshAgentInstallPropertiesFactoryInit.factory;
    }

    public UCReleaseFactory getUCReleaseFactory() {
        return UCReleaseFactoryInit.factory;
    }

    public RecentReportRecordFactory getRecentReportRecordFactory() {
        return RecentReportRecordFactoryInit.factory;
    }

    public LockableFactory getLockableFactory() {
        return LockableFactoryInit.factory;
    }

    public PropertyContextFactory getPropertyContextFactory() {
        return PropertyContextFactoryInit.factory;
    }

    public NotificationFactory getNotificationFactory() {
        return NotificationFactoryInit.factory;
    }

    public AuditFactory getAuditFactory() {
        return AuditFactoryInit.factory;
    }

    /**
     * Returns the HibernateTeamFactory typed as TeamFactory.
     */
    public TeamFactory getTeamFactory() {
        return TeamFactoryInit.factory;
    }

    public UserFactory getUserFactory() {
        return UserFactoryInit.factory;
    }

    public AuthTokenFactory getAuthTokenFactory() {
        return AuthTokenFactoryInit.factory;
    }

    public AgentUsageFactory getAgentUsageFactory() {
        return AgentUsageFactoryInit.factory;
    }
    
    /**
     * The first call also constructs the transaction manager and crypt string wrappers passed to
     * AgentCommandFactory. If either of their constructors throws, the factory is never created,
     * and this getter keeps failing on later calls.
     */
    public AgentCommandFactory getAgentCommandFactory() {
        return AgentCommandFactoryInit.factory;
    }
    
    public AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return AuthTokenRestrictionFactoryInit.factory;
    }

    /**
     * The first call builds the ThreadFactoryImpl, and all callers then share that one object.
     */
    public ThreadFactory getThreadFactory() {
        return ThreadFactoryInit.factory;
    }
    
    public ApprovalFactory getApprovalFactory() {
        return ApprovalFactoryInit.factory;
    }

    public ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return ComponentProcessPromotionFactoryInit.factory;
    }
    
    /**
     * Returns the HibernateRoleFactory, created lazily on first use like every other factory this
     * class provides.
     */
    public RoleFactory getRoleFactory() {
        return RoleFactoryInit.factory;
    }

}
