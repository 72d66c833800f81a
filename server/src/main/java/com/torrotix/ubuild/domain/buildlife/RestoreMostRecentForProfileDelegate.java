/*
 * Describes a one-argument call for the persistence layer: target class BuildLife, method
 * restoreMostRecentStatusForProfile, a single Handle parameter type and the profile handle as the
 * argument. Either constructor fixes that handle, wrapped around a BuildProfile or taken as given,
 * and the four getters only report it.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.persistence.Delegate;

public class RestoreMostRecentForProfileDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;
    private Handle profileHandle = null;

    /**
     * Constructor
     * 
     */
    public RestoreMostRecentForProfileDelegate(BuildProfile profile) {
        profileHandle = new Handle(profile);
    }
    
    public RestoreMostRecentForProfileDelegate(Handle profileHandle) {
        this.profileHandle = profileHandle;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        return BuildLife.class;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        return "restoreMostRecentStatusForProfile";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // Matched by position with getArguments: one Handle type here, one handle value there, so
        // adding a parameter means extending both arrays together.
        return new Class[] {Handle.class};
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return new Object[] {profileHandle};
    }
}
