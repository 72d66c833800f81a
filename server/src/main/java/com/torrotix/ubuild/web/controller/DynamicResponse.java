/*
 * Declares the one callback a task result uses to write itself onto the servlet response.
 */
package com.torrotix.ubuild.web.controller;

import com.torrotix.anthill3.web.tags.TagDynamicResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DynamicResponse extends TagDynamicResponse {
    /**
     * Any exception may escape to the caller.
     */
    public void respond(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception;
}
