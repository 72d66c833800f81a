/*
 * Orders build life workflow case summaries by build life id, ascending or descending as chosen at
 * construction, and handles null summaries before any id is read.
 */
package com.torrotix.ubuild.dashboard;

import java.util.Comparator;

public class BuildLifeWorkflowCaseSummaryBuildLifeComparator 
    implements Comparator<BuildLifeWorkflowCaseSummary> {

    boolean reverseSort = false;

    /**
     * @param reverseSort false - ascending, true - descending
     */
    public BuildLifeWorkflowCaseSummaryBuildLifeComparator(boolean reverseSort) {
        this.reverseSort = reverseSort;
    }
    
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(BuildLifeWorkflowCaseSummary summary1, BuildLifeWorkflowCaseSummary summary2) {
        // Null summaries sort first even when reverseSort is set, because these checks return
        // before the sign flip below.
        if (summary1 == null && summary2 == null) {
            return 0;
        }
        if (summary1 == null) {
            return -1;
        }
        if (summary2 == null) {
            return 1;
        }
        
        Long bl1 = summary1.getBuildLifeId();
        Long bl2 = summary2.getBuildLifeId();

        // Negating flips the order: ids 3 and 7 give -1 ascending and 1 descending.
        return ((this.reverseSort) ? -1 : 1) * bl1.compareTo(bl2);
    }
}
