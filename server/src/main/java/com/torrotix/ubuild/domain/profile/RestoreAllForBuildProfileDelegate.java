/*
 * Asks the persistence layer to run Dependency.restoreAllForBuildProfile with one Handle argument
 * naming a build profile. Both constructors end with only that handle stored; the BuildProfile one
 * wraps its argument in a new Handle first. getTargetClass, getMethodName, getParameterTypes and
 * getArguments together describe the call.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreAllForBuildProfileDelegate extends Delegate {
    //**************************************************************************
    // Class constants
    //**************************************************************************
    private static final long serialVersionUID = 170397782005475846L;
    
    //**************************************************************************
    // Instance variables
    //**************************************************************************
    private Handle handle = null;
    
    //**************************************************************************
    // Methods
    //**************************************************************************
    public RestoreAllForBuildProfileDelegate(BuildProfile execution) {
        // Delegates to the Handle constructor, so the handle field is the only state kept.
        this(new Handle(execution));
    }

    public RestoreAllForBuildProfileDelegate(Handle handle) {
        this.handle = handle;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public Class getTargetClass() {
        return Dependency.class;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "restoreAllForBuildProfile";
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public Class[] getParameterTypes() {
        // A single Handle parameter, matching the one-element array from getArguments.
        return new Class[] { Handle.class };
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Object[] getArguments() {
        return new Object[] { handle };
    }
}
