/*
 * Keeps session ids out of URLs. When a request's session id came from the URL, that session is
 * invalidated before the chain runs. The response passed on is wrapped so that its four
 * URL-encoding methods return the URL unchanged instead of adding a session id. The wrapper is
 * only added when none is already in the response's wrapper chain, so running the filter twice
 * does not stack wrappers. No state is kept between requests.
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
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This filter prevents the URL from having a jsessionid in it. 
 */
public class DisableSessionUrlFilter implements Filter {
    private final static Logger log = Logger.getLogger(DisableSessionUrlFilter.class);
    

    /**
     * Covers both the older lowercase encodeUrl names and the uppercase encodeURL names, since
     * callers may use either.
     */
    private static class DSUHttpServletReponseWapper extends HttpServletResponseWrapper {
        /**
         * Determines if there is a wrapped DSUHttpServletReponseWapper.
         * 
         * @return True if it is wrapped.
         */
        public static boolean isWrapped(ServletResponse response) {
            if (DSUHttpServletReponseWapper.class.isInstance(response)) {
                return true;
            } else if (HttpServletResponseWrapper.class.isInstance(response)) {
                HttpServletResponseWrapper wrapperRequest = (HttpServletResponseWrapper)response;
                return isWrapped(wrapperRequest.getResponse());
            } else {
                return false; 
            }
        }

        
        public DSUHttpServletReponseWapper(HttpServletResponse response) {
            super(response);
        }
        
        
        public String encodeRedirectUrl(String url) {
            return url;
        }

        
        public String encodeRedirectURL(String url) {
            return url;
        }
        

        public String encodeUrl(String url) {
            return url;
        }
        
        
        public String encodeURL(String url) {
            return url;
        }
    }
    
    
    /**
     * Empty constructor
     */
    public DisableSessionUrlFilter() {
    }
    
    
    /**
     * No configuration
     */
    public void init(FilterConfig config) {
    }
    
    
    /**
     * Ends the session if the request took its session id from the URL
     * and keeps session ids out of encoded URLs.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        boolean isUrlSession = httpRequest.isRequestedSessionIdFromURL();
        if (isUrlSession) {
            // Passing false avoids creating a session only to invalidate it; a null result means
            // there is no session to end.
            HttpSession session = httpRequest.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        }
        
        if (DSUHttpServletReponseWapper.isWrapped(httpResponse)) {
            chain.doFilter(request, httpResponse);
        }
        else {
            chain.doFilter(request, new DSUHttpServletReponseWapper(httpResponse));
        }
    }
    
    
    /**
     * Do nothing
     */
    public void destroy() {
    }

}
