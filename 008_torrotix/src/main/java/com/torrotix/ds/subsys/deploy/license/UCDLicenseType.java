package com.torrotix.ds.subsys.deploy.license;

/**
 * This is a simple enum which contains details for the different License types
 * available in UCD
 *
 */
public enum UCDLicenseType {
    /**
     * The first argument is the feature string and the second is the display name. Agent types
     * carry no display name.
     */
    FLOATING("IBMUCD_SS_AGENT", null),
    AUTHORIZED("IBMUCD_Agent", null),
    ZOS_FLOATING("IBMUCD_SS_AGENT_Z", null),
    ZOS_AUTHORIZED("IBMUCD_AGENT_Z", null),
    PROVISIONED("PROVISIONED", null),
    SERVER_PVU("IBMUCD_PVU", "Managed Capacity"),
    SERVER_FLOATING("IBMUCD_SS_SERVER", "Session"),
    SERVER_AUTHORIZED("IBMUCD_Server", "Server Agent"),
    SERVER_PATTERNS("IBMUCD_PTNS_MGM_SVR", "With Patterns"),
    //Here for the purposes of allowing UCD to run but not do anything.
    DISABLED(null, "Disabled"),
    /**
     * NONE has neither string. It is the fallback getEnum returns.
     */
    NONE(null, "No License");

    private final String featureString;
    private final String displayString;

    /**
     * This method is a variation of the valueof method.  It will return UCDLicenseType.NONE
     * if the input is invalid or null.
     *
     * @param input The enum constant to check
     * @return The enum type entered
     */
    public static UCDLicenseType getEnum(String input) {
        // Null, empty, or any text that doesn't exactly match a constant name (case included)
        // yields NONE instead of an exception.
        UCDLicenseType type = NONE;
        if (input != null && input.length() != 0) {
            try {
                type = UCDLicenseType.valueOf(input);
            } catch (IllegalArgumentException e) {
                //type is left as none.
            }
        }
        return type;
    }

    UCDLicenseType() {
        featureString = null;
        displayString = null;
    }

    UCDLicenseType(String featureString, String displayString) {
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
