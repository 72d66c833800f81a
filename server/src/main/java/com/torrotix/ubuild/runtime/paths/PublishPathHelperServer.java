/*
 * Places publish output for a job trace under the publish directory placeholder, in nested folders
 * derived from the trace id, with a report type folder beneath when one is asked for. The JobTrace
 * overloads turn the id into text and build the same path as the string overloads. The FileInfo
 * methods resolve the placeholder to a File, keep the unresolved path, and set deep to false.
 */
package com.torrotix.ubuild.runtime.paths;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.file.FileInfo;

import java.io.File;

public class PublishPathHelperServer extends PublishPathHelper {
    
    public PublishPathHelperServer() {
    }
    
    @Override
    public String getBasePublishPath(JobTrace jobTrace) {
        // Unlike the report data paths, this base path has no trailing separator, which is why
        // getPublishPath inserts one before the report type.
        return "${server/publish.dir}" + File.separator 
                + getDirForId(String.valueOf(jobTrace.getId()));

    }
    
    @Override
    public String getBasePublishPath(String jobTraceIdStr) {
        // The id string is used as given; an empty string skips the split loop entirely and leaves
        // the path ending in a separator.
        return "${server/publish.dir}" + File.separator 
                + getDirForId(jobTraceIdStr);
    }

    @Override
    public String getPublishPath(JobTrace jobTrace, String reportType) {
        return getBasePublishPath(jobTrace) + File.separator + reportType;

    }

    @Override
    public String getPublishPath(String jobTraceIdStr, String reportType) {
        return getBasePublishPath(jobTraceIdStr) + File.separator + reportType;

    }

    @Override
    public FileInfo getBasePublishFileInfo(JobTrace jobTrace) {
        return pathToFileInfo(getBasePublishPath(jobTrace));
    }
    
    @Override
    public FileInfo getBasePublishFileInfo(String jobTraceIdStr) {
        return pathToFileInfo(getBasePublishPath(jobTraceIdStr));
    }
    
    @Override
    public FileInfo getPublishFileInfo(JobTrace jobTrace, String reportType) {
        return pathToFileInfo(getPublishPath(jobTrace, reportType));
    }

    @Override
    public FileInfo getPublishFileInfo(String jobTraceIdStr, String reportType) {
        return pathToFileInfo(getPublishPath(jobTraceIdStr, reportType));
    }

    private FileInfo pathToFileInfo(String unresolvedPath) {
        String resolvedPath = ParameterResolver.resolve(unresolvedPath);
        File file = new File(resolvedPath);
        return new FileInfo(file, unresolvedPath, false);
    }

    /**
     * Applies the change-log helper's right-to-left three-digit split to text; 1234 gives 234/1,
     * so report type R publishes to ${server/publish.dir}/234/1/R.
     */
    private String getDirForId(String id) {
        StringBuilder dir = new StringBuilder();
        
        int end = id.length();
        int start = Math.max(0, end - 3);    
        
        for (int i = 0; i * 3 < id.length(); i++) {
            dir.append(id.substring(start, end));
            if (end > 3) {
                dir.append(File.separatorChar);
            }
            end = start;
            start = Math.max(0, end - 3);
            
        }

        return dir.toString();
    }


}
