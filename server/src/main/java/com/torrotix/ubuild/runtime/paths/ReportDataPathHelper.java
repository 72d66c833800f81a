/*
 * Builds the unresolved directory for a job trace's report data under the reports directory
 * placeholder, with the trace id split into nested folders and a data folder for each report type.
 */
package com.torrotix.ubuild.runtime.paths;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;

import java.io.File;

public class ReportDataPathHelper {

    private static ReportDataPathHelper instance = new ReportDataPathHelper();
    
    public static ReportDataPathHelper getInstance() {
        return instance;
    }

    ReportDataPathHelper() {
    }
    
    public String getBaseReportDataPath(JobTrace jobTrace) {
        return getBaseReportDataPath(jobTrace.getId());
    }
    
    /**
     * Package-private entry that takes the raw id; the result ends with a separator, so
     * getReportDataPath appends the report type directly, and id 5 with type T gives
     * ${server/reports.dir}/5/T/data/.
     */
    String getBaseReportDataPath(Long id) {
        String result = "${server/reports.dir}" + File.separator 
                + getDirForId(id) + File.separator;
        return result;
    }

    public String getReportDataPath(JobTrace jobTrace, String reportType) {
        return getBaseReportDataPath(jobTrace) + reportType + File.separator + "data" + File.separator;
    }

    /**
     * Groups the digits by three from the right, lowest group first; 1000 gives 000/1.
     */
    private String getDirForId(Long id) {
        StringBuilder dir = new StringBuilder();
        String idStr = String.valueOf(id);
        
        int end = idStr.length();
        int start = Math.max(0, end - 3);        
        
        for (int i = 0; i * 3 < idStr.length(); i++) {
            dir.append(idStr.substring(start, end));
            if (end > 3) {
                dir.append(File.separatorChar);
            }
            end = start;
            start = Math.max(0, end - 3);
            
        }
        return dir.toString();
    }
}
