/*
 * A servlet filter that passes a request on when its URI needs no login or a current user exists.
 * Otherwise it forwards to guest authentication or the login page, or for Prototype Ajax calls it
 * writes a script alert. For GET requests it first stores the URI plus query string in the
 * "requestedPageUrl" request attribute, unless that attribute is already set, before any forward.
 * URIs served by LoginTasks, and WebConstantsTasks methods as matched by ControllerServlet, need
 * no login.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.web.WebConstantsTasks;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {
    /**
     * Login is required by default; only the two URI matches below turn it off.
     */
    private static boolean isLoginRequired(HttpServletRequest request) {
        boolean loginRequired = true;

        String requestedURI = request.getRequestURI();

        if (LoginTasks.isUrlMethod(requestedURI)) {
            loginRequired = false;
        }
        else if (ControllerServlet.isUrlClassMethod(WebConstantsTasks.class, requestedURI)) {
            loginRequired = false;
        }

        return loginRequired;
    }

    private static boolean isLoggedIn(HttpServletRequest request) {
        return LoginTasks.getCurrentUser(request) != null;
    }

    // ---------------------------------------------------------------
    // Filter implementation
    // ---------------------------------------------------------------

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // If we're handling a GET then update the "final dest"
        if ("get".equalsIgnoreCase(httpRequest.getMethod()) 
                && httpRequest.getAttribute("requestedPageUrl") == null) {
            String finalDest = httpRequest.getRequestURI();
            if (httpRequest.getQueryString() != null) {
                finalDest += "?" + httpRequest.getQueryString();
            }
            httpRequest.setAttribute("requestedPageUrl", finalDest);
        }

        if (!isLoginRequired(httpRequest)) {
            filterChain.doFilter(request, response);
        }
        else if (isLoggedIn(httpRequest)) {
            filterChain.doFilter(request, response);
        }
        else {
            // Guest access is offered only at the root URI "/". Any other protected URI from a
            // logged-out user takes the reject path, even when guests are allowed.
            boolean isRootUrl = "/".equals(httpRequest.getRequestURI());
            if (LoginTasks.isGuestAllowed() && isRootUrl) {
                httpRequest.getRequestDispatcher(LoginTasks.methodUrl("authenticateGuest"))
                    .forward(request, response);
            }
            else {
                // This runs before both branches below, so the script alert and the login forward
                // both get its preparation of the response.
                LoginTasks.prepareRejectResponse(httpRequest, httpResponse);
                boolean isAjax = "XMLHttpRequest".equalsIgnoreCase(httpRequest
                    .getHeader("X-Requested-With"));
                boolean isPrototype = httpRequest.getHeader("X-Prototype-Version") != null;
                // Both headers must be present: "X-Requested-With" equal to "XMLHttpRequest", and
                // any "X-Prototype-Version". A plain XHR without the Prototype header is forwarded
                // to the login page.
                if (isAjax && isPrototype) {
                    // this is a prototype ajax request, so show an error instead of login page
                    httpResponse.setStatus(HttpServletResponse.SC_OK);
                    httpResponse.setContentType("text/javascript");
                    httpResponse.getWriter().println(
                        "alert('" + TranslateMessage.translate("SessionExpiredError") + "')");
                }
                else {
                    httpRequest.getRequestDispatcher(LoginTasks.LOGIN_URL).forward(request,
                        response);
                }
            }
        }
    }

    public void destroy() {
    }
}
