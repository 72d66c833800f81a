package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;

/**
 * Implemented by operations that must check the current user's permission before running.
 */
public interface SecureTask {
    /**
     * This method throws an AuthorizationRuntimeException if the current user
     * does not have permission to perform this operation.
     */
    void assertPermission() throws AuthorizationRuntimeException;
}
