package com.torrotix.ubuild.domain.agent;

/**
 * The states an agent is listed by.
 */
public enum AgentStatusEnum {
    ONLINE,
    ONLINE_WRONG_VERSION,
    OFFLINE,
    UPGRADING,
    QUEUED_FOR_UPGRADE,
    RESTARTING,
    QUEUED_FOR_RESTART
}
