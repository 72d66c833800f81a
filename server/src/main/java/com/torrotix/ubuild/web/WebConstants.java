/*
 * Collects the string keys that the web layer and its JSP pages share, so a value stored under a
 * name by Java code can be found again under the same name elsewhere, along with a few page paths,
 * a four-asterisk string and one Integer. Every member is an implicitly public, static and final
 * interface field, so the type holds no state and needs no instance or call order; callers reach
 * the values through the interface name or by implementing it. Each String field is a compile-time
 * constant that javac copies into every class reading it, so a changed value takes effect there
 * only after those classes are recompiled. The Integer field is boxed and so is not a compile-time
 * constant: it is set when the interface initializes and read at run time. The nls suppression
 * only silences IDE warnings about string literals not externalized for translation and does
 * nothing at run time.
 */
package com.torrotix.ubuild.web;

/**
 * Constants used by the web layer (at least by the JSP layer)
 *
 */
@SuppressWarnings("nls")
public interface WebConstants {
    
    // form field values
    public static final String NAME = "name";
    /**
     * Keys are matched as exact, case-sensitive strings, so code that reads "Description" or
     * "desc" will not find a value stored under this key; any rename must change every writer and
     * reader together.
     */
    public static final String DESCRIPTION = "description";
    public static final String IS_NEW = "isNew";
    /**
     * ACTION and ACTION_ID have different values, so one page can hold an action object and its
     * identifier at the same time without one overwriting the other.
     */
    public static final String ACTION = "action";
    public static final String ACTION_ID = "actionId";
    /**
     * Pairs with INACTIVE_USER_LIST further down; the two values differ, so both user lists can
     * sit in the same scope side by side.
     */
    public static final String ACTION_LIST = "actionList";
    public static final String ACTIVE_USER_LIST = "activeUserList";
    
    /**
     * This value uses underscores while AGENT_RELAY_ID below uses camel case ("agentRelayId"); the
     * style of a value cannot be inferred from its constant name, so copy the literal when
     * matching it in a page.
     */
    public static final String AGENT_ID = "agent_id"; 
    public static final String AGENT = "agent";
    public static final String AGENT_LIST = "agent_list";
    /**
     * The ignored, active and inactive agent lists each get their own value, so three separately
     * keyed lists can be offered to one page together with AGENT_LIST.
     */
    public static final String IGNORED_AGENT_LIST = "ignored_agent_list";
    public static final String ACTIVE_AGENT_LIST = "active_agent_list";
    public static final String INACTIVE_AGENT_LIST = "inactive_agent_list";
    public static final String AGENT_LIST_REPORT = "agent_list_report";
    /**
     * Shares the "_create" suffix style with PROJECT_CREATE and REPO_CREATE, all in snake case
     * unlike most camel-case keys nearby.
     */
    public static final String AGENT_CREATE = "agent_create";

    /**
     * Hyphenated values such as "artifact-dir" are not valid identifiers; if a page reads one
     * through the JSP expression language it must use bracket syntax, e.g.
     * requestScope['artifact-dir'], because a bare artifact-dir is parsed as a subtraction.
     */
    public static final String ARTIFACT_DIR = "artifact-dir";
    public static final String ARTIFACT_DIR_BASE = "artifact-dir-base";
    /**
     * An array-valued key, distinct from the directory keys above so the directory and the names
     * can be supplied together.
     */
    public static final String ARTIFACT_NAME_ARRAY = "artifactNameArray";
    
    /**
     * Relay keys follow the object, id and list trio used by many groups here, in camel case.
     */
    public static final String AGENT_RELAY_ID = "agentRelayId";
    public static final String AGENT_RELAY = "agentRelay";
    public static final String AGENT_RELAY_LIST = "agentRelayList";
    
    public static final String ANNOUNCEMENT = "announcement";
    /**
     * The announcement keys all start with "announcement", so the id, priority and message do not
     * collide with the generic PRIORITY key ("priority") further down.
     */
    public static final String ANNOUNCEMENT_ID = "announcementId";
    public static final String ANNOUNCEMENT_PRIORITY = "announcementPriority";
    public static final String ANNOUNCEMENT_MESSAGE = "announcementMessage";
    
    public static final String ARTIFACT_SET = "artifactSet";
    public static final String ARTIFACT_SET_ID = "artifactSetId";
    public static final String ARTIFACT_SET_LIST = "artifactSetList";
    /**
     * The five permission keys share the "filePermission" prefix, keeping them apart from the
     * PERMISSION group ("permission", "permissionId", "permissionList").
     */
    public static final String FILE_PERMISSION_FLAGS = "filePermissionFlags";
    public static final String FILE_PERMISSION_OVERRIDE = "filePermissionOverride";
    public static final String FILE_PERMISSION_MODE = "filePermissionMode";
    public static final String FILE_PERMISSION_OWNER = "filePermissionOwner";
    public static final String FILE_PERMISSION_GROUP = "filePermissionGroup";
    
    public static final String ARTIFACT_CONFIG = "artifactConfig";
    public static final String ARTIFACT_CONFIG_ID = "artifactConfigId";
    public static final String ARTIFACT_CONFIG_LIST = "artifactConfigList";
    
    /**
     * Authentication and authorization realms use parallel key sets that differ only in their
     * first word, so both can be present in one page without clashing.
     */
    public static final String AUTHENTICATION_REALM = "authenticationRealm";
    public static final String AUTHENTICATION_REALM_NAME = "authenticationRealmName";
    public static final String AUTHENTICATION_REALM_ID = "authenticationRealmId";
    public static final String AUTHENTICATION_REALM_TYPE_LIST = "authenticationRealmTypeList";
    public static final String AUTHENTICATION_REALM_LIST = "authenticationRealmList";
    
    /**
     * The order of the type-list and list declarations differs from the authentication group; only
     * the string values matter for lookups, not declaration order.
     */
    public static final String AUTHORIZATION_REALM = "authorizationRealm";
    public static final String AUTHORIZATION_REALM_NAME = "authorizationRealmName";
    public static final String AUTHORIZATION_REALM_ID = "authorizationRealmId";
    public static final String AUTHORIZATION_REALM_LIST = "authorizationRealmList";
    public static final String AUTHORIZATION_REALM_TYPE_LIST = "authorizationRealmTypeList";
    
