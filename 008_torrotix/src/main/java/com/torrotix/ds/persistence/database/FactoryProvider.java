/*
 * Declares the one contract through which other code obtains each persistence-layer factory, so
 * that code depends on this interface alone and an implementation picks the concrete factories. No
 * data passes through it: each getter takes no argument and hands back one factory object, and the
 * interface sets no shared state or call order. The interface fixes no rule on whether repeated
 * calls return the same instance, so callers should not rely on object identity or on getting a
 * fresh object.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.UCReleaseFactory;
import com.torrotix.ds.cleanup.HistoryCleanupRecordFactory;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ResterFactory;
import com.torrotix.ds.monitor.agent.AgentMonitorFactory;
import com.torrotix.ds.monitor.application.ApplicationMonitorFactory;
import com.torrotix.ds.monitor.component.ComponentMonitorFactory;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorFactory;
import com.torrotix.ds.network.NetworkRelayFactory;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.plugin.DigestFactory;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.plugin.PluginXmlParserFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.rcl.tracking.AgentUsageFactory;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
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
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.locking.LockRequestFactory;
import com.torrotix.ds.subsys.locking.LockableFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.activity.CopiedActivityFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.DeploymentRequestFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.report.domain.RecentReportRecordFactory;
import com.torrotix.ds.subsys.report.domain.ReportFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.subsys.system.DiagnosticFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalTaskFactory;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.file.SshFactory;
import com.torrotix.ds.util.thread.ThreadFactory;
import com.torrotix.ds.version.ServerVersionRecordFactory;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;

/**
 * Single access point for the persistence-layer factories, with one no-argument getter per factory
 * type. Callers ask this interface for a factory instead of naming a concrete implementation.
 * Every getter is abstract and there are no default methods, so adding a getter breaks every
 * implementing class until it supplies one, and removing or renaming a getter breaks every caller.
 * The order of the declarations has no meaning; they are not grouped by package. Types from both
 * com.torrotix.ds and com.torrotix.security are exposed here, so the interface depends on both
 * trees.
 */
public interface FactoryProvider {
    /**
     * Comes from the deploy.config package root; the Application, Component, Snapshot and Version
     * factories from that same package each have their own getter.
     */
    public DeployConfigFactory getDeployConfigFactory();

    /**
     * Three getters carry ApplicationProcess in their type name: this one from
     * deploy.config.application_process, getPatternApplicationProcessFactory from pattern.config
     * and getApplicationProcessRequestFactory from process.request; they are distinct types, so
     * pick the getter by package.
     */
    public ApplicationProcessFactory getApplicationProcessFactory();

    public VersionFactory getVersionFactory();

    public DeployRuntimeFactory getDeployRuntimeFactory();

    public TagFactory getTagFactory();

    /**
     * One of four resource.domain factories; the ResourceTemplate, TransientResource and
     * VirtualResource factories are declared at separate getters, and every implementation must
     * supply all four.
     */
    public ResourceFactory getResourceFactory();

    public CalendarFactory getCalendarFactory();

    /**
     * AgentFactory, AgentPoolFactory and AgentRequestRecordFactory share the deploy.agent package,
     * while the agent install properties, commands, discovery records, API keys, usage and monitor
     * factories come from other packages.
     */
    public AgentFactory getAgentFactory();

    public ServerFactory getServerFactory();

    public AgentPoolFactory getAgentPoolFactory();

    /**
     * RelayFactory from subsys.deploy.relay is a different type from NetworkRelayFactory in the
     * network package; each has its own getter and both must be implemented.
     */
    public RelayFactory getRelayFactory();

    /**
     * The Environment, EnvironmentTemplate and ExternalEnvironment factories come from three
     * separate deploy.config subpackages: environment, environment_template and ext_environment.
     */
    public EnvironmentFactory getEnvironmentFactory();

    public EnvironmentTemplateFactory getEnvironmentTemplateFactory();

    public VirtualResourceFactory getVirtualResourceFactory();

    /**
     * CopiedActivityFactory comes from subsys.process.activity, a subpackage of the package that
     * supplies ProcessFactory.
     */
    public CopiedActivityFactory getCopiedActivityFactory();

    public AgentRequestRecordFactory getAgentRequestRecordFactory();

    public ApplicationFactory getApplicationFactory();

    /**
     * ProcessFactory is from the subsys.process package root, whereas the component and
     * application process factories come from deploy.config subpackages.
     */
    public ProcessFactory getProcessFactory();

    public DeployInventoryFactory getDeployInventoryFactory();

    /**
     * One of three execution-record factories, alongside getStackExecutionRecordFactory from
     * pattern.automation and getSourceConfigExecutionRecordFactory from plugin.source.
     */
    public DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory();

    public ExternalEnvironmentFactory getExternalEnvironmentFactory();

    public PatternIntegrationProviderFactory getPatternIntegrationProviderFactory();

    public ComponentProcessFactory getComponentProcessFactory();

    public ComponentFactory getComponentFactory();

    public StatusFactory getStatusFactory();

    /**
     * Starts a run of four consecutive request factories, all from subsys.process.request;
     * DeploymentRequestFactory is the only one without Process in its name.
     */
    public ApplicationProcessRequestFactory getApplicationProcessRequestFactory();

    public ComponentProcessRequestFactory getComponentProcessRequestFactory();

    public ProcessRequestFactory getProcessRequestFactory();

