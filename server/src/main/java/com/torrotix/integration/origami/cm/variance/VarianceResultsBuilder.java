package com.torrotix.integration.origami.cm.variance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Computes the variance of one tree against another. Children and attributes are paired by name.
 * The result holds only what differs: an attribute whose value differs is CHANGED and carries the
 * new value, an entry only in the new tree is ADDED and one only in the old tree is REMOVED, each
 * with its whole subtree, and every node above a difference is CHANGED.
 */
public class VarianceResultsBuilder {
    private final Entry from;
    private final Entry to;

    public VarianceResultsBuilder(Entry from, Entry to) {
        this.from = from;
        this.to = to;
    }

    public VarianceResults build() {
        return new VarianceResults(diff(from, to));
    }

    /**
     * Returns null when the two entries and their subtrees do not differ.
     */
    private Entry diff(Entry from, Entry to) {
        Entry result = new Entry(to.name, to.value, "CHANGED");
        diff(from.attributes, to.attributes, result.attributes);
        diff(from.children, to.children, result.children);
        boolean same = result.attributes.isEmpty() && result.children.isEmpty()
            && Objects.equals(from.value, to.value);
        return same ? null : result;
    }

    private void diff(List<Entry> from, List<Entry> to, List<Entry> result) {
        List<Entry> rest = new ArrayList<Entry>(to);
        for (Entry fromEntry : from) {
            Entry toEntry = Entry.take(rest, fromEntry.name);
            Entry variance = toEntry == null ? fromEntry.copy("REMOVED") : diff(fromEntry, toEntry);
            if (variance != null) {
                result.add(variance);
            }
        }
        for (Entry added : rest) {
            result.add(added.copy("ADDED"));
        }
    }
}
