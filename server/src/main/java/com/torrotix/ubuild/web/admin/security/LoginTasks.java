/*
 * Works out which user is behind an HTTP request and handles the login, logout and guest-login
 * actions. getCurrentUser calls authenticateUser, which uses the user already in the session or
 * else tries one of several credential sources: form fields, SSO header or secondary-auth flag,
 * then a Basic Authorization header, then the login cookie, then an Authorization-Token header.
 * The user it finds is reloaded, stored in the session and given a locale. The session shares
 * state across requests: the logged-in user, a user still waiting on secondary authentication, and
 * the page to return to after login. prepareRejectResponse writes that page, and authenticate and
 * authenticateGuest read it and clear it. Each settings or user lookup opens its own unit of work
 * only when none is current, and closes only the one it opened.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.Authenticator;
import com.torrotix.ubuild.domain.security.AuthorizationException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.authtoken.AuthTokenService;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.dashboard.DashboardTasks;
import com.torrotix.ubuild.web.security.SecureSessionManager;
import com.torrotix.ubuild.web.util.FormErrors;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The static helpers serve other web code; the instance methods take a request and response and
 * return a DynamicResponse, and their URLs come from methodUrl.
 */
public class LoginTasks {
    
    /**
     * Logger 
     */
    private static final Logger log = Logger.getLogger(LoginTasks.class);
    
    /**
     * Key for the session stored user object
     */
    public static final String KEY_CURRENT_USER = 
        "key_current_user";
    
    /**
     * Key for session stored profile object
     */
    public static final String KEY_CURRENT_PROFILE = 
        "key_current_profile";
    
    /**
     * Holds a user who passed the first login step but still needs secondary authentication;
     * setSessionUser clears it once a full user is stored.
     */
    public static final String KEY_PRE_SECONDARY_AUTH_USER = 
            "key_pre_secondary_auth_user";
    
    /**
     * Key for requested URL, used when redirecting to login page from secured request
     */
    public static final String KEY_REDIRECT_LOGIN_TO = 
        "key_redirect_login_to";

    /**
     * When present, prepareRejectResponse answers with a 401 challenge instead of remembering the
     * page for after login.
     */
    public static final String PARAM_BASIC_AUTH_REQ = "basicAuthRequired";
    /**
     * Form parameters are trimmed on read, so a name of only spaces becomes empty and authenticate
     * rejects it.
     */
    public static final String PARAM_USERNAME = "param_username";
    public static final String PARAM_PASSWORD = "param_password";
    /**
     * A login cookie is issued only when this parameter equals "true" in any case and server
     * settings allow login cookies.
     */
    public static final String PARAM_REMEMBER_ME = "param_remember_me";
    
    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * When sent as the user name, the password is treated as an auth token; form, Basic-header and
     * cookie credentials all pass through the three-argument authenticateUser, so the rule covers
     * each of them.
     */
    public static final String PASSWORD_IS_AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";
    
    /**
     * Root of the login/logout URL
     */
    public static final String LOGIN_URL = methodUrl("login");
    
    /**
     * @param method
     * @return String
     */
    public static String methodUrl(String method) {
        // Builds controller URLs for this class's actions, such as the login page and the
        // guest-login forward.
        return ControllerServlet.classMethodUrl(LoginTasks.class, method);
    }
    
    /**
     * @param url
     * @return true if url corresponds to a method in this class
     */
    public static boolean isUrlMethod(String url) {
        return ControllerServlet.isUrlClassMethod(LoginTasks.class, url);
    }

    /**
     * Helper method to return a user object from this request session, if one exists.
     * If this is an anonymous session, do a lookup to see if this user exists and
     * is linked to the session - if it is, return the user object 
     * 
     * @param request
     * @return UbuildUser user
     */
    public static UBuildUser getCurrentUser(HttpServletRequest request) {

        UBuildUser result = null;

        // An AuthorizationException from any login path ends as a null result, while other runtime
        // exceptions still reach the caller; a successful call may also store the user in the
        // session as a side effect.
        try {
            result = authenticateUser(request);
        } catch (AuthorizationException ae) {
        }

        return result;
    }

    public static void reloadCurrentUser(HttpServletRequest request) {
        UBuildUser user = getCurrentUser(request);
        if (user != null) {
            Handle userHandle = Handle.valueOf(user);
            // Evicting before dereferencing makes the handle load the user fresh instead of
            // returning the cached copy. This needs a current unit of work from the caller,
            // because any unit of work that getCurrentUser opened is closed before it returns.
            UnitOfWork.getCurrent().evict(userHandle);
            user = (UBuildUser) userHandle.dereference();
            setSessionUser(request, user);
        }
    }

