/*
 * Stand-in for the maker's licence client library (package com.ibm.rcl.ibmratl), which no public
 * registry serves. This stand-in never grants a licence.
 */
package com.ibm.rcl.ibmratl;

/**
 * A refusal or failure of the licence client.
 */
public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String licenseError) {
        super(licenseError);
    }

    /**
     * @return the text of the licence error
     */
    public String getLicenseError() {
        return getMessage();
    }
}
