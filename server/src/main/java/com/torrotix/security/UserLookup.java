package com.torrotix.security;

/**
 * Tells the security library which user the current thread acts for.
 */
public interface UserLookup {
    /**
     * @return the current user, or null when none is known
     */
    public SecurityUser getCurrentUser();
}
