/*
 * Shared property keys, message types and status values for plugin runtime messages. The listeners
 * implement this interface to use the names unqualified, and through it they also inherit
 * SaContainerConstants.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaContainerConstants;

public interface PluginRuntimeConstants
    extends SaContainerConstants {

    //
    // Constants
    //
    String APP_NAME = "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";

    /**
     * Keys under which PluginRuntimeClientRequest places the exec_step parameters.
     */
    String PROP_PLUGIN_ID = "plugin_id";
    String PROP_PLUGIN_VER = "plugin_ver";
    String PROP_COMMAND_NAME = "step_name";
    String PROP_WORK_DIR_NAME = "work_dir_name";
    String PROP_PROPS = "props";
    String PROP_ENV_PROPS = "env_props";
    String PROP_SECURE_VALUES = "secure_values";
    String PROP_NAMES_TO_KEEP_ENV_VARS_IN = "prop_names_to_keep_env_vars_in";
    String PROP_IMPERSONATION_TOKEN = "imp_token";
    String PROP_LOG_DIALOGUE_ID = "log_dialogue_id";
    String PROP_LOGS_URL = "logs_url";
    String PROP_AUTH_HEADER = "auth_header";
    String PROP_AUTH_TOKEN = "auth_token";
    String PROP_BASIC_USER = "basic_user";
    String PROP_BASIC_PWD = "basic_pwd";
    String PROP_LOG_LOCK = "log_lock";
    String PROP_EXTRA_DATA     = "extra_data";
    String POST_PROCESS_BODY = "post_process_body";

    String PROP_FIN = "FIN";

    String TEMP_LOG_DIR_PROP = "temp_log_dir";
    String PROP_OUTPUT_URL = "output_props_url";
    String DISABLE_PROPERTY_FILE_ENCRYPTION = "property_file_encryption_disabled";

    /**
     * Message types: the execution listener handles exec_ack, exec_response and log_response, and
     * the log listener acts only on log_response.
     */
    String MSG_TYPE_EXEC_STEP = "exec_step";
    String MSG_TYPE_CANCEL = "cancel";
    String MSG_TYPE_EXEC_ACK = "exec_ack";
    String MSG_TYPE_EXEC_RESPONSE = "exec_response";
    String MSG_TYPE_LOG_REQUEST = "log_request";
    String MSG_TYPE_LOG_RESPONSE = "log_response";

    /**
     * The execution listener compares Status ignoring case; any value other than the success or
     * cancelled value, including the failure value, counts as failure.
     */
    String PROP_STATUS = "Status";
    String STATUS_CANCELLED_VALUE = "PLUGIN_TASK_CANCELLED";
    String STATUS_SUCCESS_VALUE = "Success";
    String STATUS_FAILURE_VALUE = "Failure";

    /**
     * Output property that, when "true", makes the execution listener deliver no outcome for the
     * response.
     */
    String OUTPUT_PROPS_UPLOADED = "UCD_DEVILFISH_OUTPUT_PROPS_UPLOADED";

    String LOG_SEMAPHORE_PROP = "log_semaphore_prop";
    Integer MAX_LOG_PERMITS = 10;
}
