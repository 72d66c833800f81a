package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * How an agent command ended.
 */
public enum CommandOutcome {
    SUCCESS,
    FAILURE,
    INCOMPLETE
}
