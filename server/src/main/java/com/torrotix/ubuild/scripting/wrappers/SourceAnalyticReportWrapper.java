/*
 * Script view of a source analysis report: id, name, type and link pass through, and its findings
 * come back as a list of SourceAnalyticFindingWrapper objects.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticFinding;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;

import java.util.ArrayList;
import java.util.List;

public class SourceAnalyticReportWrapper {
    
    private final SourceAnalyticReport report;
    
    public SourceAnalyticReportWrapper(SourceAnalyticReport report) {
        this.report = report;
    }
    
    public String getId() {
        return report.getId();
    }
    
    /**
     * The name comes from the report's report name field.
     */
    public String getName() {
        return report.getReportName();
    }
    
    public String getType() {
        return report.getType();
    }
    
    public String getUrl() {
        return report.getUrlLink();
    }
    
    /**
     * A new list is built on every call and keeps the report's finding order; adding to or
     * removing from it leaves the report unchanged.
     */
    public List<SourceAnalyticFindingWrapper> getFindings() {
        List<SourceAnalyticFindingWrapper> findings = new ArrayList<SourceAnalyticFindingWrapper>();
        for (SourceAnalyticFinding finding : report.getFindings()) {
            SourceAnalyticFindingWrapper wrapper = new SourceAnalyticFindingWrapper(finding);
            findings.add(wrapper);
        }
        
        return findings;
    }
}