    /**
     * The value "location-id" shares no word with the constant name, so search for the literal
     * when tracing where pages read it; being hyphenated, an expression-language read needs
     * bracket syntax.
     */
    public static final String BREAD_CRUMB = "location-id";
    
    /**
     * The two build-list report keys differ only by the "_for_project" infix, so a project-scoped
     * report and a general one can coexist.
     */
    public static final String BUILD_LIST_REPORT = "build_list_report";
    public static final String BUILD_LIST_FOR_PROJECT_REPORT = "build_list_for_project_report";
    
    /**
     * Within this group the id key is snake case ("job_trace_id") while the object key is camel
     * case ("jobTrace").
     */
    public static final String JOB_TRACE_ID = "job_trace_id";
    public static final String JOB_TRACE = "jobTrace";
    public static final String BUILD_REPORT = "build_report";

    public static final String BUILD_CONFIGURATION = "buildConfiguration";
    public static final String BUILD_CONFIGURATION_ID = "buildConfigurationId";
    public static final String BUILD_CONFIGURATION_LIST = "buildConfigurationList";
    public static final String BUILD_CONFIGURATION_PROPERTIES = "buildConfigurationProperties";
    /**
     * The declaration continues onto the next line; the value is the single literal there, not a
     * concatenation.
     */
    public static final String BUILD_CONFIGURATION_CONFIGURED_PROPERTIES = 
            "buildConfigurationConfiguredProperties"; 
    /**
     * Expiring and configured properties use separate keys from BUILD_CONFIGURATION_PROPERTIES, so
     * three property collections can be offered together.
     */
    public static final String BUILD_CONFIGURATION_EXPIRING_PROPERTIES = 
        "buildConfigurationExpiringProperties";
    
    public static final String BUILD_LIFE_ID = "buildLifeId";
    public static final String BUILD_LIFE = "buildLife";
    /**
     * Build-life keys cover the object, its id, a list, per-job traces and cases; each value is
     * distinct so they can be stored at once.
     */
    public static final String BUILD_LIFE_LIST = "buildLifeList";
    public static final String BUILD_LIFE_JOB_TRACE_LIST = "buildLifeJobTraceList";
    public static final String BUILD_LIFE_CASE_LIST = "buildLifeCaseList";
    /**
     * BUILD_LIFE_SINCE and BUILD_LIFE_SINCE_ID keep the object and its identifier under different
     * keys, as with BUILD_LIFE and BUILD_LIFE_ID.
     */
    public static final String BUILD_LIFE_SINCE = "buildLifeSince";
    public static final String BUILD_LIFE_SINCE_ID = "buildLifeSinceId";
    
    public static final String BUILD_PROFILE_ID = "buildProfileId";
    public static final String BUILD_PROFILE = "buildProfile";
    public static final String BUILD_PROFILE_LIST = "buildProfileList";
    
    public static final String BUILD_PROFILE_DEPENDENCY = "buildProfileDependency";
    public static final String BUILD_PROFILE_DEPENDENCY_ID = "buildProfileDependencyId";
    /**
     * The "Idx" suffix is a separate key from the "Id" one above, so a position and an identifier
     * for the same dependency can both be carried.
     */
    public static final String BUILD_PROFILE_DEPENDENCY_IDX = "buildProfileDependencyIdx";
    /**
     * This value carries no buildProfile prefix even though it is declared among the dependency
     * keys.
     */
    public static final String BUILD_CONDITION = "buildCondition";
    public static final String BUILD_PROFILE_DEPENDENCY_CONFIG = "buildPofileDependencyConfig";
    public static final String BUILD_PROFILE_DEPENDENCY_LIST = "buildProfileDependencyList";
    
    /**
     * Build-request keys pair an id with the object, with no list key in this group.
     */
    public static final String BUILD_REQUEST_ID = "buildRequestId";
    public static final String BUILD_REQUEST = "buildRequest";
    
    public static final String BUILDER_LIST = "builder_list";
    /**
     * Both builder keys use snake case with a "_list" suffix, matching the publisher and report
     * implementation lists further down.
     */
    public static final String BUILDER_IMPL_LIST = "builder_impl_list";
    
    public static final String CLEANUP_CONFIG_LIST = "cleanupConfigList";
    public static final String CLEANUP_CONFIG = "cleanupConfig";
    public static final String CLEANUP_CONFIG_ID = "cleanupConfigId";
    /**
     * The two expiry keys carry no "cleanup" prefix in their values ("miscExpire",
     * "requestExpire"), so a search for "cleanup" in pages will not find them.
     */
    public static final String CLEANUP_MISC_EXPIRE = "miscExpire";
    public static final String CLEANUP_REQUEST_EXPIRE = "requestExpire";
    
    public static final String CLEARCASE_BASE_SNAPSHOT_EXISTING_MODULE = 
            "clearcase_base_snapshot_existing_module";
    /**
     * The constant name says MODULE_LIST but the value ends in "_existing_list"; go by the literal
     * when matching pages.
     */
    public static final String CLEARCASE_BASE_SNAPSHOT_EXISTING_MODULE_LIST = 
            "clearcase_base_snapshot_existing_list";
    public static final String CLEARCASE_BASE_SNAPSHOT_EXISTING_MODULE_INDEX = 
            "clearcase_base_snapshot_existing_module_index";
    public static final String CLEARCASE_BASE_SNAPSHOT_EXISTING_REPO_LIST = 
            "clearcase_base_snapshot_existing_repo_list"; 
    
    /**
     * New-module keys mirror the existing-module ones with "new" in place of "existing", keeping
     * both forms' data apart.
     */
    public static final String CLEARCASE_BASE_SNAPSHOT_NEW_MODULE = 
            "clearcase_base_snapshot_new_module";
    /**
     * As with the existing variant, this value drops the word "module" that the constant name
     * carries.
     */
    public static final String CLEARCASE_BASE_SNAPSHOT_NEW_MODULE_LIST = 
            "clearcase_base_snapshot_new_list";
    public static final String CLEARCASE_BASE_SNAPSHOT_NEW_MODULE_INDEX = 
            "clearcase_base_snapshot_new_module_index";
    public static final String CLEARCASE_BASE_SNAPSHOT_NEW_REPO_LIST = 
            "clearcase_base_snapshot_new_repo_list";
    