    public DeploymentRequestFactory getDeploymentRequestFactory();

    public SnapshotFactory getSnapshotFactory();

    public HistoryCleanupRecordFactory getHistoryCleanupRecordFactory();

    public ComponentTemplateFactory getComponentTemplateFactory();

    public ApplicationTemplateFactory getApplicationTemplateFactory();

    /**
     * ApprovalProcessFactory from task.domain.approval_process, and ApprovalTaskFactory and
     * ApprovalFactory, both from task.domain, are three distinct types with three getters.
     */
    public ApprovalProcessFactory getApprovalProcessFactory();

    /**
     * ReportFactory and RecentReportRecordFactory both come from report.domain but are separate
     * getters.
     */
    public ReportFactory getReportFactory();

    public UDApiKeyFactory getUDApiKeyFactory();

    public ServerVersionRecordFactory getServerVersionRecordFactory();

    public PatternApplicationProcessFactory getPatternApplicationProcessFactory();

    public ConfigTemplateFactory getConfigTemplateFactory();

    public PostProcessingScriptFactory getPostProcessingScriptFactory();

    public WorkflowFactory getWorkflowFactory();

    public TaskFactory getTaskFactory();

    /**
     * DiagnosticFactory and SystemPropertyFactory both come from subsys.system.
     */
    public DiagnosticFactory getDiagnosticFactory();

    public StackExecutionRecordFactory getStackExecutionRecordFactory();

    public SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory();

    public LicenseFactory getLicenseFactory();

    /**
     * LockRequestFactory and LockableFactory both come from subsys.locking, yet their getters are
     * declared far apart.
     */
    public LockRequestFactory getLockRequestFactory();

    public NetworkRelayFactory getNetworkRelayFactory();

    public ApprovalTaskFactory getApprovalTaskFactory();

    /**
     * FileFactory and SshFactory come from util.file; SshFactory is a different type from
     * SshAgentInstallPropertiesFactory in deploy.agent.install.
     */
    public FileFactory getFileFactory();

    /**
     * The plugin factories are spread across plugin, plugin.automation and plugin.source;
     * VCDOMFactory, although declared next to PluginDOMFactory, comes from subsys.deploy.
     */
    public AutomationPluginFactory getAutomationPluginFactory();

    /**
     * ResterFactory is from pattern.model under domain.integration, the same tree that supplies
     * PatternIntegrationProviderFactory.
     */
    public ResterFactory getResterFactory();

    public UDHttpClientFactory getUDHttpClientFactory();

    public DigestFactory getDigestFactory();

    public PluginXmlParserFactory getPluginXmlParserFactory();

    public VCDOMFactory getVCDOMFactory();

    public PluginDOMFactory getPluginDOMFactory();

    public SshFactory getSshFactory();

    public TransientResourceFactory getTransientResourceFactory();

    /**
     * Starts four monitor factories, one each from monitor.agent, monitor.application,
     * monitor.component and monitor.component.summary.
     */
    public AgentMonitorFactory getAgentMonitorFactory();

    public ApplicationMonitorFactory getApplicationMonitorFactory();

    public ComponentMonitorFactory getComponentMonitorFactory();

    public ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory();

    public SourceConfigPluginFactory getSourceConfigPluginFactory();

    /**
     * The WinRS and Ssh agent install property factories share deploy.agent.install but have
     * separate getters, so each is obtained on its own.
     */
    public WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory();

    public SystemPropertyFactory getSystemPropertyFactory();

    public SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory();

    /**
     * UCReleaseFactory comes from the root com.torrotix.ds package, not a subsystem package.
     */
    public UCReleaseFactory getUCReleaseFactory();

    public RecentReportRecordFactory getRecentReportRecordFactory();

    public LockableFactory getLockableFactory();

    public PropertyContextFactory getPropertyContextFactory();

    /**
     * NotificationFactory and AuditFactory each come from their own subsystem package,
     * subsys.notification.domain and subsys.audit.
     */
    public NotificationFactory getNotificationFactory();

    public ResourceTemplateFactory getResourceTemplateFactory();

    public AuditFactory getAuditFactory();
    
    /**
     * The getters from here down return factories from com.torrotix.security.persistence, apart
     * from AgentUsage, AgentCommand, Thread, Approval and ComponentProcessPromotion.
     */
    public TeamFactory getTeamFactory();
    
    public UserFactory getUserFactory();
    
    /**
     * AuthTokenFactory is from security.persistence, while AuthTokenRestrictionFactory comes from
     * its token subpackage.
     */
    public AuthTokenFactory getAuthTokenFactory();
    
    public AgentUsageFactory getAgentUsageFactory();
    
    public AgentCommandFactory getAgentCommandFactory();
    
    public AuthTokenRestrictionFactory getAuthTokenRestrictionFactory();
    
    /**
     * This ThreadFactory is the one imported from com.torrotix.ds.util.thread, not
     * java.util.concurrent.ThreadFactory. A file that also uses the JDK interface must fully
     * qualify one of the two, or it will get the wrong type without warning.
     */
    public ThreadFactory getThreadFactory();
    
    public ApprovalFactory getApprovalFactory();
    
    public ComponentProcessPromotionFactory getComponentProcessPromotionFactory();
    
    /**
     * The Role, User and Team factories all come from security.persistence, but getRoleFactory is
     * declared last, away from the other two.
     */
    public RoleFactory getRoleFactory();
}
