/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.FilterInputStream;
import java.io.InputStream;

/** The content of one file of an artifact set. */
public class CodestationInputStream extends FilterInputStream {

    public CodestationInputStream(InputStream in) {
        super(in);
    }
}
