/*
 * Sorts a list in place by the filter's sort column, comparing values fetched through named
 * getters with GlobalizationComparator, and then reverses the list when the direction is DESC.
 */
package com.torrotix.ubuild.domain.query;

import com.torrotix.ubuild.domain.util.GlobalizationComparator;

import java.util.Collections;
import java.util.List;

public class QueryResultsSorter {

    public static <T> void sort(List<T> list, QueryFilter queryFilter) {        
        // An empty list is left untouched.
        if (!list.isEmpty()) {
            GlobalizationComparator comparator;
            switch (queryFilter.getSortColumn()) {
                case ACTUAL_NAME:
                    comparator = new GlobalizationComparator("getActualName");
                    break;
                case DESCRIPTION:
                    comparator = new GlobalizationComparator("getDescription");
                    break;
                // Every column other than ACTUAL_NAME and DESCRIPTION, for example EMAIL or
                // INACTIVE, falls back to comparing by getName.
                default:
                    comparator = new GlobalizationComparator("getName");
                    break;
            }
            Collections.sort(list, comparator);
            if (queryFilter.getSortTypeFilter().equals(QueryFilter.SortTypeFilter.DESC)) {
                Collections.reverse(list);
            }
        }
    }
}
