/*
 * Identifies an artifact set by its numeric id and its name.
 */
package com.torrotix.ubuild.codestation;

public interface CodestationCompatibleArtifactSet {
    
    Long getId();

    String getName();

}
