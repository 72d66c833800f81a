/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.asm.security;

/** Grants no access to artifact set resources. */
public class AsmResourceSecurityNoAccess {

    public boolean isAccessAllowed(String user) {
        return false;
    }
}
