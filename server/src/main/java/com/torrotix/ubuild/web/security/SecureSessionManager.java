package com.torrotix.ubuild.web.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Keeps track of sessions bound to users so that a user
 * can be limited to a single session.
 */
public class SecureSessionManager  {
    private static final Logger log = Logger.getLogger(SecureSessionManager.class);
    
    /**
     * Created lazily under the class lock by getInstance. The map below is static, so every
     * instance shares it.
     */
    private static SecureSessionManager manager = null;
    
    /**
     * Gets the singleton instance of this class.
     * @return The instance.
     */
    public synchronized static SecureSessionManager getInstance() {
        if (manager == null) {
            manager = new SecureSessionManager();
        }
        return manager;
    }
    
    /**
     * Holds one registered session per user. Entries are added only when dual sessions are off and
     * the user is not a guest.
     */
    private static HashMap<UBuildUser, SecureSession> user2Session = new HashMap<UBuildUser, SecureSession>();
    
    /**
     * Constructor
     */
    protected SecureSessionManager() { }
    
    /**
     * Bind a user to a session. If user is already bound
     * to a different session then the previous session is terminated.
     * @param user The user.
     * @param request The request.
     */
    public synchronized void bindUser2RequestSession(UBuildUser user, HttpServletRequest request) {
        // The cast needs the request to hand out SecureSession objects, as the SecureSessionFilter
        // wrapper does. Any other session type throws ClassCastException.
        SecureSession session = (SecureSession)request.getSession();
        
        UBuildUser sessionUser = getUserFromSession(session);
        
        boolean sessionIsBoundToAnotherUser  = sessionUser != null && !user.equals(sessionUser);
        
        // A session with no user is always swapped for a fresh one before binding, so an id known
        // before login is not the one used after it.
        if (sessionUser == null) {
            // Recycle the unbound session to prevent session fixation.
            session.invalidate();
            session = (SecureSession)request.getSession();
        }
        
        // This branch and the one above exclude each other. A session already bound to this same
        // user is kept.
        if (sessionIsBoundToAnotherUser) {
            // Change to a new session to prevent session fixation
            // if the session is already bound to another user.
            log.warn("Invalidating user session that belongs to a different user. Invalidating: " 
                + sessionUser.getName() + ", Creating: " + user.getName());
            
            session.invalidate();
            session = (SecureSession)request.getSession();
        }
        
        
        // handle dual sessions
        boolean allowDualSessions;
        // Settings are read on every bind. A persistence failure is rethrown unchecked, and the
        // steps below do not run.
        try {
            allowDualSessions = ServerSettingsFactory.getInstance().restore().isAllowDualSessions();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        // Guests are never registered, so any number of guest sessions can exist side by side.
        if (allowDualSessions == false && !user.isGuest()) {
            SecureSession registeredSession = getRegisteredSessionForUser(user);
            boolean dualSessionDetected = registeredSession != null 
                        && ObjectUtil.isEqual(registeredSession, session) == false;
            
            if (dualSessionDetected) {
                // booted
                String oldClientId = 
                    registeredSession.getClientIDString();
                String clientId = session.getClientIDString();
                
                // The client ids are compared null-safe. The client-specific text is added only
                // when they differ.
                boolean diffClient = ObjectUtil.isEqual(oldClientId, clientId) == false;

                // boot old session
                registeredSession.removeAttribute("key_current_user");
                
                // Removing every attribute logs the old session out without invalidating it. Only
                // the "booted" message set below is left in it.
                Enumeration attribNames = registeredSession.getAttributeNames();
                while (attribNames.hasMoreElements()) {
                    registeredSession.removeAttribute(
                        (String)attribNames.nextElement());
                }
                StringBuffer bootedMsg = new StringBuffer();

                bootedMsg.append(TranslateMessage.translate(
                    "SessionEndedByConcurrentLoginMessage",
                    user.getName()));

                if (diffClient) {
                    bootedMsg.append(
                        " " + TranslateMessage.translate("SessionEndedFromClientIdMessage",
                            clientId));
                }
                            
                registeredSession.setAttribute(
                    "booted", 
                    bootedMsg.toString());
                
                if (diffClient) {
                    String lastLoginMsg = TranslateMessage.translate(
                        "ConcurrentLoginEndedMessage", oldClientId);
                    session.setAttribute(
                        "lastLoginMessage", 
                        lastLoginMsg);
                }

                // Clearing this makes the block below register the current session in place of the
                // booted one.
                registeredSession = null;
            }

            // register the current session for the user
            if (registeredSession == null) {
                user2Session.put(user, session);
            }
        }
        
        // A session that already holds this user keeps its attribute. Fresh sessions get the user
        // here.
        if (getUserFromSession(session) == null) {
            // Set an attribute on the session so that it can't be recycled
            session.setAttribute("key_current_user", user);
        }
    }
    
    /**
     * Removes a session
     * @param session The session to remove
     */
    synchronized void unregisterSession(HttpSession session) {
        // Removes the user's entry only when its session id matches this session's. A newer
        // registration stays when an older session ends.
        UBuildUser user = getUserFromSession(session);
        
        boolean isUnbound = user == null;
        if (isUnbound) {
            return;
        }
            
        HttpSession mostRecentSession = getRegisteredSessionForUser(user);
        if (mostRecentSession == null) {
            // session is invalid and was properly cleaned up
            return;
        }
        
        if (ObjectUtil.isEqual(mostRecentSession.getId(), session.getId())) {
            user2Session.remove(user);
        }
    }
    
    /**
     * Unbinds a session by iterating over the existing 
     * IDs and matching the ID of the passed in session.
     * unregisterSessionById does a user2Session 
     * iteration to find the bound user and is more expensive
     * than unregisterSession.
     * 
     * @param session The session.
     */
    synchronized void unregisterSessionById(HttpSession session) {
        // At most one entry is removed: the first whose id matches. Sessions without a user
        // attribute are found too.
        String sessionId  = session.getId();
        
        Iterator<SecureSession> itr = user2Session.values().iterator();
        while (itr.hasNext()) {
            HttpSession tsession = itr.next();
            if (tsession != null && tsession.getId().equals(sessionId)) {
                itr.remove();
                break;
            }
        }
    }
    
    /**
     * Checks if a session has been registered to a user already.
     * @param user The user.
     * @return The session that is registered to the input.
     */
    private synchronized SecureSession getRegisteredSessionForUser(UBuildUser user) {
        // A session whose getAttributeNames throws IllegalStateException counts as ended. Its
        // entry is dropped and null is returned.
        SecureSession registeredSession = user2Session.get(user);
        if (registeredSession == null) {
            // not yet registered
            return null;
        }
        
        boolean inactive = false;
        try {
            // see if its valid and try cleaning up if not
            registeredSession.getAttributeNames();
        }
        catch (IllegalStateException e) {
            log.error(e);
            inactive = true;
        }
        
        if (inactive) {
            user2Session.remove(user);
            return null;
        }
        else {
            return registeredSession;
        }
    }
    
    /**
     * Gets the user associated with the session.
     * @param session The session.
     * @return The user or null if not associated.
     */
    private UBuildUser getUserFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        
        return (UBuildUser) session.getAttribute(
            "key_current_user");
    }
}
