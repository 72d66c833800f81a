/*
 * Orders dependency plan resolves first by the Codestation project name of their build lives,
 * case-insensitively. Ties are broken by build life, then by artifact set name, then by directory.
 * A null resolve sorts first.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

public class PersistentDependencyPlanArtifactResolveNameComparator implements Comparator<PersistentDependencyPlanArtifactResolve> {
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
        
        // Project name
        int result = StringUtil.compareIgnoreCase(pdpar1.getLife().getCodestationProject().getName(), 
                                                  pdpar2.getLife().getCodestationProject().getName());
        
        // Ignoring case puts project "alpha" before "Beta", whereas a plain String compare would
        // put "Beta" first because 'B' precedes 'a'.
        if (result == 0) {
            // Build life
            result = ObjectUtil.compare(pdpar1.getLife(), pdpar2.getLife());
            // Set names are compared only when both project and build life tie.
            if (result == 0) {
                // Artifact set name
                result = StringUtil.compareIgnoreCase(pdpar1.getSet().getName(), pdpar2.getSet().getName());
                // Directory names break the final tie, also ignoring case.
                if (result == 0) {
                    // Directory name
                    result = StringUtil.compareIgnoreCase(pdpar1.getDirectory(), pdpar2.getDirectory());
                }
            }
        }
        
        return result;
    }

}
