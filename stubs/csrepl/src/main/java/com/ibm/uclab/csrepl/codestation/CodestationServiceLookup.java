/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.codestation;

/** Holds the CodestationService the library's REST resources use. */
public final class CodestationServiceLookup {
    private static CodestationService instance;

    public static synchronized CodestationService get() {
        return instance;
    }

    public static synchronized void set(CodestationService value) {
        instance = value;
    }

    private CodestationServiceLookup() {
    }
}
