package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The states of an agent command, as the server and the agent agree on them.
 */
public enum CommandState {
    NEW,
    RUNNING,
    CANCELING,
    CANCELED,
    DONE,
    LOGS_UPLOADED
}
