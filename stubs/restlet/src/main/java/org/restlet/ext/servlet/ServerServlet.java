/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.ext.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.ext.servlet.internal.ServletUtils;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

/**
 * Serves a Restlet application, named by the init or context parameter
 * {@code org.restlet.application}, through the servlet container. The application's context
 * holds the servlet context as attribute {@code org.restlet.ext.servlet.ServletContext}; routing
 * sees the path below the servlet's mapping.
 */
public class ServerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private Application application;

    @Override
    public void init() throws ServletException {
        String className = getInitParameter("org.restlet.application");
        if (className == null) {
            className = getServletContext().getInitParameter("org.restlet.application");
        }
        try {
            application = (Application) Class.forName(className, true,
                Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new ServletException("Cannot create the Restlet application " + className, e);
        }
        Context context = new Context();
        context.getAttributes().put("org.restlet.ext.servlet.ServletContext", getServletContext());
        context.setServerDispatcher(application);
        application.setContext(context);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String uri = req.getRequestURI();
        String remaining = uri.substring(Math.min(uri.length(),
            req.getContextPath().length() + req.getServletPath().length()));
        Representation entity = null;
        if (req.getContentLength() > 0 || req.getHeader("Transfer-Encoding") != null) {
            String type = req.getContentType();
            entity = new InputRepresentation(req.getInputStream(),
                type == null ? MediaType.APPLICATION_OCTET_STREAM : new MediaType(type));
        }
        Request request = new Request(new Method(req.getMethod()), new Reference(uri, req.getQueryString()),
            remaining, entity);
        request.getAttributes().put(ServletUtils.SERVLET_REQUEST, req);
        Response response = new Response();
        // The call goes straight to the application, whereas the Restlet library's ServerServlet
        // creates a Component in its initialisation and routes each call through that Component's
        // virtual host to the application.
        application.handle(request, response);

        resp.setStatus(response.getStatus().getCode());
        Representation result = response.getEntity();
        if (result == null && response.getStatus().getDescription() != null) {
            result = new org.restlet.representation.StringRepresentation(response.getStatus().getDescription());
        }
        if (result == null || "HEAD".equals(req.getMethod())) {
            return;
        }
        try {
            if (result.getMediaType() != null && result.getMediaType().toContentType() != null) {
                resp.setContentType(result.getMediaType().toContentType());
            }
            if (result.getDisposition() != null) {
                resp.setHeader("Content-Disposition", result.getDisposition().toHeader());
                if (result.getDisposition().getModificationDate() != null) {
                    resp.setDateHeader("Last-Modified", result.getDisposition().getModificationDate().getTime());
                }
            }
            if (result.getSize() >= 0) {
                resp.setContentLengthLong(result.getSize());
            }
            OutputStream out = resp.getOutputStream();
            result.write(out);
            out.flush();
        }
        finally {
            result.release();
        }
    }
}
