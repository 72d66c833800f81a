package com.torrotix.ubuild.main.server;

import static com.torrotix.ubuild.domain.security.UBuildAction.*;
import static com.torrotix.ubuild.domain.security.UBuildResourceType.*;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.authentication.internal.InternalLoginModule;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;
import com.torrotix.ubuild.domain.security.AuthorizationRealmType;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.singleton.Singleton;
import com.torrotix.ubuild.domain.singleton.cleanup.Cleanup;
import com.torrotix.ubuild.domain.singleton.mailserver.MailServer;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * The rows the server finds by fixed id or name, created in the current unit of work on the first
 * start (while the admin user does not exist): the Internal authentication realm with its Internal
 * authorization realm and the admin, system and guest users; the resource types and actions of
 * UBuildResourceType and UBuildAction; the System role holding every action and the System Team,
 * on which the admin and the system user have that role; the built-in workflow priority, job
 * pre-condition and step pre-condition scripts; the locked Success, Failure and Archived
 * statuses; the default cleanup settings and dashboard; and the server settings, mail server and
 * cleanup singletons.
 */
class BuiltInData {
    private static final Logger log = Logger.getLogger(BuiltInData.class);

    /** The admin's password until it is changed after the first sign-in. */
    static final String INITIAL_ADMIN_PASSWORD = "admin";

    /** Each resource type followed by its actions. */
    private static final Object[][] ACTIONS = {
        {TYPE_CODESTATION, CODESTATION_CREATE, CODESTATION_VIEW, CODESTATION_EDIT, CODESTATION_DOWNLOAD},
        {TYPE_JOB, JOB_CREATE, JOB_VIEW, JOB_EDIT},
        {TYPE_PROJECT, PROJECT_CREATE, PROJECT_VIEW, PROJECT_EDIT, PROJECT_ARTIFACT_SET_ACCESS},
        {TYPE_WORKFLOW, WORKFLOW_RUN, WORKFLOW_ABORT, WORKFLOW_RESTART, WORKFLOW_PRIORITIZE,
            DELETE_RUNTIME_HISTORY, MANUALLY_ADD_STAMP, MANUALLY_ADD_STATUS, PROCESS_ARTIFACT_SET_ACCESS},
        {TYPE_SECURITY, AUDITING, SECURITY_ADMIN, SYSTEM_TAB, TEAM_USER_MANAGE, TEAM_RESOURCE_MANAGE,
            USER_MANAGE, SCRIPT_ADMINISTRATION, AGENT_VIEW, AGENT_MANAGEMENT},
        {TYPE_REPOSITORY, REPO_CREATE, REPO_VIEW, REPO_EDIT},
        {TYPE_DIST_SERVER, DIST_SERVER_VIEW, DIST_SERVER_EDIT, DIST_SERVER_LOGIN},
        {TYPE_AGENT_RELAY, AGENT_RELAY_MANAGE, AGENT_RELAY_VIEW},
        {TYPE_AGENT_POOL, AGENT_POOL_ADMIN, AGENT_POOL_VIEW, AGENT_POOL_EDIT, AGENT_POOL_USE},
        {TYPE_REQUEST_PLAN, REQUEST_PLAN_VIEW, REQUEST_PLAN_EDIT},
        // the process and source template types and actions have the same names
        {TYPE_PROJECT_TEMPLATE, PROJECT_TEMPLATE_CREATE, PROJECT_TEMPLATE_VIEW, PROJECT_TEMPLATE_EDIT},
        {TYPE_REPORT, REPORT_CREATE, REPORT_RUN, REPORT_EDIT},
    };

    /**
     * The start of the step pre-condition scripts: sets prior to the statuses (JobStatusEnum) of
     * the current job's steps before the current one, in their order.
     */
    private static final String PRIOR_STEPS =
            "var helpers = Packages.com.torrotix.ubuild.runtime.scripting.helpers;\n"
            + "var seq = helpers.StepTraceLookup.getCurrentSequence();\n"
            + "var traces = helpers.JobTraceLookup.getCurrent().getStepTraceArray();\n"
            + "var prior = [];\n"
            + "for (var i = 0; i < traces.length; i++) {\n"
            + "    if (traces[i].getSeq() < seq) {\n"
            + "        prior.push(traces[i].getStatus());\n"
            + "    }\n"
            + "}\n";

