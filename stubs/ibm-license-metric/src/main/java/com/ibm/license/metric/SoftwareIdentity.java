/*
 * Stand-in for the maker's licence metric library (package com.ibm.license.metric), which no public
 * registry serves. It writes each metric as one line of text to rotating files.
 */
package com.ibm.license.metric;

/**
 * The product whose usage is measured.
 */
public class SoftwareIdentity {
    final String persistentId;
    final String name;
    final InstanceDetails instanceDetails;

    public SoftwareIdentity(String persistentId, String name, InstanceDetails instanceDetails) {
        this.persistentId = persistentId;
        this.name = name;
        this.instanceDetails = instanceDetails;
    }
}
