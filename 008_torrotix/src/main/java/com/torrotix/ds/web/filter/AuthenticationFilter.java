package com.torrotix.ds.web.filter;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.controller.ControllerServlet;
import com.torrotix.commons.web.util.RequestHelper;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.tasks.LoginTasks;
import com.torrotix.ds.web.util.BasicAuthHeaderParser;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Filters all requests to ensure that a user is authenticated.
 */
public class AuthenticationFilter
implements Filter {
    //************************************************************
    // Fields
    //************************************************************
    private static final Logger logger = Logger.getLogger(AuthenticationFilter.class);

    /**
     * Session attribute holding the SHA-256 of the Authorization header that first authenticated
     * this session.
     */
    public static final String UCD_CREDENTIALS_HASH = "UCD_CREDENTIALS_HASH";

    public static final String USER_SESSION_ATTRIB = "user";

    public static final String USERNAME_REQUEST_PARAM = "username";

    public static final String PASSWORD_REQUEST_PARAM = "password";

    public static final String PARAM_REMEMBER_ME = "rememberMe";
    
    public static final String UCD_CSRF_TOKEN = "UCD_CSRF_TOKEN";
    
    public static final String DEPRECATED_UCD_CSRF_TOKEN = "UCD_SESSION_KEY";
    
    private ServletContext servletContext;

    //************************************************************
    // Methods
    //************************************************************
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain)
    throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // check if user/password changed; invalidate session if it did
        invalidateSessionOnCredentialChange(request);

        // Get the methods used to verify the user and identify the login
        // processes.
        String loginTaskMethod = WebConfig.getInstance().getLoginFormTaskMethod();
        String loginProcessingTaskMethod = WebConfig.getInstance().getLoginTaskMethod();
        
        // Check if a REST or CLI service has been called
        boolean restServiceCalled = isRestServiceRequest(request);
        
        // Unsecured endpoints skip every session, login and CSRF check below, but the
        // credential-change check above has already run.
        boolean openRestServiceCalled = isUnsecuredRequest(request);

        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        
        if (!openRestServiceCalled) {
            try {
                // Determine if the request is to login
                boolean loginActionCalled = false;

                // Get the current task method (if applicable):
                String requestedTaskMethod = getRequestedTaskMethod(request);

                // If a requested task, check if it is to login, or similar
                if (requestedTaskMethod != null) {
                    // Both the login form and the login processing method pass through without a
                    // session user, or the login page itself could never be reached.
                    loginActionCalled = requestedTaskMethod.equals(loginTaskMethod)
                            || requestedTaskMethod.equals(loginProcessingTaskMethod);
                }

                // Does the user agent send an initial WWW-Authenticate request
                boolean isTool = new RequestHelper().isToolUserAgent(request);

                if (!loginActionCalled) {
                    SecurityUser user = (SecurityUser) request.getSession().getAttribute(
                            AuthenticationFilter.USER_SESSION_ATTRIB);

                    // Check for user in session, otherwise try to authenticate from the request
                    if (user == null) {

                        String requestedPath = request.getRequestURI();
                        // Strips the context path so the saved URL is relative. For example,
                        // "/ctx/app/foo" with query "x=1" and context "/ctx" becomes
                        // "/app/foo?x=1".
                        requestedPath = requestedPath.replace(request.getContextPath(), "");
                        
                        if (request.getQueryString() != null) {
                            requestedPath += "?" + request.getQueryString();
                        }

                        logger.debug("Attempt to access " + requestedPath
                                + " by an unauthorized user.");

                        // Save the original request
                        HttpSession session = request.getSession();
                        session.setAttribute("requestedUrl", requestedPath);

                        // Try to authenticate the user from the request.
                        LoginTasks login = new LoginTasks();
                        // The session user was null, so credentials must come from the request
                        // itself.
                        user = login.authenticateUser(request, response);
                        UserLookup.setUser(user, requestLocale);

                        if (user == null) {
                            // if the tool user-agent is sending the request,
                            // then send the Basic realm notify request
                            if (isTool) {
                                // Tool user agents get the Basic challenge even when the path is
                                // not under /rest/ or /cli/.
                                requestAuthentication(response);
                            }
                            TranslateUtil.getInstance().setCurrentLocale(requestLocale);
                        }

                        // If the user exists and is using conflicting username
                        // in the session and
                        // the URL, then invalidate the session and ask for
                        // authentication.

                        if (user != null && hasConflictingLoginUserNames(request)) {
                            request.getSession().invalidate();
                            requestAuthentication(response);
                            response.getWriter().write(
                           TranslateUtil.getInstance().getValue("Error %s: Unauthorized. User must reauthenticate.", 401));
                        }
                        else if (user != null) {
                            // Only the first credentialed request's header hash is kept. Later
                            // changes are caught by invalidateSessionOnCredentialChange.
                            this.saveCredentialHashToSession(request);
                            // Continue the request now the user is authenticated.
                            filterChain.doFilter(servletRequest, servletResponse);
                        }
                        // Fail authentication for rest and cli calls
                        else if (restServiceCalled) {

                            requestAuthentication(response);

                            response.getWriter().write(
                            TranslateUtil.getInstance().getValue("Error %s: Unauthorized. You must be logged in or provide credentials.", 401));
                        }
                        else {
                            logger.debug("Forwarding to login: " + loginTaskMethod);
                            servletContext.getRequestDispatcher(loginTaskMethod).forward(request,
                                    response);
                        }
                    }
                    else {
                        // Do the common work of continuing the request...
                        UserLookup.setUser(user, requestLocale);
                        // Refetch the user rather than relying on the
                        // session copy.
                        TxManager txman = UDTxManagerLookup.get();

                        try {
                            txman.begin();
                            // The session copy may be stale. Reloading by id picks up ghosting or
                            // disabling done since login.
                            user = SecurityConfiguration.getUserFactory().getUserById(user.getId());

                            // A system user id is rejected even with a valid session. The
                            // exception leaves through the finally, so the transaction is still
                            // ended.
                            if (SecurityConfiguration.getInstance().isSystemUserId(user.getId())) {
                                throw new AirSecurityException("User not permitted to authenticate");
                            }
                        }
                        finally {
                            txman.end();
                        }

                        // Ghosted or disabled users lose their session and get the login view. The
                        // filter chain is not continued.
                        if (user.isGhosted() || !user.isEnabled()) {
                            HttpSession session = request.getSession(false);
                            session.invalidate();

                            LoginTasks login = new LoginTasks();
                            login.viewLogin(request, response);
                            return;
                        }

                        boolean shouldValidateCSRFToken = false;
                        // Tool requests are expected to carry Basic credentials rather than a
                        // browser session, so they are exempt. GET and other methods are never
                        // checked.
                        if (!isTool && (request.getMethod().equals("PUT")
                                || request.getMethod().equals("POST")
                                || request.getMethod().equals("DELETE"))) {
                            shouldValidateCSRFToken = true; // CSRF check will only be run on session authenticated, non-tool PUTs, POSTs, and DELETEs
                        }

                        if (hasConflictingLoginUserNames(request)) {
                            request.getSession().invalidate();
                            requestAuthentication(response);
                            response.getWriter().write(TranslateUtil.getInstance().
                                    getValue("Error %s: Unauthorized. User must reauthenticate.", 401));
                        }
                        else if (shouldValidateCSRFToken && !isCSRFTokenValid(request)) {
                            // need to reauthenticate because CSRF token in session does not match CSRF token in request.
                            // the session should NOT be invalidated since it should belong to the valid user.
                            requestAuthentication(response);
                            response.getWriter().write(TranslateUtil.getInstance().
                                    getValue("Error %s: Unauthorized. Request is missing the stored CSRF token.", 401));
                        }
                        else {
                            this.saveCredentialHashToSession(request);
                            // Continue the request now the user is
                            // authenticated.
                            filterChain.doFilter(servletRequest, servletResponse);
                        }
                    }
                }
                else {
                    // Login request: continue without requiring a session user.
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            }
            finally {
                // Runs on every path, including exceptions, so the user set through UserLookup
                // never outlives this request.
                UserLookup.setUser((SecurityUser) null);
            }
        } else {
            TranslateUtil.getInstance().setCurrentLocale(requestLocale);
            
            // Continue the request now as the request still needs to be fulfilled eventually
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    public void init(FilterConfig config) {
        logger.debug("Filter initialized");

        servletContext = config.getServletContext();
    }
    public void destroy() {
        logger.debug("Filter destroyed");
    }

    /**
     * Determines if the request is to an endpoint that needs no authentication
     */
    private boolean isUnsecuredRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = servletContext.getContextPath();
        
        // Collapses repeated slashes before matching, so "/ctx//rest//agent/upgradeJar" still
        // counts as "/rest/agent/upgradeJar".
        while (uri.contains("//")) {
            uri = uri.replace("//", "/");
        }
        if (uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        
        // Exact matches only. No subpath or query variant is unsecured.
        return uri.equals("/rest/agent/upgradeJar") || uri.equals("/rest/agent/generateKey");
    }
    /**
     * Determines if the request is a REST service or CLI call
     */
    private boolean isRestServiceRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = servletContext.getContextPath();
        
        while (uri.contains("//")) {
            uri = uri.replace("//", "/");
        }
        if (uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        
        // Such calls get a 401 with a Basic challenge instead of a forward to the login page.
        boolean restServiceCalled = uri.startsWith("/rest/")
                || uri.startsWith("/cli/");
        return restServiceCalled;
    }

    /**
     * Auth has failed, issue a request for www-authenticate
     * @param response Http Servlet Response
     */
    private void requestAuthentication(HttpServletResponse response) {
        // The Basic challenge lets tools and browsers resend credentials for this realm.
        String s = "Basic realm=\"TorroTix Deploy\"";
        response.setHeader("WWW-Authenticate", s);
        response.setStatus(401);
    }

    /**
     * Get the requested task method name. May include the class name.
     * @return the String method name requested.
     */
    private String getRequestedTaskMethod(HttpServletRequest request) {
        String className = null;
        String methodName = null;
        // Any extraction failure is swallowed, leaving null, so the request is treated as not
        // being a login.
        try {
            methodName = ControllerServlet.extractMethodName(request.getPathInfo());
            className = ControllerServlet.extractClassName(request.getPathInfo());
        }
        catch (Exception e) {
            // no-op
        }
        if (className != null) {
            try {
                // An unknown class name yields null rather than an error.
                Class<?> taskClass = Class.forName(className);
                if (methodName == null) {
                    return null;
                }
                // Rebuilds the canonical URL for the class and method so it can be compared with
                // the configured login task methods.
                return ControllerServlet.classMethodUrl(taskClass, methodName);
            }
            catch (ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }
    
    private boolean isCSRFTokenValid(HttpServletRequest request) {
        Object sessionCookie = request.getSession().getAttribute(UCD_CSRF_TOKEN);
        String sessionId = (String) sessionCookie;

        // token attached via header
        String storedId = request.getHeader(UCD_CSRF_TOKEN);
        // The first non-null source wins, in this order: current header, current parameter,
        // deprecated header, deprecated parameter. A value in a later source is ignored once an
        // earlier one is present.
        if (storedId == null) {
            // else token attached via param
            storedId = request.getParameter(UCD_CSRF_TOKEN);
        }
        if (storedId == null) {
            // else token attached via deprecated header
            storedId = request.getHeader(DEPRECATED_UCD_CSRF_TOKEN);
            if (storedId == null) {
             // else token attached via deprecated param
                storedId = request.getParameter(DEPRECATED_UCD_CSRF_TOKEN);
            }
        }

        return StringUtils.equals(sessionId, storedId);
    }

    /**
     * Save a credential-hash to the HTTP session so later request can be
     * checked if credentials changed.
     * @param request the http request
     */
    private void saveCredentialHashToSession(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String authorization = request.getHeader("Authorization");

        if (authorization == null) {
            return; // no credentials in this request
        }

        // The hash is written once per session and never overwritten here.
        if (session.getAttribute(UCD_CREDENTIALS_HASH) != null) {
            return; // already saved a credential hash
        }

        // compute a sha256 hash on the authorization header string
        byte[] hash = IO.sha256Digester().digest(authorization.getBytes(IO.utf8()));

        // Only the digest is kept in the session, not the header itself.
        session.setAttribute(UCD_CREDENTIALS_HASH, hash);

        if (logger.isDebugEnabled()) {
            String id = session.getId();
            logger.debug("Saved credential hash: session=" + id);
        }
    }

    /**
     * Check if the http request contains credentials that do not match
     * the saved credential-hash in the current session.  Invalidates
     * the session if credentials changed.  This check MUST be performed
     * before authentication occurs else the invalidation might occur
     * during or after the authentication.
     * 
     * @param request the http request
     */
    private void invalidateSessionOnCredentialChange(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");

        if (authorization == null) {
            return; // no credentials in this request
        }

        HttpSession session = request.getSession(false);

        if (session == null) {
            return; // no existing session
        }

        byte[] oldHash = (byte[]) session.getAttribute(UCD_CREDENTIALS_HASH);

        if (oldHash == null) {
            return; // no existing credentials
        }

        // compute a sha256 hash on the authorization header string
        byte[] newHash = IO.sha256Digester().digest(authorization.getBytes(IO.utf8()));

        // Any change in the header, such as another user or password, invalidates the session
        // before authentication runs.
        if (!SecureEquals.secureEquals(oldHash, newHash)) {
            if (logger.isDebugEnabled()) {
                String id = request.getSession().getId();
                logger.debug("Invalidating session: authorization header credentials changed: session=" + id);
            }
            session.invalidate();
        }
    }

    /*
     * Check if the request contains a basic auth username and compare 
     * it to the session username.
     * Returns true if they do not match, otherwise false.
     */
    private boolean hasConflictingLoginUserNames(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        
        if (authorization == null) {
            return false; // no credentials in this request
        }
        String basicUserName = getBasicUserName(authorization);
        
        // A Basic username of exactly "PasswordIsAuthToken" is never treated as a conflict.
        if (basicUserName == null || basicUserName.equals("PasswordIsAuthToken")) {
            return false;
        }
        HttpSession session = request.getSession(false);

        if (session == null) {
            return false; // no existing session
        }

        SecurityUser user = (SecurityUser) session.getAttribute(USER_SESSION_ATTRIB);

        if (user == null) {
            return false; // no existing credentials
        }
        
        String sessionUserName = user.getName();
        
        // Names are compared ignoring case, so "Admin" and "admin" do not conflict.
        return !Objects.equals(sessionUserName.toLowerCase(),basicUserName.toLowerCase());
    }
    
    private String getBasicUserName(String authorization) {
        BasicAuthHeaderParser authParser = new BasicAuthHeaderParser(authorization);
        // Non-Basic or unparsable headers yield null, which counts as no conflict.
        if (authParser.parse() && authParser.isBasicAuth()) {
            return authParser.getUsername();
        } else {
            return null;
        }
    }
}
