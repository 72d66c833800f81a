package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

/**
 * Extends <code>NamePattern</code> so that a match may be made
 * on a substring of the query object.
 * 
 */
@BridgeMethodsAdded
public class NameContainsPattern
extends NamePattern {
    /**
     *  Constructor.
     *  Makes <code>queryPattern</code> be a substring of a matched object.
     *  Will internally modify the <code>queryPattern</code> by wrapping it
     *  in '*'s so that the query object is matched to a substring of the same.
     *  
     *  @param  queryPattern  the query
     *  @throws NamePatternSyntaxException  if the pattern is invalid
     */
    public NameContainsPattern(String queryPattern)
    throws NamePatternSyntaxException {
        Check.nonNull(queryPattern, "queryPattern");
        // Surrounding whitespace is dropped first, so " abc " also becomes "*abc*".
        queryPattern = queryPattern.trim();
        
        // A blank query becomes a lone "*", which the next two checks leave as is.
        if (queryPattern.length() == 0) {
            queryPattern = "*";
        }
        // Only a side lacking a wildcard gets one, so "abc" and "*abc" both become "*abc*".
        if (!queryPattern.startsWith("*")) {
            queryPattern = "*" + queryPattern;
        }
        if (!queryPattern.endsWith("*")) {
            queryPattern += "*";
        }
        this.queryPattern = queryPattern;
        sqlPattern = translate(queryPattern);
    }
}