    public static final String CLEARCASE_SOURCE = "clearcase_source";
    
    public static final String CLEARQUEST = "clearquest";

    public static final String CLIPBOARD = "clipboard";
    /**
     * The clipboard parameter keys are hyphenated, so expression-language reads need bracket
     * syntax.
     */
    public static final String CLIPBOARD_PARAM_SHOW_FOR_PASTE_NAME_PREFIX = 
            "clipboard-param-show-for-paste-name-prefix";
    public static final String CLIPBOARD_PARAM_GROUP_NAME = "clipboard-param-group-name";
    
    /**
     * Neither clipboard content value mentions "clipboard"; they are "job-steps" and
     * "template-steps".
     */
    public static final String CLIPBOARD_COPIED_STEPS = "job-steps";
    public static final String CLIPBOARD_COPIED_TEMPLATE_PROPS = "template-steps";    
    
    /**
     * Codestation keys for artifact sets, build lives and projects each follow the object, id and
     * list pattern, with an extra name key for artifact sets.
     */
    public static final String CODESTATION_ARTIFACT_SET = "codestationArtifactSet";
    public static final String CODESTATION_ARTIFACT_SET_ID = "codestationArtifactSetId";
    public static final String CODESTATION_ARTIFACT_SET_NAME = "codestationArtifactSetName";
    public static final String CODESTATION_ARTIFACT_SET_LIST = "codestationArtifactSetList";
    
    public static final String CODESTATION_BUILD_LIFE = "codestationBuildLife";
    public static final String CODESTATION_BUILD_LIFE_ID = "codestationBuildLifeId";
    public static final String CODESTATION_BUILD_LIFE_LIST = "codestationBuildLifeList";
    
    public static final String CODESTATION_PROJECT = "codestationProject";
    public static final String CODESTATION_PROJECT_ID = "codestationProjectId";
    public static final String CODESTATION_PROJECT_LIST = "codestationProjectList";
    
    /**
     * The CVS module, list, index and repository-list keys are parallel to the SVN keys further
     * down and to the ClearCase snapshot keys, all in snake case.
     */
    public static final String CVS_MODULE = "cvs_module";
    public static final String CVS_MODULE_LIST = "cvs_module_list";
    public static final String CVS_MODULE_INDEX = "cvs_module_index";
    public static final String CVS_REPO_LIST = "cvs_repo_list";
    
    /**
     * Default-permission keys are distinct from the PERMISSION group, so both can be stored on one
     * page.
     */
    public static final String DEFAULT_PERMISSION = "defaultPermission";
    public static final String DEFAULT_PERMISSION_ID = "defaultPermissionId";
    public static final String DEFAULT_PERMISSION_LIST = "defaultPermissionList";
    
    public static final String DEPLOYMENT = "deployment";
    public static final String DEPLOYMENT_ID = "deploymentId";

    public static final String DOMAIN_VALIDATION_RESULT = "domainValidationResult";
    
    /**
     * Pairs with START_TIME further down; the two values differ only in their first word.
     */
    public static final String END_TIME = "endTime";
    
    /**
     * Environment-entry keys are snake case throughout.
     */
    public static final String ENV_ENTRY_ID = "env_entry_id";
    public static final String ENV_ENTRY = "env_entry";
    public static final String ENV_ENTRY_LIST = "env_entry_list";
    
    /**
     * The "final static" order has the same meaning as "static final", and in an interface both
     * modifiers are implied anyway.
     */
    public final static String FOLDER = "folder";
    public final static String FOLDER_ID = "folderId";
    public final static String FOLDER_PARENT = "folderParent";
    
    public final static String AGENT_POOL = "agentPool";
    public final static String AGENT_POOL_ID = "agentPoolId";
    public final static String AGENT_POOL_LIST = "agentPoolList";
    public final static String AGENT_POOL_NAME = "agentPoolName";
    /**
     * A radio-button key, set apart from the other pool keys so a chosen pool type can travel next
     * to the pool itself.
     */
    public final static String AGENT_POOL_TYPE_RADIO = "agentPoolTypeRadio";
    /**
     * Declared with the pool keys, but its value has no "agentPool" prefix.
     */
    public final static String SERVER_AGENT_GROUP = "serverAgentGroup";
    
    /** The errors list variable name. */
    public static final String ERRORS = "errors";
    
    /**
     * A plain lowercase key; it differs from GENERAL_ERROR ("generalError") and ERRORS ("errors").
     */
    public static final String EXCEPTION = "exception";
    
    public static final String GENERAL_ERROR = "generalError";

    public static final String GROUP = "group";
    /**
     * The group name is a separate key from the group object and id, so a form can carry a typed
     * name before any group exists.
     */
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_LIST = "groupList";
    public static final String GROUP_NAME = "groupName";
    
    /** The HTML RGB colors */
    public static final String HTML_COLORS = "htmlColors";
    
    /**
     * A camel-case boolean-style key, like IS_NEW and IS_PARALLEL.
     */
    public static final String IS_SECURE = "isSecure";
    
    public static final String INACTIVE_USER_LIST = "inactiveUserList";
    
    public final static String INTERVAL = "interval";
    /**
     * The id uses snake case ("interval_id") while the object key is the bare word "interval".
     */
    public final static String INTERVAL_ID = "interval_id";
    
    /** Various form fields. */
    public static final String JOB_CONFIG = "jobConfig";
    /**
     * The job-config type keys split into a list of types and a list of type names, two separate
     * values.
     */
    public static final String JOB_CONFIG_ID = "jobConfigId";
    public static final String JOB_CONFIG_LIST = "jobConfigList";
    public static final String JOB_CONFIG_TYPE = "jobConfigType";
    public static final String JOB_CONFIG_TYPE_LIST = "jobConfigTypeList";
    public static final String JOB_CONFIG_TYPE_NAME_LIST = "jobConfigTypeNameList";
    