    /**
     * Reads the allow-guest flag from server settings, and a PersistenceException becomes an
     * unchecked PersistenceRuntimeException.
     */
    public static boolean isGuestAllowed() {
        boolean allow = false;
        boolean create = !UnitOfWork.hasCurrent();
        UnitOfWork uow = null;
        
        // Opening a unit of work only when none is current leaves a caller's unit of work open
        // after this call.
        if (create) {
            uow = UnitOfWork.create(null );
        }

        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            allow = settings.isAllowGuest(); 
        } 
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        } 
        finally {
            if (create) {
                uow.close();
            }
        }

        return allow;
    }

    /**
     * Returns the authenticated user stored in the current http session
     * 
     * @param request http servlet request
     * @return UBuildUser the session user or {@code null} if none
     */
    public static UBuildUser getSessionUser(HttpServletRequest request) {
        // getSession() with no argument creates a session when none exists, so even this lookup
        // can start one.
        HttpSession session = request.getSession();
        UBuildUser user = (UBuildUser) session.getAttribute(KEY_CURRENT_USER);
        return user;
    }
    
    /**
     * Store authenticated user in current http session
     * 
     * @param request http servlet request
     */
    private static void setSessionUser(HttpServletRequest request, UBuildUser user) {
        HttpSession session = request.getSession();

        if (user != null) {
            session.setAttribute(KEY_CURRENT_USER, user);
            log.debug("Set user in session: " + user.getName());
            // Storing a completed login removes any parked pre-secondary-auth user, so the two
            // keys do not both hold a user.
            setPreSecondaryAuthSessionUser(request, null);
        }
        else if (session.getAttribute(KEY_CURRENT_USER) != null) {
            session.removeAttribute(KEY_CURRENT_USER);
            log.debug("Removed user from session.");
        }
    }
    
    /**
     * Returns the authenticated user in the current http session who hasn't completed
     * secondary authentication, if any. 
     * 
     * @param request http servlet request
     * @return UserInfo The authenticated user or {@code null} if not authenticated
     */
    private static UBuildUser getPreSecondaryAuthSessionUser(HttpServletRequest request) {
        HttpSession session = request.getSession();
        UBuildUser user = (UBuildUser) session.getAttribute(KEY_PRE_SECONDARY_AUTH_USER);
        return user;
    }
    
    /**
     * Set the in-process authenticated user in the current http session who needs to complete
     * secondary authentication. 
     * 
     * @param request The current servlet request
     * @param user The authenticated user or {@code null} to remove from the session
     */
    private static void setPreSecondaryAuthSessionUser(HttpServletRequest request,
            UBuildUser user) {
        HttpSession session = request.getSession();

        if (user != null) {
            session.setAttribute(KEY_PRE_SECONDARY_AUTH_USER, user);
            log.debug("Set pre-secondary auth user in session: " + user.getName());
        }
        else if (session.getAttribute(KEY_PRE_SECONDARY_AUTH_USER) != null) {
            session.removeAttribute(KEY_PRE_SECONDARY_AUTH_USER);
            log.debug("Removed pre-secondary auth user from session.");
        }
    }
    
    /**
     * Returns true when an enabled realm uses the single-sign-on login module and the request
     * carries the header named by that realm's "user-header" property; realms with other modules
     * are skipped and the loop stops at the first match.
     */
    private static boolean isSSOUser(HttpServletRequest httpRequest) {
        boolean result = false;
        
        for (AuthenticationRealm authRealm : SecurityConfiguration
                .getAuthenticationRealmFactory().getEnabledAuthenticationRealms()) {
            if (!SingleSignOnLoginModule.class.getName()
                    .equals(authRealm.getLoginModuleClassName())) {
                continue;
            }
            String headerName = authRealm.getProperty("user-header");
            
            if (httpRequest.getHeader(headerName) != null) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
     * Authenticate a user request by checking to see if a user name and password have
     * been passed and then checking for user information existing in the current http
     * request/session.
     * 
     * @param request
     * @return UBuildUser - the logged in user
     * @throws AuthorizationException if a user could not be authenticated
     */
    private static UBuildUser authenticateUser(HttpServletRequest request)
            throws AuthorizationException {
        
        // A user already in the session skips every credential check below; only the reload and
        // the locale step run for it.
        UBuildUser user = getSessionUser(request);
        // A new unit of work is created and audited only when none is current; the finally block
        // closes only that one.
        boolean createUOW = !UnitOfWork.hasCurrent();
        UnitOfWork uow = (createUOW
            ? UnitOfWork.createAndAudit(null)
            : UnitOfWork.getCurrent());

        try {
            if (user == null) {
                boolean uiLogin = false;
                String name = StringUtils.trim(request.getParameter(PARAM_USERNAME));
                String pass = StringUtils.trim(request.getParameter(PARAM_PASSWORD));
                String basicAuth = request.getHeader(AUTHORIZATION_HEADER);
                String tokenAuthHeader = request.getHeader("Authorization-Token");
                Cookie cookie = getLoginCookie(request);
                boolean attemptSSOAuth = isSSOUser(request);
                boolean isSecondaryAuth = Boolean.valueOf(request.getParameter(
                        "secondaryAuth"));
                boolean secondAuthRequired = false;
                    
                // The order of these branches sets precedence. Any form parameter, an SSO header
                // or secondaryAuth=true beats a Basic header, which beats the login cookie, which
                // beats a token header. A request with both a Basic header and a login cookie is
                // therefore checked only against the header.
                if ((name != null) || (pass != null) || attemptSSOAuth || isSecondaryAuth) {
                    // username and password are defined 
                    log.debug("NAME/PASS LOGIN");
                    user = authenticateUser(request, name, pass);
                    uiLogin = true;
                    // Secondary authentication is only considered for non-admin users on a
                    // first-step login; a request already flagged secondaryAuth is not asked for
                    // it again.
                    if (!isSecondaryAuth && (user != null) && !user.isAdmin()) {
                        secondAuthRequired = user.isSecondaryAuthRequired();
                    }
                }
                else if (basicAuth != null) {
                    // basic auth token was specified
                    log.debug("BASIC AUTH LOGIN");
                    user = authenticateBasicAuthenticationToken(request, basicAuth);
                }
                else if ((cookie != null) && isAllowLoginCookie()) {
                    // login cookie present
                    log.debug("COOKIE LOGIN");
                    user = authenticateCookie(request, cookie);
                    uiLogin = true;
                }
                else if (tokenAuthHeader != null) {
                    // token auth _header_ was specified
                    log.debug("TOKEN LOGIN");
                    user = authenticateTokenHeader(request, tokenAuthHeader);
                }
                else {
                    // With no credentials of any kind, the authenticators get a null name and
                    // password, so they decide whether an anonymous request yields a user. uiLogin
                    // is set so that a non-guest result is bound through the secure session
                    // manager.
                    user = authenticateUser(request, name, pass);
                    uiLogin = true;
                    if (!isSecondaryAuth && (user != null) && !user.isAdmin()) {
                        secondAuthRequired = user.isSecondaryAuthRequired();
                    }
                }

                // A null result from any path becomes this exception, which getCurrentUser turns
                // back into null.
                if (user == null) {
                    throw new AuthorizationException(TranslateMessage.translate("LoginCredentialsNotFound"));
                }
                else {
                    try {
                        // Evicting and restoring by id drops any cached copy, so the user is read
                        // again from persistence within this unit of work.
                        uow.evict(user);
                        user = UBuildUserFactory.getInstance().restore(user.getId());
                    }
                    catch (PersistenceException e) {
                        throw new AuthorizationException(e);
                    }
                }

                // The user is attached only to a unit of work this call created, so a caller's
                // unit of work keeps its own user.
                if ((user != null) && createUOW) {
                    uow.setUser(user);
                }

                // non-guest UI logins are bound through the secure session manager
                if (secondAuthRequired) {
                    // The user is parked under the pre-secondary key and the login fails, so no
                    // user is returned and KEY_CURRENT_USER stays unset.
                    setPreSecondaryAuthSessionUser(request, user);
                    throw new AuthorizationException(TranslateMessage
                            .translate("SecondaryAuthenticationRequiredNotSupportedException"));
                }
                else if (uiLogin && !user.isGuest()) {
                    SecureSessionManager.getInstance().bindUser2RequestSession(user, request);
                } 
                else {
                    // Basic-header and token-header logins, and guest users, go straight into the
                    // session, so later requests find them at the top of this method.
                    setSessionUser(request, user);
                }
            }
            else {
                log.debug("Found user in session: " + user.getName());
            }
            
            try {
                // The user is reloaded even when it came from the session, so the returned object
                // belongs to the current unit of work rather than the stored copy.
                user = UBuildUserFactory.getInstance().restore(user.getId());
            }
            catch (PersistenceException e) {
                throw new AuthorizationException(e);
            }
            
            // set the locale to be used for the user
            setLocale(request, user);
        } 
        finally {
            // The unit of work is closed only if this call opened it and it is still open.
            if (createUOW && !UnitOfWork.getCurrent().isClosed()) {
                UnitOfWork.getCurrent().close();
            }
        }

        return user;
    }
    
    /**
     * Determine and set the correct re-directs for rejected access
     */
    public static void prepareRejectResponse(HttpServletRequest request, 
                                             HttpServletResponse response) {
        String authHeader = 
            request.getHeader(AUTHORIZATION_HEADER);
        
        String tokenAuthHeader = 
            request.getHeader("Authorization-Token");
        
        String basicRequired = 
            request.getParameter(PARAM_BASIC_AUTH_REQ);
        
        // Any User-Agent that starts with wget or curl, or contains HTTPClient, Maven, Ivy or Java
        // in any case, counts as a tool; for example "Apache-Maven/3.6" matches.
        boolean isTool = false;
        String userAgent = request.getHeader("User-Agent");
        
        if(userAgent != null) {
            isTool = isTool || StringUtil.startsWithIgnoreCase(userAgent, "wget");
            isTool = isTool || StringUtil.startsWithIgnoreCase(userAgent, "curl");
            isTool = isTool || userAgent.matches(".*(?i)HTTPClient.*");
            isTool = isTool || userAgent.matches(".*(?i)Maven.*");
            isTool = isTool || userAgent.matches(".*(?i)Ivy.*");
            isTool = isTool || userAgent.matches(".*(?i)Java.*");
        }
        
        // A browser request with no credentials has its page remembered for after login; a request
        // with any auth header, the basic-auth parameter or a tool agent gets a 401 challenge
        // instead.
        if (authHeader == null
                && basicRequired == null
                && tokenAuthHeader == null
                && !isTool) {
            // no auth header and not basic auth required, remember the requested page for after login
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                StringBuilder sb = new StringBuilder();
                
                String servletPath = request.getServletPath();
                String pathInfo = request.getPathInfo();
                String queryString = request.getQueryString();

                // Path info is added only after a servlet path, and the query string is kept
                // either way; servletPath "/tasks", pathInfo "/project/view" and query "id=4" give
                // "/tasks/project/view?id=4".
                if (servletPath != null) {
                    sb.append(servletPath);
                    if (pathInfo != null) {
                        sb.append(pathInfo);
                    }
                }
                if (queryString != null) {
                    sb.append("?").append(queryString);
                }
                
                String redirectTo = sb.toString();
                
                // this will send us back to login page every time if it's set as
                // the page to redirect to after login...
                if (!redirectTo.contains("WebConstantsTasks")) {
                    request.getSession().setAttribute(KEY_REDIRECT_LOGIN_TO, redirectTo);
                }
            }
        }
        else {
            // auth header, token header or basic auth required parameter given, or a tool
            // client. set the auth realm request header.
            response.setHeader("WWW-Authenticate", TranslateMessage.translate("BasicRealmuBuild"));
            // This challenge asks the client to resend with credentials; no redirect target is
            // stored on this branch.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
    
    /**
     * Pass the given credentials to each registered authenticator to see if they can authenticate
     * this user
     * 
     * @param request the incoming request
     * @param name
     * @param pass
     * @return UserProfile the user profile if found
     * @throws AuthorizationException if the user could not be properly authenticated
     */
    private static UBuildUser authenticateUser(HttpServletRequest request,
                                               String name,
                                               String pass) 
        throws AuthorizationException {
        UBuildUser user = null;
        
        if (name != null && 
                name.equals(PASSWORD_IS_AUTH_TOKEN_USERNAME)) {
            log.debug("change the " + 
                    PASSWORD_IS_AUTH_TOKEN_USERNAME + 
                    " to authToken.");
            // The password field carries the token here, and an unknown token returns null rather
            // than throwing.
            user = authenticateTokenHeader(request, pass);
        }
        else {
            // Every other name, including null, is checked by the Authenticator.
            user = Authenticator.getInstance().authenticateUser(
                    request, 
                    name, 
                    pass);
        }
        
        return user;
    }
    
    private static UBuildUser authenticateTokenHeader(HttpServletRequest request,
                                                     String authToken) 
        throws AuthorizationException {
        // Returns null unless AuthTokenService recognises the token; a recognised token is mapped
        // through its security user id to the matching UBuildUser.
        UBuildUser user = null;
        
        if (AuthTokenService.getInstance().lookupToken(authToken)) {
            try {
                AuthTokenFactory tokenFactory = 
                    SecurityConfiguration.getAuthTokenFactory();
                AuthToken token = 
                    tokenFactory.getAuthTokenByToken(authToken);
                
                user = UBuildUserFactory.getInstance()
                    .restoreForSecurityUserId(token.getUser().getId());
            }
            catch (PersistenceException e) {
                // A lookup failure becomes an AuthorizationException, so callers see a failed
                // login rather than a persistence error.
                throw new AuthorizationException(e);
            }
        }
        
        return user;
    }
    
    private static UBuildUser authenticateBasicAuthenticationToken(HttpServletRequest request,
                                                                  String authHeader) 
        throws AuthorizationException {
        String username = null;
        String password = null;
        
        // Splits the header on whitespace: the first token is the scheme and the second is the
        // Base64 credentials.
        StringTokenizer st = new StringTokenizer(authHeader);
 
        if (st.hasMoreTokens()) {
            String authType = st.nextToken();
            
            // Any scheme other than Basic, checked without case, fails with a message that names
            // the scheme.
            if (!authType.equalsIgnoreCase("Basic")) {
                // Uh oh, we don't know this authorization scheme.
                throw new AuthorizationException(
                        TranslateMessage.translate("AuthenticationRealmNotSupported", authType));
            }
            
            // Decode username:password
            Base64 decoder = new Base64();

            try {
                // A Basic header with no second token throws here, and the catch below wraps that
                // as an AuthorizationException.
                String credCode = st.nextToken();
                String creds = new String(decoder.decode(
                        credCode.getBytes("US-ASCII")), "UTF-8");
                // The limit of 2 keeps colons inside the password, so "user1:pa:ss" gives name
                // "user1" and password "pa:ss". Decoded text with no colon leaves both values
                // null.
                String credArray[] = creds.split(":",2);
                if (credArray.length == 2) {
                    username = StringUtils.trim(credArray[0]);
                    password = StringUtils.trim(credArray[1]);
                    
                    log.debug("Attempting basic auth login with " + 
                            "Username: " + username);
                }
            } catch (Exception e) {
                throw new AuthorizationException(e);
            } 
        }

        // A blank header, or credentials without a colon, reach this call with a null name and
        // password.
        return authenticateUser(request, username, password);
    }

    /**
     * Reject basic authentication by forwarding user to the login screen
     * but also set response headers
     */
    private static DynamicResponse rejectBasicAuth(HttpServletRequest request, 
                                                   HttpServletResponse response) {
        // The 401 challenge plus a forward to the login page gives browsers the form and tools the
        // challenge.
        response.setHeader("WWW-Authenticate", TranslateMessage.translate("BasicRealmuBuild"));
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return new ForwardResponse(LOGIN_URL);
    }
    
    /**
     * Reads the server setting for login cookies, with the same unit-of-work and exception
     * handling as isGuestAllowed.
     */
    public static boolean isAllowLoginCookie() {
        boolean allow = false;
        boolean create = !UnitOfWork.hasCurrent();
        UnitOfWork uow = null;
        
        if (create) {
            uow = UnitOfWork.create(null );
        }

        try {
            allow = ServerSettingsFactory.getInstance().restore().isAllowLoginCookie();
        } 
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        } 
        finally {
            if (create) {
                uow.close();
            }
        }

        return allow;
    }
    
    /**
     * @param request
     * @param cookie
     * @return A UserInfo object if login successful
     * @throws AuthorizationException if login fails to authorize
     */
    private static UBuildUser authenticateCookie(HttpServletRequest request, 
                                                  Cookie cookie)
        throws AuthorizationException {
        try {
            // Anything other than exactly two decoded parts gives a null user, which
            // authenticateUser turns into a failed login.
            String[] creds = CookieHelper.getInstance().extractCredentials(cookie);
            UBuildUser user;
            
            if (creds.length == 2) {
                user = authenticateUser(request, StringUtils.trim(creds[0]), StringUtils.trim(creds[1]));
            }
            else {
                user = null;
            }
            
            return user;
        } 
        catch (AuthorizationException e) {
            // Rethrown unchanged so its message survives; other failures, such as decoding errors,
            // become a generic cookie-authentication error.
            throw e;
        }
        catch (Exception e) {
            throw new AuthorizationException(TranslateMessage.translate("CookieAuthenticationException"), e);
        }
    }

    /**
     * @param request
     * @return The cookie if it exists.
     */
    private static Cookie getLoginCookie(HttpServletRequest request) {
        Cookie result = null;
        Cookie[] cookies = request.getCookies();
    
        if (cookies != null) {
            // The loop does not stop at the first match, so when several cookies share the name,
            // the last one wins.
            for (Cookie cookie : cookies) {
                if ("anthill-login-cookie".equals(cookie.getName())) {
                    result = cookie;
                }
            }
        }
    
        return result;
    }

    /**
     * Remove login cookie if present.
     * 
     * @param request 
     * @param response 
     */
    private static void revokeLoginCookie(HttpServletRequest request, HttpServletResponse response) {
        // A cookie with the same name, a null value, path "/" and max age 0 tells the browser to
        // delete the stored login cookie at the root path.
        Cookie cookie = new Cookie("anthill-login-cookie", null);
        
        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }
    
    /**
     * Figure out the locale to use for this user
     * 
     * @param request The incoming request
     * @param user The user (or possibly the guest)
     */
    private static void setLocale(HttpServletRequest request, UBuildUser user) {
        Locale locale = null;
        
        // The user's own locale comes first and the Accept-Language header is the fallback; login
        // passes null, so it always uses the header.
        if (user != null) {
            // grab locale from user object
            locale = user.getLocale();
        }
        if (locale == null) {
            // couldn't grab locale off user object
            // look at headers to see what locale user requested
            String acceptLanguageHeader = request.getHeader("Accept-Language");
            locale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        }
        
        // set the current locale 
        TranslateUtil.getInstance().setCurrentLocale(locale);
    }

    /**
     * Prompt user for login credentials
     */
    public DynamicResponse login(HttpServletRequest request, HttpServletResponse response) {
        log.debug("Redirecting to login page.");
        // No user is known yet, so the page language comes only from the browser's Accept-Language
        // header.
        setLocale(request, null);
        return new ForwardResponse("/login.jsp");
    }
    
    public DynamicResponse logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        // The user is read before the session is invalidated, because its realm decides where
        // logout redirects.
        UBuildUser user = (UBuildUser) session.getAttribute(KEY_CURRENT_USER);
        
        session.removeAttribute(KEY_CURRENT_USER);
        session.invalidate();
        // Removing the cookie stops the next request from logging the user straight back in
        // through the cookie branch.
        revokeLoginCookie(request, response);

        String redirectLocation = "/";
        if (user != null) {
            AuthenticationRealm authRealm = user.getAuthenticationRealm();
            // Single-sign-on users are sent to their realm's "logout-url" property; all others go
            // to "/".
            if (SingleSignOnLoginModule.class.getName().equals(
                        authRealm.getLoginModuleClassName())) {
                redirectLocation = authRealm.getProperty("logout-url");
            }
        }
        
        return new RedirectResponse(redirectLocation);
    }

    /**
     * Authenticate the guest user and log them in.
     */
    public DynamicResponse authenticateGuest(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, AuthorizationException {
        String destination;
        
        // When guest access is off, the request is sent to the login page instead.
        if (!isGuestAllowed()) {
            return new RedirectResponse(LOGIN_URL);
        }
        
        // A login message is taken from the request first, then the session, and written back to
        // the session so it survives the redirect.
        String loginMessage = (String) request.getAttribute("loginMessage");
        
        if (loginMessage == null) {
            loginMessage = (String) request.getSession().getAttribute("loginMessage");
        }
        
        UBuildUser guest = null;
        
        guest = Authenticator.getInstance().authenticateGuest();
        request.getSession().setAttribute(KEY_CURRENT_USER, guest);
        // The remembered target is used once and then removed from the session.
        destination = (String) request.getSession().getAttribute(KEY_REDIRECT_LOGIN_TO);
        request.getSession().removeAttribute(KEY_REDIRECT_LOGIN_TO);
        
        // A missing target, or one containing "/login", falls back to the dashboard so the user
        // does not land on the login page again.
        if ((destination == null) || (destination.indexOf("/login") != -1)) {
            destination = DashboardTasks.methodUrl("viewDashboard");
        }
        
        // set the locale to be used for the user
        setLocale(request, guest);
        request.getSession().setAttribute("loginMessage", loginMessage);
        
        return new RedirectResponse(destination);
    }
    
    /**
     * Authenticate a user based on credentials included in the request 
     */
    public DynamicResponse authenticate(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException {
        DynamicResponse dr;
        String name = StringUtils.trim(
                request.getParameter(PARAM_USERNAME));
        String pass = StringUtils.trim(
                request.getParameter(PARAM_PASSWORD));
        log.debug("Authenticating for credentials - " 
                + name);
        // The errors object goes on the request so the forwarded login page can show field errors.
        FormErrors errors = new FormErrors();
        request.setAttribute("errors", errors);
        
        String rememberMyLogin = 
            request.getParameter(PARAM_REMEMBER_ME);
        
        // The remembered target is read before the login attempt, which may change the session.
        String destination = (String) request.getSession().getAttribute(KEY_REDIRECT_LOGIN_TO);
        
        try {
            // An empty name or password fails at once, before the current session user is touched.
            if ((name == null) || name.equals("") || (pass == null) || pass.equals("")) {
                throw new AuthorizationException(TranslateMessage.translate("LoginInvalid"));
            }
            
            // Clearing the session user makes authenticateUser check the submitted credentials
            // instead of returning the existing session user.
            request.getSession().removeAttribute(KEY_CURRENT_USER);
            UBuildUser user = authenticateUser(request);
            boolean isSecondaryAuth = Boolean.valueOf(request.getParameter(
                    "secondaryAuth"));
            boolean secondAuthRequired = false;

            if (!isSecondaryAuth && !user.isAdmin() && (name != null) && (pass != null)) {
                secondAuthRequired = user.isSecondaryAuthRequired();
            }
            
            if (secondAuthRequired) {
                setPreSecondaryAuthSessionUser(request, user);
                throw new UnsupportedOperationException(TranslateMessage
                        .translate("SecondaryAuthenticationRequiredNotSupportedException"));
            }
            // The cookie stores the submitted name and password. If cookies are disallowed, any
            // existing one is removed; if creating one fails, the error is logged and the login
            // still succeeds.
            if (isAllowLoginCookie()) {
                if ("true".equalsIgnoreCase(rememberMyLogin)) {
                    try {
                        Cookie cookie = CookieHelper.getInstance().createCookie(request, name, pass);
                        response.addCookie(cookie);
                    } 
                    catch (GeneralSecurityException e) {
                        log.error(e, e);
                    } 
                    catch (UnsupportedEncodingException e) {
                        log.error(e, e);
                    }
                }
            }
            else {
                revokeLoginCookie(request, response);
            }
            
            request.getSession().removeAttribute(KEY_REDIRECT_LOGIN_TO);
            
            // Uses the same fallback to the dashboard as guest login when the target is missing or
            // points at the login page.
            if ((destination == null)
                    || (destination.indexOf("/login") != -1)) {
                destination = DashboardTasks.methodUrl("viewDashboard");
            }
            dr = new RedirectResponse(destination);
        } 
        catch (Exception e) {
            // A request with neither parameter gets the basic-auth challenge; with either one
            // present, it is treated as a failed form login.
            if ((name == null) && (pass == null)) {
                dr = rejectBasicAuth(request, response);
            }
            else {
                // A failed inline login forwards to guest login with the error under
                // "loginMessage"; any other failure returns to the login page with the error under
                // "message".
                if (Form.isClicked(request, "inlineLogin")) {
                    ForwardResponse rr = new ForwardResponse(methodUrl("authenticateGuest"));
                    dr = rr;
                    errors.addFieldError("loginMessage", TranslateMessage.translate("LoginInvalid"));
                }
                else {
                    ForwardResponse rr = new ForwardResponse(LOGIN_URL);
                    dr = rr;
                    errors.addFieldError("message", TranslateMessage.translate("LoginInvalid"));
                }
                // An AuthorizationException is an expected login failure and is not logged; any
                // other exception is logged as an error.
                if (!(e instanceof AuthorizationException)) {
                    log.error("Login failed due to unexpected error: ", e);
                }
            }
        }
        return dr;
    }
}
