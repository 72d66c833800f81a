/*
 * Gives static, global access to the persistence and service factories by forwarding every getter
 * to one shared FactoryProvider held in a static field. That field starts out as a
 * FactoryProviderImpl and is protected, so subclasses can replace it. Each getter reads the field
 * at call time, so a replacement affects later lookups only; factories returned earlier are kept
 * by their callers. The class is abstract and has only static members, so it is never instantiated
 * itself. Nothing here caches the returned factories or synchronizes access to the field.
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

public abstract class FactoryLookup {
    
    /**
     * A plain static field with no volatile or locking; whatever provider it holds when a getter
     * runs is the one consulted.
     */
    protected static FactoryProvider factoryProvider = new FactoryProviderImpl();
    
    /**
     * Returns the provider itself, for callers that need a factory without a matching static
     * getter here or want to pass the provider along.
     */
    public static FactoryProvider getFactoryProvider() {
        return factoryProvider;
    }
    
    /**
     * Like every getter in this class, it holds no logic of its own; which instance comes back,
     * and whether it is shared or new, is decided entirely by the current provider.
     */
    public static DeployConfigFactory getDeployConfigFactory() {
        return factoryProvider.getDeployConfigFactory();
    }
    
    public static UDHttpClientFactory getUDHttpClientFactory() {
        return factoryProvider.getUDHttpClientFactory();
    }
    
    public static ApplicationProcessFactory getApplicationProcessFactory() {
        return factoryProvider.getApplicationProcessFactory();
    }
    
    public static VersionFactory getVersionFactory() {
        return factoryProvider.getVersionFactory();
    }
    
    public static DeployRuntimeFactory getDeployRuntimeFactory() {
        return factoryProvider.getDeployRuntimeFactory();
    }
    
    public static TagFactory getTagFactory() {
        return factoryProvider.getTagFactory();
    }
    
    public static ResourceFactory getResourceFactory() {
        return factoryProvider.getResourceFactory();
    }
    
    public static CalendarFactory getCalendarFactory() {
        return factoryProvider.getCalendarFactory();
    }
    
    public static AgentFactory getAgentFactory() {
        return factoryProvider.getAgentFactory();
    }
    
    public static ServerFactory getServerFactory() {
        return factoryProvider.getServerFactory();
    }
    
    public static AgentPoolFactory getAgentPoolFactory() {
        return factoryProvider.getAgentPoolFactory();
    }
    
    public static RelayFactory getRelayFactory() {
        return factoryProvider.getRelayFactory();
    }
    
    public static EnvironmentFactory getEnvironmentFactory() {
        return factoryProvider.getEnvironmentFactory();
    }
    
    public static EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return factoryProvider.getEnvironmentTemplateFactory();
    }
    
    public static VirtualResourceFactory getVirtualResourceFactory() {
        return factoryProvider.getVirtualResourceFactory();
    }
    
    public static CopiedActivityFactory getCopiedActivityFactory() {
        return factoryProvider.getCopiedActivityFactory();
    }
    
    public static AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return factoryProvider.getAgentRequestRecordFactory();
    }
    
    public static ApplicationFactory getApplicationFactory() {
        return factoryProvider.getApplicationFactory();
    }
    
    public static ProcessFactory getProcessFactory() {
        return factoryProvider.getProcessFactory();
    }
    
    public static DeployInventoryFactory getDeployInventoryFactory() {
        return factoryProvider.getDeployInventoryFactory();
    }
    
    public static DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return factoryProvider.getDiscoveryExecutionRecordFactory();
    }

    public static ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return factoryProvider.getExternalEnvironmentFactory();
    }
    
    /**
     * Pattern integration and Rester factories come from the domain integration pattern packages,
     * separate from the pattern automation and config factories further down.
     */
    public static PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return factoryProvider.getPatternIntegrationProviderFactory();
    }
    
    public static ComponentProcessFactory getComponentProcessFactory() {
        return factoryProvider.getComponentProcessFactory();
    }
    
    public static ComponentFactory getComponentFactory() {
        return factoryProvider.getComponentFactory();
    }
    
    public static StatusFactory getStatusFactory() {
        return factoryProvider.getStatusFactory();
    }
    
    public static ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return factoryProvider.getApplicationProcessRequestFactory();
    }
    
    public static ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return factoryProvider.getComponentProcessRequestFactory();
    }
    
    public static ProcessRequestFactory getProcessRequestFactory() {
        return factoryProvider.getProcessRequestFactory();
    }
    
    public static DeploymentRequestFactory getDeploymentRequestFactory() {
        return factoryProvider.getDeploymentRequestFactory();
    }
    
    public static SnapshotFactory getSnapshotFactory() {
        return factoryProvider.getSnapshotFactory();
    }
    
    public static HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        return factoryProvider.getHistoryCleanupRecordFactory();
    }
    
    public static ComponentTemplateFactory getComponentTemplateFactory() {
        return factoryProvider.getComponentTemplateFactory();
    }
    
    public static ApplicationTemplateFactory getApplicationTemplateFactory() {
        return factoryProvider.getApplicationTemplateFactory();
    }
    
    public static ApprovalProcessFactory getApprovalProcessFactory() {
        return factoryProvider.getApprovalProcessFactory();
    }
    
    public static ReportFactory getReportFactory() {
        return factoryProvider.getReportFactory();
    }
    
    public static UDApiKeyFactory getUDApiKeyFactory() {
        return factoryProvider.getUDApiKeyFactory();
    }
    
    public static PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        return factoryProvider.getPatternApplicationProcessFactory();
    }
    
    public static ConfigTemplateFactory getConfigTemplateFactory() {
        return factoryProvider.getConfigTemplateFactory();
    }
    
    public static PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return factoryProvider.getPostProcessingScriptFactory();
    }
    
    public static WorkflowFactory getWorkflowFactory() {
        return factoryProvider.getWorkflowFactory();
    }
    
    public static TaskFactory getTaskFactory() {
        return factoryProvider.getTaskFactory();
    }
    
    public static DiagnosticFactory getDiagnosticFactory() {
        return factoryProvider.getDiagnosticFactory();
    }
    
    public static StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return factoryProvider.getStackExecutionRecordFactory();
    }
    
    public static SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return factoryProvider.getSourceConfigExecutionRecordFactory();
    }
    
    public static LicenseFactory getLicenseFactory() {
        return factoryProvider.getLicenseFactory();
    }
    
    public static LockRequestFactory getLockRequestFactory() {
        return factoryProvider.getLockRequestFactory();
    }
    
    public static NetworkRelayFactory getNetworkRelayFactory() {
        return factoryProvider.getNetworkRelayFactory();
    }

    public static ApprovalTaskFactory getApprovalTaskFactory() {
        return factoryProvider.getApprovalTaskFactory();
    }

    public static FileFactory getFileFactory() {
        return factoryProvider.getFileFactory();
    }

    public static AutomationPluginFactory getAutomationPluginFactory() {
        return factoryProvider.getAutomationPluginFactory();
    }

    /**
     * Plugin-related lookups (automation, digest, XML parsing, DOM) are spread across this part of
     * the class and the source-config getters below; all still go through the same provider.
     */
    public static ResterFactory getResterFactory() {
        return factoryProvider.getResterFactory();
    }

    public static DigestFactory getDigestFactory() {
        return factoryProvider.getDigestFactory();
    }

    public static PluginXmlParserFactory getPluginXmlParserFactory() {
        return factoryProvider.getPluginXmlParserFactory();
    }

    public static VCDOMFactory getVCDOMFactory() {
        return factoryProvider.getVCDOMFactory();
    }

    public static PluginDOMFactory getPluginDOMFactory() {
        return factoryProvider.getPluginDOMFactory();
    }

    public static SshFactory getSshFactory() {
        return factoryProvider.getSshFactory();
    }

    public static TransientResourceFactory getTransientResourceFactory() {
        return factoryProvider.getTransientResourceFactory();
    }

    public static AgentMonitorFactory getAgentMonitorFactory() {
        return factoryProvider.getAgentMonitorFactory();
    }

    public static ApplicationMonitorFactory getApplicationMonitorFactory() {
        return factoryProvider.getApplicationMonitorFactory();
    }

    public static ComponentMonitorFactory getComponentMonitorFactory() {
        return factoryProvider.getComponentMonitorFactory();
    }

    public static ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory() {
        return factoryProvider.getComponentSummaryMonitorFactory();
    }

    public static SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return factoryProvider.getSourceConfigPluginFactory();
    }

    /**
     * The two agent install property factories, WinRS here and SSH below, are separate lookups
     * even though they serve the same install package.
     */
    public static WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory() {
        return factoryProvider.getWinRSAgentInstallPropertiesFactory();
    }

    public static SystemPropertyFactory getSystemPropertyFactory() {
        return factoryProvider.getSystemPropertyFactory();
    }

    public static SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return factoryProvider.getSshAgentInstallPropertiesFactory();
    }

    public static UCReleaseFactory getUCReleaseFactory() {
        return factoryProvider.getUCReleaseFactory();
    }

    public static RecentReportRecordFactory getRecentReportRecordFactory() {
        return factoryProvider.getRecentReportRecordFactory();
    }

    public static LockableFactory getLockableFactory() {
        return factoryProvider.getLockableFactory();
    }

    public static PropertyContextFactory getPropertyContextFactory() {
        return factoryProvider.getPropertyContextFactory();
    }

    public static NotificationFactory getNotificationFactory() {
        return factoryProvider.getNotificationFactory();
    }

    public static ResourceTemplateFactory getResourceTemplateFactory() {
        return factoryProvider.getResourceTemplateFactory();
    }

    public static AuditFactory getAuditFactory() {
        return factoryProvider.getAuditFactory();
    }

    /**
     * Team, user, role, auth token and token restriction factories come from the security
     * persistence packages rather than the ds tree, yet are served by the same provider.
     */
    public static TeamFactory getTeamFactory() {
        return factoryProvider.getTeamFactory();
    }

    public static UserFactory getUserFactory() {
        return factoryProvider.getUserFactory();
    }
    
    public static AuthTokenFactory getAuthTokenFactory() {
        return factoryProvider.getAuthTokenFactory();
    }
    
    public static AgentUsageFactory getAgentUsageFactory() {
        return factoryProvider.getAgentUsageFactory();
    }

    public static AgentCommandFactory getAgentCommandFactory() {
        return factoryProvider.getAgentCommandFactory();
    }

    public static AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return factoryProvider.getAuthTokenRestrictionFactory();
    }

    public static ServerVersionRecordFactory getServerVersionRecordFactory() {
        return factoryProvider.getServerVersionRecordFactory();
    }

    /**
     * This is com.torrotix.ds.util.thread.ThreadFactory, not java.util.concurrent.ThreadFactory.
     */
    public static ThreadFactory getThreadFactory() {
        return factoryProvider.getThreadFactory();
    }

    /**
     * Approval, approval task, approval process and component process promotion factories are
     * separate lookups, although all but the process one share the task domain package.
     */
    public static ApprovalFactory getApprovalFactory() {
        return factoryProvider.getApprovalFactory();
    }

    public static ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return factoryProvider.getComponentProcessPromotionFactory();
    }

    public static RoleFactory getRoleFactory() {
        return factoryProvider.getRoleFactory();
    }
}
