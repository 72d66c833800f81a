/*
 * Lists the two kinds of distributed event: agent updates and dependency updates.
 */
package com.torrotix.ubuild.services.distributedevents;

public enum DistributedEventType {
    AgentUpdate, DependencyUpdate
}