    /** Table, then id, name and script of each built-in script (see the script factories). */
    private static final Object[][] SCRIPTS = {
        {"WORKFLOW_PRIORITY_SCRIPT", "beanshell", -1L, "Low", "WorkflowPriorityEnum.LOW",
            -2L, "Normal", "WorkflowPriorityEnum.NORMAL", -3L, "High", "WorkflowPriorityEnum.HIGH"},
        {"JOB_PRE_CONDITION_SCRIPT", "javascript",
            -1L, "Parents Success", "jobStatus.parentsIn(SUCCESS, SUCCESS_WARN)",
            -2L, "All Ancestors Success", "jobStatus.allAncestorsIn(SUCCESS, SUCCESS_WARN)",
            -3L, "Always", "true", -4L, "Never", "false"},
        {"STEP_PRE_CONDITION_SCRIPT", "javascript", 0L, "Never", "false", 4L, "Always", "true",
            1L, "All Prior Success",
            PRIOR_STEPS + "prior.every(function (s) { return s.isSuccess(); })",
            2L, "Prior Success",
            PRIOR_STEPS + "prior.length == 0 || prior[prior.length - 1].isSuccess()",
            3L, "Any Prior Failure",
            PRIOR_STEPS + "prior.some(function (s) { return s.isError(); })",
            5L, "Prior Failure",
            PRIOR_STEPS + "prior.length > 0 && prior[prior.length - 1].isError()"},
    };

    private final Session session;

    BuiltInData(Session session) {
        this.session = session;
    }

