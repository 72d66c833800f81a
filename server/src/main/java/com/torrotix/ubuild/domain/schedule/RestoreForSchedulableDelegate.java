/*
 * Describes a call to Schedule.restoreForSchedulable with one Handle argument, given as separate
 * parts: target class, method name, parameter types and arguments. The handle identifies the
 * schedulable whose schedule is wanted.
 */
package com.torrotix.ubuild.domain.schedule;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreForSchedulableDelegate
extends Delegate {
    /*
     * Data
     */
    private static final long serialVersionUID = 5290898985354720287L;
    
    private Handle handle = null;

    
    /*
     * Constructors
     */
    public RestoreForSchedulableDelegate(Schedulable schedulable) {
        handle = new Handle(schedulable);
    }
    
    
    public RestoreForSchedulableDelegate(Handle handle) {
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
        return "restoreForSchedulable";
    }

    
    @Override
    public Class[] getParameterTypes() {
        // Must match getArguments in count, order and type.
        return new Class[] { Handle.class };
    }
    

    @Override
    public Object[] getArguments() {
        return new Object[] { handle };
    }
}
