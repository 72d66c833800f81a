/*
 * Stamp origin naming the user who set the stamp, stored as a serializable handle with a transient
 * cached user. Constructing from a user keeps both, constructing from a handle defers loading
 * until getUser, and either constructor throws IllegalArgumentException on null.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.security.UBuildUser;

public class BuildLifeStampOriginUser implements BuildLifeStampOrigin {
    private static final long serialVersionUID = 1L;
    
    private transient UBuildUser user;
    protected Handle userHandle;

    BuildLifeStampOriginUser(UBuildUser user) {
        if (user == null) {
            throw new IllegalArgumentException(
                "Build life stamp can not be created without a User reference.");
        }
        this.userHandle = Handle.valueOf(user);
        this.user = user;
    }
    
    BuildLifeStampOriginUser(Handle userHandle) {
        if (userHandle == null) {
            throw new IllegalArgumentException(
                "Build life stamp can not be created without a User reference.");
        }
        this.userHandle = userHandle;
    }
    
    public UBuildUser getUser() {
        // Dereferences the handle only while the cache is empty, so repeated calls load the user
        // once.
        if (user == null && userHandle != null) {
            this.user = (UBuildUser) userHandle.dereference();
        }
        return this.user;
    }
}
