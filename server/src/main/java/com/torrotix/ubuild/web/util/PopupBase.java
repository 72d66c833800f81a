/*
 * Gives popup controllers shared access to the request's conversation and a common close step.
 * cancelPopup and closePopup only mark the conversation. Both return a forward to close.jsp under
 * POPUP_URL_BASE that carries the subclass's respond URL as snippet_respond_script_url.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class providing common support for popup logic and state.
 *
 */
public abstract class PopupBase {
    protected static final String POPUP_URL_BASE = "/WEB-INF/snippets/popup/";
    protected static final String RESPOND_SCRIPT_URL = "snippet_respond_script_url";
    
    /**
     * Throws a DynamicResponseException wrapping a forward to an empty path when no conversation
     * is bound to the thread or found by cid.
     */
    protected static Conversation getConversation(HttpServletRequest request) 
            throws DynamicResponseException {
        Conversation result = ConversationRegistry.get(request);
        if (result == null) {
            DynamicResponse response = new ForwardResponse("");
            throw new DynamicResponseException(response);
        }
        return result;
    }
    
    /**
     * Starts and binds a new conversation when ConversationRegistry.get finds none.
     */
    protected static Conversation getOrBeginConversation(HttpServletRequest request) {
        Conversation result = ConversationRegistry.get(request);
        if (result == null) {
            result = ConversationRegistry.begin(request);
        }
        return result;
    }
    
    protected abstract String getRespondJspUrl();
    
    public DynamicResponse cancelPopup(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Marks cancel here, then closePopup marks close, so the next unbind cancels and then
        // closes the unit of work.
        Conversation conversation = getConversation(request);
        conversation.cancel();
        return closePopup(request, response);
    }
    
    public DynamicResponse closePopup(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        conversation.close();
        return new ForwardResponse(POPUP_URL_BASE + "close.jsp")
            .addAttr(RESPOND_SCRIPT_URL, getRespondJspUrl());
    }
}
