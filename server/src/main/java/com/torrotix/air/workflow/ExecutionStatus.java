package com.torrotix.air.workflow;

/**
 * The state of one execution of an activity. A context starts INITIALIZED, is EXECUTING once
 * started, and ends CLOSED. While FAULTING or CANCELING it is still open; closing it then gives the
 * result FAULTED or CANCELED.
 */
public enum ExecutionStatus {
    INITIALIZED,
    EXECUTING,
    CANCELING,
    FAULTING,
    CLOSED
}
