/*
 * A redirect response whose target is the destination string exactly as given.
 */
package com.torrotix.ubuild.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExternalRedirectResponse extends RedirectResponse {
    
    /**
     * Creates a new ExternalRedirectResponse object.
     */
    public ExternalRedirectResponse(String destination) {
        super(destination);
    }
    
    /**
     * @see com.torrotix.ubuild.web.controller.RedirectResponse#computePath(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected String computePath(HttpServletRequest request, HttpServletResponse response) {
        // The request and response are ignored, and the stored destination is returned unchanged
        // as the redirect path.
        return getDestination();
    }
}
