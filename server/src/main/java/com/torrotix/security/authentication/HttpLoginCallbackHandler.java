package com.torrotix.security.authentication;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * Gives the login modules the user name and password of a login, and the headers of its HTTP
 * request.
 */
public class HttpLoginCallbackHandler implements CallbackHandler {

    private final HttpServletRequest request;
    private final String name;
    private final String password;

    /**
     * @param request the request, may be null when there is none
     * @param name the user name, may be null
     * @param password the password, may be null
     */
    public HttpLoginCallbackHandler(HttpServletRequest request, String name, String password) {
        this.request = request;
        this.name = name;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            }
            else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(
                        password == null ? null : password.toCharArray());
            }
            else if (callback instanceof HttpHeaderCallback) {
                HttpHeaderCallback headerCallback = (HttpHeaderCallback) callback;
                headerCallback.setHeaderValue(request == null ? null
                        : request.getHeader(headerCallback.getHeaderName()));
            }
            else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
