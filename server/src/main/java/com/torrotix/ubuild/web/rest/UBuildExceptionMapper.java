/*
 * Turns any exception that reaches it into an HTTP 500 response whose body is the exception's
 * toString, after logging the exception with its stack trace.
 */
package com.torrotix.ubuild.web.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

@Provider
public class UBuildExceptionMapper implements ExceptionMapper<Exception> {

    private static final Logger log = Logger.getLogger(UBuildExceptionMapper.class);
    
    @Override
    public Response toResponse(Exception e) {
        log.error(e, e);
        return Response.serverError().entity(e.toString()).build();
    }

}
