/*
 * Gathers the dotted column paths that IssueReportingFactory passes to ureport queries. The
 * factory reads the result columns back under the same paths with dots turned into underscores, as
 * in ISSUE_ISSUE_ID.
 */
package com.torrotix.ubuild.reporting.issue;

public class IssueQueryColumnPaths {
    public static final String ISSUE_ID = "ISSUE.ISSUE_ID";
    public static final String ISSUE_VERSION = "ISSUE.VERSION";
    public static final String ISSUE_DESCRIPTION = "ISSUE.DESCRIPTION";
    public static final String ISSUE_URL = "ISSUE.URL";
    public static final String ISSUE_NAME = "ISSUE.NAME";
    public static final String ISSUE_TYPE = "ISSUE.TYPE";
    public static final String ISSUE_STATUS = "ISSUE.STATUS";
    public static final String ISSUE_OWNER = "ISSUE.OWNER";
    public static final String ISSUE_DATE_PREFIX = "ISSUE.LAST_DATE";
    public static final String ISSUE_DATE_VAL = ISSUE_DATE_PREFIX + ".DATE_VAL";
    public static final String ISSUE_TIME_PREFIX = "ISSUE.LAST_TIME";
    public static final String ISSUE_TIME_VAL = ISSUE_TIME_PREFIX + ".TIME_VAL";
    public static final String ISSUE_TRACKER_VERSION = "ISSUE.ISSUE_TRACKER.VERSION";
    public static final String ISSUE_TRACKER_NAME = "ISSUE.ISSUE_TRACKER.NAME";

    /**
     * These contain no dot, so the factory looks up their result columns by the path as written.
     */
    public static final String PROP_NAME = "PROP_NAME";
    public static final String PROP_VALUE = "PROP_VALUE";
    public static final String CHANGE_SET_ID = "CHANGE_SET.CHANGE_SET_ID";
}
