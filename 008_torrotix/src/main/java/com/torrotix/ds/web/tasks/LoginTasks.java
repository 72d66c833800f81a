/*
 * Handles the login form, the logout request and credential checks for requests that arrive
 * without a session user. authenticateUser(request, response) picks one credential source in a
 * fixed order: posted username and password, the "login-cookie" remember-me cookie, a
 * single-sign-on header, then a Basic Authorization header. Each check runs under the system user
 * inside its own transaction, and the user is reset to the nobody user afterwards. Successful and
 * failed attempts are written to the audit log. The instance field username carries the name of
 * the current attempt between the check and the audit and session steps, so those steps must run
 * in the same call sequence.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.web.controller.ControllerServlet;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.commons.web.controller.ForwardResponse;
import com.torrotix.commons.web.controller.RedirectResponse;
import com.torrotix.commons.web.util.PercentCodec;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.web.security.AuthenticationCallbackHandler;
import com.torrotix.ds.web.util.BasicAuthHeaderParser;
import com.torrotix.ds.web.util.CookieHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AccessManager;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.persistence.AuthenticationRealmFactory;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Methods with the (request, response) signature are reached through ControllerServlet, whose URLs
 * methodUrl and jspUrl build from this class.
 */
public class LoginTasks {
    private static final Logger log = Logger.getLogger(LoginTasks.class);
    
    /**
     * Method names used to build controller URLs; viewLogin's form page is resolved from
     * LOGIN_METHOD.
     */
    public static final String LOGIN_METHOD = "login";
    public static final String VIEW_LOGIN_METHOD = "viewLogin";
    public static final String LOGOUT_METHOD = "logout";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Request parameter holding the path to return to after a form login.
     */
    public static final String REQUESTED_HASH = "requestedHash";
    /**
     * Message for a Basic header that BasicAuthHeaderParser cannot parse.
     */
    public static final String INVALID_BASIC_AUTH_TOKEN = "Bad basic authentication header";
    
    /**
     * Exact paths, compared after trailing slashes are trimmed and the path is decoded, that a
     * "PasswordIsAuthToken" login may call without the token's endpoint restrictions being
     * checked.
     */
    private static final Set<String> endPointWhitelist = new HashSet<String>();
    /**
     * Path prefixes that skip the same restriction check; for example
     * "/rest/workflow/outputProps/abc" starts with the mask and passes.
     */
    private static final Set<String> endPointMaskWhitelist;
    
    static {
        endPointWhitelist.add("/cli/application.wadl");
        endPointWhitelist.add("/rest/application.wadl");
        endPointWhitelist.add("/property/application.wadl");
        endPointWhitelist.add("/codestation/v1/application.wadl");
        endPointWhitelist.add("/security/application.wadl");
        
        endPointMaskWhitelist = new HashSet<String>();
        endPointMaskWhitelist.add("/rest/workflow/outputProps/");
    }
    
    public static String methodUrl(String name) {
        return ControllerServlet.
            classMethodUrl(LoginTasks.class, name);
    }
    
    /**
     * Display the login form
     */
    public DynamicResponse viewLogin(HttpServletRequest request,
            HttpServletResponse response) {
        // Create a new session at login time
        request.getSession(true);

        // The Accept-Language header picks the locale for the translated strings on the form and
        // in error messages.
        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        TranslateUtil.getInstance().setCurrentLocale(requestLocale);

        return new ForwardResponse(jspUrl(LOGIN_METHOD));
    }
    
