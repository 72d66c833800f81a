/*
 * The license kinds a committer can hold. Each pairs the feature string used when requesting a
 * license with a label for display, and only COMMITTER has a feature string.
 */
package com.torrotix.ubuild.services.license.rcl;

public enum UCBLicenseType {
    
    COMMITTER("IBMUCB-Committer", "Committer"),
    DEV(null, "Disabled"),
    NONE(null, "No License");
    
    private final String featureString; // RCL feature string
    private final String displayString; // Display string for UI
    
    /**
     * Matches constant names exactly, not display labels. getEnum("COMMITTER") returns COMMITTER,
     * while "Committer", null, empty or unknown text all return NONE.
     */
    public static UCBLicenseType getEnum(String value) {
        
        UCBLicenseType result = NONE; // default to no license
        
        if (value == null || value.length() == 0) {
            return result;
        }
        else {
            try {
                result = UCBLicenseType.valueOf(value); 
            }
            catch (IllegalArgumentException e) {
                // unknown value, keep the default
            }
        }

        return result;
    }

    UCBLicenseType() {
        this.featureString = null;
        this.displayString = null;
    }
    
    UCBLicenseType(String featureString, String displayString) {
        this.featureString = featureString;
        this.displayString = displayString;
    }

    public String getFeatureString() {
        return featureString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
