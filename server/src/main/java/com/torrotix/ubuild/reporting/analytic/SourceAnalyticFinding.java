/*
 * Carries one analytic finding with a back reference to the report it belongs to; getUrlLink turns
 * the stored link template into a concrete link by substituting this finding's id and file path.
 */
package com.torrotix.ubuild.reporting.analytic;

public class SourceAnalyticFinding {
    String id;
    String name;
    String file;
    Integer lineNumber;
    String status;
    String findingUrlLink;
    String description;
    String severity;
    SourceAnalyticReport report;
    
    public SourceAnalyticFinding(SourceAnalyticReport report, String id, String name, String file, Integer lineNumber, String status, String severity, String findingUrlLink, String description) {
        this.report = report;
        this.id = id;
        this.name = name;
        this.file = file;
        this.lineNumber = lineNumber;
        this.status = status;
        this.findingUrlLink = findingUrlLink;
        this.description = description;
        this.severity = severity;
    }

    public SourceAnalyticReport getReport() {
        return report;
    }
    
    public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getFile() {
        return file;
    }
    
    public Integer getLineNumber() {
        return lineNumber;
    }
    
    public String getStatus() {
        return status;
    }

    public String getFindingUrlLink() {
        return findingUrlLink;
    }

    public String getDescription() {
        return description;
    }

    public String getSeverity() {
        return severity;
    }

    /**
     * Every occurrence of each literal placeholder is replaced, so the template
     * "show?f=${file}&i=${id}" with id "7" and file "src/A.java" becomes "show?f=src/A.java&i=7".
     * A null template is returned as null. When a template is set, the id and file must be
     * non-null, because String.replace rejects a null replacement.
     */
    public String getUrlLink() {
        // perform dynamic replacement of variables
        String urlLink = getFindingUrlLink();
        if (urlLink != null) {
            urlLink = urlLink.replace("${id}", getId());
            urlLink = urlLink.replace("${file}", getFile());
        }
        
        return urlLink;
    }
}
