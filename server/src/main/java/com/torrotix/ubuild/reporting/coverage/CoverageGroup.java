/*
 * Holds one named group's coverage figures: line, method and branch percentages plus complexity,
 * each a nullable Double. The constructor sets the values and the getters only read them.
 * CoverageGroupDelta compares the figures of two groups, and CoverageReport uses the name to keep
 * groups unique.
 */
package com.torrotix.ubuild.reporting.coverage;

public class CoverageGroup {
    
    /**
     * Back-reference to the owning report. Building a group does not add it to the report;
     * addCoverageGroup must be called separately.
     */
    protected CoverageReport report;
    protected String name;
    protected Double linePercentage;
    protected Double methodPercentage;
    protected Double branchPercentage;
    protected Double complexity;
    
    
    public CoverageGroup(CoverageReport report, String name, Double line, Double method, Double branch, Double complexity) {
        this.report = report;
        this.name = name;
        this.linePercentage = line;
        this.methodPercentage = method;
        this.branchPercentage = branch;
        this.complexity = complexity;
    }


    public CoverageReport getCoverageReport() {
        return this.report;
    }
    
    public String getName() {
        return this.name;
    }
    
    public Double getLinePercentage() {
        return this.linePercentage;
    }
    
    public Double getMethodPercentage() {
        return this.methodPercentage;
    }
    
    public Double getBranchPercentage() {
        return this.branchPercentage;
    }
    
    public Double getComplexity() {
        return this.complexity;
    }
}
