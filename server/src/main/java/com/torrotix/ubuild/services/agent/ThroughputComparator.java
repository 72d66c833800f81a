/*
 * Orders agent statuses by throughput through a shared stateless INSTANCE; compare returns the
 * difference, so throughputs 3 and 7 give -4 and a sort puts 3 first.
 */
package com.torrotix.ubuild.services.agent;

import java.util.Comparator;

public class ThroughputComparator implements Comparator<AgentStatus> {
    public static final ThroughputComparator INSTANCE = new ThroughputComparator();
    
    @Override
    public int compare(AgentStatus a1, AgentStatus a2) {
        return a1.getThroughput()-a2.getThroughput();
    }
}
