/*
 * Describes a call to WorkflowCaseDaoSql.restoreAllForProject(Handle, int, int) for the unit of
 * work, with start and count fixed at construction. The parameter types use int.class to match the
 * primitive DAO signature, while getArguments autoboxes the stored values into Integer objects.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class WorkflowCaseRestoreArrayForProjectDelegate extends Delegate {
	private static final long serialVersionUID = 1L;
	private Handle handle = null;
	private int start = 0;
	private int count = 0;
	
	public WorkflowCaseRestoreArrayForProjectDelegate(Handle handle, int start, int count) {
        super();
        this.handle = handle;
        this.start = start;
        this.count = count;
    }
    
    public Handle getBuildLifeHandle() {
        return handle;
    }
	
	@Override
	public Class getTargetClass() {
		return WorkflowCase.class;
	}

	
	@Override
	public String getMethodName() {
		return "restoreAllForProject";
	}

	
	@Override
	public Class[] getParameterTypes() {
		return new Class[] { Handle.class, int.class, int.class };
	}

	
	@Override
	public Object[] getArguments() {
		return new Object[] { handle, start, count };
	}

	
}
