/*
 * Requires HTTP Basic authentication on each HTTP request and forwards the caller's credentials to
 * outgoing HttpClient calls. The Authorization header is decoded into credentials, and these go
 * into a fresh HttpClientContext. That context is published through RelayHttpContextProviderLookup
 * only while the rest of the filter chain runs. Requests without a Basic header get a 401
 * challenge, and the chain is not invoked for them.
 */
package com.torrotix.air.agentrelay.codestation;

import com.sun.jersey.core.util.Base64;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class CodestationAuthenticationPassThroughFilter implements Filter {

    /**
     * This cookie store drops every cookie and always reports none, so no session cookie from one
     * upstream call is carried into another.
     */
    private static class AlwaysEmptyCookieStore implements CookieStore {
        AlwaysEmptyCookieStore() {
        }

        public void addCookie(Cookie cookie) {
        }

        public void clear() {
        }

        public boolean clearExpired(Date date) {
            return false;
        }

        public List<Cookie> getCookies() {
            return Collections.emptyList();
        }
    }

    /**
     * The cache returns a new BasicScheme for any host and ignores puts, so HttpClient sends the
     * Authorization header on the first request instead of waiting for a 401 challenge.
     */
    private static class PreemptiveAuthCache implements AuthCache {
        PreemptiveAuthCache() {
        }

        public void remove(HttpHost host) {
        }

        public void put(HttpHost host, AuthScheme authScheme) {
        }

        public void clear() {
        }

        public AuthScheme get(HttpHost host) {
            return new BasicScheme();
        }
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse resp, FilterChain chain)
    throws IOException, ServletException {
        HttpServletRequest httpReq = null;

        if (request instanceof HttpServletRequest) {
            httpReq = (HttpServletRequest)request;

            String authToken = httpReq.getHeader("Authorization");
            // The header must start with exactly "Basic " including the space. Otherwise the
            // request falls through to the 401 branch.
            if ((authToken != null) && authToken.startsWith("Basic ")) {
                //extract user:password
                String encodeUserPass = authToken.split(" ", 2)[1];
                // For example, "Basic abc" splits into "Basic" and "abc", and the decoded
                // "user:pass" becomes user "user" and password "pass", split at the first colon.
                String userColonPassword = Base64.base64Decode(encodeUserPass);
                final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userColonPassword);

                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // AuthScope.ANY offers these credentials to whatever host and realm the outgoing
                // call reaches.
                credentialsProvider.setCredentials(AuthScope.ANY, credentials);

                HttpClientContext context = HttpClientContext.create();
                context.setCredentialsProvider(credentialsProvider);
                context.setCookieStore(new AlwaysEmptyCookieStore());
                context.setAuthCache(new PreemptiveAuthCache());

                // The context must be set before the chain runs so downstream code can pick it up.
                RelayHttpContextProviderLookup.get().set(context);
                try {
                    chain.doFilter(request, resp);
                }
                finally {
                    // Removal happens in finally, so the context is not left in place after the
                    // request even when the chain throws.
                    RelayHttpContextProviderLookup.get().remove();
                }
            }
            else {
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                // The realm challenge prompts the client to retry with Basic credentials. Nothing
                // is written to the body.
                response.setHeader("WWW-Authenticate", "Basic realm=\"UCD Relay\"");
            }
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
