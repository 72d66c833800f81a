/*
 * Holds one pre-aggregated line of a summary report: a finding name with its count, severity,
 * description and link.
 */
package com.torrotix.ubuild.reporting.analytic;

public class SourceAnalyticSummary {
    String name;
    int count;
    String findingUrlLink;
    String description;
    String severity;
    /**
     * Back reference to the owning report, set only through the constructor.
     */
    SourceAnalyticSummaryReport report;

    public SourceAnalyticSummary(SourceAnalyticSummaryReport report, String name, int count, String severity, String findingUrlLink, String description) {
        this.report = report;
        this.name = name;
        this.count = count;
        this.findingUrlLink = findingUrlLink;
        this.description = description;
        this.severity = severity;
    }

    public SourceAnalyticSummaryReport getReport() {
        return report;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getSeverity() {
        return severity;
    }

    /**
     * Returns the stored link as is; no placeholder substitution is done here, unlike
     * SourceAnalyticFinding.getUrlLink.
     */
    public String getUrlLink() {
        return findingUrlLink;
    }
}
