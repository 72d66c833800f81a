/*
 * Carries an agent's properties by name, together with the cookie naming that set and the agent's
 * version; unset fields are null.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Map;

/**
 * The agent's properties, with the cookie that identifies this set and the agent's version.
 */
public class SetAgentPropertiesMessage {
    /**
     * PropertyCookieMismatchMessage carries a cookie of the same String type.
     */
    private String propertyCookie;
    private String version;
    private Map<String, String> properties;

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
