/*
 * Kinds of configuration object that can be audited; the constant name is written as the object
 * type and as the prefix of the stored handle.
 */
package com.torrotix.ubuild.persistence.auditing;

public enum AuditObjectType {
    Agent,
    AgentPool,
    BuildConfiguration,
    Group,
    JobPreConditionScript,
    NotificationEventSelector,
    NotificationRecipientGenerator,
    NotificationScheme,
    NotificationTemplate,
    PostProcessingScript,
    ProcessTemplate,
    Project,
    ProjectTemplate,
    Report,
    Repository,
    Role,
    Schedule,
    ServerSettings,
    SourceConfigTemplate,
    StepPreConditionScript,
    Team,
    Trigger,
    User,
    WorkDirScript,
    Workflow;

    public String getName() {
        return name();
    }
}
