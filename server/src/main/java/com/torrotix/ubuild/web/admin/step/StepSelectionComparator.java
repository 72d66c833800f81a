/*
 * Orders step selections alphabetically by display name, ignoring case, so names that differ only
 * in case compare as equal.
 */
package com.torrotix.ubuild.web.admin.step;

import java.util.Comparator;

public class StepSelectionComparator
        implements Comparator<StepSelection> {

    @Override
    public int compare(StepSelection selection1, StepSelection selection2) {
        return selection1.getSelectionName().compareToIgnoreCase(selection2.getSelectionName());
    }

}
