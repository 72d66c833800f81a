/*
 * Sends an empty text/plain body, declaring a zero length and closing the output stream so nothing
 * further gets written.
 */
package com.torrotix.ubuild.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public
class NoContentResponse implements DynamicResponse {

    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/plain");
        response.setContentLength(0);
        response.getOutputStream().close();
    }

}
