/*
 * Describes a call to Schedule.restoreSchedulableHandleSet with one Handle argument that
 * identifies a schedule, given as target class, method name, parameter types and arguments.
 * Schedule uses this path, through its factory, to fill its handle set lazily.
 */
package com.torrotix.ubuild.domain.schedule;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class RestoreSchedulableHandleSetForScheduleDelegate
extends Delegate {
    /*
     * Data
     */
    private static final long serialVersionUID = 5290898985354720287L;
    
    private Handle handle = null;

    
    /*
     * Constructors
     */
    public RestoreSchedulableHandleSetForScheduleDelegate(Schedule schedule) {
        // The handle is built once, at construction, from the schedule passed in.
        handle = new Handle(schedule);
    }
    
    
    public RestoreSchedulableHandleSetForScheduleDelegate(Handle handle) {
        this.handle = handle;
    }
    

    /*
     * Methods
     */
    @Override
    public Class getTargetClass() {
        return Schedule.class;
    }

    
    @Override
    public String getMethodName() {
        return "restoreSchedulableHandleSet";
    }

    
    @Override
    public Class[] getParameterTypes() {
        return new Class[] { Handle.class };
    }
    

    @Override
    public Object[] getArguments() {
        return new Object[] { handle };
    }
    
    
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // The result is passed back unchanged, and the unit of work is not used.
        return result;
    }
}
