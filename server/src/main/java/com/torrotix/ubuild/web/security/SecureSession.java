/*
 * Wraps the HTTP session of a request and records, at construction, a client description made from
 * the remote address and the User-Agent header. Every HttpSession method, the deprecated ones
 * included, goes straight to the wrapped session, so attributes and invalidation are shared with
 * any other wrapper of it. Equality and hash code come from the wrapped session only, so the
 * client description plays no part in them.
 */
package com.torrotix.ubuild.web.security;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The session of a request, remembering which client (address and browser) it was taken for.
 * Two SecureSession objects are equal when they stand for the same underlying session.
 */
@SuppressWarnings("deprecation")
public class SecureSession implements HttpSession {
    private final HttpSession session;
    private final String clientId;

    public SecureSession(HttpServletRequest request) {
        // getSession() with no argument returns the request's session and creates one if there is
        // none, so the wrapper always holds a session.
        this.session = request.getSession();
        String agent = request.getHeader("User-Agent");
        // With no User-Agent header the result is the address alone; otherwise it is "ADDR
        // (AGENT)", with the header text in parentheses.
        this.clientId = request.getRemoteAddr() + (agent == null ? "" : " (" + agent + ")");
    }

    /**
     * @return a description of the client the session was taken for.
     */
    public String getClientIDString() {
        return clientId;
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers of the same session taken for different clients compare equal, since
        // clientId is not compared.
        return o instanceof SecureSession && ((SecureSession) o).session.equals(session);
    }

    @Override
    public int hashCode() {
        // Hashes the wrapped session to match equals, so wrappers behave consistently as set
        // members or map keys.
        return session.hashCode();
    }

    public long getCreationTime() {
        return session.getCreationTime();
    }

    public String getId() {
        return session.getId();
    }

    public long getLastAccessedTime() {
        return session.getLastAccessedTime();
    }

    public ServletContext getServletContext() {
        return session.getServletContext();
    }

    public void setMaxInactiveInterval(int interval) {
        session.setMaxInactiveInterval(interval);
    }

    public int getMaxInactiveInterval() {
        return session.getMaxInactiveInterval();
    }

    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return session.getSessionContext();
    }

    public Object getAttribute(String name) {
        return session.getAttribute(name);
    }

    public Object getValue(String name) {
        return session.getValue(name);
    }

    public Enumeration<String> getAttributeNames() {
        return session.getAttributeNames();
    }

    public String[] getValueNames() {
        return session.getValueNames();
    }

    public void setAttribute(String name, Object value) {
        session.setAttribute(name, value);
    }

    public void putValue(String name, Object value) {
        session.putValue(name, value);
    }

    public void removeAttribute(String name) {
        session.removeAttribute(name);
    }

    public void removeValue(String name) {
        session.removeValue(name);
    }

    public void invalidate() {
        // Invalidates the wrapped session itself, which ends it for every wrapper and for any code
        // holding the raw session.
        session.invalidate();
    }

    public boolean isNew() {
        return session.isNew();
    }
}
