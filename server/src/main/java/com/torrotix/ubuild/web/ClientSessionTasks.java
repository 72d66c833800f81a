/*
 * Keeps a small string map per HTTP session, stored under the clientSession attribute, that the
 * browser writes through setProperty and reads back through getProperty as plain text. Both names
 * and values are bounded by checkMaxLength, and getClientSession creates the map lazily on first
 * access.
 */
package com.torrotix.ubuild.web;

import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.NoContentResponse;
import com.torrotix.ubuild.web.util.MaxSizedMap;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClientSessionTasks {
    public static final String CLIENT_SESSION = "clientSession";
    
    /**
     * Lengths must be strictly below this: a 511-character value is accepted and a 512-character
     * one is not.
     */
    public static final int MAX_VALUE_LENGTH = 512;
    
    
    public static String methodUrl(String methodName) {
        return ControllerServlet.classMethodUrl(ClientSessionTasks.class, methodName);
    }
    
    
    public DynamicResponse setProperty(HttpServletRequest request,
            HttpServletResponse response) {
        String[] names = Form.getStringValues(request, "name");
        String value = Form.get(request, "value");
        // A null value passes the length check and is stored as-is. Either way the caller gets a
        // no-content response, so it cannot tell whether anything was saved.
        if (checkMaxLength(value) && names != null && names.length > 0) {
            for (String name : names) {
                // Each name is checked on its own, so a null or overlong name is skipped while the
                // other names still receive the value.
                if (name != null && checkMaxLength(name)) {
                    getClientSession(request).put(name, value);
                }
            }
            return new NoContentResponse();
        }
        return new NoContentResponse();
    }
    
    
    public DynamicResponse getProperty(HttpServletRequest request,
            HttpServletResponse response) {
        String name = Form.get(request, "name");
        String value = getClientSession(request).get(name);
        // An unknown name yields a no-content response rather than an empty text body.
        if (value == null) {
            return new NoContentResponse();
        }
        return new ContentResponse("text/plain", value);
    }
    
    
    protected Map<String, String> getClientSession(HttpServletRequest request) {
        HttpSession session = request.getSession();
        
        // Because some of these values are loaded into page layout js, we need to limit the
        // growth of these values
        @SuppressWarnings("unchecked")
        Map<String, String> clientSession =
            (Map<String, String>) session.getAttribute(CLIENT_SESSION);
        if (clientSession == null) {
            // The second check runs under a class-wide lock, so two concurrent first requests in
            // one session cannot each create a map and lose the other's writes.
            synchronized (ClientSessionTasks.class) {
                @SuppressWarnings("unchecked")
                Map<String, String> current =
                    (Map<String, String>) session.getAttribute(CLIENT_SESSION);
                clientSession = current;
                if (clientSession == null) {
                    // The map is wrapped as synchronized because parallel requests of one session
                    // share it.
                    clientSession = Collections.synchronizedMap(new MaxSizedMap<String, String>());
                    session.setAttribute(CLIENT_SESSION, clientSession);
                }
            }
        }
        return clientSession;
    }
    
    
    protected boolean checkMaxLength(String value) {
        return value == null ||
                value.length() < MAX_VALUE_LENGTH;
    }
}
