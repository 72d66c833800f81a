/*
 * Orders radiator holders so that processes needing attention come first. Each holder is reduced
 * to one status string: the latest build's status, replaced by the first current build's status,
 * and replaced again by "Claimed" when the claim service holds a claim for its id. That string
 * maps to a weight, and lower weights sort earlier. Equal weights fall back to case-insensitive
 * name order.
 */
package com.torrotix.ubuild.web.rest.radiator.util;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivitySummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.services.radiator.Claim;
import com.torrotix.ubuild.services.radiator.ClaimProcessService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadiatorBuildSummaryHolderComparator implements Comparator<RadiatorBuildSummaryHolder> {

    /**
     * Maps a status name to its weight; the null key covers holders that have no status at all.
     */
    private Map<String, Integer> statusToWeight;

    public RadiatorBuildSummaryHolderComparator(String[] sortOrderArray) {
        if (sortOrderArray != null && sortOrderArray.length > 0) {
            statusToWeight = new HashMap<String, Integer>();
            for (int i = 0; i < sortOrderArray.length; i++) {
                // The weight is the position in the caller's array, so the first entry sorts
                // first; a name given twice keeps its later position.
                statusToWeight.put(sortOrderArray[i], i);
            }
            // Put after the loop, so a null entry in the array cannot lower the weight of holders
            // with no status.
            statusToWeight.put(null, 1000);
        } else {
            statusToWeight = new HashMap<String, Integer>();
            statusToWeight.put(WorkflowStatusEnum.FAILED.getName(),    0);
            // Claimed sits between failed and aborted, so a claimed holder sorts right after the
            // unclaimed failures. With a custom array, "Claimed" has a weight only if the array
            // lists it.
            statusToWeight.put("Claimed",                             50);
            statusToWeight.put(WorkflowStatusEnum.ABORTED.getName(),  100);
            statusToWeight.put(WorkflowStatusEnum.RUNNING.getName(),  200);
            statusToWeight.put(WorkflowStatusEnum.COMPLETE.getName(), 300);
            statusToWeight.put(null,                                1000);
        }
    }
    
    @Override
    public int compare(RadiatorBuildSummaryHolder s1, RadiatorBuildSummaryHolder s2) {
        BuildWorkflowSummary s1Summary = s1.getLatestBuild();
        BuildWorkflowSummary s2Summary = s2.getLatestBuild();
        CurrentActivitySummary s1CurrBuild = null;
        List<CurrentActivitySummary> s1CurrentBuilds = s1.getCurrentBuilds();
        if (s1CurrentBuilds != null && !s1CurrentBuilds.isEmpty()) {
            s1CurrBuild = s1CurrentBuilds.get(0);
        }
        
        List<CurrentActivitySummary> s2CurrentBuilds = s2.getCurrentBuilds();
        CurrentActivitySummary s2CurrBuild = null;
        if (s2CurrentBuilds != null && !s2CurrentBuilds.isEmpty()) {
            s2CurrBuild = s2CurrentBuilds.get(0);
        }
        
        String s1Status = null;
        String s2Status = null;
        if (s1Summary != null && s1Summary.getStatus() != null) {
            s1Status = s1Summary.getStatus().getName();
        }
        if (s2Summary != null && s2Summary.getStatus() != null) {
            s2Status = s2Summary.getStatus().getName();
        }
        
        // A running build's status replaces the latest build's status. A process whose last build
        // failed but is building again is therefore ranked by the running build.
        if (s1CurrBuild != null && s1CurrBuild.getStatus() != null) {
            s1Status = s1CurrBuild.getStatus().getName();
        }

        if (s2CurrBuild != null && s2CurrBuild.getStatus() != null) {
            s2Status = s2CurrBuild.getStatus().getName();
        }

        // Claims are looked up on every comparison, keyed by holder id, and a claim outranks any
        // build status.
        ClaimProcessService service = ClaimProcessService.getInstance();
        Claim c1 = service.getClaim(s1.getId());
        Claim c2 = service.getClaim(s2.getId());
        
        if (c1 != null) {
            s1Status = "Claimed";
        }

        if (c2 != null) {
            s2Status = "Claimed";
        }
        
        Integer s1Int = statusToWeight.get(s1Status);
        Integer s2Int = statusToWeight.get(s2Status);

        // Statuses missing from the map, such as any left out of a custom array, get the same
        // weight as no status.
        if (s1Int == null) {
            s1Int = 1000;
        }
        if (s2Int == null) {
            s2Int = 1000;
        }
        
        // Example with the default weights: FAILED (0) against COMPLETE (300) gives -300, so the
        // failed holder sorts first.
        int result = s1Int-s2Int;
        if (result == 0) {
            // Ties, including two holders with no status, are broken by name with case ignored.
            result = StringUtil.compareIgnoreCase(s1.getName(), s2.getName());
        }
        
        return result;
    }
}
