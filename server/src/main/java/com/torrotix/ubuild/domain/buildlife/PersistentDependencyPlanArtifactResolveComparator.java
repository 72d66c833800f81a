/*
 * Orders dependency plan resolves by build life, then by artifact set name, then by directory,
 * comparing the two names case-insensitively. PersistentDependencyPlan uses it to sort its skip
 * and transfer lists. A null resolve sorts first.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

public class PersistentDependencyPlanArtifactResolveComparator implements Comparator<PersistentDependencyPlanArtifactResolve> {
    @Override
    public int compare(PersistentDependencyPlanArtifactResolve pdpar1, PersistentDependencyPlanArtifactResolve pdpar2) {
        if (pdpar1 == pdpar2) {
            return 0;
        }
        // A null resolve sorts before any non-null one, and the same reference compares equal.
        if (pdpar1 == null) {
            return -1;
        }
        if (pdpar2 == null) {
            return 1;
        }
        
        // Build life
        int result = ObjectUtil.compare(pdpar1.getLife(), pdpar2.getLife());
        // Set names are compared only when the build lives tie.
        if (result == 0) {
            // Artifact set name
            result = StringUtil.compareIgnoreCase(pdpar1.getSet().getName(), pdpar2.getSet().getName());
            // Directories break the final tie, so two resolves equal here count as the same
            // position in the order.
            if (result == 0) {
                // Directory name
                result = StringUtil.compareIgnoreCase(pdpar1.getDirectory(), pdpar2.getDirectory());
            }
        }
        
        return result;
    }

}
