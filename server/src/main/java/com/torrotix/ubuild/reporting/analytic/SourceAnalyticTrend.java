/*
 * Builds a trend over a sequence of build lives for one named analytic report. setBuildLives must
 * run first and fills all state in three passes. It keeps the first matching report of each build
 * life together with a severity view, computes file deltas between each report and the one before
 * it, and credits each change set to its repository user. The query methods then read this state,
 * and most of them throw IllegalStateException before setBuildLives has run.
 */
package com.torrotix.ubuild.reporting.analytic;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the analytic reports of a series of build lives, with severity
 * counts per report, file deltas between consecutive reports and per-user
 * views of the change sets behind those deltas.
 */
public class SourceAnalyticTrend {

    /**
     * Only the build lives that had a matching report, in input order, so this list and reports
     * stay index-aligned.
     */
    private List<BuildLife> buildLives;
    private List<SourceAnalyticReport> reports;
    private Map<BuildLife, SourceAnalyticReport> bl2reportMap;
    private Map<SourceAnalyticReport, SourceAnalyticSeverityView> report2severityViewMap;
    private Map<String, SourceAnalyticUserView> user2userViewMap;
    /**
     * Has no entry for the first report, which has no predecessor to compare against.
     */
    private Map<SourceAnalyticReport, SourceAnalyticFileDeltaView[]> report2fileDeltaViewsMap;

    public SourceAnalyticTrend() {
    }

    /**
     * Calling this again discards all earlier state, because every map and list is recreated.
     */
    public void setBuildLives(BuildLife[] buildLifeArray, String reportName) throws PersistenceException {
        buildLives = new ArrayList<BuildLife>();
        reports = new ArrayList<SourceAnalyticReport>();
        bl2reportMap = new HashMap<BuildLife, SourceAnalyticReport>();
        report2severityViewMap = new HashMap<SourceAnalyticReport, SourceAnalyticSeverityView>();
        
        // REPORTS and BUILD LIVES BY SEVERITY
        for (BuildLife buildLife : buildLifeArray) {
            SourceAnalyticReporting reporting = new SourceAnalyticReporting();   
            // Only the first report of the given name is used; a build life without one is dropped
            // from every later pass.
            List<SourceAnalyticReport> reportOnBuildLife = reporting.getReportOnBuildLife(buildLife, reportName);
            if (!reportOnBuildLife.isEmpty()) {
                SourceAnalyticReport report = reportOnBuildLife.get(0);
                reports.add(report);
                bl2reportMap.put(buildLife, report);
                SourceAnalyticSeverityView severityView = new SourceAnalyticSeverityView();
                severityView.setReport(report);
                report2severityViewMap.put(report, severityView);
                buildLives.add(buildLife);
            }
        }

        // FILE DELTA VIEWS
        report2fileDeltaViewsMap = new HashMap<SourceAnalyticReport, SourceAnalyticFileDeltaView[]>();
        // Pairs each report with its predecessor in input order: with reports r0, r1 and r2 this
        // stores deltas for r2 against r1 and for r1 against r0, and nothing for r0.
        for (int i=reports.size()-1; i>0; i--) {
            SourceAnalyticReport report = reports.get(i);
            SourceAnalyticReport previousReport = reports.get(i-1);
            report2fileDeltaViewsMap.put(report, SourceAnalyticFileDeltaView.getDeltas(previousReport, report));
        }

        // CHANGE SET RESULTS
        user2userViewMap = new HashMap<String, SourceAnalyticUserView>();
        for (int i=reports.size()-1; i>0; i--) {
            SourceAnalyticReport report = reports.get(i);
            SourceAnalyticReport previousReport = reports.get(i-1);
            // The build life is restored through BuildLifeFactory from the report's id, which must
            // parse as a long or Long.valueOf throws NumberFormatException.
            Long buildLifeId = Long.valueOf(report.getBuildLifeId());
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
            SourceChange[] changeSets = buildLife.getChangeSetArray();

            // All change sets of one user, across all build lives, accumulate in a single view
            // keyed by repository user name.
            for (SourceChange changeSet : changeSets) {
                String username = changeSet.getChangeSet().getRepositoryUser().getRepositoryUserName();
                SourceAnalyticUserView userView = user2userViewMap.get(username);
                if (userView == null) {
                    userView = new SourceAnalyticUserView(username);
                    user2userViewMap.put(username, userView);
                }
                // The file delta lookup always finds an entry here, because i is at least 1 and
                // the delta pass stored a value for every such report.
                userView.addChangeSet(changeSet, previousReport, report, report2fileDeltaViewsMap.get(report));
            }
        }
    }

