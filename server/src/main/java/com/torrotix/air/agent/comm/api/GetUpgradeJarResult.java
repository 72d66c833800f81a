/*
 * Result of an upgrade jar download that can also record a failure on the local side.
 */
package com.torrotix.air.agent.comm.api;

public class GetUpgradeJarResult
        extends ApiResult<GetUpgradeJarRequest>
{
    private Throwable localFailureCause;


    @Override
    public boolean isSuccess() {
        // Success needs both the base check and no recorded local cause, so a stored local error
        // fails the result even after a good server reply.
        return super.isSuccess() && (this.localFailureCause == null);
    }


    public Throwable getLocalFailureCause() {
        return this.localFailureCause;
    }


    public void setLocalFailureCause(Throwable localFailureCause) {
        this.localFailureCause = localFailureCause;
    }
}
