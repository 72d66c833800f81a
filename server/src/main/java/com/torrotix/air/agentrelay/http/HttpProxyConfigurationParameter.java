/*
 * Maps each HTTP proxy setting to the agent relay property that holds its value and to a regular
 * expression matching the token @CONSTANT_NAME@, both exposed through ConfigurationParameter. The
 * constructor sets both values once for each constant.
 */
package com.torrotix.air.agentrelay.http;

import com.torrotix.air.agentrelay.config.ConfigurationParameter;

import java.util.regex.Pattern;

public enum HttpProxyConfigurationParameter implements ConfigurationParameter {
    
    PROXY_HOST("agentrelay.http_proxy.host"),
    PROXY_PORT("agentrelay.http_proxy.port"),
    PROXY_IDENTITY("agentrelay.http_proxy.identity"),
    PROXY_ACCESS_LOG("agentrelay.http_proxy.access_log"),
    PROXY_ERROR_LOG("agentrelay.http_proxy.error_log"),
    PROXY_LOG_LEVEL("agentrelay.http_proxy.log_level"),
    PROXY_CACHE_DIRECTORY("agentrelay.http_proxy.cache_directory"),
    PROXY_USER_FILE("agentrelay.http_proxy.userfile"),
    PROXY_ACCESS_FILE("agentrelay.http_proxy.accessfile"),
    
    /**
     * Unlike the other constants, this one reads a property under the jms_proxy prefix rather than
     * http_proxy.
     */
    PROXY_RELAY_ID("agentrelay.jms_proxy.id");
    
    private Pattern templatePattern;
    private String propertyName;
    
    private HttpProxyConfigurationParameter(String agentRelayProperty) {
        setProperty(agentRelayProperty);
        // The token is built from the constant's name, not its property key, so for PROXY_PORT the
        // pattern is @PROXY_PORT@.
        setPattern(Pattern.compile("@" + name() + "@"));
    }

    @Override
    public Pattern getPattern() {
        return templatePattern;
    }
    
    private void setPattern(Pattern pattern) {
        this.templatePattern = pattern;
    }
    
    @Override
    public String getProperty() {
        return propertyName;
    }
    
    private void setProperty(String propertyName) {
        this.propertyName = propertyName;
    }
}
