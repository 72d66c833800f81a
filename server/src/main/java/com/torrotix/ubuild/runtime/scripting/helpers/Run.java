package com.torrotix.ubuild.runtime.scripting.helpers;

/*******************************************************************************
 * Helper methods for scripts
 ******************************************************************************/
public final class Run {
    /**
     * Returns true when the given flag is false.
     */
    public static boolean unless(boolean jobStepFailed) {
        // Inverts the flag, so a condition like unless(jobStepFailed) holds only when the step has
        // not failed.
        return !jobStepFailed;
    }

    private Run() {
        // private so it can't be instantiated.
    }
}
