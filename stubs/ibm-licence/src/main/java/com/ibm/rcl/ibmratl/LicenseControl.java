/*
 * Stand-in for the maker's licence client library (package com.ibm.rcl.ibmratl), which no public
 * registry serves. This stand-in never grants a licence.
 */
package com.ibm.rcl.ibmratl;

/**
 * A connection to a licence server. The stand-in's factory never yields one.
 */
public interface LicenseControl {
    String[] getFeatureList();

    FeatureInfo getFeatureInfo(String feature) throws LicenseException;

    void setRetryForever(boolean retryForever);

    void setLicensePath(String licensePath) throws LicenseException;
}