    /**
     * Job pre-condition keys are distinct from the step pre-condition script keys further down,
     * which use "stepPreConditionScript".
     */
    public static final String JOB_PRE_CONDITION = "jobPreCondition";
    public static final String JOB_PRE_CONDITION_ID = "jobPreConditionId";
    public static final String JOB_PRE_CONDITION_LIST = "jobPreConditionList";
    
    /** The label variable name. */
    public static final String LABEL = "label";
    public static final String LABEL_ID = "labelId";
    public static final String LABEL_LIST = "labelList";
    
    /** The license variable name. */
    public final static String LICENSE =  "license";
    /**
     * Four license keys; the string form's value is abbreviated to "licenseStr".
     */
    public final static String LICENSE_ID =  "licenseId";
    public final static String LICENSE_LIST =  "licenseList";
    public final static String LICENSE_STRING =  "licenseStr";
    
    /** The authentication user list variable name */
    public static final String KNOWN_USERS_LIST = "knownUsersList";
    
    public static final String KEY_DISTINCT_USER_NAMES = "keyDistinctUserNames";
    
    /**
     * The lockable-resource values are abbreviated to "lockRes", so a search for "lockable" will
     * not find them in pages.
     */
    public static final String LOCKABLE_RESOURCE = "lockRes";
    public static final String LOCKABLE_RESOURCE_ID = "lockResId";
    public static final String LOCKABLE_RESOURCE_LIST = "lockResList";
    
    /**
     * The value orders its words differently from the constant name ("maxLockHolders").
     */
    public static final String LOCK_MAX_HOLDERS = "maxLockHolders";
    
    public static final String LOG_NAME = "log_name";
    /**
     * Despite the LOG_ prefix of the constant, the value is just "pathSeparator".
     */
    public static final String LOG_PATH_SEPARATOR = "pathSeparator";
    
    /**
     * Each external server or settings form below has its own snake-case key, so several
     * configuration objects can be held without overwriting one another.
     */
    public static final String MAIL_SERVER = "mail_server";
    
    public static final String SERVER_SETTINGS = "server_settings";
    
    public static final String ACCUWORK_SETTINGS = "accuwork_settings";

    /**
     * Issue trackers, test tools and source browsers each end in "_server", keeping their keys
     * apart from the "_settings" keys.
     */
    public static final String JIRA_SERVER = "jira_server";
    
    public static final String BUGZILLA_SERVER = "bugzilla_server";
    
    public static final String TRACKER_SERVER = "tracker_server";
    
    public static final String QUALITY_CENTER_SERVER = "quality_center_server";

    public static final String TFS_SERVER = "tfs_server";

    public static final String SILK_CENTRAL_SERVER = "silk_central_server";

    public static final String VERSION_ONE_SERVER = "version_one_server";

    public static final String TEAM_TRACK_SERVER = "team_track_server";

    public static final String RALLY_SERVER = "rally_server";

    public static final String VIEW_VC_SERVER = "view_vc_server";

    public static final String P4_WEB_SERVER = "p4_web_server";

    public static final String LOGGING_SETTINGS = "logging_settings";

    public static final String XMPP_IM_SETTINGS = "xmpp_im_settings";
    /**
     * The status and error keys for the chat connection are separate, so both can be shown at
     * once.
     */
    public final static String IM_CONNECTION_STATUS = "im_connection_status";
    public final static String IM_CONNECTION_ERROR = "im_connection_error";
   
    /**
     * Mailing-list keys mix styles: "mailing_list_array" and "mailing_list_id" against
     * "mailingList".
     */
    public static final String MAILING_LIST_ARRAY = "mailing_list_array";
    public static final String MAILING_LIST_ID = "mailing_list_id";
    public static final String EMAIL = "email";
    public static final String MAILING_LIST = "mailingList";
    
    /** Notifications. */
    public static final String NOTIFICATION_MEDIUM_NAME = "notificationMediumName";
    public static final String NOTIFICATION_MEDIUM = "notificationMedium";
    public static final String NOTIFICATION_MEDIUM_LIST = "notificationMediumList";
    /**
     * Recipient-generator keys come in plain, CC and BCC forms, each with a matching list key
     * further down, so three generators and three lists can be offered side by side.
     */
    public static final String NOTIFICATION_RECIPIENT_GENERATOR_ID = 
            "notificationRecipientGeneratorId";
    public static final String NOTIFICATION_RECIPIENT_CC_GENERATOR_ID = 
        "notificationRecipientCcGeneratorId";
    public static final String NOTIFICATION_RECIPIENT_BCC_GENERATOR_ID = 
        "notificationRecipientBccGeneratorId";
    public static final String NOTIFICATION_RECIPIENT_GENERATOR = "notificationRecipientGenerator";
    public static final String NOTIFICATION_RECIPIENT_GENERATOR_LIST = 
            "notificationRecipientGeneratorList";
    public static final String NOTIFICATION_RECIPIENT_CC_GENERATOR_LIST = 
        "notificationRecipientCcGeneratorList";
    public static final String NOTIFICATION_RECIPIENT_BCC_GENERATOR_LIST = 
        "notificationRecipientBccGeneratorList";
    public static final String NOTIFICATION_RECIPIENT_GENERATOR_TYPE = 
        "notificationRecipientGeneratorType";
    public static final String NOTIFICATION_SCHEME_ID = "notificationSchemeId";
    public static final String NOTIFICATION_SCHEME = "notificationScheme";
    public static final String NOTIFICATION_SCHEME_LIST = "notificationSchemeList";
    /**
     * The "Seq" keys are separate from the object and list keys for both who-when entries and
     * medium templates.
     */
    public static final String NOTIFICATION_SCHEME_WHO_WHEN_SEQ = 
            "notificationSchemeWhoWhenSeq";
    public static final String NOTIFICATION_SCHEME_WHO_WHEN = "notificationSchemeWhoWhen";
    public static final String NOTIFICATION_SCHEME_WHO_WHEN_LIST = 
            "notificationSchemeWhoWhenList";
    public static final String NOTIFICATION_SCHEME_MEDIUM_TEMPLATE_SEQ = 
            "notificationSchemeMediumTemplateSeq";
    public static final String NOTIFICATION_SCHEME_MEDIUM_TEMPLATE = 
            "notificationSchemeMediumTemplate";
    public static final String NOTIFICATION_SCHEME_MEDIUM_TEMPLATE_LIST = 
            "notificationSchemeMediumTemplateList";
    
