/*
 * Gets and sets the current job's workspace label as a job trace property. Setting it also commits
 * any open unit of work, so the label is saved at once.
 */
package com.torrotix.ubuild.runtime.scripting.properties;

import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;

public class WorkspaceLabel {

    public static final String PROPERTY_NAME = "workspace.label";
    
    public static String get() {
        return JobTraceLookup.getCurrent().getProperty(PROPERTY_NAME);
    }
    
    public static void set(String value) {
        JobTraceLookup.getCurrent().setProperty(PROPERTY_NAME, value);
        
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().wrappedCommit();
        }
    }
    
    private WorkspaceLabel() {
    }
}