    /**
     * Login to the application. Perform the actual authentication.
     */
    public DynamicResponse login(HttpServletRequest request,
            HttpServletResponse response) {
        DynamicResponse result = null;

        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        TranslateUtil.getInstance().setCurrentLocale(requestLocale);
        
        // Read before authentication because a successful login invalidates the session;
        // requestedUrl is read now for the same reason.
        String requestedHash = request.getParameter(REQUESTED_HASH);
        log.debug(request.getSession().getAttribute("remaining")
                + " Remaining Attempts");
        String requestedUrl = (String) request.getSession().getAttribute(
                "requestedUrl");

        try {
            // A GET throws here, and the generic catch below turns that into a redirect back to
            // the login view, so credentials are only accepted from non-GET requests.
            if (request.getMethod().equals("GET")) {
                throw new UnsupportedOperationException(
                        "Cannot submit login data over a GET request.");
            }
            
            SecurityUser user = authenticateUser(request, response);
            
            // The default target is the login view, so any failure path that only sets an error
            // message returns the user to the form.
            String redirectUrl = getViewLoginUrl();
            if (user != null) {
                // requestedHash takes priority over the stored requestedUrl. The stored URL is
                // removed once used, so a later login does not reuse it.
                if (requestedHash != null) {
                    // For example a requestedHash of "//other/x" becomes "/other/x", and one made
                    // only of separators becomes "/".
                    redirectUrl = "/" + stripLeadingSeparators(requestedHash);
                } else if (requestedUrl != null) {
                    request.getSession().removeAttribute("requestedUrl");
                    redirectUrl = requestedUrl;    
                } else {
                    redirectUrl = "/";
                }
            } else {
                // This replaces whatever lockout message authenticateUser stored in
                // "loginErrorMsg" for this attempt.
                String message = TranslateUtil.getInstance().getValue("Invalid username or password.");
                request.getSession().setAttribute("loginErrorMsg", message);
                
                // On failure the requested hash is appended to the login view URL, so the form can
                // send it again on the next attempt.
                if (requestedHash != null && !requestedHash.equals("")) {
                    redirectUrl += requestedHash;
                }
            }

            result = new RedirectResponse(redirectUrl);
        }
        catch (IllegalArgumentException e) {
            log.warn("Error logging in: " + e.getMessage());
            result = new RedirectResponse(getViewLoginUrl());
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            result = new RedirectResponse(getViewLoginUrl());
        }
        finally {
            // authenticateUser already resets the user in its own finally. This second reset also
            // covers an exception thrown before that method is entered.
            UserLookup.setUser(UserLookup.getNobodyUser());
        }
        
        return result;
    }
    
    
    
