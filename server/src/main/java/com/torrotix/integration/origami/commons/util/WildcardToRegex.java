package com.torrotix.integration.origami.commons.util;

import java.util.regex.Pattern;

/**
 * Convert a wildcard expression (supporting ? and *) into a Pattern.
 */
public class WildcardToRegex {
    /**
     * Convert a String with wildcard character (*) into a Pattern.
     * Same as calling convert(String, 0);
     * @param wildcardString the wildcard expression to convert
     */
    public static Pattern convert(String wildcardString) {
        return convert(wildcardString, 0);
    }

    /**
     * Convert a String with wildcard character (*) into a Pattern.
     * @param wildcardString the wildcard expression to convert
     * @param flags the flags passed to Pattern.compile
     */
    public static Pattern convert(String wildcardString, int flags) {
        // Example: a.b* becomes a\.b.* and f?le becomes f.le. Since * and ? are always translated,
        // they cannot be matched literally.
        StringBuffer patternStr = new StringBuffer();
        
        // Null or whitespace-only input compiles an empty pattern, which with matches() accepts
        // only the empty string. Whitespace inside non-blank input is kept as is.
        if (wildcardString != null && wildcardString.trim().length() > 0) {
            for (int i = 0; i < wildcardString.length(); i ++) {
                String temp = null;
                char c = wildcardString.charAt(i);
                
                if (c == '*') {
                    temp = ".*";
                }
                else if (c == '?') {
                    temp = ".";
                }
                else if (c == '{' || c == '}'
                 || c == '(' || c == ')'
                 || c == '[' || c == ']'
                 || c == '|' || c == '+'
                 || c == '-' || c == '^'
                 || c == '&' || c == '.'
                 || c == '$' || c == '\\') {
                    temp = "\\" + c;
                }
                else {
                    temp = "" + c;
                }
                
                patternStr.append(temp);
            }
        }
        
        return Pattern.compile(patternStr.toString(), flags);
    }
}
