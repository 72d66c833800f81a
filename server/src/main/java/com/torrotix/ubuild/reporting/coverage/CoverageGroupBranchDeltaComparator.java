package com.torrotix.ubuild.reporting.coverage;

import java.util.Comparator;

/**
 * Compares the branch percentage deltas for two coverage groups.
 */
class CoverageGroupBranchDeltaComparator implements Comparator<CoverageGroupDelta> {

    /**
     * Both deltas must be non-null. Unboxing a null throws NullPointerException.
     */
    @Override
    public int compare(CoverageGroupDelta first, CoverageGroupDelta second) {
        return first.getBranchPercentageDelta().compareTo(second.getBranchPercentageDelta());
    }
}
