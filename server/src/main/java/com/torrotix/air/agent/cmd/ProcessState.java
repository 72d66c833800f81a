package com.torrotix.air.agent.cmd;

/**
 * Where the local process of a command stands.
 */
enum ProcessState {
    NONE,
    STARTED,
    COMPLETE
}