    void createIfAbsent() throws PersistenceException, MarshallingException {
        String realmId = SecurityHelper.UBUILD_AUTHENTICATION_REALM_ID;
        String adminId = SecurityHelper.SECURITY_USER_ADMIN_ID;
        if (SecurityConfiguration.getUserFactory().getUserById(adminId) != null) {
            return;
        }
        log.info("Creating the built-in users, security data and scripts.");
        // the internal realm's groups are those of the Internal authorization realm
        String authorizationRealmId = newId();
        insert("sec_authorization_realm", "id, name, ghosted_date, authorization_module",
                authorizationRealmId, AuthorizationRealmType.Internal.getName(), 0L,
                AuthorizationRealmType.Internal.getAuthModuleClassName());
        insert("sec_authentication_realm", "id, name, login_module, sort_order, enabled, read_only, "
                + "sec_authorization_realm_id", realmId, "Internal", InternalLoginModule.class.getName(),
                0, "Y", "N", authorizationRealmId);
        // security user id, name and the id of its user (UBuildUser and UBuildUserFactory)
        Object[][] users = {{adminId, "admin", 3L},
            {SecurityHelper.SECURITY_USER_UBUILD_ID, "ubuild", UBuildUserFactory.ANTHILL_USER_ID},
            {SecurityHelper.SECURITY_USER_GUEST_ID, "guest", UBuildUserFactory.GUEST_USER_ID}};
        for (Object[] user : users) {
            insert("sec_user", "id, name, enabled, sec_authentication_realm_id",
                    user[0], user[1], "Y", realmId);
            insert("UBUILD_USER", "ID, NAME, CAN_DELETE, SEC_USER_ID, AUTH_REALM_ID",
                    user[2], user[1], 0, user[0], realmId);
        }
        SecurityConfiguration.getUserFactory().getUserById(adminId).setPassword(INITIAL_ADMIN_PASSWORD);

        String roleId = SecurityHelper.SYSTEM_ROLE_ID;
        String teamId = SecurityHelper.SYSTEM_TEAM_SPACE_ID;
        insert("sec_role", "id, name, enabled", roleId, "System", "Y");
        insert("sec_team_space", "id, name, enabled", teamId, "System Team", "Y");
        for (String userId : new String[] {adminId, SecurityHelper.SECURITY_USER_UBUILD_ID}) {
            insert("sec_user_role_on_team", "id, sec_user_id, sec_role_id, sec_team_space_id",
                    newId(), userId, roleId, teamId);
        }
        Map<String, String> actionIds = new HashMap<String, String>();
        for (Object[] typeActions : ACTIONS) {
            String typeId = newId();
            insert("sec_resource_type", "id, name",
                    typeId, ((UBuildResourceType) typeActions[0]).getName());
            for (int i = 1; i < typeActions.length; i++) {
                String name = ((UBuildAction) typeActions[i]).getName();
                if (!actionIds.containsKey(name)) {
                    String actionId = newId();
                    actionIds.put(name, actionId);
                    insert("sec_action", "id, name, sec_resource_type_id", actionId, name, typeId);
                    insert("sec_role_action", "id, sec_role_id, sec_action_id", newId(), roleId, actionId);
                }
            }
        }

        for (Object[] scripts : SCRIPTS) {
            for (int i = 2; i < scripts.length; i += 3) {
                insert((String) scripts[0], "ID, VERSION, NAME, LANGUAGE, SCRIPT, CAN_DELETE",
                        scripts[i], 0L, scripts[i + 1], scripts[1], scripts[i + 2], 0);
            }
        }

        // the locked statuses the status factory restores by name, in this order
        String[] statuses = {Status.STATUS_SUCCESS, Status.STATUS_FAILURE, Status.STATUS_ARCHIVED};
        for (int i = 0; i < statuses.length; i++) {
            insert("STATUS", "ID, VERSION, LOCKED, NAME, SEQ", -1L - i, 0L, 1, statuses[i], i + 1);
        }

        // the default cleanup settings are those of a new CleanupConfig; the dashboard, two columns
        CleanupConfig cleanup = new CleanupConfig();
        String cleanupXml =
                XMLMarshallerFactory.getInstance().getXMLMarshaller(cleanup).getString(cleanup);
        insert("CLEANUP_CONFIG", "ID, VERSION, NAME, DATA", -1L, 0L, "Default", cleanupXml);
        insert("DASHBOARD_VIEW", "ID, VERSION, NAME", -1L, 0L, "Default");
        insert("DASHBOARD_COLUMN", "ID, VERSION, VIEW_ID, VIEW_INDEX", -1L, 0L, -1L, 0);
        insert("DASHBOARD_COLUMN", "ID, VERSION, VIEW_ID, VIEW_INDEX", -2L, 0L, -1L, 1);

        // the singletons the start restores: the settings of a new server, an empty mail server
        // and the cleanup, which its marshaller makes (with its defaults) from an empty element
        Singleton cleanupSingleton = XMLMarshallerFactory.getInstance()
                .<Cleanup>getXMLMarshaller(Cleanup.class).loadFrom(new StringReader("<cleanup/>"));
        Singleton[] singletons = {new ServerSettings(), new MailServer(), cleanupSingleton};
        for (int i = 0; i < singletons.length; i++) {
            String xml = XMLMarshallerFactory.getInstance().getXMLMarshaller(singletons[i])
                    .getString(singletons[i]);
            insert("SINGLETON", "ID, VERSION, CLASS, DATA",
                    -1L - i, 0L, singletons[i].getClass().getName(), xml);
        }

        // the unit of work of the start began without its user, which exists now
        UnitOfWork.getCurrent().setUser(UBuildUserFactory.getSystemUser());
    }

    private static String newId() {
        return IDGenerator.createID().toString();
    }

    private void insert(String table, String columns, Object... values) {
        StringBuilder parameters = new StringBuilder("?");
        for (int i = 1; i < values.length; i++) {
            parameters.append(", ?");
        }
        SQLQuery insert = session.createSQLQuery(
                "INSERT INTO " + table + " (" + columns + ") VALUES (" + parameters + ")");
        for (int i = 0; i < values.length; i++) {
            insert.setParameter(i, values[i]);
        }
        insert.executeUpdate();
    }
}
