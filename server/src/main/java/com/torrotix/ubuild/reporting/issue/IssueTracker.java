package com.torrotix.ubuild.reporting.issue;

/**
 * The issue tracker (such as a bug tracking system) an issue was reported from.
 */
public class IssueTracker {

    private final String name;

    public IssueTracker(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
