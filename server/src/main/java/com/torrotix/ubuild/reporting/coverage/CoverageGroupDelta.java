/*
 * Records two versions of a coverage group and the after-minus-before difference for each of four
 * metrics. Every difference is computed once in the constructor and never changes. A difference is
 * null when either side lacks that metric. The package's comparators sort deltas by these values.
 */
package com.torrotix.ubuild.reporting.coverage;

/**
 * Contains the delta information between two coverage groups.
 */
public class CoverageGroupDelta {

    private final CoverageGroup before;
    private final CoverageGroup after;
    private final Double linePercentageDelta;
    private final Double methodPercentageDelta;
    private final Double branchPercentageDelta;
    private final Double complexityDelta;

    /**
     * Both groups must be non-null, or the getter calls throw NullPointerException. For example, a
     * line percentage of 80.0 before and 85.5 after gives 5.5, and a drop gives a negative value.
     */
    public CoverageGroupDelta(final CoverageGroup before, final CoverageGroup after) {
        this.before = before;
        this.after = after;
        // Each metric is checked on its own. A missing line value nulls only the line delta and
        // leaves the others computed.
        if (after.getLinePercentage() != null && before.getLinePercentage() != null) {
            this.linePercentageDelta = after.getLinePercentage() - before.getLinePercentage();
        }
        else {
            this.linePercentageDelta = null;
        }
        // A positive complexity delta means complexity rose from before to after.
        if (after.getComplexity() != null && before.getComplexity() != null) {
            this.complexityDelta = after.getComplexity() - before.getComplexity();
        }
        else {
            this.complexityDelta = null;
        }
        if (after.getMethodPercentage() != null && before.getMethodPercentage() != null) {
            this.methodPercentageDelta = after.getMethodPercentage() - before.getMethodPercentage();
        }
        else {
            this.methodPercentageDelta = null;
        }
        if (after.getBranchPercentage() != null && before.getBranchPercentage() != null) {
            this.branchPercentageDelta = after.getBranchPercentage() - before.getBranchPercentage();
        }
        else {
            this.branchPercentageDelta = null;
        }
    }

    /**
     * The name comes from the after group. Whether the before group carries the same name is not
     * checked here.
     */
    public String getName() {
        return this.getAfter().getName();
    }

    public CoverageGroup getBefore() {
        return this.before;
    }

    public CoverageGroup getAfter() {
        return this.after;
    }

    public Double getComplexityDelta() {
        return complexityDelta;
    }

    public Double getLinePercentageDelta() {
        return linePercentageDelta;
    }

    public Double getMethodPercentageDelta() {
        return methodPercentageDelta;
    }

    public Double getBranchPercentageDelta() {
        return branchPercentageDelta;
    }
}
