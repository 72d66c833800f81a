/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.bm.security;

/** Grants no access to blob resources. */
public class BmResourceSecurityNoAccess {

    public boolean isAccessAllowed(String user) {
        return false;
    }
}
