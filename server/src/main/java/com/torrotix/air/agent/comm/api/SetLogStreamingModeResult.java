/*
 * Result type for log streaming mode requests, adding nothing to ApiResult.
 */
package com.torrotix.air.agent.comm.api;

public class SetLogStreamingModeResult
        extends ApiResult<SetLogStreamingModeRequest>
{
}