    /** Returning URL for admin screens */
    public final static String ORIGINATING_URL = "originatingUrl";
    
    /**
     * The generic permission keys, unrelated in value to the file-permission keys.
     */
    public static final String PERMISSION = "permission";
    public static final String PERMISSION_ID = "permissionId";
    public static final String PERMISSION_LIST = "permissionList";
    
    /**
     * A single camel-case flag key.
     */
    public static final String PERSISTING_CHANGES = "persistingChanges";

    public static final String PLUGIN = "plugin";
    /**
     * Plugin command keys are separate from plugin keys, so a command and its plugin can be held
     * at once.
     */
    public static final String PLUGIN_COMMAND = "pluginCommand";
    public static final String PLUGIN_COMMAND_ID = "pluginCommandId";
    public static final String PLUGIN_ID = "pluginId";
    public static final String PLUGIN_LIST = "pluginList";
    /**
     * Kept apart from PLUGIN so a confirmation value does not replace the plugin itself.
     */
    public static final String PLUGIN_CONFIRMATION = "pluginConfirmation";
    
    public static final String PRIORITY = "priority";
            
    /** Various wrappers and form fields */
    public static final String DEPENDENT_PROJECT_ID = "dependProjectId";
    
    public static final String PROJECT_ID = "projectId";    
    public static final String PROJECT = "project";
    /**
     * PROJECT_LIST and the report and create keys use snake case while the id and object keys are
     * camel case.
     */
    public static final String PROJECT_LIST = "project_list";
    public static final String PROJECT_STATUS_REPORT = "project_status_report";
    public static final String PROJECT_CREATE = "project_create";
    /**
     * Property values are abbreviated to "projectProp", and the value and confirm keys are
     * hyphenated, so expression-language reads of those two need bracket syntax.
     */
    public static final String PROJECT_PROPERTY = "projectProp";
    public static final String PROJECT_PROPERTY_LIST = "projectPropList";
    public static final String PROJECT_PROPERTY_VALUE = "project-property-value";
    public static final String PROJECT_PROPERTY_CONFIRM = "project-property-confirm";
    public static final String PROJECT_PROPERTY_SEQ = "projectPropSeq";    
    public static final String PROJECT_TYPE = "projectType";
    public static final String PROJECT_SUBSCRIPTION = "projectSubscription";

    /**
     * Project-template keys follow the project keys with a "Template" infix.
     */
    public static final String PROJECT_TEMPLATE_ID = "projectTemplateId";    
    public static final String PROJECT_TEMPLATE = "projectTemplate";
    public static final String PROJECT_TEMPLATE_LIST = "projectTemplateList";
    public static final String PROJECT_TEMPLATE_PROP_LIST = "projectTemplatePropList";
    public static final String PROJECT_TEMPLATE_PROP_SEQ = "projectTemplatePropSeq";    
    public static final String PROJECT_TEMPLATE_PROP = "projectTemplateProp";
    
    public static final String PROPERTY = "property";
    /**
     * The list, value and sequence keys are hyphenated while PROPERTY_TYPE is camel case.
     */
    public static final String PROPERTY_LIST = "property-list";
    public static final String PROPERTY_VALUE = "property-value";
    public static final String PROPERTY_SEQ = "property-seq";
    public static final String PROPERTY_TYPE = "propertyType";
    
    /**
     * Property-sheet and sheet-definition keys use the "propSheet" prefix, so they do not clash
     * with the PROPERTY keys.
     */
    public static final String PROP_SHEET = "propSheet";
    public static final String PROP_SHEET_ID = "propSheetId";
    public static final String PROP_SHEET_LIST = "propSheetList";
    
    public static final String PROP_SHEET_DEF = "propSheetDef";
    public static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    public static final String PROP_SHEET_DEF_LIST = "propSheetDefList";
    
    public static final String PUBLISHER = "publisher";
    /**
     * Publisher keys are snake case; the "impl" and "all impls" lists are separate values.
     */
    public static final String PUBLISHER_ID = "publisher_id";
    public static final String PUBLISHER_LIST = "publisher_list";
    public static final String PUBLISHER_TYPE = "publisher_type";
    public static final String PUBLISHER_IMPL_LIST = "publisher_impl_list";
    public static final String PUBLISHER_ALL_IMPLS_LIST = "publisher_all_impls_list";    
    
    public static final String PRE_PROCESS_CONFIG = "preProcessConfig";
    
    /**
     * Three duration keys with separate values, so a form can carry quiet, merge and timeout
     * durations together.
     */
    public static final String QUIET_PERIOD_DURATION = "quietPeriodDuration";
    public static final String MERGE_PERIOD_DURATION = "mergePeriodDuration";
    public static final String TIMEOUT_DURATION = "timeoutDuration";
    
    /**
     * The id value spells out "repository" while the object key is "repo".
     */
    public static final String REPO_ID           = "repositoryId";
    public static final String REPO              = "repo";
    public static final String REPO_CREATE       = "repo_create";
    /**
     * These three are short lowercase words rather than prefixed keys.
     */
    public static final String REPO_CVS          = "cvs";
    public static final String REPO_IVY          = "ivy";
    public static final String REPO_SUB          = "subversion";
    public static final String REPO_TYPE         = "repo_type";
    public static final String REPO_ID_AND_TYPE  = "repo_id_and_type";  
    /**
     * The set and reset button keys differ, so a request can tell which of the two was sent.
     */
    public static final String REPO_SET_BUTTON   = "repo_set_button";
    public static final String REPO_RESET_BUTTON = "repo_reset_button";
    public static final String REPO_TRIGGER      = "repo_trigger";
    
    public static final String REPOSITORY_LIST = "repository_list";
    
    /**
     * Report keys are snake case; the type, implementation and all-implementation lists are
     * separate values.
     */
    public static final String REPORT = "report";
    public static final String REPORT_ID = "report_id";
    public static final String REPORT_LIST = "report_list";
    public static final String REPORT_TYPE = "report_type";    
    public static final String REPORT_IMPL_LIST = "report_impl_list";
    public static final String REPORT_ALL_IMPLS_LIST = "report_all_impls_list";
    
