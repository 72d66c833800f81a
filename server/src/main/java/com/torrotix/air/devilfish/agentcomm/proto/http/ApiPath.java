/*
 * Turns path templates into anchored regular expressions and exposes one constant per agent API
 * endpoint, each compiled once when the class loads. Each template holds only one ID token, so the
 * ID is always capture group 1, and callers get a fresh PathMatcher per request path.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patterns and resolvers for received paths to programmatically resolve agent and/or command IDs.
 */
public class ApiPath {
    
    public static final String AGENT_WEBSOCKET_PATH = "/agent-api/v1/wss/event";
    public static final String SERVER_WEBSOCKET_PATH = "/agent-api/v1/wss/server-event";
    
    private static Pattern compile(String template) {
        // Builds the 8-4-4-4-12 hex-digit UUID shape, accepting either letter case.
        String uuid = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX".replace("X", "\\p{XDigit}");
        template = template.replace("COMMAND_ID", "(" + uuid + ")");
        // The lookahead needs 1 to 64 non-slash characters before the next slash, and the
        // per-character check rejects segments containing server- or agentRelay-: abc/ matches,
        // while myserver-1/ and a 65-character segment do not.
        template = template.replace("AGENT_ID/", "((?=[^/]{1,64}/)((?!server-|agentRelay-)[^/])*)/");
        // Anchoring forces a whole-path match, so paths with extra trailing segments are rejected.
        return Pattern.compile("^" + template + "$");
    }
    
    public static final ApiPath GetCommands = new ApiPath("/agent-api/v1/agents/AGENT_ID/commands");
    public static final ApiPath SetAgentProperties = new ApiPath("/agent-api/v1/agents/AGENT_ID/properties");
    public static final ApiPath SetCommTestResult = new ApiPath("/agent-api/v1/agents/AGENT_ID/commtest");
    
    public static final ApiPath GetCommand = new ApiPath("/agent-api/v1/commands/COMMAND_ID");
    public static final ApiPath SetCommandState = new ApiPath("/agent-api/v1/commands/COMMAND_ID/state");
    public static final ApiPath SetCommandOutcome = new ApiPath("/agent-api/v1/commands/COMMAND_ID/outcome");
    public static final ApiPath SetLogStreamingMode = new ApiPath("/agent-api/v1/commands/COMMAND_ID/log-streaming-mode");
    public static final ApiPath SetCommandLog = new ApiPath("/agent-api/v1/commands/COMMAND_ID/log");
    
    private final Pattern pattern;
    
    private final String template;
    
    ApiPath(String template) {
        this.template = template;
        this.pattern = compile(template);
    }
    
    public PathMatcher matcher(String path) {
        Matcher matcher = pattern.matcher(path);
        return new PathMatcher(matcher);
    }
    
    public PathTemplate template() {
        return new PathTemplate(template);
    }
}
