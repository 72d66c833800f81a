/*
 * Splits an array of build requests into groups of connected requests. Grouping by connection
 * happens only when there are at least two requests and the first one is scheduled. Otherwise,
 * including for an empty array, every request goes into a single locked group.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BuildRequestGrouper {

    private static final Logger log = Logger.getLogger(BuildRequestGrouper.class);  
    
    /**
     * Break the list of build requests into sublists. 
     */
    public List<BuildRequestGroup> groupRequests(BuildRequest[] brArray) {
        
        List<BuildRequestGroup> groupList = new ArrayList<BuildRequestGroup>();
        
        // Only the first element's source is checked. Later requests are grouped by connection
        // whatever their own source.
        if (brArray.length > 1 &&
                RequestSourceEnum.Scheduled == brArray[0].getRequestSource()) {
            
            BuildRequestGroup group = new BuildRequestGroup(brArray[0]);
            groupList.add(group);
            
            // try to fit every build request into a group
            for (int i = 1; i < brArray.length; i++) {
                
                boolean foundGroup = false;
                // First fit: a request joins the earliest group it connects to, and groups are
                // never merged afterwards. Example: scheduled A has batch 1, B has no batch and no
                // shared dependency, C has batch 1. The result is [A, C] and [B].
                for (int g  = 0; !foundGroup && g < groupList.size(); g++) {
                    group = groupList.get(g);
                    if (group.isConnected(brArray[i])) {
                        group.addRequest(brArray[i]);
                        foundGroup = true;
                    }
                }
                
                if (!foundGroup) {
                    group = new BuildRequestGroup(brArray[i]);
                    groupList.add(group);
                }
            }
        }
        else {
            // otherwise put all the requests together into one locked group
            BuildRequestGroup group = new BuildRequestGroup(brArray);
            groupList.add(group);
        }
        
        log.info(brArray.length + " build requests broken into " + groupList.size() + " groups.");
        
        return groupList;
    }
}
