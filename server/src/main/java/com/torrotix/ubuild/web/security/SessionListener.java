package com.torrotix.ubuild.web.security;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

    /**
     * Constructor
     */
    public SessionListener() {}
    
    public void sessionCreated(HttpSessionEvent event) {
    }

    /**
     * When session is destroyed the code will remove any traces of it in the session manager.
     * 
     * {@inheritDoc}
     * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
     */
    public void sessionDestroyed(HttpSessionEvent event) {
        // The lookup goes by session id, not by user, so it works whether or not the session still
        // holds a user attribute.
        SecureSessionManager.getInstance().unregisterSessionById(
                            event.getSession());
    }
}
