/*
 * Records a user as the origin of a build life status. It stores a handle that survives
 * serialization and caches the user object transiently. getUser resolves the handle lazily, and
 * getMessage builds the translated "StatusAssignedByUser" text from the user's name.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.security.UBuildUser;

/**
 * The user origin of a buildlife status
 */
public class BuildLifeStatusOriginUser implements BuildLifeStatusOrigin {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient cache, null after deserialization until getUser restores it from userHandle.
     */
    private transient UBuildUser user = null;
    protected Handle userHandle = null;
    protected Handle statusHandle = null;
    
    /**
     * @param user the user the origin
     */
    BuildLifeStatusOriginUser(UBuildUser user) {
        if (user == null) {
            throw new IllegalArgumentException("Build life status cannot be created without a User reference.");
        }
        
        this.userHandle = Handle.valueOf(user);
        this.user = user;
    }

    /**
     * The handle-only constructor leaves user null, so the first getUser call performs the
     * dereference.
     */
    BuildLifeStatusOriginUser(Handle userHandle) {
        if (userHandle == null) {
            throw new IllegalArgumentException("Build life status cannot be created without a User reference.");
        }
        
        this.userHandle = userHandle;
    }

    public UBuildUser getUser() {
        // Dereferences once, and later calls reuse the cached user.
        if (user == null && userHandle != null) {
            user = (UBuildUser)userHandle.dereference();
        }
        return user;
    }
    
    public String getMessage() {
        // Goes through getUser rather than the field, so the message also works when only the
        // handle is set.
        return TranslateMessage.translate("StatusAssignedByUser", getUser().getName());
    }
}
