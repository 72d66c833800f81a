/*
 * Gets and sets the current job's workspace version as a job trace property. Setting it also
 * commits any open unit of work, so the value is saved immediately.
 */
package com.torrotix.ubuild.runtime.scripting.properties;

import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;

public class WorkspaceVersion {

    public static final String PROPERTY_NAME = "workspace.version";
    
    public static String get() {
        return JobTraceLookup.getCurrent().getProperty(PROPERTY_NAME);
    }

    public static void set(String value) {
        JobTraceLookup.getCurrent().setProperty(PROPERTY_NAME, value);
        
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().wrappedCommit();
        }
    }

    private WorkspaceVersion() {
    }
}
