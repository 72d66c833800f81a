package com.torrotix.ubuild.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Trailable is an interface used to get a user's trail from an object.
 * The user's trail can be null if there is none.
 *
 */
public interface Trailable {

    /**
     * Return the trail for this object.
     * Return null if none applies.
     * @param req the HttpServletRequest.
     * @return the trail.
     */
    BreadCrumbTrail getTrail(HttpServletRequest req);
}
