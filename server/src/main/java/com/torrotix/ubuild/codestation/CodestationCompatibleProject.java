/*
 * Read-only view of a project: its id, name and description, plus its artifact sets, which can be
 * listed or looked up by name or by id; projects are comparable.
 */
package com.torrotix.ubuild.codestation;

public interface CodestationCompatibleProject 
        extends Comparable<CodestationCompatibleProject> {
    
    Long getId();

    String getName();

    String getDescription();

    CodestationCompatibleArtifactSet[] getArtifactSetArray();

    CodestationCompatibleArtifactSet getArtifactSet(String name);

    CodestationCompatibleArtifactSet getArtifactSet(Long id);
    
}
