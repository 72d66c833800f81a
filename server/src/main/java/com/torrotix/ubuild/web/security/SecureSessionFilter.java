/*
 * Wraps each incoming request, unless the wrapper is already somewhere in its wrapper chain, so
 * that later code asking for a session receives a SecureSession. Both getSession variants first
 * let the wrapped request find or create the session. A null result is returned as is, and a
 * session that is already a SecureSession is returned unchanged. Any other session is replaced by
 * a new SecureSession built from the wrapped request. No state is kept between requests.
 */
package com.torrotix.ubuild.web.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class SecureSessionFilter implements Filter {
    private static class SecureSessionRequestWrapper extends HttpServletRequestWrapper {
        /**
         * Determines if there is a wrapped SecureSessionRequestWrapper.
         * 
         * @return True if it is wrapped.
         */
        public static boolean isWrapped(ServletRequest request) {
            if (SecureSessionRequestWrapper.class.isInstance(request)) {
                return true;
            } else if (HttpServletRequestWrapper.class.isInstance(request)) {
                HttpServletRequestWrapper wrapperRequest = (HttpServletRequestWrapper)request;
                return isWrapped(wrapperRequest.getRequest());
            } else {
                return false; 
            }
        }

        
        public SecureSessionRequestWrapper(HttpServletRequest request) {
            super(request);
        }
        
        
        @Override
        public HttpSession getSession() {
            // Each call that gets a plain container session builds a fresh SecureSession object,
            // so two calls do not return the same instance.
            HttpServletRequest unwrappedRequest = (HttpServletRequest)super.getRequest();
            HttpSession unwrappedSession = super.getSession();
            if (unwrappedSession == null) {
                return null;
            }
            
            if (SecureSession.class.isInstance(unwrappedSession)) {
                return unwrappedSession;
            } else {
                return new SecureSession(unwrappedRequest);
            }
        }
        
        
        @Override
        public HttpSession getSession(boolean create) {
            HttpServletRequest unwrappedRequest = (HttpServletRequest)super.getRequest();
            // With create false and no existing session this is null, and null is returned without
            // making a session.
            HttpSession unwrappedSession = super.getSession(create);
            if (unwrappedSession == null) {
                return null;
            }
            
            if (SecureSession.class.isInstance(unwrappedSession)) {
                return unwrappedSession;
            } else {
                return new SecureSession(unwrappedRequest);
            }
        }
    }

    
    /**
     * Empty constructor
     */
    public SecureSessionFilter() {
    }
    
    
    /**
     * No configuration
     */
    public void init(FilterConfig config) {
    }
    
    
    /**
     * Wrap request to provide secure sessions.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        
        if (SecureSessionRequestWrapper.isWrapped(httpRequest)) {
            chain.doFilter(httpRequest, response);
        } else {
            chain.doFilter(new SecureSessionRequestWrapper(httpRequest), response);
        }
    }
    
    
    /**
     * Do nothing
     */
    public void destroy() {
    }
}
