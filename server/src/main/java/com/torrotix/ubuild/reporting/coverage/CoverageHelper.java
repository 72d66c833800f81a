package com.torrotix.ubuild.reporting.coverage;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;

import java.util.List;

/**
 * Simple helper class to ease working with Coverage reports.
 */
public final class CoverageHelper {
    /**
     * Returns a list consisting of all known coverage reports for the
     * current buildlife.
     * <p>
     * If there is no current buildlife, null is returned.
     */
    public static List<CoverageReport> getForCurrentBuildLife() {
        // This stays null, not an empty list, when no buildlife is current, so callers must check
        // for null.
        List<CoverageReport> result = null;

        // Locate the current buildlife, if it doesn't exist, abort
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            result = buildLife.getCoverageReportList();
        }

        return result;
    }

    /**
     * Returns a list consisting of all known coverage reports for the given buildlife.
     * <p>
     * If the given buildlife is null, null is returned.
     */
    public static List<CoverageReport> getForBuildLife(BuildLife buildLife) {
        // A null buildlife gives null, not an empty list.
        List<CoverageReport> result = null;

        if (buildLife != null) {
            result = buildLife.getCoverageReportList();
        }

        return result;
    }
    
    /**
     * Only static helpers, so no instances.
     */
    private CoverageHelper() {
        super();
    }
}
