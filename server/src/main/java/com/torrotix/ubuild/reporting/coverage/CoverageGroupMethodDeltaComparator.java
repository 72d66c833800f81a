package com.torrotix.ubuild.reporting.coverage;

import java.util.Comparator;

/**
 * Compares the method percentage deltas for two coverage groups.
 */
class CoverageGroupMethodDeltaComparator implements Comparator<CoverageGroupDelta> {

    /**
     * Both deltas must be non-null. Unboxing a null throws NullPointerException.
     */
    @Override
    public int compare(final CoverageGroupDelta first, final CoverageGroupDelta second) {
        return Double.compare(first.getMethodPercentageDelta(), second.getMethodPercentageDelta());
    }
}