    /**
     * Report-template keys follow the report keys with a "_template" infix.
     */
    public static final String REPORT_TEMPLATE = "report_template";
    public static final String REPORT_TEMPLATE_ID = "report_template_id";    
    public static final String REPORT_TEMPLATE_LIST = "report_template_list";
    
    public static final String RESOURCE = "resource";    
    /**
     * Resource, resource-role and resource-type keys each follow the object, id and list pattern
     * in camel case.
     */
    public static final String RESOURCE_ID        = "resourceId";    
    public static final String RESOURCE_LIST      = "resourceList";

    public static final String RESOURCE_ROLE      = "resourceRole";    
    public static final String RESOURCE_ROLE_ID   = "resourceRoleId";    
    public static final String RESOURCE_ROLE_LIST = "resourceRoleList";

    public static final String RESOURCE_TYPE      = "resourceType";    
    public static final String RESOURCE_TYPE_ID   = "resourceTypeId";
    public static final String RESOURCE_TYPE_LIST = "resourceTypeList";

    /** Used by results that provide pagination. */
    public static final String RESULTS_PER_PAGE = "resultsPerPage";
    
    /**
     * Role keys carry both an id and a name key, so a role can be looked up by either.
     */
    public static final String ROLE_ID = "roleId";
    public static final String ROLE_NAME = "roleName";
    public static final String ROLE = "role";
    public static final String ROLE_LIST = "roleList";
    
    /** The lists of schedule-able object types. */
    public static final String SCHEDULE_TYPE_LIST = "schedule_type_list";
    
    /**
     * Schedule keys are camel case, while the schedule-type list just above is snake case.
     */
    public static final String SCHEDULE = "schedule";
    public static final String SCHEDULE_ID = "scheduleId";
    public static final String SCHEDULE_LIST = "scheduleList";
    public static final String SCHEDULE_BUILD_LIFE_SCRIPT = "scheduleBuildLifeScript";
    
    public static final String SCHEDULED_SCRIPT = "scheduled_script";
    public static final String SCHEDULED_SCRIPT_ID = "scheduled_script_id";
    public static final String SCHEDULED_SCRIPT_LIST = "scheduled_script_list";
    /**
     * The declaration continues onto the next line; the value is the single literal there.
     */
    public static final String SCHEDULED_SCRIPT_SCRIPT_FIELD =
            "scheduled_script_script_field";
    public static final String SCHEDULED_SCRIPT_SCHEDULE_HANDLE_FIELD =
            "scheduled_script_schedule_handle_field";

    /**
     * Schema keys pair an object with a list.
     */
    public static final String SCHEMA = "schema";
    public static final String SCHEMA_LIST = "schemaList";
    
    public static final String SCRIPT_TYPE_LIST = "script_type_list";
    
    /**
     * SCRIPT_ID is snake case ("script_id") but SCRIPT_LIST is camel case ("scriptList").
     */
    public static final String SCRIPT = "script";
    public static final String SCRIPT_ID = "script_id";
    public static final String SCRIPT_TYPE = "script_type";
    public static final String SCRIPT_LIST     = "scriptList";    
    
    /** The provided properties variable name. */
    public static final String PROP_META_DATA = "provided_properties";
        
    /** The top nav tab variable name. */
    public final static String SELECTED_TAB = "selectedtab";
    
    /** The search variable name. */
    public final static String SEARCH_TEXT = "searchtext";
    
    public static final String SOURCE_CONFIG = "sourceConfig";
    public static final String SOURCE_CONFIG_ID = "sourceConfigId";
    public static final String SOURCE_CONFIG_LIST = "sourceConfigList";
    /**
     * The type and type-list keys of this group use snake case, unlike the camel-case object, id
     * and list keys.
     */
    public static final String SOURCE_CONFIG_TYPE = "source_config_type";
    public static final String SOURCE_CONFIG_TYPE_LIST = "source_config_type_list";
    
    /**
     * Source-config template keys mirror the project-template and workflow-template groups.
     */
    public static final String SOURCE_CONFIG_TEMPLATE = "sourceConfigTemplate";
    public static final String SOURCE_CONFIG_TEMPLATE_ID = "sourceConfigTemplateId";
    public static final String SOURCE_CONFIG_TEMPLATE_LIST = "sourceConfigTemplateList";
    public static final String SOURCE_CONFIG_TEMPLATE_PROP_LIST = "sourceConfigTemplatePropList";
    public static final String SOURCE_CONFIG_TEMPLATE_PROP_SEQ = "sourceConfigTemplatePropSeq";    
    public static final String SOURCE_CONFIG_TEMPLATE_PROP = "sourceConfigTemplateProp";

    /** The source tag variable name. */
    public static final String SOURCE_TAG = "sourceTag"; 
    public static final String SOURCE_VERSION = "sourceVersion"; 
    
    public static final String SOURCE_RESVISION = "sourceRevision"; 
    /**
     * The label-script and type keys share the "source" prefix with the tag and version keys.
     */
    public static final String SOURCE_LABEL_SCRIPT = "sourceLabelScript"; 
    public static final String SOURCE_TYPE = "sourceType"; 
    
    /**
     * Stamping-strategy keys and their template variants each have object, id, type and list keys.
     */
    public static final String STAMPING_STRATEGY = "stampingStrategy";
    public static final String STAMPING_STRATEGY_ID = "stampingStrategyId";
    public static final String STAMPING_STRATEGY_TYPE = "stampingStrategyType";
    public static final String STAMPING_STRATEGY_LIST = "stampingStrategyList";
    public static final String STAMPING_STRATEGY_TEMPLATE = "stampingStrategyTemplate";
    public static final String STAMPING_STRATEGY_TEMPLATE_ID = "stampingStrategyTemplateId";
    public static final String STAMPING_STRATEGY_TEMPLATE_TYPE = "stampingStrategyTemplateType";
    public static final String STAMPING_STRATEGY_TEMPLATE_LIST = "stampingStrategyTemplateList";
    
