/*
 * Result of a state change request, holding the versioned command state stored through
 * setActualState and reporting whether the server's status was HTTP 409 Conflict.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.cmd.VersionedCommandState;

import org.apache.http.HttpStatus;

public class ChangeStateResult
        extends ApiResult<ChangeStateRequest>
{
    private VersionedCommandState actualState;


    public VersionedCommandState getActualState() {
        return this.actualState;
    }


    public void setActualState(VersionedCommandState actualState) {
        this.actualState = actualState;
    }


    /**
        Whether the server answered the request with a conflict status.
      */
    public boolean isConflict() {
        // Compares the stored status with the 409 constant only, so any other error status gives
        // false.
        return this.getStatus() == HttpStatus.SC_CONFLICT;
    }
}