    /**
     * Determines whether all the given change sets were made by the same user.
     */
    private boolean isSingleUserChanges(SourceChange[] changeSets) {
        boolean isSingleUser = true;
        String username = null;
        for(SourceChange changeSet: changeSets) {
            String tmpUsername = changeSet.getChangeSet().getRepositoryUser().getRepositoryUserName();
            if (username != null && !username.equals(tmpUsername)) {
                isSingleUser = false;
                break;
            }
            username = tmpUsername;
        }
        return isSingleUser;
    }

    public SourceAnalyticReport[] getReports() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        return reports.toArray(new SourceAnalyticReport[reports.size()]);
    }
    
    /**
     * Returns the internal list itself without the state check, so it is null before
     * setBuildLives, and changes made by the caller alter this trend.
     */
    public List<SourceAnalyticReport> getReportsForChart() {
    	return reports;
    }

    /**
     * Reloads the build life from persistence on each call rather than using the in-memory map.
     */
    public BuildLife getBuildLifeForReport(SourceAnalyticReport report) throws PersistenceException {
        Long buildLifeId = Long.valueOf(report.getBuildLifeId());
        return BuildLifeFactory.getInstance().restore(buildLifeId);
    }

    public BuildLife[] getBuildLives() {
        if (buildLives == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        return buildLives.toArray(new BuildLife[buildLives.size()]);
    }

    public SourceAnalyticReport getReportForBuildLife(BuildLife buildLife) {
        if (bl2reportMap == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        return bl2reportMap.get(buildLife);
    }

    public SourceAnalyticSeverityView getSeverityViewForReport(SourceAnalyticReport report) {
        if (report2severityViewMap == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        return report2severityViewMap.get(report);
    }
    
    /**
     * The last report in input order, or null if no build life had a matching report.
     */
    public SourceAnalyticReport getReport() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        if (reports.size() > 0) {
        	return reports.get(reports.size()-1);
        }
        return null;
    }

    /**
     * The first report in input order, the counterpart of getReport, or null when there are no
     * reports.
     */
    public SourceAnalyticReport getSinceReport() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        if (reports.size() > 0) {
            return reports.get(0);
        }
        return null;
    }
    
    public int getReportCount() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        return reports.size();
    }
    
    /**
     * For example, reports with 10 and 20 findings give 15.0; with no reports the division is 0/0
     * and yields NaN.
     */
    public double getAverageFindingsPerReport() {
        if (reports == null) {
            throw new IllegalStateException("Build lives must be set");
        }
        double findingCount = 0;
        double reportCount = 0;
        for (SourceAnalyticReport report : reports) {
            findingCount += report.getFindingCount();
            reportCount++;
        }
        
        return findingCount/reportCount;
    }
    
    /**
     * Sorted ascending by files changed causing analytic changes, so the user with the fewest such
     * files comes first; a new list is returned on each call.
     */
    public List<SourceAnalyticUserView> getUserRatings() {
        ArrayList<SourceAnalyticUserView> userViewList = new ArrayList<SourceAnalyticUserView>();
        userViewList.addAll(user2userViewMap.values());

        Collections.sort(userViewList, new Comparator<SourceAnalyticUserView>() {
            public int compare(SourceAnalyticUserView o1, SourceAnalyticUserView o2) {
                return o1.getFilesChangedCausingAnalyticsChanges() - o2.getFilesChangedCausingAnalyticsChanges();
            }
        });
        return userViewList;
    }
    
    /**
     * The union of every report's severities in first-seen order; within each report they follow
     * that report's least-to-most-frequent order.
     */
    public List<String> getAllSeverities() {
        List<String> severityList = new ArrayList<String>();
        for (SourceAnalyticReport report : getReports()) {
            SourceAnalyticSeverityView severityView = getSeverityViewForReport(report);
            for (String severity: severityView.getSeverities()) {
                if (!severityList.contains(severity)) {
                    severityList.add(severity);
                }
            }
        }
        return severityList;
    }
    
    /**
     * One entry per report in report order, with 0 where the report has no finding of that
     * severity, so the list lines up with getReports.
     */
    public List<Integer> getCountsBySeverity(String severity) {
        List<Integer> counts = new ArrayList<Integer>();
        for (SourceAnalyticReport report : getReports()) {
            SourceAnalyticSeverityView severityView = getSeverityViewForReport(report);
            Integer count = severityView.getSeverityCount(severity);
            counts.add(count == null ? 0 : count);
        }
        return counts;
    }
}
