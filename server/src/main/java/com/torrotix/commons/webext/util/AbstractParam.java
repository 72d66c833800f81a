package com.torrotix.commons.webext.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * A REST path or query parameter that names an object: the object is looked up when the parameter
 * is made, and a parameter that names none makes the request fail with 404 (or 400 when it is not
 * valid).
 */
public abstract class AbstractParam<V> {

    private final V value;
    private final String originalParameter;

    /**
     * @param param the parameter text, such as a name or an id
     * @throws WebApplicationException if the text does not name an object
     */
    public AbstractParam(String param) throws WebApplicationException {
        this.originalParameter = param;
        V parsed;
        try {
            parsed = parse(param);
        }
        catch (WebApplicationException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WebApplicationException(e, error(Status.BAD_REQUEST,
                    "Invalid parameter '" + param + "': " + e.getMessage()));
        }
        if (parsed == null) {
            throw new WebApplicationException(error(Status.NOT_FOUND, "No object found for '" + param + "'"));
        }
        this.value = parsed;
    }

    /**
     * Wraps an object already at hand.
     */
    protected AbstractParam(V value) {
        this.value = value;
        this.originalParameter = null;
    }

    /**
     * @return the object the text names, or null when there is none
     */
    protected abstract V parse(String param) throws Exception;

    public V getValue() {
        return value;
    }

    /**
     * @return the parameter text, or null when made from an object
     */
    public String getOriginalParameter() {
        return originalParameter;
    }

    private static Response error(Status status, String message) {
        return Response.status(status).type(MediaType.TEXT_PLAIN).entity(message).build();
    }
}
