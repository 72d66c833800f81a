/*
 * Result type for submitting comm test results, adding nothing to ApiResult.
 */
package com.torrotix.air.agent.comm.api;

public class SetCommTestResultResult extends ApiResult<SetCommTestResultRequest> {
}
