/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.asm.security;

/** Holds the AsmResourceSecurityNoAccess the library's REST resources use. */
public final class AsmResourceSecurityLookup {
    private static AsmResourceSecurityNoAccess instance;

    public static synchronized AsmResourceSecurityNoAccess get() {
        return instance;
    }

    public static synchronized void set(AsmResourceSecurityNoAccess value) {
        instance = value;
    }

    private AsmResourceSecurityLookup() {
    }
}