    /**
     * Stamp context scripts, stamp styles and style groups use separate prefixes, so all three can
     * be present together.
     */
    public static final String STAMP_CONTEXT_SCRIPT = "stampContextScript";
    public static final String STAMP_CONTEXT_SCRIPT_ID = "stampContextScriptId";
    public static final String STAMP_CONTEXT_SCRIPT_LIST = "stampContextScriptList";
    
    public static final String STAMP_STYLE = "stampStyle";
    public static final String STAMP_STYLE_ID = "stampStyleId";
    public static final String STAMP_STYLE_LIST = "stampStyleList";
    
    public static final String STAMP_STYLE_GROUP_ID = "stampStyleGroupId";
    public static final String STAMP_STYLE_GROUP = "stampStyleGroup";
    public static final String STAMP_STYLE_GROUP_LIST = "stampStyleGroupList";
    
    /**
     * A single key for a stamp value, separate from the style keys.
     */
    public static final String STAMP_VALUE = "stampValue";
    
    public static final String START_TIME = "startTime";
    
    /**
     * The script-use and script keys are hyphenated while the other status keys are camel case.
     */
    public static final String STATUS_ID = "statusId";
    public static final String STATUS = "status";
    public static final String STATUS_LIST = "statusList";
    public static final String STATUS_NAME = "statusName";
    public static final String STATUS_USE_SCRIPT = "status-use-script";
    public static final String STATUS_SCRIPT = "status-script";

    /**
     * A step index key, separate from the step-config id, so a position and an identifier can both
     * be carried.
     */
    public static final String STEP_INDEX = "stepIndex";
    
    public static final String STEP_CONFIG = "stepConfig";
    public static final String STEP_CONFIG_ID ="stepConfigId";
    /**
     * The class key lets a step-config class travel next to the config object and its id.
     */
    public static final String STEP_CONFIG_CLASS = "stepConfigClass";
    
    /**
     * Step pre-condition script keys differ in value from the job pre-condition keys further up.
     */
    public static final String STEP_PRECONDITION_SCRIPT = "stepPreConditionScript";
    public static final String STEP_PRECONDITION_SCRIPT_ID = "stepPreConditionScriptId";
    
    /**
     * SVN keys mirror the CVS group: module, list, index and repository list.
     */
    public static final String SVN_MODULE = "svn_module";
    public static final String SVN_MODULE_LIST = "svn_module_list";
    public static final String SVN_MODULE_INDEX = "svn_module_index";
    public static final String SVN_REPO_LIST = "svn_repo_list";
    
    /**
     * Team-space keys follow the object, id and list pattern.
     */
    public static final String TEAM_SPACE = "teamSpace";
    public static final String TEAM_SPACE_ID = "teamSpaceId";
    public static final String TEAM_SPACE_LIST = "teamSpaceList";
    
    public static final String TEMPLATE = "template";
    /**
     * The id and list values are snake case, while the object key is the bare word "template".
     */
    public static final String TEMPLATE_ID = "template_id";
    public static final String TEMPLATE_LIST = "template_list";
    
    public static final String TASK_LIST = "task_list";
    /**
     * Task-snippet keys are snake case while TASK_ID is camel case ("taskId").
     */
    public static final String TASK_SNIPPET = "task_snippet";
    public static final String TASK_SNIPPET_LIST = "task_snippet_list";
    public static final String TASK_ID = "taskId";
    public static final String TASK = "task";
    
    public static final String TITLE = "title";
    
    /**
     * The four open-tree keys differ only after "treeOpen", one for each tree kind.
     */
    public static final String TREE_OPEN_FOLDERS = "treeOpenFolders";
    public static final String TREE_OPEN_PROJECTS = "treeOpenProjects";
    public static final String TREE_OPEN_PROJECT_TEMPLATES = "treeOpenProjectTemplates";
    public static final String TREE_OPEN_CODESTATION_PROJECTS = "treeOpenCodestationProjects";

    public static final String TRIGGER = "trigger";
    public static final String TRIGGER_ID = "triggerId";
    public static final String TRIGGER_LIST = "triggerList";
    /**
     * Trigger type keys come as a list and a list of names, like the job-config type keys.
     */
    public static final String TRIGGER_TYPE = "triggerType";
    public static final String TRIGGER_TYPE_LIST = "triggerTypeList";
    public static final String TRIGGER_TYPE_NAME_LIST = "triggerTypeNameList";
    /**
     * This id key is snake case, unlike the camel-case TRIGGER_ID.
     */
    public static final String BUILD_PROJECT_TRIGGER_ID = "build_project_trigger_id";
    
    /** Various form fields */
    public static final String USER_ID = "userId";
    public static final String USER = "user";
    public static final String USER_LIST = "userList";
    /**
     * The user-group list key is separate from GROUP_LIST, so both can be provided.
     */
    public static final String USER_GROUP_LIST = "userGroupList";
    public static final String USER_PROFILE_ID = "userProfileId";
    /**
     * User-profile keys pair an id with the object.
     */
    public static final String USER_PROFILE = "userProfile";
    
    /** The version variable name. */
    public static final String VERSION_ID = "versionId";
    public static final String VERSION = "version";
    /**
     * Version keys follow the object, id and list pattern.
     */
    public static final String VERSION_LIST = "versionList";
    
    /** Work directory script variable name */
    public static final String WORK_DIR_SCRIPT_ID   = "workDirScriptId";
    /**
     * Work-directory script keys are aligned for reading; spacing has no effect on the values.
     */
    public static final String WORK_DIR_SCRIPT      = "workDirScript";
    public static final String WORK_DIR_SCRIPT_LIST = "workDirScriptList";
    
    public static final String WORKFLOW             = "workflow";
    /**
     * Workflow keys cover the object, name, list, type and type list, plus the id and property
     * keys below.
     */
    public static final String WORKFLOW_NAME         = "workflowName";
    public static final String WORKFLOW_LIST         = "workflowList";
    public static final String WORKFLOW_TYPE         = "workflowType";
    public static final String WORKFLOW_TYPE_LIST    = "workflowTypeList";
    
    public static final String WORKFLOW_ID           = "workflowId";
    public static final String WORKFLOW_SUBSCRIPTION = "workflowSubscription";
    public static final String WORKFLOW_PROP_LIST    = "workflowPropList";
    /**
     * The property "Seq" key is separate from the property list and single-property keys.
     */
    public static final String WORKFLOW_PROP_SEQ     = "workflowPropSeq";
    public static final String WORKFLOW_PROP         = "workflowProp";
    
