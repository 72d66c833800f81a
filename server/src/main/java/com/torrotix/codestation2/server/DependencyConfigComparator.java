/*
 * Orders DependencyConfig entries so those without a Codestation project id come first, grouped by
 * Anthill process id, and those with one come after, grouped by Codestation project id. Groups are
 * ordered by project name ignoring case, with the id breaking ties. Entries inside a group are
 * ordered by creation time, in a direction set by the conflict strategy.
 */
package com.torrotix.codestation2.server;

import com.torrotix.ubuild.codestation.DependencyConfig;
import com.torrotix.ubuild.domain.profile.BuildProfile;

import java.util.Comparator;

public class DependencyConfigComparator implements Comparator<DependencyConfig> {
    /**
     * Only FAVOR_OLD changes the order, putting newer entries first within a group; any other
     * value, null included, keeps oldest first, since FAVOR_OLD.equals(null) is false.
     */
    private BuildProfile.ConflictStratEnum strategy;
    
    public DependencyConfigComparator(BuildProfile.ConflictStratEnum strategy) {
        this.strategy = strategy;
    }
    @Override
    public int compare(DependencyConfig dc0, DependencyConfig dc1) {
        Long cs0 = dc0.getCodestationProjectId();
        Long cs1 = dc1.getCodestationProjectId();
        
        // if both are based on Codestation Projects
        if (cs0 != null && cs1 != null) {
            // compare first by project id (group them together)
            if (cs0.equals(cs1)) {
                // then by time
                long ct0 = dc0.getCreationTime();
                long ct1 = dc1.getCreationTime();
                if (ct0 < ct1) {
                    // With creation times 100 and 200 under FAVOR_OLD, the entry at 100 gets 1 and
                    // sorts after the entry at 200, so the oldest config ends up last.
                    if (BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy)) {
                        return 1;
                    }
                    else {
                        return -1;
                    }
                }
                else if (ct0 == ct1) {
                    return 0;
                }
                else {
                    if (BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy)) {
                        return -1;
                    }
                    else {
                        return 1;
                    }
                }
            }
            else {
                // Different projects whose names differ only in case are ordered by project id.
                int byName = dc0.getProjectName().compareToIgnoreCase(dc1.getProjectName());
                // Ties on name fall back to the id, so two distinct projects never compare as
                // equal; "Core" with id 5 and "core" with id 9 order 5 before 9.
                return byName != 0 ? byName : cs0.compareTo(cs1);
            }
        }
        
        // if only one is based on a Codestation Project
        if (cs0 == null && cs1 != null) {
            // At this point at least one id is null, and a config without a Codestation project
            // sorts before one that has it.
            return -1;
        }
        if (cs0 != null && cs1 == null) {
            return 1;
        }
        
        // if both are based on Anthill Projects
        Long pr0 = dc0.getProcessId();
        Long pr1 = dc1.getProcessId();
        
        // compare first by process id (group them together)
        if (pr0.equals(pr1)) {
            // then by time
            long ct0 = dc0.getCreationTime();
            long ct1 = dc1.getCreationTime();
            // Same time ordering as for Codestation projects, applied within one process id.
            if (ct0 < ct1) {
                if (BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy)) {
                    return 1;
                }
                else {
                    return -1;
                }
            }
            else if (ct0 == ct1) {
                return 0;
            }
            else {
                if (BuildProfile.ConflictStratEnum.FAVOR_OLD.equals(strategy)) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
        }
        else {
            int byName = dc0.getProjectName().compareToIgnoreCase(dc1.getProjectName());
            return byName != 0 ? byName : pr0.compareTo(pr1);
        }
    }
}
