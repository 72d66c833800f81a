/*
 * Describes a persistence call to restoreAllForProject on Workflow, with a project Handle as its
 * single argument, for UnitOfWork.executeDelegate to run. The Project constructor wraps the
 * project in a Handle. getParameterTypes and getArguments each return a new one-element array, and
 * the two line up by position.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.persistence.Delegate;

public class WorkflowRestoreAllForProjectDelegate extends Delegate {

	private static final long serialVersionUID = 170397782005475846L;

    private Handle handle = null;

    public WorkflowRestoreAllForProjectDelegate(Project config) {
        handle = new Handle(config);
    }
    
    public WorkflowRestoreAllForProjectDelegate(Handle handle) {
        this.handle = handle;
    }
    
    public Handle getProjectHandle() {
        return handle;
    }
    
    public Class getTargetClass() {
        return Workflow.class;
    }
    
    public String getMethodName() {
        return "restoreAllForProject";
    }

    public Class[] getParameterTypes() {
        return new Class[] { Handle.class };
    }

    public Object[] getArguments() {
        return new Object[] { handle };
    }
}
