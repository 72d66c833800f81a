/*
 * Enumerates the actions checked for permission, each bound by its display name to an action in
 * the security configuration's action factory. getSecurityAction resolves that name on every call,
 * and a name with no stored action yields null with an error logged rather than an exception. The
 * project, process and source template groups carry identical names, so those constants resolve to
 * the same security actions. toString returns the display name.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;

import org.apache.log4j.Logger;

public enum UBuildAction 
    implements Comparable<UBuildAction> {
    // Code Station
    CODESTATION_CREATE      ("CodeStation Create"),
    CODESTATION_VIEW        ("CodeStation View"),
    CODESTATION_EDIT        ("CodeStation Edit"),
    CODESTATION_DOWNLOAD    ("CodeStation Download"),

    // Jobs
    JOB_CREATE              ("Job Create"),
    JOB_VIEW                ("Job View"),
    JOB_EDIT                ("Job Edit"),
    
    // Projects
    PROJECT_CREATE          ("Project Create"),
    PROJECT_VIEW            ("Project View"),
    PROJECT_EDIT            ("Project Edit"),
    
    /**
     * The display name differs from the constant name, so lookups use "Project Artifact Download".
     */
    PROJECT_ARTIFACT_SET_ACCESS ("Project Artifact Download"),
    
    // Workflows
    WORKFLOW_RUN            ("Process Run"),
    /**
     * The workflow constants are bound to "Process" names, not "Workflow" names.
     */
    WORKFLOW_ABORT          ("Process Abort"),
    WORKFLOW_RESTART        ("Process Restart"),
    WORKFLOW_PRIORITIZE     ("Process Prioritize"),

    // Process Attributes
    DELETE_RUNTIME_HISTORY  ("Delete History"),
    MANUALLY_ADD_STAMP      ("Add Manual Stamp"),
    MANUALLY_ADD_STATUS     ("Add Manual Status"),

    // Process Artifacts
    PROCESS_ARTIFACT_SET_ACCESS ("Process Artifact Download"),

    // System Administration
    AUDITING                ("Audit Administration"),
    SECURITY_ADMIN          ("Security Administration"),
    SYSTEM_TAB              ("System Administration"),
    TEAM_USER_MANAGE        ("Team User Management"),
    TEAM_RESOURCE_MANAGE    ("Team Resource Management"),
    USER_MANAGE             ("User Management"),

    // Repositories
    REPO_CREATE             ("Repository Create"),
    REPO_VIEW               ("Repository View"),
    REPO_EDIT               ("Repository Edit"),
    
    // Scripts
    SCRIPT_ADMINISTRATION   ("Scripts Administration"),
    
    // Distributed Servers
    DIST_SERVER_VIEW        ("Distributed Server View"),
    DIST_SERVER_EDIT        ("Distributed Server Edit"),
    DIST_SERVER_LOGIN       ("Distributed Server Login"),

    /**
     * AGENT_RELAY_MANAGE binds to the name "Agent Relay Edit".
     */
    AGENT_RELAY_MANAGE      ("Agent Relay Edit"),
    AGENT_RELAY_VIEW        ("Agent Relay View"),
    
    // Agent Pools
    AGENT_POOL_ADMIN        ("Agent Pool Administration"),
    AGENT_POOL_VIEW         ("Agent Pool View"),
    AGENT_POOL_EDIT         ("Agent Pool Edit"),
    AGENT_POOL_USE          ("Agent Pool Use"),

    // Requests
    REQUEST_PLAN_VIEW       ("Request Plan View"),
    REQUEST_PLAN_EDIT       ("Request Plan Edit"),
    

    // Project Template
    PROJECT_TEMPLATE_CREATE         ("Template Create"),
    /**
     * PROJECT_TEMPLATE_VIEW, PROCESS_TEMPLATE_VIEW and SOURCE_TEMPLATE_VIEW all carry "Template
     * View" and so resolve to one security action; the same holds for Create and Edit.
     */
    PROJECT_TEMPLATE_VIEW           ("Template View"),
    PROJECT_TEMPLATE_EDIT           ("Template Edit"),

    // Process Template
    PROCESS_TEMPLATE_CREATE         ("Template Create"),
    PROCESS_TEMPLATE_VIEW           ("Template View"),
    PROCESS_TEMPLATE_EDIT           ("Template Edit"),

    // Source Template
    SOURCE_TEMPLATE_CREATE          ("Template Create"),
    SOURCE_TEMPLATE_VIEW            ("Template View"),
    SOURCE_TEMPLATE_EDIT            ("Template Edit"), 
    
    // Reports
    REPORT_CREATE           ("Report Create"),
    REPORT_RUN              ("Report Run"),
    REPORT_EDIT             ("Report Edit"),
    
    // Agents
    AGENT_VIEW              ("Agent View"),
    AGENT_MANAGEMENT        ("Agent Management");
    

    /**
     * Serialization stuff
     */
    private static final long serialVersionUID = 1L;
    
    // Log4j Logger reference
    private static final Logger log =
        Logger.getLogger(UBuildAction.class);

    /**
     * The name is the only key linking the constant to a stored action, so changing it breaks that
     * binding.
     */
    private final String name;

    private UBuildAction(String argName) {
        this.name = argName;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * @return the security action with this action's name, or null if none exists
     */
    public Action getSecurityAction() {
        // The action factory is queried on every call; nothing is cached here.
        Action action =SecurityConfiguration.getActionFactory().getActionByName(getName());
        // Null is returned rather than thrown, so callers receive null for an unbound action.
        if (action == null) {
            log.error("UBuildAction " + getName() + 
                    " has no corresponding security action.");
        }
        return action;
    }
    
    @Override
    public String toString() {
        // Yields the display name, e.g. "Security Administration" for SECURITY_ADMIN, so
        // UBuildAction.valueOf(toString()) does not round-trip.
        return getName();
    }
}
