/*
 * Gives the security layer the SecurityUser linked to the user of the current UnitOfWork.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.UserLookup;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class UserLookupImpl implements UserLookup {
    public SecurityUser getCurrentUser() {
        return UnitOfWork.getCurrent().getUser().getSecurityUser();
    }
}