    /**
     * Returns the authenticated user or null. LoginException and IllegalArgumentException are
     * handled here, while other runtime exceptions, such as a SecurityException from a token
     * restriction, propagate to the caller. On success it rotates the session, issues the CSRF
     * token cookies and stores the user in the session.
     */
    public SecurityUser authenticateUser(HttpServletRequest request,
            HttpServletResponse response) {
        SecurityUser user = null;
        String username = null;
        String password = null;
        // Form fields are read only from a POST. The Authorization header and the login cookie are
        // read for any method.
        if ("POST".equals(request.getMethod())) {
            username = request.getParameter("username");
            password = request.getParameter("password");
        }
        String basicAuth = request.getHeader(AUTHORIZATION_HEADER);
        String ipAddress = request.getRemoteAddr();
        // Only the first matching source below is tried. A request carrying both form credentials
        // and a cookie is judged on the form credentials alone.
        Cookie cookie = getLoginCookie(request);
        try {
            // get SYSTEM rights for this transaction
            UserLookup.setUser(UserLookup.getSystemUser());
            
            if (username != null && password != null) {
                // The token user name is refused on the form path, so token logins can only come
                // through the Basic header, where endpoint restrictions are checked.
                if (username.equals("PasswordIsAuthToken")) {
                    log.warn("Invalid Login attempt with Auth Token through GUI");
                    throw new LoginException(
                                "Cannot log in with auth tokens through GUI");
                }
                user = authenticateUser(request, response, username, password);
                // Reached only when authentication did not throw, so the failed-attempt counter is
                // reset after a correct password.
                user.clearFailedAttempts();
            } 
            else if (cookie != null) {
                user = authenticateCookie(request, response, cookie);
            }
            else if (isSSOUser(request)) {
                user = authenticateSSOUser(request);
            }
            else if (basicAuth != null) {
                user = authenticateBasicAuthenticationToken(request,
                            response, basicAuth);
            }
            
            // The success audit runs in a transaction of its own after the credential check has
            // committed.
            if (user != null) {
                TxManager txman = UDTxManagerLookup.get();
                txman.begin();
                try {
                    logSuccessfulLogin(user, request);
                }
                finally {
                    txman.end();
                }
            }
        }
        catch (IllegalArgumentException e) {
            log.warn("Error logging in as " + username + ": " + e.getMessage());
        }
        catch (LoginException e) {
            if (username != null) {
                String message = getLockoutMessage(username);
                request.getSession().setAttribute(
                        "loginErrorMsg", 
                        (message != null) ? message : null);
            }
            
            if (log.isDebugEnabled()) {
                if (username != null) {
                    log.debug(String.format("Authentication failed for user %s: %s", username, e.getMessage()));
                }
                else {
                    log.debug(String.format("Authentication failed: %s", e.getMessage()));
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("STACKTRACE", e);
            }
        }
        finally {
            // return to NOBODY rights for this transaction
            UserLookup.setUser(UserLookup.getNobodyUser());
        }
        
        // The system user has already been reset. The remaining steps only touch the HTTP session
        // and cookies.
        if (user != null) {
            // on a successful login, invalidate the previous session and
            // create a new one to avoid session fixation
            HttpSession existingSession = request.getSession(false);
            if (existingSession != null) {
                existingSession.invalidate();
            }
            
            // One random value goes into both cookies and into the session, so a later request can
            // compare the cookie against the session attribute.
            String sessionCookieValue = UUID.randomUUID().toString();
            Cookie sessionCookie = new Cookie("UCD_CSRF_TOKEN", sessionCookieValue);
            sessionCookie.setSecure(request.isSecure());
            sessionCookie.setPath("/");
            // Integer.MAX_VALUE seconds makes the cookie outlive the browser session. The
            // server-side copy still dies with the session.
            sessionCookie.setMaxAge(Integer.MAX_VALUE);
            Cookie deprecatedSessionCookie = new Cookie("UCD_SESSION_KEY", sessionCookieValue);
            deprecatedSessionCookie.setSecure(request.isSecure());
            deprecatedSessionCookie.setPath("/");
            deprecatedSessionCookie.setMaxAge(Integer.MAX_VALUE);
            response.addCookie(sessionCookie);
            response.addCookie(deprecatedSessionCookie);
            // getSession() here creates the new session, because the old one was invalidated just
            // above.
            request.getSession().setAttribute("UCD_CSRF_TOKEN", sessionCookieValue);
            
            // Token logins are not stored in the session, so each token request has to
            // authenticate again.
            if (!"PasswordIsAuthToken".equals(this.username)) {
                request.getSession().setAttribute("user", user);
            }
            // The address is captured before authentication and attached only to a successful
            // user.
            user.setIpAddress(ipAddress);
        }
        
        return user;
    }

    /**
     * Builds the text from the smallest remaining count: 1 gives "1 login attempt remaing for
     * bob.", 3 gives "3 login attempts remaing for bob.", and 0 or less gives the locked-out text.
     * A null count, meaning no limited realm knows the name, gives null.
     */
    private String getLockoutMessage(String username) {
        Integer remainingAttempts = getRemainingAttemptsForUsername(username);
        String result = null;
        if (remainingAttempts != null) {
            if (remainingAttempts == 1) {
                result = remainingAttempts + " login attempt remaing for "
                        + username + ".";
            }
            else if (remainingAttempts > 0) {
                result = remainingAttempts + " login attempts remaing for "
                        + username + ".";
            }
            else {
                result = "User '" + username
                        + "' has been locked out";
            }
        }
        
        return result;
    }

    /**
     * Collects allowed minus failed attempts for each realm that knows the user and limits
     * attempts. The first value seen is taken, and a later one replaces it only when smaller and
     * positive. For example, realms allowing 5 and 6 with 2 and 1 failures give {3, 5}, and the
     * result is 3.
     */
    private Integer getRemainingAttemptsForUsername(String username) {
        Integer result = null;
        Set<Integer> attemptsForUsers = new HashSet<Integer>();
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            List<AuthenticationRealm> realms = 
                    getAuthenticationRealmFactory().getAllAuthenticationRealms();
            
            for (AuthenticationRealm realm : realms) {
                SecurityUser user = SecurityConfiguration.getUserFactory()
                        .getUserByName(realm, username);
                // A realm whose allowed attempts is 0 or less has no limit and adds no value.
                // Equal counts from several realms collapse into one entry in the set.
                if (user != null
                        && realm.getAllowedAttempts() > 0) {
                    attemptsForUsers.add(realm.getAllowedAttempts()
                            - user.getFailedAttempts());
                }
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        for (Integer attempts : attemptsForUsers) {
            if (result == null) {
                result = attempts;
            }
            else if (attempts < result && attempts > 0) {
                result = attempts;
            }
        }

        return result;
    }

    /**
     * Always redirects to "/" unless the user's realm uses the single-sign-on module, in which
     * case it sends the browser to that realm's "logout-url" property as an external address.
     */
    public DynamicResponse logout(HttpServletRequest request,
            HttpServletResponse response) {
        // Read before the session is invalidated, because the realm lookup and the audit entry
        // both need this user.
        SecurityUser currentUser = UserLookup.getUser();
        request.getSession().invalidate();
        RedirectResponse result = new RedirectResponse("/");
        revokeLoginCookie(request, response);
        
        String authRealmId =
            currentUser.getAuthenticationRealmId();
        AuthenticationRealm authRealm =
            getAuthenticationRealmFactory().getAuthenticationRealmByIdWithoutSecurity(authRealmId);
        // The realm is looked up by the current user's realm id with a call that skips the
        // security checks.
        if (SingleSignOnLoginModule.class.getName().equals(
                authRealm.getLoginModuleClassName())) {
            log.debug(authRealm.getProperty("logout-url"));
            result = new RedirectResponse(authRealm
                .getProperty("logout-url"));
            result.setExternal(true);
        }

        getAuditFactory().createAuditEntry("Logout", "Logout",
            currentUser.getClass().getSimpleName(), currentUser.getName(),
            currentUser.getId(), "Success");
        
        return result;
    }
    
    private String getViewLoginUrl() {
        return methodUrl("viewLogin");
    }

    /**
     * Remove leading slashes, backslashes and whitespace so the value stays
     * a path under the application root.
     */
    private static String stripLeadingSeparators(String value) {
        // For example "/\\ foo" loses its first three characters and returns "foo". Any character
        // that is not a slash, backslash, whitespace or control character ends the scan.
        int start = 0;
        while (start < value.length()) {
            char c = value.charAt(start);
            if (c == '/' || c == '\\' || Character.isWhitespace(c) || Character.isISOControl(c)) {
                start++;
            }
            else {
                break;
            }
        }
        return value.substring(start);
    }

    /**
     * Resolves the page for a method name of this class. viewLogin passes "login", so it forwards
     * to the login form page.
     */
    private String jspUrl(String name) {
        return ControllerServlet.classJspUrl(LoginTasks.class, name);
    }

    
    /**
     * Set by each credential check and read by logFailedLogin, logSuccessfulLogin and the session
     * step in authenticateUser. It holds "PasswordIsAuthToken" for token logins, not the token
     * owner's name.
     */
    private String username;
    /**
     * Parses the header and rewrites a token password into JSON before sending it through the same
     * credential check as the form. An empty or blank header skips parsing and reaches that check
     * with a null password, which fails as "Password is empty.".
     */
    private SecurityUser authenticateBasicAuthenticationToken(HttpServletRequest request,
            HttpServletResponse response, String authHeader) throws LoginException {
        String username = null;
        String password = null;
        if (authHeader.trim().length() > 0) {
            BasicAuthHeaderParser basicAuthParser = new BasicAuthHeaderParser(authHeader);
            if (!basicAuthParser.parse()) {
                throw loginError(INVALID_BASIC_AUTH_TOKEN, null);
            }
            
            // A parsable header with a scheme other than Basic throws
            // UnsupportedOperationException. This is not a LoginException, so
            // authenticateUser(request, response) does not catch it.
            if (!basicAuthParser.isBasicAuth()) {
                throw new UnsupportedOperationException("Only Basic authentication is supported");
            }
            
            try {
                username = basicAuthParser.getUsername();
                password = basicAuthParser.getPassword();
                // For the token user name, the endpoint restriction check runs before the token is
                // verified as a credential.
                if ("PasswordIsAuthToken".equals(username)) {
                    this.username = username;
                    checkIfValidAuthTokenUsage(password, request);
                    // The password the access manager receives is the JSON token text, which
                    // includes the caller's address.
                    password = createJsonAuthToken(password, request.getRemoteAddr());
                }
            }
            catch (LoginException e) {
                // A failed restriction or token lookup is audited as a failure before the
                // exception reaches authenticateUser(request, response), which then sets the
                // lockout message for this name.
                this.username = username;
                logFailedLogin(request, false);
                throw e;
            }
            catch (RuntimeException e) {
                throw e;
            }
        }
        return authenticateUser(request, response, username, password);
    }
    
    /**
     * Skips whitelisted paths. Otherwise it resolves the token from the raw text, or from the
     * "token" field of JSON text, and asks the token whether the method, path and parameters are
     * allowed. An unknown token gives LoginException, and a disallowed request gives
     * SecurityException.
     */
    private void checkIfValidAuthTokenUsage(String authTokenText, HttpServletRequest request) throws LoginException {
        String url;
        try {
            url = sanitizeUriForAuthTokenRestrictionCheck(request.getRequestURI());
        }
        catch (UnsupportedEncodingException | DecoderException e) {
            throw new RuntimeException("Cannot decode url for auth token restriction check");
        }
        String method = request.getMethod();
        Map<String, String[]> params = request.getParameterMap();
        
        // Whitelist checks run before the token lookup, so a whitelisted path passes even when the
        // token is unknown.
        if (endPointWhitelist.contains(url)) {
            return;
        }
        
        for (String mask : endPointMaskWhitelist) {
            if (url.startsWith(mask)) {
                return;
            }
        }
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            AuthToken token = FactoryLookup.getAuthTokenFactory()
                    .getAuthTokenByToken(authTokenText);
            // Plain token text is tried first, then the JSON form that createJsonAuthToken
            // produces. Malformed JSON and a JSON object without a "token" field both count as
            // invalid.
            if (token == null) {
                try {
                    JSONObject json = new JSONObject(authTokenText);
                    String jsonTokenString = json.optString("token");
                    if (StringUtils.isEmpty(jsonTokenString)) {
                        throw new LoginException(
                                "user provided an invalid auth token");
                    }
                    token = FactoryLookup.getAuthTokenFactory()
                            .getAuthTokenByToken(jsonTokenString);
                    if (token == null) {
                        throw new LoginException(
                                "user provided an invalid auth token");
                    }
                }
                catch (JSONException e) {
                    throw new LoginException("user provided an invalid auth token");
                }
            }
            // The sanitized path is checked here, so "/rest/x/" and "/rest/x" are treated the
            // same.
            if (!token.isValidAuthTokenRequest(method, url, params)) {
                String message = method + " : " + url
                        + " is not a valid endpoint to access with the provided auth token";
                throw new SecurityException(message);
            }
        }
        finally {
            txman.end();
        }
    }

    /**
     * Drops every trailing slash, so "/cli/application.wadl//" becomes "/cli/application.wadl",
     * then decodes the result with PercentCodec. An empty URI stays empty.
     */
    private String sanitizeUriForAuthTokenRestrictionCheck(String uri) throws UnsupportedEncodingException, DecoderException {
        String result = uri;
        while (!result.isEmpty() && result.lastIndexOf('/') == result.length() - 1) {
            result = result.substring(0, result.length() - 1);
        }
        result = new PercentCodec().decode(result);
        return result;
    }



    /**
     * Checks a name and password through the AccessManager as the system user, inside a
     * transaction that is committed only when no exception escapes. When "rememberMe" is true for
     * a non-token login, it also writes the remember-me cookie. Cookie, SSO and Basic header
     * logins all end up here.
     */
    private SecurityUser authenticateUser(HttpServletRequest request,
            HttpServletResponse response, String username, String password) 
    throws LoginException {
        // Recorded before any check so that logFailedLogin can name the user if the check fails.
        this.username = username;
        SecurityUser securityServerUser = null;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // get SYSTEM rights for this transaction
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // An empty or null password throws IllegalArgumentException before the access
                // manager is called. The callers log this as a warning, and it is not audited.
                if (StringUtils.isEmpty(password)) {
                    throw new IllegalArgumentException("Password is empty.");
                }
    
                log.trace("Authenticating as " + username);
                
                AccessManager accessManager = AccessManagerFactory
                        .getAccessManager();
                
    
                AuthenticationCallbackHandler callbackHandler = 
                        new AuthenticationCallbackHandler(
                            username, password);
                
                try {
                    securityServerUser = accessManager.authenticate(
                        callbackHandler,
                        username);
                }
                catch (LoginException e) {
                    logFailedLogin(request, false);
                    throw e;
                }
                
                log.trace("Authenticated as " + securityServerUser.getName());

                // the login cookie header is built by hand so it can carry HttpOnly
                String rememberMyLogin = request.getParameter("rememberMe");
                // Boolean.valueOf is true only for "true" in any case. A missing parameter gives
                // false.
                if (Boolean.valueOf(rememberMyLogin) && !"PasswordIsAuthToken".equals(username)) {

                    try {
                        String cookieHeader = "SET-COOKIE";
                        
                        Cookie cookie = CookieHelper.getInstance().createCookie(
                                request, username, password);
                        
                        StringBuilder cookieString = new StringBuilder(
                                cookie.getName() + "=" + cookie.getValue());
                        
                        Date expDate = new Date();

                        // bump to a year from now
                        Calendar c = Calendar.getInstance();
                        c.setTime(expDate);
                        c.add(Calendar.YEAR, 1);
                        expDate = c.getTime();
                        
                        // Cookie expiry dates use this pattern in GMT. The expiry is one year
                        // after the current time.
                        DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz");
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String cookieExpire = "; expires=" + df.format(expDate);
                                                
                        String cookiePath = "; path=" + cookie.getPath();
                        
                        String cookieSecure = "";
                        if (cookie.getSecure()) {
                            cookieSecure = "; secure";
                        }
                        
                        cookieString.append(cookieExpire);
                        cookieString.append(cookiePath);
                        cookieString.append(cookieSecure);
                        cookieString.append("; HttpOnly");
                        
                        // setHeader replaces any Set-Cookie value already on the response. The
                        // CSRF cookies are added by the caller only after this method returns.
                        response.setHeader(cookieHeader, cookieString.toString());
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Error creating login cookie", e);
                    }
                }
            }
            finally {
                // return to NOBODY rights for this transaction
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            // If cookie creation fails, the RuntimeException skips this commit and end() still
            // runs.
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        return securityServerUser;
    }
    
    /**
     * Passes the whole request to the callback handler with no name or password, so the login
     * module reads the user from request headers. The name is stored in the field only on success.
     */
    private SecurityUser authenticateSSOUser(HttpServletRequest request) throws LoginException {
        log.trace("Authenticating using SSO");
        SecurityUser securityServerUser = null;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // get SYSTEM rights for this transaction
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                AccessManager accessManager = AccessManagerFactory.getAccessManager();
                AuthenticationCallbackHandler callbackHandler = 
                        new AuthenticationCallbackHandler(
                            null, null, request);
                try {
                    securityServerUser = accessManager.authenticate(callbackHandler, null);
                    
                    // This is the only place where the SSO user's name becomes known. Until then a
                    // failure is audited under "SSOUser".
                    username = securityServerUser.getName();
                }
                catch (LoginException e) {
                    logFailedLogin(request, true);
                    throw e;
                }
                
                log.trace("Authenticated as " + securityServerUser.getName());
            }
            finally {
                // return to NOBODY rights for this transaction
                UserLookup.setUser(UserLookup.getNobodyUser());
            }

            txman.commit();
        }
        finally {
            txman.end();
        }
        
