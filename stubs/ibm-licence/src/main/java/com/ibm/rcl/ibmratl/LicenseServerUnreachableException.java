/*
 * Stand-in for the maker's licence client library (package com.ibm.rcl.ibmratl), which no public
 * registry serves. This stand-in never grants a licence.
 */
package com.ibm.rcl.ibmratl;

/**
 * No licence server could be reached.
 */
public class LicenseServerUnreachableException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public LicenseServerUnreachableException(String licenseError) {
        super(licenseError);
    }
}
