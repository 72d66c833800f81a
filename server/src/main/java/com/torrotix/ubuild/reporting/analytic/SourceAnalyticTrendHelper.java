/*
 * Entry points that turn a range of build lives into a SourceAnalyticTrend. The three-argument
 * forms pass a null stamp pattern, the static forms create a fresh helper per call, and all of
 * them end in getTrendSince. That method fetches the build lives through BuildLifeLookup with the
 * stamp pattern, fills a new trend, and rethrows the checked PersistenceException as
 * PersistenceRuntimeException so callers need not declare it.
 */
package com.torrotix.ubuild.reporting.analytic;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;

public class SourceAnalyticTrendHelper {

    public static SourceAnalyticTrend trendSince(BuildLife buildLife, BuildLife since, String reportName) {
    	return trendSince(buildLife, since, reportName, null);
    }

    public static SourceAnalyticTrend trendSince(BuildLife buildLife, BuildLife since, String reportName, String stampPattern) {
        return new SourceAnalyticTrendHelper().getTrendSince(buildLife, since, reportName, stampPattern);
    }

    public SourceAnalyticTrend getTrendSince(BuildLife buildLife, BuildLife since, String reportName) {
    	return getTrendSince(buildLife, since, reportName, null);
    }
    
    public SourceAnalyticTrend getTrendSince(BuildLife buildLife, BuildLife since, String reportName, String stampPattern) {
    	BuildLife[] buildLifeArray = BuildLifeLookup.getBuildLivesSinceInclusiveWithStamp(buildLife, since, stampPattern);
        SourceAnalyticTrend trend = new SourceAnalyticTrend();
        try {
            // Returns only after setBuildLives has filled every part of the trend.
            trend.setBuildLives(buildLifeArray, reportName);
            return trend;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

}
