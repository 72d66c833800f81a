/*
 * Holds the findings of one analytic report run against a build life, identified by type, id, name
 * and build life id. Findings enter one at a time through addFinding or are replaced wholesale by
 * setFindings. getFindingsByFile regroups them by file path, which SourceAnalyticFileDeltaView
 * uses to compare two reports.
 */
package com.torrotix.ubuild.reporting.analytic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceAnalyticReport {

    final String reportName;
    final String reportId;
    final String buildLifeId;
    String type;
    String urlLink;
    String findingUrlLink;
    List<SourceAnalyticFinding> findings = new ArrayList<SourceAnalyticFinding>();
    
    public SourceAnalyticReport(String type, String id, String name, String buildLifeId, String urlLink) {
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
     * @return the findings
     */
    public SourceAnalyticFinding[] getFindings() {
        // Returns a fresh array, so callers cannot change the report's list through it.
        return findings.toArray(new SourceAnalyticFinding[findings.size()]);
    }

    public long getFindingCount() {
        return findings.size();
    }
    
    public void addFinding(SourceAnalyticFinding finding) {
        // Nulls are dropped; contains relies on equals, which SourceAnalyticFinding does not
        // override, so only the very same instance is rejected as a duplicate.
        if (finding != null && !findings.contains(finding)) {
            findings.add(finding);
        }
    }
    
    /**
     * Unlike addFinding, this copies the given collection as is, keeping any nulls and duplicates.
     */
    void setFindings(Collection<SourceAnalyticFinding> findings) {
        this.findings.clear();
        this.findings.addAll(findings);
    }
    
    /**
     * Each key maps to a non-empty list in the findings' original order; findings with a null file
     * are grouped under the null key.
     */
    public Map<String, Collection<SourceAnalyticFinding>> getFindingsByFile() {
        Map<String, Collection<SourceAnalyticFinding>> map = new HashMap<String, Collection<SourceAnalyticFinding>>();
        for (SourceAnalyticFinding finding : getFindings()) {
            Collection<SourceAnalyticFinding> collection = map.get(finding.getFile());
            if (collection == null) {
                collection = new ArrayList<SourceAnalyticFinding>();
                map.put(finding.getFile(), collection);
            }
            collection.add(finding);
        }
        return map;
    }
    
}
