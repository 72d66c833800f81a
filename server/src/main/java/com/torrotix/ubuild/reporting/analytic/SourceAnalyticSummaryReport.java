/*
 * Counterpart of SourceAnalyticReport that collects SourceAnalyticSummary entries instead of
 * individual findings, with the same identity fields and the same add and replace rules for its
 * list.
 */
package com.torrotix.ubuild.reporting.analytic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SourceAnalyticSummaryReport {
    final String reportName;
    final String reportId;
    final String buildLifeId;
    String type;
    String urlLink;
    List<SourceAnalyticSummary> summaries = new ArrayList<SourceAnalyticSummary>();

    public SourceAnalyticSummaryReport(String type, String id, String name, String buildLifeId, String urlLink) {
        this.type = type;
        this.reportId = id;
        this.reportName = name;
        this.buildLifeId = buildLifeId;
        this.urlLink = urlLink;
    }

    /**
     * @return the id
     */
    public String getId() {
        return reportId;
    }
    
    /**
     * @return the reportName
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the urlLink
     */
    public String getUrlLink() {
        return urlLink;
    }

    /**
     * @return the buildLifeId
     */
    public String getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * @return the summaries
     */
    public SourceAnalyticSummary[] getSummaries() {
        // Returns a fresh array on each call, so the internal list cannot be altered through it.
        return summaries.toArray(new SourceAnalyticSummary[summaries.size()]);
    }

    public long getSummaryCount() {
        return summaries.size();
    }
    
    public void addSummary(SourceAnalyticSummary finding) {
        // Nulls are skipped and, since SourceAnalyticSummary does not override equals, only the
        // very same instance counts as already present.
        if (finding != null && !summaries.contains(finding)) {
            summaries.add(finding);
        }
    }
    
    /**
     * Replaces the whole list with the given entries, without the null and duplicate checks of
     * addSummary.
     */
    void setSummaries(Collection<SourceAnalyticSummary> summaries) {
        this.summaries.clear();
        this.summaries.addAll(summaries);
    }
}
