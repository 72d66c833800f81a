/*
 * Holds one coverage report's identifiers, type and summary percentages, plus its list of named
 * coverage groups. The list is created lazily by the first add or array read. Adding and reading
 * the array are synchronized on the report. Lookup by name scans a snapshot array, and names are
 * kept unique by checking before each add.
 */
package com.torrotix.ubuild.reporting.coverage;

import java.util.ArrayList;
import java.util.List;

public class CoverageReport {
    
    private String buildLifeId;
    private String reportId;
    private String name;
    private String coverageType;
    private Double linePercentage = null;
    private Double methodPercentage = null;
    private Double branchPercentage = null;
    /**
     * Null until initCoverageGroupArray runs. Subclass code using it directly must call that
     * method first.
     */
    protected List<CoverageGroup> groupList = null;
    
    public CoverageReport(String id, String name, String buildLifeId, String type, Double line, Double method, Double branch) {
        this.reportId = id;
        this.name = name;
        this.buildLifeId = buildLifeId;
        this.coverageType = type;
        this.linePercentage = line;
        this.methodPercentage = method;
        this.branchPercentage = branch;
    }
    
    public String getId() {
        return this.reportId;
    }
    
    public String getBuildLifeId() {
        return this.buildLifeId;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getCoverageType() {
        return this.coverageType;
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
    
    /**
     * Not synchronized itself; the shown callers invoke it from within synchronized methods.
     */
    protected void initCoverageGroupArray() {
        if (this.groupList == null) {
            this.groupList = new ArrayList<CoverageGroup>();
        }
    }
    
    
    public synchronized void addCoverageGroup(CoverageGroup group) {
        this.initCoverageGroupArray();
        
        // Group names must be unique within a report
        if (findCoverageGroup(group.getName()) != null) {
            throw new IllegalArgumentException("Coverage group already exists in this report, name must be unique to the report.");
        }
        
        this.groupList.add(group);
    }
    
    
    /**
     * Returns a new array on each call. Changing the array leaves the list untouched, but the
     * group objects themselves are shared.
     */
    public synchronized CoverageGroup[] getCoverageGroupArray() {
        this.initCoverageGroupArray();

        CoverageGroup[] result = new CoverageGroup[this.groupList.size()];
        this.groupList.toArray(result);
        
        return result;
    }
    
    
    /**
     * A null name returns null. Matching is exact and case-sensitive, and the first matching group
     * is returned.
     */
    public CoverageGroup findCoverageGroup(String name) {
        CoverageGroup result = null;
        
        if (name != null) {
            for (CoverageGroup group : this.getCoverageGroupArray()) {
                if (name.equals(group.getName())) {
                    result = group;
                    break;
                }
            }
        }
        
        return result;
    }
}
