/*
 * A callback that writes the response for a request and may throw any exception.
 */
package com.torrotix.anthill3.web.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TagDynamicResponse {
    void respond(HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
