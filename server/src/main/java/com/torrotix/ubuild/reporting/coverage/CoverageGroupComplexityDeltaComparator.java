package com.torrotix.ubuild.reporting.coverage;

import java.util.Comparator;

/**
 * Compares the complexity deltas for two coverage groups.
 */
class CoverageGroupComplexityDeltaComparator implements Comparator<CoverageGroupDelta> {

    /**
     * Both deltas must be non-null. Unboxing a null throws NullPointerException.
     */
    @Override
    public int compare(final CoverageGroupDelta first, final CoverageGroupDelta second) {
        return Double.compare(first.getComplexityDelta(), second.getComplexityDelta());
    }
}
