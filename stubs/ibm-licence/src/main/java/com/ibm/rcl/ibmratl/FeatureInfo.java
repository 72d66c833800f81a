/*
 * Stand-in for the maker's licence client library (package com.ibm.rcl.ibmratl), which no public
 * registry serves. This stand-in never grants a licence.
 */
package com.ibm.rcl.ibmratl;

/**
 * The counts a licence server keeps for one feature.
 */
public interface FeatureInfo {
    int isAvailable();

    int isUsed();

    int getExpiryDays();
}
