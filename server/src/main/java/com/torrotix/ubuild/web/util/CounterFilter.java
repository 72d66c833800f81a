/*
 * Servlet filter that stores an AtomicLong under the request attribute counter before passing the
 * request on, so code further down the chain shares one counter per request.
 */
package com.torrotix.ubuild.web.util;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Provide a request scoped AtomicLong at "counter".
 * 
 */
public class CounterFilter implements Filter {
    public static final String COUNTER = "counter";
    
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        AtomicLong counter = (AtomicLong)request.getAttribute(COUNTER);
        // An existing counter is kept, so a request that passes through this filter again keeps
        // its count.
        if (counter == null) {
            counter = new AtomicLong();
            request.setAttribute(COUNTER, counter);
        }
        filterChain.doFilter(request, response);
    }

    public void destroy() {
    }
}
