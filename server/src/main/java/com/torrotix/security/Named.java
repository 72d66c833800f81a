package com.torrotix.security;

/**
 * A security object that has a display name.
 */
public interface Named {
    public String getName();
}
