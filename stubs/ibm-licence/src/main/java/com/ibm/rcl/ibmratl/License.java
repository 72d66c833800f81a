/*
 * Stand-in for the maker's licence client library (package com.ibm.rcl.ibmratl), which no public
 * registry serves. This stand-in never grants a licence: a checkout is always refused.
 */
package com.ibm.rcl.ibmratl;

/**
 * A licence request for one feature and one holder.
 */
public class License {
    private final String feature;
    private final String id;
    private final int[] expiryDays;

    License(String feature, String id, int[] expiryDays) {
        this.feature = feature;
        this.id = id;
        this.expiryDays = expiryDays.clone();
    }

    public String getKeyString() {
        return feature + ":" + id;
    }

    public int[] getExpiryDays() {
        return expiryDays.clone();
    }

    /**
     * There is no licence wizard in the stand-in, so there is nothing to turn off.
     */
    public void SetNoLicenseWizard() {
    }

    /**
     * @return always null: no licence is ever checked out
     */
    public String Obtain_VendorString_CheckedOut_License() throws LicenseException {
        return null;
    }

    /**
     * Check out: always refused.
     */
    public void Out_Name() throws LicenseException {
        throw new LicenseException("No licence granted for " + getKeyString() + ": no licence server is available.");
    }

    /**
     * Check in: refused, as nothing is ever checked out.
     */
    public void In_Name() throws LicenseException {
        throw new LicenseException("Licence " + getKeyString() + " is not checked out.");
    }
}
