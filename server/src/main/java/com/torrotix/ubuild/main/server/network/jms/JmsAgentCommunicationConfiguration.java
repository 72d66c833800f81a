/*
 * Holds the settings for server-agent messaging over JMS: broker URLs, whether to start a broker,
 * and the timeouts and retry limit for command results. load() fills every field from the
 * sys/install.server.* keys resolved through PropertyEvaluator. The setters let callers override
 * the values afterwards.
 */
package com.torrotix.ubuild.main.server.network.jms;

import com.torrotix.ubuild.runtime.scripting.PropertyEvaluator;

public class JmsAgentCommunicationConfiguration {
    protected static final String BROKER_CONFIG_URL_PROPERTY =
        "sys/install.server.brokerConfigUrl";
    protected static final String BROKER_URL_PROPERTY =
        "sys/install.server.brokerUrl";
    protected static final String START_BROKER_PROPERTY =
        "sys/install.server.startBroker";
    protected static final String DEFAULT_TIMEOUT_PROPERTY =
        "sys/install.server.defaultTimeout";
    protected static final String CMDRESULT_TIMEOUT_PROPERTY =
        "sys/install.server.cmdResultTimeout";
    protected static final String MAX_CMDRESULT_RETRIES_PROPERTY =
        "sys/install.server.maxCmdResultRetries";

    private String brokerConfigUrl;
    private String brokerUrl;
    private boolean startBroker;
    /**
     * No unit conversion happens here; the value is the resolved property parsed as a long.
     */
    private long defaultTimeout;
    private long commandResultTimeout;
    private int maxCommandResultRetries;

    public long getCommandResultTimeout() {
        return commandResultTimeout;
    }

    public void setCommandResultTimeout(long commandResultTimeout) {
        this.commandResultTimeout = commandResultTimeout;
    }

    public int getMaxCommandResultRetries() {
        return maxCommandResultRetries;
    }

    public void setMaxCommandResultRetries(int maxCommandResultRetries) {
        this.maxCommandResultRetries = maxCommandResultRetries;
    }

    /**
     * Fields are set in order, so a failing parse leaves earlier fields loaded and later ones
     * unchanged. Boolean.valueOf yields false for null or any text other than true (ignoring
     * case). Long.valueOf and Integer.valueOf throw NumberFormatException for null or non-numeric
     * text, so "30000" becomes 30000 but an unset key fails.
     */
    public void load() {
        setBrokerConfigUrl(PropertyEvaluator.resolve(BROKER_CONFIG_URL_PROPERTY));
        setBrokerUrl(PropertyEvaluator.resolve(BROKER_URL_PROPERTY));
        setStartBroker(Boolean.valueOf(PropertyEvaluator.resolve(START_BROKER_PROPERTY)));
        setDefaultTimeout(Long.valueOf(PropertyEvaluator.resolve(DEFAULT_TIMEOUT_PROPERTY)));
        setCommandResultTimeout(Long.valueOf(PropertyEvaluator.resolve(CMDRESULT_TIMEOUT_PROPERTY)));
        setMaxCommandResultRetries(Integer.valueOf(PropertyEvaluator.resolve(MAX_CMDRESULT_RETRIES_PROPERTY)));
    }

    public String getBrokerConfigUrl() {
        return brokerConfigUrl;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public boolean isStartBroker() {
        return this.startBroker;
    }

    public long getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setBrokerConfigUrl(String brokerConfigUrl) {
        this.brokerConfigUrl = brokerConfigUrl;
    }

    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public void setStartBroker(boolean startBroker) {
        this.startBroker = startBroker;
    }

    /**
     * Sets the value returned by getDefaultTimeout(); load() fills it from the defaultTimeout key.
     */
    public void setDefaultTimeout(long messageExpiration) {
        this.defaultTimeout = messageExpiration;
    }
}
