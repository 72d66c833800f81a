/*
 * Request for the command list, with no fields beyond ApiRequest's.
 */
package com.torrotix.air.agent.comm.api;

public class GetCommandsRequest
        extends ApiRequest {
}
