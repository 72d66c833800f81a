package com.torrotix.security;

/**
 * Holds the access manager the application uses.
 */
public class AccessManagerFactory {

    private static volatile AccessManager accessManager;

    public static AccessManager getAccessManager() {
        return accessManager;
    }

    public static void setAccessManager(AccessManager manager) {
        accessManager = manager;
    }
}
