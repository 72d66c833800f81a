/*
 * Serializable record pairing an agent's id and name with a total usage figure in seconds; every
 * field is set once by the constructor, never changed afterwards, and may be null.
 */
package com.torrotix.ubuild.metrics;

import java.io.Serializable;

public class AgentTotalUsage implements Serializable {

    private static final long serialVersionUID = 9110883552905339564L;
	
	private Long agentId = null;
	private String agentName = null;
	private Long usageSeconds = null;
	
	public AgentTotalUsage(Long agentId, String agentName, Long usageSeconds) {
		this.agentId = agentId;
		this.agentName = agentName;
		this.usageSeconds = usageSeconds;
	}

	public String getAgentName() {
		return agentName;
	}

	public Long getAgentId() {
		return agentId;
	}

	public Long getUsageSeconds() {
		return usageSeconds;
	}
}
