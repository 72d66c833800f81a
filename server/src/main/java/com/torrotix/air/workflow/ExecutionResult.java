package com.torrotix.air.workflow;

/**
 * How a closed execution ended.
 */
public enum ExecutionResult {
    SUCCEEDED,
    FAULTED,
    CANCELED
}
