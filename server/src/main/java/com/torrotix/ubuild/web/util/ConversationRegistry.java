/*
 * Keeps one registry per HTTP session, stored as a session attribute, that maps conversation ids
 * to conversations so a conversation can span several requests. begin creates a conversation for
 * the session's user, registers it, binds it to the thread and publishes its id as the request
 * attribute cid. get later finds it again from the cid request parameter and rebinds it. Ids come
 * from a single counter shared by all sessions.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.security.UBuildUser;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ConversationRegistry {
    public static final String CONVERSATION_ID = "cid";
    public static final String CONVERSATION_REGISTRY = "conversation-registry";

    /**
     * Get the current Conversation.
     * 
     * @return the current Conversation, or null if none exists.
     */
    public static Conversation get(HttpServletRequest request) {
        // A conversation already bound to this thread takes precedence over any cid parameter.
        Conversation result = Conversation.get();
        
        if (result == null) {
            // getSession creates a session when none exists yet.
            HttpSession session = request.getSession();
            ConversationRegistry registry = (ConversationRegistry)session.getAttribute(CONVERSATION_REGISTRY);
            
            if (registry != null) {
                String cidStr = request.getParameter(CONVERSATION_ID);
                result = registry.getConversation(cidStr);
                
                // A conversation marked for close is still returned, but it is not bound to the
                // thread.
                if (result != null && !result.isMarkedForClose()) {
                    Conversation.bind(result);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Starts a new Conversation and binds it to the current thread.
     * 
     * @return the new Conversation.
     */
    public static Conversation begin(HttpServletRequest request) {
        UBuildUser user = (UBuildUser)request.getSession().getAttribute("key_current_user");
        ConversationRegistry registry = getInstance(request);
        // Ids start at 0 and rise by one per call across every session.
        Conversation result = new Conversation(nextId.getAndIncrement(), user);
        registry.addConversation(result);
        Conversation.bind(result);
        request.setAttribute(CONVERSATION_ID, new Integer(result.getCid()));
        
        return result;
    }
    
    private static AtomicInteger nextId = new AtomicInteger();
    
    /**
     * Lazy load the ConversationRegistry for the current session.
     */
    public synchronized static ConversationRegistry getInstance(HttpServletRequest request) {
        // Synchronized on the class, so two concurrent requests in one session cannot each create
        // and store their own registry.
        HttpSession session = request.getSession();
        ConversationRegistry result = (ConversationRegistry) session.getAttribute(CONVERSATION_REGISTRY);

        if (result == null) {
            result = new ConversationRegistry();
            session.setAttribute(CONVERSATION_REGISTRY, result);
        }

        return result;
    }

    /**
     * Keys are the cid in decimal text, which matches the string taken from the request parameter.
     * The map is wrapped so that parallel requests can use it safely.
     */
    private Map<String, Conversation> id2conversation = Collections.synchronizedMap(new MaxSizedMap<String, Conversation>());

    private ConversationRegistry(){
    }

    private Conversation getConversation(String name) {
        return id2conversation.get(name);
    }

    private void addConversation(Conversation conversation) {
        conversation.setRegistry(this);
        id2conversation.put(String.valueOf(conversation.getCid()), conversation);        
    }
    
    protected void removeConversation(Conversation conversation) {
        id2conversation.remove(String.valueOf(conversation.getCid()));
    }
}
