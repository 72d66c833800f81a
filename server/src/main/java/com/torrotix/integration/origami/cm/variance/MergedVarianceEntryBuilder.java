package com.torrotix.integration.origami.cm.variance;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a variance tree from {@link VarianceResultsBuilder} over the tree it was computed from.
 * The result is the whole tree: entries the variance names take its varianceType and value,
 * the others keep their own, and the ADDED entries are appended.
 */
public class MergedVarianceEntryBuilder {
    private final Entry original;
    private final Entry diff;

    public MergedVarianceEntryBuilder(Entry original, Entry diff) {
        this.original = original;
        this.diff = diff;
    }

    public Entry build() {
        return merge(original, diff);
    }

    private Entry merge(Entry original, Entry diff) {
        Entry result = new Entry(original.name, diff.value, diff.varianceType);
        merge(original.attributes, diff.attributes, result.attributes);
        merge(original.children, diff.children, result.children);
        return result;
    }

    private void merge(List<Entry> original, List<Entry> diff, List<Entry> result) {
        List<Entry> rest = new ArrayList<Entry>(diff);
        for (Entry originalEntry : original) {
            Entry diffEntry = Entry.take(rest, originalEntry.name);
            result.add(diffEntry == null ? originalEntry : merge(originalEntry, diffEntry));
        }
        result.addAll(rest);
    }
}
