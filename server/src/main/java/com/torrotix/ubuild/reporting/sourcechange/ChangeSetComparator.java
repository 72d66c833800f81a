package com.torrotix.ubuild.reporting.sourcechange;

import java.util.Comparator;

/**
 * Orders change sets by date, newest first; null sorts before any change set.
 */
public class ChangeSetComparator implements Comparator<ChangeSet> {

    @Override
    public int compare(ChangeSet cs1, ChangeSet cs2) {
        if (cs1 == cs2) {
            return 0;
        }
        else if (cs1 == null) {
            return -1;
        }
        else if (cs2 == null) {
            return 1;
        }
        
        // The result is negated so a later date compares as smaller and sorts ahead of an earlier
        // one.
        return -cs1.getDate().compareTo(cs2.getDate());
    }
}
