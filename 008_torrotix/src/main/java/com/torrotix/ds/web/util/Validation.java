package com.torrotix.ds.web.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Request checks that end the request with HTTP 400 and a plain-text message.
 */
public class Validation {

    /**
     * Require that a certain field is non-null in the request.
     * @param object field to check for non-null-ness
     * @param fieldName name of field to provide useful error
     */
    public static void require(Object object, String fieldName) {
        if (object == null) {
            throwBadRequest("The required field \"" + fieldName + "\" was not provided in the request.");
        }
    }


    /**
     * Validate that a lookup is successful
     * @param object lookup result
     * @param fieldName user supplied field name to lookup
     * @param value user supplied field value to lookup
     */
    public static void assertResolved(Object object, String fieldName, Object value) {
        if (object == null) {
            throwBadRequest("The value given for \"" + fieldName + "\" (" + value + ") could not be resolved.");
        }
    }


    /**
     * This always throws, and the message becomes the 400 response body.
     */
    public static void throwBadRequest(String message) {
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
    }
}
