package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.security.Authority;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Binds an Authority instance to each request thread.
 */
public class AuthorityFilter implements Filter {
    
    /**
     * Used twice: as a request attribute it marks that this request already bound an Authority,
     * and as a session attribute it holds the session's Authority.
     */
    public static final String BOUND_AUTH = AuthorityFilter.class.getName() 
            + ".BOUND_AUTH";
    

    /**
     * @see Filter#init(FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    
    /**
     * Bind the authority to the current request thread.  
     * Un-bind when the call to doFilter is finished.  
     * Skips binding if the authority is already bound for this request.
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
            FilterChain filterChain) throws IOException, ServletException {
        
        boolean isHttp = request instanceof HttpServletRequest;
        
        // getSession() creates a session when none exists, so each HTTP request gets one to keep
        // its Authority.
        HttpSession httpSession = 
                (isHttp) ? ((HttpServletRequest) request).getSession() : null;
                
        // only bind thread the first time this request passes the filter
        boolean first4Request = 
                request.getAttribute(BOUND_AUTH) == null;
        Authority auth = null;
                
        try {
            if (first4Request) {
                // find an authority to bind
                // synchronize so another request does not create a duplicate
                synchronized (this) {
                    // find the authority in the session
                    if (isHttp) {
                        // The lock is the filter instance, so lookups are serialized across all
                        // requests and two concurrent requests of one session cannot each create
                        // an Authority. Non-HTTP requests get a new Authority every time.
                        auth = (Authority) httpSession.getAttribute(BOUND_AUTH);
                    }
            
                    if (auth == null) {
                        auth = Authority.getInstance();
                        if (isHttp) {
                            httpSession.setAttribute(BOUND_AUTH, auth);
                        }
                    }
                }
                
                request.setAttribute(BOUND_AUTH, auth);
                auth.bindThread();
            }
            
            filterChain.doFilter(request, response);
        }
        finally {
            // Only the pass that bound the thread unbinds it, so a nested forward or include keeps
            // the binding.
            if (first4Request) {
                auth.unbindThread();
                request.removeAttribute(BOUND_AUTH);
            }
        }
    }


    /**
     * @see Filter#destroy()
     */
    public void destroy() {
    }
    
}
