package com.torrotix.ubuild.web;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A factory for creating exceptions for web application resources.
 */
public class WebApplicationExceptionFactory {
    
    /**
     * Create a text exception
     * @param status The status for the response
     * @param message The message
     * @return A web application exception
     */
    public static WebApplicationException createTextException(Response.Status status, String message) {
        // The message goes out both as the plain-text body and in the Error-Message header.
        Response response = Response
                .status(status)
                .entity(message)
                .type(MediaType.TEXT_PLAIN_TYPE)
                .header("Error-Message", message)
                .build();
        return new WebApplicationException(response);
    }
    
    
    /**
     * Create and throw a text exception
     * @param status The status for the response
     * @param message The message
     * @throws WebApplicationException Always
     */
    public static void throwTextException(Response.Status status, String message)
    throws WebApplicationException {
        // Always throws, even though it is declared void. Use createTextException in a throw
        // statement when the compiler must see that control ends.
        throw createTextException(status, message);
    }
}
