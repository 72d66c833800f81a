/*
 * Static factory methods for common JAX-RS responses: an empty or entity-bearing 200, a bare 404,
 * and a 500 whose body is the throwable's toString text.
 */
package com.torrotix.vfs.server.rest;

import javax.ws.rs.core.Response;

public class ResourceHelper {
    public static Response createOkResponse() {
        return Response.ok().build();
    }

    public static Response createOkResponse(Object obj) {
        return Response.ok(obj).build();
    }

    public static Response createNotFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    public static Response createInternalErrorResponse(Throwable t) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).build();
    }
}
