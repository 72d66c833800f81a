/*
 * Builds a CoverageTrendView for a named coverage report across a span of build lives, loading
 * each build life's report through CoverageReporting.getReportForName. The shorter overloads fill
 * in defaults: the current build life from BuildLifeLookup, then its previous build life as the
 * start point with no stamp pattern. The full overload requires the report on the target build
 * life and at least two reports across the span, and throws IllegalArgumentException otherwise.
 */
package com.torrotix.ubuild.reporting.coverage;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CoverageTrendHelper {

    public static CoverageTrendView getCoverageTrends(
            String coverageReportName) {
        return getCoverageTrends(BuildLifeLookup.getCurrent(), coverageReportName);
    }

    /**
     * Returns null rather than throwing when the build life has no previous build life.
     */
    public static CoverageTrendView getCoverageTrends(BuildLife buildLife,
            String coverageReportName) {
        CoverageTrendView view = null;

        BuildLife since = (BuildLife) buildLife.getPrevBuildLife();
        if (since != null) {
            view = getCoverageTrends(buildLife, since, coverageReportName, null);
        }

        return view;
    }

    public static CoverageTrendView getCoverageTrends(BuildLife buildLife,
            BuildLife since,
            String coverageReportName,
            String stampPattern) {

        CoverageTrendView view = null;

        CoverageReport report = getReportForName(
                buildLife, coverageReportName);

        if (report == null) {
            throw new IllegalArgumentException("Report with name '"
                    + coverageReportName + "' does not "
                    + "exist on build life " + buildLife.getId());
        }

        // Build lives without the report are skipped, so gaps in the span shorten the trend rather
        // than failing it.
        BuildLife[] buildLives = getBuildLivesSince(buildLife, since, stampPattern);
        List<CoverageReport> reportList = new ArrayList<CoverageReport>();
        for (int b = 0; b < buildLives.length; b++) {
            CoverageReport curReport = getReportForName(
                    buildLives[b], coverageReportName);
            if (curReport != null) {
                reportList.add(curReport);
            }
        }
        
        // A trend needs at least two points, so zero or one report is rejected.
        if (reportList.size() > 1) {
            CoverageReport[] reports = new CoverageReport[reportList.size()];
            reportList.toArray(reports);

            view = new CoverageTrendView(reports);
        }
        else {
            throw new IllegalArgumentException(
                    "Not enough coverage reports were found with name '"
                    + coverageReportName + "' between build life "
                    + buildLife.getId() + " and " + since.getId());
        }
        
        return view;
    }
    
    private static CoverageReport getReportForName(BuildLife buildLife,
            String coverageReportName) {
        CoverageReport report = null;

        CoverageReporting reporting = new CoverageReporting();
        report = reporting.getReportForName(buildLife, coverageReportName);

        return report;
    }

    /**
     * Puts since at the front of the lookup's list and then reverses it, so since ends up last;
     * lookup results [A, B] become [since, A, B] and then [B, A, since].
     */
    private static BuildLife[] getBuildLivesSince(BuildLife buildLife,
            BuildLife since, String stampPattern) {
        List<BuildLife> buildLifeList = new ArrayList<BuildLife>();
        Collections.addAll(buildLifeList, BuildLifeLookup
                .getBuildLivesSinceWithStamp(buildLife, since, stampPattern));
        buildLifeList.add(0, since);
        Collections.reverse(buildLifeList);

        BuildLife[] result = new BuildLife[buildLifeList.size()];
        buildLifeList.toArray(result);
        return result;
    }

    private CoverageTrendHelper() {
    }
}
