/*
 * Returns one page of the configured, non-ignored agents in name order. getAgentActivity loads and
 * sorts the agents, then restoreActivity walks them, counting only configured agents and keeping
 * those whose position the page contains. The result carries the total count as well as the page
 * items.
 */
package com.torrotix.ubuild.web.rest.agent;

import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class retrieving agent information.
 * This class should not have any web flavor to it.  It will simply query for data
 * 
 */
public class AgentActivityUtil {
	public PageQueryResult<Agent> getAgentActivity(Page page) throws PersistenceException  {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        Agent[] agentList = null;
        
        synchronized(this) {
        	// put agents in name order
            agentList = AgentFactory.getInstance().restoreAllNotIgnored();
            // Sorting by name gives a fixed order, so the same page request maps to the same
            // agents as long as the set of agents does not change.
            Arrays.sort(agentList, new Persistent.NameComparator());
        }
        
        PageQueryResult<Agent> result = this.restoreActivity(agentList,page);
        
        return result;
    }
    
    protected PageQueryResult<Agent> restoreActivity(Agent[] agentList, Page page) {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        int count = 0;
        int index = 0; 
        List<Agent> resultList = new ArrayList<Agent>();
        Agent targetAgent = null;
      
        while (agentList.length > index) {
            targetAgent = agentList[index];
            index++;
                if (targetAgent.isConfigured()) {
                
	                count++;
	                // count is incremented first, so count - 1 is the zero-based position among
	                // configured agents only; for example, the third configured agent is tested as
	                // position 2, and unconfigured agents take no position.
	                if (page.contains(count - 1)) {

	                    resultList.add(targetAgent);
	                }
                }
            
        }
        
        // count is the number of configured agents across all pages, not the size of resultList.
        return new PageQueryResult<Agent>(count, page, resultList);
    }
}
