/*
 * Read-only script view of one source analysis finding; each getter passes one field of the
 * wrapped finding through unchanged, including its line number.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.reporting.analytic.SourceAnalyticFinding;

public class SourceAnalyticFindingWrapper {
    
    private final SourceAnalyticFinding finding;
    
    public SourceAnalyticFindingWrapper(SourceAnalyticFinding finding) {
        this.finding = finding;
    }
    
    public String getId() {
        return finding.getId();
    }
    
    public String getName() {
        return finding.getName();
    }
    
    public String getFile() {
        return finding.getFile();
    }
    
    public int getLineNumber() {
        return finding.getLineNumber();
    }
    
    /**
     * Exposed as url but read from the finding's getFindingUrlLink field.
     */
    public String getUrl() {
        return finding.getFindingUrlLink();
    }
    
    public String getDescription() {
        return finding.getDescription();
    }
    
    public String getSeverity() {
        return finding.getSeverity();
    }
    
    public String getStatus() {
        return finding.getStatus();
    }
}
