/*
 * Compares a series of coverage reports, stored latest first, by building a name-to-group map for
 * each report and diffing only the first (latest) and last (earliest) maps. The diff yields three
 * sets: groups added, groups removed, and one delta for each name found in both. The constructor
 * then builds eight ranked lists from the common deltas: an increase list and a decrease list for
 * each of line, branch, method and complexity change. Each list keeps only strictly positive or
 * strictly negative values and is trimmed by retainTopTen. All state is filled once, during
 * construction, and the getters only read it.
 */
package com.torrotix.ubuild.reporting.coverage;

import com.torrotix.integration.origami.commons.util.CollectionUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores change information related to change in code coverage over time.
 */
public class CoverageTrendView {

    /**
     * Reports in the order given to the constructor. Index 0 and the last index are the two ends
     * that get compared; reports in between are only handed back by getReports and
     * getReportsForChart.
     */
    private final List<CoverageReport> reports =  new ArrayList<CoverageReport>();

    /**
     * groups added since earliest report
     */
    private final Set<CoverageGroup> addedGroups = new HashSet<CoverageGroup>();

    /**
     * groups removed since earliest report
     */
    private final Set<CoverageGroup> removedGroups = new HashSet<CoverageGroup>();

    /**
     * changes to coverage groups common to creation and latest reports
     */
    private final Set<CoverageGroupDelta> commonGroupDelta = new HashSet<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest increase in line coverage
     */
    private final List<CoverageGroupDelta> mostIncreasedLineDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest decrease in line coverage
     */
    private final List<CoverageGroupDelta> mostDecreasedLineDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest increase in method coverage
     */
    private final List<CoverageGroupDelta> mostIncreasedMethodDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest decrease in method coverage
     */
    private final List<CoverageGroupDelta> mostDecreasedMethodDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest increase in branch coverage
     */
    private final List<CoverageGroupDelta> mostIncreasedBranchDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest decrease in branch coverage
     */
    private final List<CoverageGroupDelta> mostDecreasedBranchDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest increase in complexity
     */
    private final List<CoverageGroupDelta> mostIncreasedComplexityDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * top 10 entries with the largest decrease in complexity
     */
    private final List<CoverageGroupDelta> mostDecreasedComplexityDelta = new ArrayList<CoverageGroupDelta>();

    /**
     * construct a CoverageTrendView based on two code coverage reports
     * @param latest the most recent report
     * @param creation the earliest report
     */
    CoverageTrendView(CoverageReport latest, CoverageReport creation) {
        // Latest must come first, because the array constructor treats index 0 as the newest
        // report and the last index as the oldest.
        this(new CoverageReport[] { latest, creation });
    }

    /**
     * construct a CoverageTrendView based on a series of code coverage reports
     * @param reports reports ordered from latest to earliest
     */
    CoverageTrendView(CoverageReport[] reports) {
        // Keeps the caller's order, so getReport and getReportSince read the two ends of this
        // list.
        this.reports.addAll(Arrays.asList(reports));

        // One map per report, in the same latest-first order. If a report holds two groups with
        // the same name, the later one in its array replaces the earlier in that map.
        List<Map<String, CoverageGroup>> reportMaps =
                new ArrayList<Map<String, CoverageGroup>>();
        for (CoverageReport r : reports) {
            Map<String, CoverageGroup> map =
                    new HashMap<String, CoverageGroup>();
            for ( CoverageGroup group : r.getCoverageGroupArray() ) {
                map.put(group.getName(), group);
            }
            reportMaps.add(map);
        }
        // An empty array fails here with IndexOutOfBoundsException. With a single report both
        // variables name the same map, so no group is added or removed and every group is paired
        // with itself.
        Map<String, CoverageGroup> reportMap = reportMaps.get(0);
        Map<String, CoverageGroup> sinceMap = reportMaps.get(reportMaps.size() - 1);

        // populate the set of added groups
        Set<String> addedGroupNames = new HashSet<String>();
        // Set difference by name. Example: latest {a,b,c} and earliest {b,c,d} give added {a},
        // removed {d} and common {b,c}.
        addedGroupNames.addAll(reportMap.keySet());
        addedGroupNames.removeAll(sinceMap.keySet());
        for (String groupName : addedGroupNames) {
            addedGroups.add(reportMap.get(groupName));
        }

        // populate the set of removed groups
        Set<String> removedGroupNames = new HashSet<String>();
        removedGroupNames.addAll(sinceMap.keySet());
        removedGroupNames.removeAll(reportMap.keySet());
        for (String groupName : removedGroupNames) {
            removedGroups.add(sinceMap.get(groupName));
        }

        // populate the set of common groups
        Set<String> commonGroupNames = new HashSet<String>();
        commonGroupNames.addAll(reportMap.keySet());
        commonGroupNames.retainAll(sinceMap.keySet());
        for (String groupName : commonGroupNames) {
            // The earliest report's group goes in as the first argument and the latest's as the
            // second. The increase and decrease lists below depend on the sign of the deltas built
            // from this order.
            CoverageGroup before = sinceMap.get(groupName);
            CoverageGroup after = reportMap.get(groupName);
            CoverageGroupDelta change = new CoverageGroupDelta(before, after);
            commonGroupDelta.add(change);
        }


        // setup the "most increase/decrease" coverage group lists

        initTopLineIncrease();
        initTopLineDecrease();

        initTopBranchIncrease();
        initTopBranchDecrease();

        initTopMethodIncrease();
        initTopMethodDecrease();

        initTopComplexityIncrease();
        initTopComplexityDecrease();
    }

