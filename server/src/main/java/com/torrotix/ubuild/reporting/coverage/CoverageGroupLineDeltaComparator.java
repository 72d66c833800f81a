package com.torrotix.ubuild.reporting.coverage;

import java.util.Comparator;

/**
 * Compares the line percentage deltas for two coverage groups.
 */
class CoverageGroupLineDeltaComparator implements Comparator<CoverageGroupDelta> {

    /**
     * Both deltas must be non-null. Unboxing a null throws NullPointerException.
     */
    @Override
    public int compare(CoverageGroupDelta first, CoverageGroupDelta second) {
        return Double.compare(first.getLinePercentageDelta(), second.getLinePercentageDelta());
    }
}
