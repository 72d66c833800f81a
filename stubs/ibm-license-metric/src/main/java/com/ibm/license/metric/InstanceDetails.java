/*
 * Stand-in for the maker's licence metric library (package com.ibm.license.metric), which no public
 * registry serves. It writes each metric as one line of text to rotating files.
 */
package com.ibm.license.metric;

/**
 * The installation an identity runs from.
 */
public class InstanceDetails {
    final String path;

    public InstanceDetails(String path) {
        this.path = path;
    }
}
