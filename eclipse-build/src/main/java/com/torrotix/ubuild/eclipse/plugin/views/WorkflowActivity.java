/*
 * Leaf node for one build execution, labelled with its build life, its case id, its latest stamp
 * and its latest status.
 */
package com.torrotix.ubuild.eclipse.plugin.views;

import org.apache.commons.lang.StringUtils;

public class WorkflowActivity extends TreeObject {
    final String latestStamp;
    final String latestStatus;
    
    public WorkflowActivity(String buildLifeId, String workflowCaseId, 
            String latestStamp, String latestStatus) {
        super(buildLifeId, workflowCaseId);
        this.latestStamp = latestStamp;
        this.latestStatus = latestStatus;
    }
    
    @Override
    public String toString() {
        String result = "";
        
        result  = "Build Life: "  + getName() + " | " + "Case ID: " + getId() + " | ";
        
        // StringUtils.isEmpty treats both null and "" as missing. With neither a stamp nor a
        // status, the label ends in "| no stamp available | running".
        if (StringUtils.isEmpty(latestStamp)) {
            result += "no stamp available | ";
        }
        else {
            result += latestStamp + " | ";
        }
        
        // A missing status is shown as running.
        if (StringUtils.isEmpty(latestStatus)) {
            result += "running";
        }
        else {
            result += latestStatus;
        }
        
        return result;
    }
    
    public Object getAdapter(Class key) {
        return null;
    }
}
