package com.torrotix.integration.origami.commons.util.redaction;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Arrays;
import java.util.Set;

/**
 * Contains logic for redacting secure values from arbitrary strings
 */
@SuppressWarnings("nls")
@BridgeMethodsAdded
class Redactor
{
    /**
     * replacement string for secure strings
     */
    public static final String REPLACEMENT = "****";

    /**
     * Copies and sorts on every call. Null and empty values are skipped in redact().
     */
    public String redact(final Set<String> secureValues, final String src) {
        final String[] sortedSecureValues = secureValues.toArray(new String[0]);
        Arrays.sort(sortedSecureValues, new DescendingLengthComparator());
        return redact(sortedSecureValues, src);
    }

    protected String redact(final String[] sortedSecureValues, final String src) {
        String redacted = src;
        // A null src is returned as null.
        if (redacted != null && sortedSecureValues != null) {
            for (final String secure : sortedSecureValues) {
                if (secure != null && secure.length() > 0) {
                    redacted = replaceIgnoreEol(redacted, secure, REPLACEMENT);
                }
            }
        }
        return redacted;
    }

    protected String normalize(final String str) {
        // "\r\n" is listed first so it becomes one '\n', not two.
        return str.replaceAll("\r\n|\r|\n", "\n");
    }

    /**
     * get the largest prefix of buffer that does not contain the any secure value
     * 
     * @param buffer
     * @return
     */
    protected int safePrefixLength(String[] sortedSecureValues, final StringBuilder buffer) {
        // The minimum over all values. For example, buffer "abcpa" with value "pass" gives 3, so
        // "abc" can be written and "pa" is held. A cut inside a value that ends at the buffer end
        // moves back to that value's start, so the value is held whole: with values "abcd" and
        // "cdxy", buffer "zzabcd" gives 2.
        int safePrefixLen = buffer.length();
        for (final String redact : sortedSecureValues) {
            safePrefixLen = Math.min(safePrefixLen, safePrefixLen0(buffer, redact));
        }
        for (int i = safePrefixLen - 1; i >= 0 && safePrefixLen < buffer.length(); i--) {
            final String tail = normalize(buffer.substring(i));
            if (tail.length() > sortedSecureValues[0].length()) {
                break;
            }
            if (Arrays.asList(sortedSecureValues).contains(tail)) {
                safePrefixLen = i;
            }
        }
        return safePrefixLen;
    }

    /**
     * Finds the length k such that buffer.substring(0, k) does not contain the given string as a substring.
     * Note the special case when buffer.substring(k+1, buffer.length()) contains the given string as a substring
     *
     * @param buffer
     * @param redact
     * @return
     */
    private int safePrefixLen0(final StringBuilder buffer, final String redact) {
        // Scans tails from the shortest up and stops at the first tail as long as redact. safe
        // ends at the start of the longest tail that is a prefix of redact.
        int safe = buffer.length();
        for (int i = buffer.length() - 1; i >= 0; i--) {
            final String tail = normalize(buffer.substring(i));
            if (tail.length() < redact.length()) {
                if (redact.startsWith(tail)) {
                    safe = i;
                }
            }
            else {
                // The match ends exactly at the buffer end, so the whole buffer can be redacted
                // now.
                if (tail.equals(redact)) {
                    // not safe to print prefix of current buffer as it contains the secure string as a substring
                    safe = buffer.length();
                }
                break;
            }
        }
        return safe;
    }

    // replaces every occurrence of toReplace, where a '\n' in toReplace also matches "\r" or "\r\n" in source
    private String replaceIgnoreEol(final String source, final String toReplace, final String replacment) {
        if (toReplace.length() > source.length()) {
            // toReplace is longer than the original String, it can't match
            return source;
        }
        final StringBuilder result = new StringBuilder();
        int matchStart, matchEnd;
        // Each start position is tried in turn. After a match i jumps past the matched characters,
        // so matches never overlap. For example, "a\nb" in "xa\r\nby" gives "x****y".
        for (int i = 0; i < source.length(); i++) {
            boolean match = false;
            matchStart = i;
            matchEnd = i;
            for (int j = i, k = 0; j < source.length(); j++) {
                final char sourceChar = source.charAt(j);
                final char toReplChar = toReplace.charAt(k);
                boolean charMatch = toReplChar == sourceChar;
                if (toReplChar == '\n' && sourceChar == '\r') {
                    charMatch = true;
                    // A "\r\n" in source consumes both characters against one '\n'.
                    if (sourceChar == '\r' && j + 1 < source.length() && source.charAt(j + 1) == '\n') {
                        j++;
                    }
                }
                if (charMatch == false) {
                    break;
                }
                if (k == toReplace.length() - 1) {
                    match = true;
                    matchEnd = j;
                    break;
                }
                k++;
            }
            if (match == false) {
                // On no match matchEnd is still i, so only that one character is copied.
                result.append(source.subSequence(matchStart, matchEnd + 1));
            }
            else {
                result.append(replacment);
            }
            i = matchEnd;
        }
        return result.toString();
    }
}
