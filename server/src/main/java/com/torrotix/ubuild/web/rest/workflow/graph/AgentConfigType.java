/*
 * Agent choice for a graph node: no agent, the parent's agent, or an agent pool.
 */
package com.torrotix.ubuild.web.rest.workflow.graph;

public enum AgentConfigType {
    NO_AGENT, USE_PARENT_AGENT, AGENT_POOL
    }
