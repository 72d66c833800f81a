/*
 * Holds five HTTP header name constants in a class that cannot be instantiated, since its only
 * constructor is private.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public final class HeaderName {
    
    public static final String AGENT_ID = "X-UCD-Agent-ID";
    public static final String REQUEST_ID = "X-UCD-Request-ID";
    public static final String REQUEST_ATTEMPT = "X-UCD-Request-Attempt";
    public static final String AFFINITY_TOKEN = "X-UCD-Affinity-Token";
    public static final String RELAY_ID = "X-UCD-Relay-ID";
    
    private HeaderName() {
        // prevent instantiation
    }

}
