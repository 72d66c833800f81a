/*
 * Scope of a node's agent lock in graph JSON: one job or the whole workflow.
 */
package com.torrotix.ubuild.web.rest.workflow.graph;

public enum AgentLockType {
    JOB, WORKFLOW
    }
