/*
 * Builds the scheduler event name for a request's revision check from the request ID.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;

public class RevisionCheckScheduleEventName {

    public String nameForRequest(BuildRequest buildRequest) {
        return "Revision Check for " + buildRequest.getId();
    }

}
