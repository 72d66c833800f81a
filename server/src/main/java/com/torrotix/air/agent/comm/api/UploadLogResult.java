/*
 * Result type for log upload requests, adding nothing to ApiResult.
 */
package com.torrotix.air.agent.comm.api;

public class UploadLogResult
        extends ApiResult<UploadLogRequest>
{
}
