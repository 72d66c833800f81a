/*
 * Carries a build life handle and an optional start and count to the unit of work. It describes a
 * call to WorkflowCaseDaoSql.restoreAllForBuildLife(Handle, Integer, Integer) by target class,
 * method name, parameter types and arguments. The Integer wrapper types let start and count be
 * null, which WorkflowCaseFactory passes when no range is wanted.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class WorkflowCaseRestoreArrayForBuildLifeDelegate
extends Delegate {
	private static final long serialVersionUID = -3873458845434826317L;
	private final Handle handle;
    private final Integer start;
    private final Integer count;
    
    public WorkflowCaseRestoreArrayForBuildLifeDelegate(Handle handle, Integer start, Integer count) {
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
        return "restoreAllForBuildLife";
    }
    
    @Override
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class, Integer.class, Integer.class };
    }
    
    @Override
    public Object[] getArguments() {
        return new Object[] { handle, start, count };
    }
}
