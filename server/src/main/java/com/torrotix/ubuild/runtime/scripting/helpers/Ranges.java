package com.torrotix.ubuild.runtime.scripting.helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*******************************************************************************
 * Operate on lists of ranges.
 ******************************************************************************/
final class Ranges {
    /***************************************************************************
     * Clips a list of ranges so they are at or within the limit of another
     * range.
     * 
     * @param ranges original list of ranges
     * @param clip range used for clipping the original ranges
     * @return a new list of the intersections of the original ranges with the
     *         clip range, or an empty list
     **************************************************************************/
    public static List<Range> clip(List<Range> ranges, Range clip) {
        // The result is always a new list, so the caller's list is never changed. Ranges that miss
        // the clip are dropped, and an empty input gives an empty list.
        List<Range> result = new ArrayList<Range>();
        for (Iterator<Range> i = ranges.iterator(); i.hasNext();) {
            Range r = i.next();
            // Overlap is tested first so intersect is only called on ranges that share some part
            // with the clip.
            if (r.overlaps(clip)) {
                r = r.intersect(clip);
                result.add(r);
            }
        }

        return result;
    }

    /***************************************************************************
     * @param element value to test
     * @return true if element is in one or more of the ranges
     **************************************************************************/
    public static boolean contains(List<Range> ranges, Comparable element) {
        // An empty list gives false; the loop stops at the first range that contains the element.
        boolean result = false;

        for (Iterator<Range> i = ranges.iterator(); i.hasNext();) {
            Range r = i.next();
            if (r.contains(element)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /***************************************************************************
     * Combine consecutive ranges that overlap.
     * 
     * @param ranges unnormalized list of ranges
     * @return list of merged ranges
     **************************************************************************/
    public static List<Range> mergeAdjacent(List<Range> ranges) {
        // Only neighbours are compared, so overlapping ranges merge only when they arrive next to
        // each other. For example [1-3],[2-5],[8-9] gives [1-5],[8-9], but [1-3],[8-9],[2-5] stays
        // as three ranges.
        List<Range> result = new ArrayList<Range>();

        Iterator<Range> i = ranges.iterator();
        if (i.hasNext()) {
            Range r = i.next();
            while (i.hasNext()) {
                Range r2 = i.next();
                if (r.overlaps(r2)) {
                    // The merged range becomes the current one, so a run of overlapping ranges
                    // collapses into a single entry.
                    r = r.union(r2);
                    r2 = null;
                } else {
                    result.add(r);
                    r = r2;
                }
            }
            // The last current range is never added inside the loop, so it is added here. An empty
            // input skips this and returns an empty list.
            result.add(r);
        }

        return result;
    }

    private Ranges() {
        // private - cannot be instantiated
    }
}
