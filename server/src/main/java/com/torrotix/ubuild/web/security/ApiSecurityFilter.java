/*
 * Lets a request continue down the chain only when it needs no login or when LoginTasks reports a
 * current user for it, and otherwise ends it with a 401 response. Only request paths starting with
 * /conf/locale skip the check. A rejected ajax request, marked by an X-Requested-With header of
 * XMLHttpRequest, gets a bare 401. Any other rejected request also gets a Basic WWW-Authenticate
 * challenge so the browser can prompt for credentials. The filter holds no state between requests.
 */
package com.torrotix.ubuild.web.security;

import com.torrotix.ubuild.web.admin.security.LoginTasks;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ApiSecurityFilter implements Filter {
    private static final Logger log = 
        Logger.getLogger(ApiSecurityFilter.class);

    private static final String XML_HTTP_REQUEST = "XMLHttpRequest";
    
    // This header is included as part of ajax requests
    private static final String X_REQUESTED_WITH = "X-Requested-With";
    
    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    private static final String REALM = "Basic realm=\"IBM TorroTix Build\"";

    private static final String AUTHORIZATION = "Authorization";
    
    
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        // A null path info is not exempt, so such a request goes through the login check.
        boolean authRequired = isAuthenticationRequired(httpRequest);
        if (authRequired) {
            // Read once so the debug messages are only built when debug output is on.
            boolean debugLogging = log.isDebugEnabled();
            boolean authenticated = isAuthenticated(httpRequest);
            
            if (authenticated) {
                if (debugLogging) {
                    log.debug("API access granted: " + httpRequest.getPathInfo());
                }
                chain.doFilter(request, response);
            }
            else {
                if (debugLogging) {
                    log.debug("API access denied: " + 
                        httpRequest.getPathInfo());
                }
                // The chain is not called, so no later filter or servlet runs for a denied
                // request.
                rejectAccess(httpRequest, httpResponse);
            }
        }
        else {
            // no auth required
            chain.doFilter(request, response);
        }
    }
    
    private boolean isAuthenticationRequired(HttpServletRequest httpRequest) {
        String pathInfo = httpRequest.getPathInfo();
        
        // locale configuration is available without authentication
        if (pathInfo != null && pathInfo.startsWith("/conf/locale")) {
            return false;
        }
        else {
            return true;
        }
    }


    public void init(FilterConfig config) throws ServletException {
    }
    
    public void destroy() {
    }


    private void rejectAccess(HttpServletRequest request, 
            HttpServletResponse response) {
        if (isAjaxRequest(request)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        else {
            // This should trigger a basic auth login dialog in the browser
            response.setHeader(WWW_AUTHENTICATE, REALM);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }


    private boolean isAuthenticated(HttpServletRequest request) {
        return LoginTasks.getCurrentUser(request) != null;
    }


    private boolean isAjaxRequest(HttpServletRequest request) {
        // Calling equalsIgnoreCase on the constant makes a missing header (null) count as not ajax
        // instead of throwing.
        return XML_HTTP_REQUEST.equalsIgnoreCase(
            request.getHeader(X_REQUESTED_WITH));
    }


    private String getAuthorizationHeader(HttpServletRequest request) {
        return request.getHeader(AUTHORIZATION);
    }
}
