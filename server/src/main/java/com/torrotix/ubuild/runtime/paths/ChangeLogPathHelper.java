/*
 * Gives the change-log directory of a job trace in two forms, both left unresolved: on the agent
 * it sits inside the agent job trace directory, and on the server it sits under the var directory
 * placeholder in nested folders split from the trace id.
 */
package com.torrotix.ubuild.runtime.paths;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;

import java.io.File;

public class ChangeLogPathHelper {
    
    private static ChangeLogPathHelper instance = new ChangeLogPathHelper();
    
    public static ChangeLogPathHelper getInstance() {
        return instance;
    }

    private ChangeLogPathHelper() {
    }

    public String getAgentChangeLogDirPath(JobTrace jobTrace) {
        return AgentJobTracePathHelper.getInstance().getBaseJobTracePath(jobTrace) 
                + File.separator + "changelog";
    }
    

    public String getServerChangeLogDirPath(JobTrace jobTrace) {
        return "${server/var.dir}" + File.separator 
                + "changelog" + File.separator + getDirForId(jobTrace.getId());
    }
        
    /**
     * Splits the decimal id into three-digit groups taken from the right, lowest group first, with
     * a separator after every group except the last; 1234567 runs the loop for i = 0, 1, 2 and
     * gives 567/234/1, while 123 gives just 123.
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
