package com.torrotix.air.agentrelay.config;

import java.util.regex.Pattern;

/**
 * A relay property that fills a token of a configuration template.
 */
public interface ConfigurationParameter {

    /** The token to replace in the template. */
    Pattern getPattern();

    /** The name of the relay property holding the value. */
    String getProperty();
}
