/*
 * Compares issues by their ID strings and puts null IDs before all others.
 */
package com.torrotix.ubuild.reporting.issue;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders issues by id, comparing a trailing number by value, so "BUG-9" comes before "BUG-10".
 * Null ids come first.
 */
public class IssueIdComparator implements Comparator<Issue> {

    /**
     * The reluctant prefix leaves every trailing digit to the second group, so BUG-10 splits into
     * BUG- and 10.
     */
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(.*?)(\\d+)$");

    @Override
    public int compare(Issue issue1, Issue issue2) {
        String id1 = issue1.getIssueId();
        String id2 = issue2.getIssueId();
        if (id1 == null || id2 == null) {
            return id1 == null ? (id2 == null ? 0 : -1) : 1;
        }
        Matcher matcher1 = TRAILING_NUMBER.matcher(id1);
        Matcher matcher2 = TRAILING_NUMBER.matcher(id2);
        // When both IDs end in digits, the prefixes are compared as text and then the numbers by
        // value. BigInteger keeps long digit runs from overflowing.
        if (matcher1.matches() && matcher2.matches()) {
            int result = matcher1.group(1).compareTo(matcher2.group(1));
            if (result == 0) {
                result = new BigInteger(matcher1.group(2)).compareTo(new BigInteger(matcher2.group(2)));
            }
            if (result != 0) {
                return result;
            }
        }
        // This string order decides when only one ID ends in digits or when both parts tie. For
        // example, BUG-007 sorts before BUG-7.
        return id1.compareTo(id2);
    }
}
