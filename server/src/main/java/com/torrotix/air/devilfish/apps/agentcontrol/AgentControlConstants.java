/*
 * Names shared by AgentControlClient and AgentControlServer: the app name both return, the control
 * message types, and the property keys those messages carry.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaContainerConstants;

public interface AgentControlConstants extends SaContainerConstants {
    static final String APP_NAME = "com.torrotix.air.devilfish.apps.agentcontrol.AgentControl";
    static final String MSG_TYPE_REBOOT = "control_reboot";
    static final String MSG_TYPE_SHUTDOWN = "control_shutdown";
    static final String MSG_TYPE_UPGRADE = "control_upgrade";
    /**
     * The client ignores this type, and the server answers it with UNSUPPORTED_MESSAGE_TYPE.
     */
    static final String MSG_TYPE_ACK = "control_ack";
    /**
     * The server sends this with SUCCESS in reply to metadata and connectivity requests.
     */
    static final String MSG_TYPE_RESPONSE = "control_response";
    static final String MSG_TYPE_GET_METADATA = "control_get_metadata";
    static final String MSG_TYPE_UPDATE_LICENSE = "control_update_license";
    static final String MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE
            = "control_get_metadata_update_license";
    static final String MSG_TYPE_CONNECTIVITY_TEST = "control_conn_test";
    // property names
    static final String PROP_TEST_URL = "prop_test_url";
    /**
     * Set alongside PROP_TEST_URL by upgrade and connectivity requests; AgentControlServer reads
     * the URL from PROP_TEST_URL.
     */
    static final String PROP_JARURL = "prop_jarurl";
    static final String PROP_VERSION = "prop_version";
    static final String PROP_WORKDIR = "prop_workdir";
    static final String PROP_NAME = "prop_name";
    static final String PROP_LOG = "prop_log";
    static final String PROP_PROPERTIES = "prop_properties";
    /**
     * The hash of the properties map the caller last received; the server leaves PROP_PROPERTIES
     * out when the new map's hashCode equals it.
     */
    static final String PROP_PROPERTIES_LAST_HASH = "prop_properties_last_hash";
    static final String PROP_SYSTEM = "prop_system";
    static final String PROP_ENVIRONMENT = "prop_environment";
    static final String PROP_LICENSE_FILENAME = "prop_license_filename";
    static final String PROP_LICENSE_TEXT = "prop_license_text";
    /**
     * A map of errors from property collection, added to a reply only when it is non-empty.
     */
    static final String PROP_ERRORS = "prop_errors";

    // Error codes specific to this app
    static final String ERROR_HTTP_CONNECT = "ERROR_HTTP_CONNECT";
}
