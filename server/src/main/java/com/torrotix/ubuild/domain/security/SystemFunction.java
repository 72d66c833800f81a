package com.torrotix.ubuild.domain.security;

/**
 * Permission checks for actions (UBuildAction) of the current user.
 */
public final class SystemFunction {
    /**
     * Indicate whether the current user has permission for a specified action.
     *
     *@param action
     *@return true if the current user has the permission
     */
    public static boolean hasPermission(UBuildAction action) {
        // Static shortcut to the Authority instance. Identical to calling Authority directly.
        return Authority.getInstance().hasPermission(action);
    }

    /**
     * Verify that the current user has permission for a specified action.
     * 
     * @param action .
     */
    public static void assertPermission(UBuildAction action) {
        Authority.getInstance().assertPermission(action);
    }
    

}
