/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * A resource made anew for each call. The call goes to the public method annotated with
 * {@link Get}, {@link Post} or {@link Put} for its request method; a method with one parameter
 * is given the request's entity, and what it returns is the response's entity.
 */
public abstract class ServerResource {
    private static final Logger log = Logger.getLogger(ServerResource.class.getName());

    private Context context;
    private Request request;
    private Response response;

    public void init(Context context, Request request, Response response) {
        this.context = context;
        this.request = request;
        this.response = response;
    }

    public Context getContext() {
        return context;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public Map<String, Object> getRequestAttributes() {
        return request.getAttributes();
    }

    public Reference getReference() {
        return request.getResourceRef();
    }

    public Form getQuery() {
        return new Form(request.getResourceRef().getQuery());
    }

    public org.restlet.data.Method getMethod() {
        return request.getMethod();
    }

    /** Runs the annotated method that answers the request's method. */
    public void handle() {
        String name = request.getMethod().getName();
        Class<? extends Annotation> annotation = "GET".equals(name) || "HEAD".equals(name) ? Get.class
            : "POST".equals(name) ? Post.class : "PUT".equals(name) ? Put.class : null;
        Method target = null;
        if (annotation != null) {
            for (Method m : getClass().getMethods()) {
                if (m.isAnnotationPresent(annotation) && m.getParameterTypes().length <= 1) {
                    target = m;
                    break;
                }
            }
        }
        if (target == null) {
            response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            return;
        }
        try {
            Object result = target.getParameterTypes().length == 0 ? target.invoke(this)
                : target.invoke(this, request.getEntity());
            response.setEntity((Representation) result);
        }
        catch (InvocationTargetException e) {
            log.log(Level.SEVERE, "Resource " + getClass().getName() + " failed", e.getCause());
            response.setStatus(Status.SERVER_ERROR_INTERNAL, String.valueOf(e.getCause().getMessage()));
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
