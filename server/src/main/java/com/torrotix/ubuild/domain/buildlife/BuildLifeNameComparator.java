/*
 * Orders build lives by their profile's combined project and workflow name, so build lives of the
 * same profile compare equal whatever their own names.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.profile.BuildProfile;

import java.util.Comparator;

public class BuildLifeNameComparator implements Comparator<BuildLife> {
    
    @Override
    public int compare(BuildLife bl1, BuildLife bl2) {
        // Nulls sort before any build life, and two nulls are equal.
        if (bl1 == null && bl2 == null) {
            return 0;
        }
        else if (bl1 == null) {
            return -1;
        }
        else if (bl2 == null) {
            return 1;
        }
        
        BuildProfile bp1 = bl1.getProfile(); 
        BuildProfile bp2 = bl2.getProfile();
        
        return bp1.getProjectAndWorkflowName().compareTo(bp2.getProjectAndWorkflowName());
    }
}
