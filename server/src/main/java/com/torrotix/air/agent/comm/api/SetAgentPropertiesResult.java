/*
 * Result type for setting agent properties, adding nothing to ApiResult.
 */
package com.torrotix.air.agent.comm.api;

public class SetAgentPropertiesResult
        extends ApiResult<SetAgentPropertiesRequest>
{
}
