/*
 * Wraps one regex Matcher for a single request path, running the match once on first use and
 * caching the result under the object's lock. Both ID accessors first require a match and throw
 * IllegalStateException otherwise, then read capture group 1 and parse it as an agent ID or a
 * UUID.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Capable of matching paths and retrieving agent and/or command IDs.
 */
public class PathMatcher {
    
    private Matcher matcher;
    
    private boolean matched;
    
    private boolean matches;
    
    PathMatcher(Matcher matcher) {
        this.matcher = matcher;
    }
    
    public synchronized boolean matches() {
        if (!matched) {
            matches = matcher.matches();
            matched = true;
        }
        
        return matches;
    }
    
    public synchronized AgentId getAgentId() {
        if (!matches()) {
            throw new IllegalStateException("path does not match");
        }
        
        return new AgentId(matcher.group(1));
    }
    
    public synchronized UUID getCommandId() {
        if (!matches()) {
            throw new IllegalStateException("path does not match");
        }
        
        return UUID.fromString(matcher.group(1));
    }
    
}
