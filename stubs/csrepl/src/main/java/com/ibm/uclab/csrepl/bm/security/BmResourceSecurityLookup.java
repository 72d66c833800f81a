/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.bm.security;

/** Holds the BmResourceSecurityNoAccess the library's REST resources use. */
public final class BmResourceSecurityLookup {
    private static BmResourceSecurityNoAccess instance;

    public static synchronized BmResourceSecurityNoAccess get() {
        return instance;
    }

    public static synchronized void set(BmResourceSecurityNoAccess value) {
        instance = value;
    }

    private BmResourceSecurityLookup() {
    }
}
