/*
 * Collects the reports of the build life that BuildLifeLookup.getCurrent returns and wraps each
 * one in its script-facing wrapper. The four getters work the same way. Each call looks up the
 * build life again, queries its source again and fills a new ArrayList. Nothing is cached, so
 * changing a returned list leaves the reporting data untouched.
 */
package com.torrotix.ubuild.scripting.reporting;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueReportingFactory;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.DependencyHelper;
import com.torrotix.ubuild.scripting.wrappers.DependencyChangeWrapper;
import com.torrotix.ubuild.scripting.wrappers.IssueWrapper;
import com.torrotix.ubuild.scripting.wrappers.SourceAnalyticReportWrapper;
import com.torrotix.ubuild.scripting.wrappers.TestReportWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposed to notification scripts as "reports": the reports of the current build life. Each
 * method gives an empty list when there is no current build life.
 */
public class ScriptReportAccess {

    public List<TestReportWrapper> getTestReports() {
        List<TestReportWrapper> result = new ArrayList<TestReportWrapper>();
        // Looked up again on every call, so each list reflects whichever build life is current at
        // that moment.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            // A new TestReporting is created per call. Its reports are wrapped one to one, in the
            // order it returns them.
            for (TestReport report : new TestReporting().getReportsOnBuildLife(buildLife)) {
                result.add(new TestReportWrapper(report));
            }
        }
        return result;
    }

    public List<SourceAnalyticReportWrapper> getSourceAnalyticReports() {
        List<SourceAnalyticReportWrapper> result = new ArrayList<SourceAnalyticReportWrapper>();
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            // A new SourceAnalyticReporting is created per call, as for test reports, and its
            // reports keep their returned order.
            for (SourceAnalyticReport report : new SourceAnalyticReporting().getReportsOnBuildLife(buildLife)) {
                result.add(new SourceAnalyticReportWrapper(report));
            }
        }
        return result;
    }

    public List<IssueWrapper> getIssues() {
        List<IssueWrapper> result = new ArrayList<IssueWrapper>();
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            // Issues come from the shared IssueReportingFactory instance rather than from a newly
            // created reporting object.
            for (Issue issue : IssueReportingFactory.getInstance().getIssuesForBuildLife(buildLife)) {
                result.add(new IssueWrapper(issue));
            }
        }
        return result;
    }

    public List<DependencyChangeWrapper> getDependencyChanges() {
        List<DependencyChangeWrapper> result = new ArrayList<DependencyChangeWrapper>();
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            // Each change from DependencyHelper is wrapped in turn, so the list keeps the helper's
            // order.
            for (DependencyHelper.DependencyChange change : DependencyHelper.getDependencyChanges(buildLife)) {
                result.add(new DependencyChangeWrapper(change));
            }
        }
        return result;
    }
}