    /**
     * Initialize data for the most increased line coverage report
     */
    protected void initTopLineIncrease() {
        // A non-empty list is taken to mean initialisation already happened.
        if (!mostIncreasedLineDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        // Copies the common deltas, in arbitrary hash-set order, into the list; filtering and
        // sorting happen in place afterwards.
        mostIncreasedLineDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostIncreasedLineDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getLinePercentageDelta();
            // Drops null and zero as well as negative values. An unchanged group therefore appears
            // in neither the increase list nor the decrease list.
            if (value == null || value <= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        // The comparator is reversed here and reversed again inside retainTopTen, so the sort runs
        // in the line comparator's own order.
        retainTopTen(mostIncreasedLineDelta, Collections.reverseOrder(new CoverageGroupLineDeltaComparator()));
    }

    /**
     * Initialize data for the most decreased line coverage report
     */
    protected void initTopLineDecrease() {
        if (!mostDecreasedLineDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        mostDecreasedLineDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostDecreasedLineDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getLinePercentageDelta();
            if (value == null || value >= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        // Passed unreversed, so retainTopTen sorts by the reverse of the line comparator, the
        // opposite order to the increase list.
        retainTopTen(mostDecreasedLineDelta, new CoverageGroupLineDeltaComparator());
    }

    /**
     * Initialize data for the most increased branch coverage report
     */
    protected void initTopBranchIncrease() {
        if (!mostIncreasedBranchDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        mostIncreasedBranchDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostIncreasedBranchDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            // Same filter-and-trim steps as the line lists, keyed on the branch percentage delta.
            Double value = delta.getBranchPercentageDelta();
            if (value == null || value <= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        retainTopTen(mostIncreasedBranchDelta, Collections.reverseOrder(new CoverageGroupBranchDeltaComparator()));
    }

    /**
     * Initialize data for the most decreased branch coverage report
     */
    protected void initTopBranchDecrease() {
        if (!mostDecreasedBranchDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        mostDecreasedBranchDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostDecreasedBranchDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getBranchPercentageDelta();
            if (value == null || value >= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        retainTopTen(mostDecreasedBranchDelta, new CoverageGroupBranchDeltaComparator());
    }

    /**
     * Initialize data for the most increased method coverage report
     */
    protected void initTopMethodIncrease() {
        if (!mostIncreasedMethodDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        mostIncreasedMethodDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostIncreasedMethodDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            // Same filter-and-trim steps as the line lists, keyed on the method percentage delta.
            Double value = delta.getMethodPercentageDelta();
            if (value == null || value <= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        retainTopTen(mostIncreasedMethodDelta, Collections.reverseOrder(new CoverageGroupMethodDeltaComparator()));
    }

    /**
     * Initialize data for the most decreased method coverage report
     */
    protected void initTopMethodDecrease() {
        if (!mostDecreasedMethodDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        mostDecreasedMethodDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostDecreasedMethodDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getMethodPercentageDelta();
            if (value == null || value >= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        retainTopTen(mostDecreasedMethodDelta, new CoverageGroupMethodDeltaComparator());
    }

    /**
     * Initialize data for the most increased complexity report
     */
    protected void initTopComplexityIncrease() {
        if (!mostIncreasedComplexityDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        mostIncreasedComplexityDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostIncreasedComplexityDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            // Keyed on the complexity delta rather than a percentage; zero and null are dropped as
            // before.
            Double value = delta.getComplexityDelta();
            if (value == null || value <= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        retainTopTen(mostIncreasedComplexityDelta, Collections.reverseOrder(new CoverageGroupComplexityDeltaComparator()));
    }

    /**
     * Initialize data for the most decreased complexity report
     */
    protected void initTopComplexityDecrease() {
        if (!mostDecreasedComplexityDelta.isEmpty()) {
            throw new IllegalStateException("Can not call init methods more than once");
        }
        mostDecreasedComplexityDelta.addAll(getCommonGroupChanges());

        ListIterator<CoverageGroupDelta> itr = mostDecreasedComplexityDelta.listIterator();
        while (itr.hasNext()) {
            CoverageGroupDelta delta = itr.next();
            Double value = delta.getComplexityDelta();
            if (value == null || value >= 0.0) {
                itr.remove();
            }
            else {
                continue;
            }
        }

        // Like the other decrease lists, the comparator is passed as is, so sorting runs in its
        // reverse order.
        retainTopTen(mostDecreasedComplexityDelta, new CoverageGroupComplexityDeltaComparator());
    }

    /**
     * Index 0 is the newest report.
     */
    public CoverageReport getReport() {
        return reports.get(0);
    }

    /**
     * The last element is the oldest report; with one report this is the same object as getReport.
     */
    public CoverageReport getReportSince() {
        return reports.get(reports.size() - 1);
    }

    /**
     * A new array in latest-first order, so changing the array does not change the stored list.
     */
    public CoverageReport[] getReports() {
        return reports.toArray(new CoverageReport[0]);
    }

    public List<CoverageReport> getReportsForChart() {
        // reverse a copy so the stored latest-first order stays intact
        List<CoverageReport> result = new ArrayList<CoverageReport>(reports);
        Collections.reverse(result);
        return result;
    }

    /**
     * Looks up the build life through the factory singleton, using the id held by the given
     * report. Any PersistenceException goes to the caller.
     */
    public BuildLife getBuildLifeForReport(CoverageReport report) throws PersistenceException {
        Long buildLifeId = Long.valueOf(report.getBuildLifeId());
        return BuildLifeFactory.getInstance().restore(buildLifeId);
    }

    /**
     * A read-only view backed by the live set; each init method copies from this view.
     */
    public Set<CoverageGroupDelta> getCommonGroupChanges() {
        return Collections.unmodifiableSet(commonGroupDelta);
    }

    public Set<CoverageGroup> getAddedGroups() {
        return Collections.unmodifiableSet(addedGroups);
    }

    public Set<CoverageGroup> getRemovedGroups() {
        return Collections.unmodifiableSet(removedGroups);
    }

    /**
     * Latest minus earliest, null if either value is null. Example: 80.0 now and 72.5 at the start
     * give 7.5.
     */
    public Double getLinePercentageChange() {
        if (getReport().getLinePercentage() != null && getReportSince().getLinePercentage() != null) {
            return getReport().getLinePercentage() - getReportSince().getLinePercentage();
        }
        else {
            return null;
        }
    }

    /**
     * Same latest-minus-earliest rule as the line change, using method percentages.
     */
    public Double getMethodPercentageChange() {
        if (getReport().getMethodPercentage() != null && getReportSince().getMethodPercentage() != null) {
            return getReport().getMethodPercentage() - getReportSince().getMethodPercentage();
        }
        else {
            return null;
        }
    }

    /**
     * Same latest-minus-earliest rule, using branch percentages.
     */
    public Double getBranchPercentageChange() {
        if (getReport().getBranchPercentage() != null && getReportSince().getBranchPercentage() != null) {
            return getReport().getBranchPercentage() - getReportSince().getBranchPercentage();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the stored list itself, not a copy or a read-only view.
     */
    public List<CoverageGroupDelta> getMostIncreasedLineCoverage() {
        return mostIncreasedLineDelta;
    }

    public List<CoverageGroupDelta> getMostDecreasedLineCoverage() {
        return mostDecreasedLineDelta;
    }

    public List<CoverageGroupDelta> getMostIncreasedMethodCoverage() {
        return mostIncreasedMethodDelta;
    }

    public List<CoverageGroupDelta> getMostDecreasedMethodCoverage() {
        return mostDecreasedMethodDelta;
    }

    public List<CoverageGroupDelta> getMostIncreasedBranchCoverage() {
        return mostIncreasedBranchDelta;
    }

    public List<CoverageGroupDelta> getMostDecreasedBranchCoverage() {
        return mostDecreasedBranchDelta;
    }

    public List<CoverageGroupDelta> getMostIncreasedComplexity() {
        return mostIncreasedComplexityDelta;
    }

    public List<CoverageGroupDelta> getMostDecreasedComplexity() {
        return mostDecreasedComplexityDelta;
    }

    /**
     * Sorts in place by the reverse of comp, so the elements comp ranks highest come first. The
     * list and comp then go to the collection helper, together with the tenth element as a
     * threshold.
     */
    protected <T> void retainTopTen(List<T> list, Comparator<? super T> comp) {
        Collections.sort(list, Collections.reverseOrder(comp));

        if (list.size() > 10) {
            // Runs only when more than ten elements remain. Lists of ten or fewer keep every
            // element, in sorted order. list.get(9) is the tenth element after sorting.
            CollectionUtil.retainAllGreaterOrEqual(list, comp, list.get(9));
        }
    }

}
