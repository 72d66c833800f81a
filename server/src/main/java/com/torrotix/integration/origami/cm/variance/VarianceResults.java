package com.torrotix.integration.origami.cm.variance;

/**
 * The outcome of a {@link VarianceResultsBuilder}.
 */
public class VarianceResults {
    private final Entry rootEntry;

    VarianceResults(Entry rootEntry) {
        this.rootEntry = rootEntry;
    }

    /**
     * The tree of differences, or null when the two trees do not differ.
     */
    public Entry getRootEntry() {
        return rootEntry;
    }
}
