/*
 * Expands stamp tokens in a string, incrementing persistent properties along the way. A token is
 * either ${++property:name} (or ${+p:name}), where the count of plus signs is the increment, or
 * ${stampContext:name}, which reads a value the optional context script put into a map. The first
 * pass over the matches collects increments, and the unit of work then applies them to the current
 * workflow case in one delegate call. The new values are copied onto the current build request,
 * and a second pass substitutes them into the string. The result goes through ParameterResolver
 * last, so ordinary parameters are expanded after stamps.
 */
package com.torrotix.ubuild.step.stamp;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.PessimisticPropertyUpdateDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * class StampResolver
 *
 * Parses token strings for stamp variables and increments them.
 * 
 */
public class StampResolver {
    private static final Logger log = Logger.getLogger(StampResolver.class.getName());
    
    /**
     * Single shared instance; since doResolve is synchronized, every resolve call through it runs
     * one at a time.
     */
    private static StampResolver instance = new StampResolver();
    
    /**
     * Group 1 is the token kind, group 2 the run of plus signs and group 4 the name, which may
     * hold a closing brace escaped with a backslash; e.g. ${++p:build.num} gives increment 2 and
     * name build.num.
     */
    private static final Pattern tokenPattern = Pattern
        .compile("[$][{](([+]+)(property|p)|stamp[cC]ontext):((?:(?:\\\\[}])|[^}])*)[}]", 
                Pattern.DOTALL | Pattern.MULTILINE);

    public static StampResolver getInstance() {
        return instance;
    }
    
    public static String resolve(String string ) {
        return resolve(string, null, null);
    }
    
    public static String resolve(String string, String contextLanguage, String contextScript) {
        return getInstance().doResolve(string, contextLanguage, contextScript);
    }
    
    protected synchronized String doResolve( String string, String contextLanguage, String contextScript) {
        Map stampContext = new HashMap();
        
        // Without a script the context map stays empty, so any stampContext token fails the check
        // in the first pass.
        if (contextScript != null) {
            Map<String, Object> binding = new HashMap<String, Object>();

            binding.put("stampContext", stampContext);
            
            ScriptEvaluator.evaluate(contextScript, contextLanguage, binding);
        }
        
        Matcher matcher = tokenPattern.matcher(string);
        
        HashMap prop2Increment = new HashMap();
        
        //  parse out the variable names and how much to increment them
        while (matcher.find()) {
            String type = matcher.group(1);
            String propName = matcher.group(4);
            
            if (type.equalsIgnoreCase("stampContext")) {
                // Missing context names are rejected before any property is incremented.
                if (!stampContext.containsKey(propName)) {
                    throw new IllegalStateException("Context is missing referenced property " + propName);
                }
                
                continue;
            }

            int incrementBy = matcher.group(2).length();
            
            // A name repeated in the string keeps only the count of its last occurrence, and every
            // occurrence later receives the same new value.
            prop2Increment.put(propName, Integer.valueOf(incrementBy));
        }
        
        HashMap prop2Value;
        
        try {
            prop2Value = (HashMap) UnitOfWork.getCurrent().executeDelegate(
                new PessimisticPropertyUpdateDelegate(WorkflowLookup.getCurrentCase(), prop2Increment));
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        BuildRequest request = BuildRequestLookup.getCurrent();
        
        if (request != null) {
            Set entrySet = prop2Value.entrySet();
            Iterator entryIt = entrySet.iterator();
            
            while (entryIt.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIt.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                
                // Only properties the build request already holds a value for are overwritten.
                if (request.getPropertyValue(key.toString()) != null && value != null) {
                    request.setPropertyValue(key.toString(), value.toString(), false);
                }
            }
        }
        
        StringBuffer sb = new StringBuffer();

        // The first loop consumed every match, so the matcher must restart from the beginning for
        // substitution.
        matcher.reset();

        // now match all again to set the value into the string
        while (matcher.find()) {
            String type = matcher.group(1);
            String propName = matcher.group(4);
            
            if (type.equalsIgnoreCase("stampContext")) {
                matcher.appendReplacement(sb, escapeReplacement(String.valueOf(stampContext.get(propName))));
                continue;
            }

            matcher.appendReplacement(sb, escapeReplacement((String)prop2Value.get(propName)));
        }
        
        matcher.appendTail(sb);
        
        return ParameterResolver.resolve(sb.toString());
    }
    
    /**
     * appendReplacement treats backslash and dollar as special, so each is prefixed with a
     * backslash; e.g. a$b becomes a\$b and a\b becomes a\\b.
     */
    protected String escapeReplacement(String s) {
        if (s.indexOf('\\') == -1 && s.indexOf('$') == -1) {
            return s;
        }
        
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            
            if (c == '\\') {
                sb.append('\\').append('\\');
            }
            else if (c == '$') {
                sb.append('\\').append('$');
            }
            else {
                sb.append(c);
            }
        }
        
        return sb.toString();
    }
}