        return securityServerUser;
    }

    /**
     * True when at least one enabled realm using the single-sign-on module names a "user-header"
     * that is present on this request. The first match stops the scan.
     */
    private boolean isSSOUser(HttpServletRequest httpRequest) {
        boolean result = false;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            for (AuthenticationRealm authRealm : 
                        getAuthenticationRealmFactory().getAllAuthenticationRealms()) {
                if (!authRealm.isEnabled()) {
                    continue;
                }
                if (!SingleSignOnLoginModule.class.getName().equals(
                        authRealm.getLoginModuleClassName())) {
                    continue;
                }
                String headerName = authRealm.getProperty("user-header");
                if (httpRequest.getHeader(headerName) != null) {
                    result = true;
                    break;
                }
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        return result;
    }

    /**
     * Reads the credentials from the remember-me cookie. Exactly two parts are checked as name and
     * password, and any other count returns null without an error.
     */
    private SecurityUser authenticateCookie(HttpServletRequest request,
            HttpServletResponse response, Cookie cookie) 
    throws AuthorizationException {
        try {
            String[] creds = CookieHelper.getInstance().extractCredentials(cookie);

            SecurityUser user;
            // For example, credentials split into ["bob", "secret"] go through the normal password
            // check and can rewrite the cookie when "rememberMe" is set.
            if (creds.length == 2) {
                user = authenticateUser(request, response, creds[0], creds[1]);
            } 
            else {
                user = null;
            }
            return user;
        } 
        catch (AuthorizationException e) {
            revokeLoginCookie(request, response);
            throw e;
        }
        catch (Exception e) {
            revokeLoginCookie(request, response);
            throw new AuthorizationException("Error authenticating cookie!", e);
        }
    }

    /**
     * Get the authentication cookie from the http request.
     */
    private Cookie getLoginCookie(HttpServletRequest request) {
        Cookie result = null;

        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            // If several cookies share the name, the last one in the request is used.
            for (Cookie cookie : cookies) {
                if ("login-cookie".equals(cookie.getName())) {
                    result = cookie;
                }
            }
        }

        return result;
    }

    /**
     * A cookie with path "/" and max age 0 tells the browser to discard its "login-cookie".
     */
    private void revokeLoginCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie("login-cookie", null);
        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Accepts either JSON text, used as it is, or a UUID string wrapped as {"token": uuid}, then
     * adds a "host" field with the remote address. Text that is neither throws a LoginException
     * starting with "Invalid token value".
     */
    private String createJsonAuthToken(String password, String remoteHost) throws LoginException {
        JSONObject token = null;
        try {
            token = new JSONObject(password);
        }
        catch (JSONException e1) {
            // not JSON; treated as a plain token value below
        }
        // UUID.fromString throws IllegalArgumentException for non-UUID text. It is converted here
        // so that callers see a LoginException.
        if (token == null) {
            try {
                UUID val = UUID.fromString(password);
                token = new JSONObject();
                token.put("token", val.toString());
            }
            catch (JSONException e) {
                throw loginError("Invalid token value", e);
            }
            catch (IllegalArgumentException e) {
                throw loginError("Invalid token value", e);
            }
        }

        try {
            // An existing "host" key in caller-supplied JSON is overwritten with the real remote
            // address.
            token.put("host", remoteHost);
        }
        catch (JSONException e) {
            throw loginError("Cannot parse auth token", e);
        }
        return token.toString();
    }

    /**
     * Appends the cause's message when there is one, for example "Invalid token value: <cause
     * text>", and keeps the cause for stack traces.
     */
    private LoginException loginError(String message, Throwable cause) {
        if (cause != null) {
            String cm = cause.getMessage();
            if (cm != null) {
                message += ": " + cm;
            }
        }
        return (LoginException) new LoginException(message).initCause(cause);
    }
    
    /**
     * Labels the attempt by URI prefix. For example "/cli/run" with the token user name gives
     * "Login Attempt from CLI using AuthToken", and an unmatched prefix leaves "Login Attempt"
     * with only the token suffix possible.
     */
    private String getLoginDescription(HttpServletRequest request, String name) {
        String description = "Login Attempt";
        String type = request.getRequestURI();
        
        if (type.startsWith("/cli")) {
            description += " from CLI";
        }
        else if (type.startsWith("/tasks/LoginTasks/")) {
            description += " from GUI";
        }
        else if (type.startsWith("/rest") || type.startsWith("/security")
                 || type.startsWith("/property") || type.startsWith("/codestation")) {
            description += " from REST Call";
        }
        if (name.equals("PasswordIsAuthToken")) {
            description += " using AuthToken";
        }
        
        return description;
    }
    
    /**
     * Writes a "Failure" audit entry with the remote address in its own committed transaction, so
     * the record is kept even if the caller's transaction is not committed.
     */
    private void logFailedLogin(HttpServletRequest request, boolean isSSO) {
        String name;
        if (isSSO) {
            name = "SSOUser";
        }
        else {
            name = username;
        }
        String description = getLoginDescription(request, name);
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            getAuditFactory()
                    .createAuditEntry(name, "Login", description,
                            SecurityUser.class.getSimpleName(), name,
                            null, "Failure", true, request.getRemoteAddr());
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
    
    /**
     * The description comes from the username field, so token logins are labelled "using
     * AuthToken", while the entry itself records the authenticated user's real name and id.
     */
    private void logSuccessfulLogin(SecurityUser user, HttpServletRequest request) {
        String description = getLoginDescription(request, username);
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            getAuditFactory().createAuditEntry(user, "Login",
                    description, user.getClass().getSimpleName(),
                    user.getName(), user.getId(), "Success");
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
    
    private AuthenticationRealmFactory getAuthenticationRealmFactory() {
        return SecurityConfiguration.getAuthenticationRealmFactory();
    }

    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
}