    public static final String WORKFLOW_TEMPLATE_ID        = "workflowTemplateId";
    /**
     * Workflow-template keys mirror the workflow property keys with a "Template" infix.
     */
    public static final String WORKFLOW_TEMPLATE           = "workflowTemplate";
    public static final String WORKFLOW_TEMPLATE_LIST      = "workflowTemplateList";
    public static final String WORKFLOW_TEMPLATE_PROP_LIST = "workflowTemplatePropList";
    public static final String WORKFLOW_TEMPLATE_PROP_SEQ  = "workflowTemplatePropSeq";
    public static final String WORKFLOW_TEMPLATE_PROP      = "workflowTemplateProp";
    
    public static final String ITERATIONS = "iterations";
    /**
     * Parallel-run settings use separate keys for the flag and the job limit, next to the
     * iteration count.
     */
    public static final String IS_PARALLEL = "isParallel";
    public static final String MAX_PARALLEL_JOBS = "maxParallelJobs";

    public static final String WORKFLOW_CASE                   = "workflow_case";
    /**
     * WORKFLOW_CASE and its id are snake case while the case-selector keys are camel case.
     */
    public static final String WORKFLOW_CASE_ID                = "workflow_case_id";
    public static final String WORKFLOW_CASE_SELECTOR_ID       = "workflowCaseSelectorId";
    public static final String WORKFLOW_CASE_SELECTOR          = "workflowCaseSelector";
    public static final String WORKFLOW_CASE_SELECTOR_LIST     = "workflowCaseSelectorList"; 
    
    /**
     * These values abbreviate "Definition" to "Def", so searching pages for "workflowDefinition"
     * will not find them.
     */
    public static final String WORKFLOW_DEFINITION                = "workflowDef";
    public static final String WORKFLOW_DEFINITION_LIST           = "workflowDefList";  
    public static final String WORKFLOW_DEFINITION_ID             = "workflowDefId";  
    public static final String WORKFLOW_DEFINITION_JOB_CONFIG     = "workflowDefJobConfig";  
    public static final String WORKFLOW_DEFINITION_JOB_CONFIG_LIST = "workflowDefJobConfigList";  
    public static final String WORKFLOW_DEFINITION_JOB_CONFIG_ID  = "workflowDefJobConfigId";  
    
    
    /**
     * A page path under /WEB-INF; a servlet container does not serve that directory straight to
     * clients, so the page can only be reached by forwarding or including on the server side.
     */
    public static final String URL_EXCEPTION_VIEW = "/WEB-INF/jsps/errors/exception.jsp";
    
    /** Authorization/authentication variables. */
    public static final String USER_NAME = "userName";
    /**
     * The password and its confirmation are separate keys, so a form can send both for comparison.
     */
    public static final String PASSWORD = "password";
    public static final String PASSWORD_CONFIRM = "passwordConfirm";
    
    public static final String PASSWORD_SCRIPT = "passwordScript";
    
    /**
     * Its value "errorPage" does not contain the word "field" from the constant name.
     */
    public static final String FIELD_ERROR_PAGE = "errorPage";
    
    /**
     * A request path outside /WEB-INF, unlike the JSP paths in this interface.
     */
    public static final String VIEW_EVENT_LISTENER = "/admin/projects/viewProjectEventListener.do";
    /**
     * The value is the literal on the next line, a JSP path under /WEB-INF like
     * URL_EXCEPTION_VIEW.
     */
    public static final String EDIT_EVENT_LISTENER 
            = "/WEB-INF/jsps/admin/projects/event/editProjectEventListener.jsp";
    /**
     * The listener keys are camel case, separate for the list of listeners and the list of
     * listener types.
     */
    public final static String PROJECT_TRIGGER_LIST = "projectTriggerList";
    public final static String LISTENER_ARRAY = "listenerArray";
    public final static String LISTENER_TYPE_ARRAY = "listenerTypeArray";
    public final static String EMAIL_NOTIFIER = "emailNotifier";
    public final static String LISTENER = "listener";
    public final static String EMAIL_ARRAY = "emailArray";
    
    /**
     * A project version key, separate from the general VERSION keys.
     */
    public final static String PROJECT_VERSION = "projectVersion";
    
    /**
     * This value repeats the constant name in upper case, unlike the camel-case values elsewhere.
     */
    public final static String PROJECT_WORKFLOW_ARRAY = "PROJECT_WORKFLOW_ARRAY";
    
    /**
     * A single camel-case flag key.
     */
    public static final String VIEW_INACTIVES = "viewInactives";
    
    /** Running job report */
    public static final String RUNNING_JOBS_REPORT = "runningJobsReport";
    /**
     * The running, queued and workflow report keys are camel case while the per-agent report key
     * is hyphenated, so an expression-language read of that one needs bracket syntax.
     */
    public static final String QUEUED_JOBS_REPORT = "queuedJobsReport";
    public static final String AGENT_JOBS_REPORT = "jobs-by-agent-report";
    public static final String RUNNING_WORKFLOWS_REPORT = "runningWorkflowsReport";
    
    /** For paged results. */
    public final static String PAGE = "page";
    /**
     * PAGE and NUM_PAGES are separate keys, so a page can carry its position and the page count
     * together with RESULTS_PER_PAGE.
     */
    public final static String NUM_PAGES = "numPages";
    
    /**
     * A fixed string of four asterisks, unlike the PASSWORD key, which is a field name.
     */
    public final static String DUMMY_PASSWORD = "****";
    
    /** Step types */
    public final static String STEP_TYPE = "stepType";
    /**
     * Step-type keys follow the object, id and list pattern.
     */
    public final static String STEP_TYPE_ID = "stepTypeId";
    public final static String STEP_TYPE_LIST = "stepTypeList";
    
    /** Server plugins */
    public final static String SERVER_PLUGIN_LIST = "serverPluginList";

    /** Autocomplete constants */
    public static final Integer AUTOCOMPLETE_DEFAULT_MIN = 31;
}
