/*
 * Result type for log extension requests, adding nothing to ApiResult.
 */
package com.torrotix.air.agent.comm.api;

public class ExtendLogResult
        extends ApiResult<ExtendLogRequest>
{
}
