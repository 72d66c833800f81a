/*
 * Read-only view of a build life: its project, start date, latest status and stamp, the build
 * lives it depends on, the previous and next build lives, and the repository holding its
 * artifacts; instances can be compared with each other.
 */
package com.torrotix.ubuild.codestation;

import com.torrotix.vfs.Repository;

import java.util.Date;
import java.util.UUID;

public interface CodestationCompatibleBuildLife 
        extends Comparable<CodestationCompatibleBuildLife> {
    
    Long getId();

    CodestationCompatibleProject getCodestationProject();

    Date getStartDate();
    
    String getLatestStatusName();
    
    String getLatestStampValue();
    
    CodestationCompatibleBuildLife[] getDependencyBuildLifeArray();
    
    CodestationCompatibleBuildLife getPrevBuildLife();
    
    CodestationCompatibleBuildLife getNextBuildLife();

    UUID getCodestationRepositoryId();
    
    Repository getCodestationRepository();
}
