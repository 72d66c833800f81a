/*
 * Script view of a user that adds the actual name to the name and id inherited from WrapperBase.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.security.UBuildUser;

/**
 * Wrapper for a UBuild user domain object.
 */
public class UserWrapper extends WrapperBase {

    private final UBuildUser user;
    
    public UserWrapper(UBuildUser user) {
        super(user);
        this.user = user;
    }
    
    public String getActualName() {
        return user.getActualName();
    }
}
