/*
 * Shared helper base for controller task classes. It builds JSP and method URLs from the
 * controller servlet's per-class paths, and can tag method URLs with the current conversation id.
 * It looks up conversations from the registry in one of two ways: strictly, forwarding to the
 * subclass-supplied not-found URL, or by starting a new one. It also reads and sets an edit-mode
 * flag on the request and normalizes comma-separated multi-select values.
 */
package com.torrotix.ubuild.web;

import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for methods that are called by controllers.
 */
public abstract class BaseTasks {
    /**
     * Splits on a comma and swallows the whitespace around it, so "a , b" yields "a" and "b".
     */
    protected static final Pattern COMMA_PATTERN = Pattern.compile("\\s*,\\s*");
    
    /**
     * Matches a CRLF, CR or LF line break together with the whitespace around it, so splitting on
     * it gives lines without blanks at their edges.
     */
    protected static final Pattern NEW_LINE_PATTERN = Pattern.compile("\\s*(?:\r\n|\r|\n)\\s*");
    
    
    /**
     * Get the url of the conversation not found page
     * @return the url
     */
    public abstract String getConversationNotFoundUrl();
    
    
    protected String jspUrl(String jsp) {
        // For jsp "view" the result is the class JSP path followed by "/view.jsp".
        return ControllerServlet.classJspUrl(getClass()) + '/' + jsp + ".jsp";
    }
    
    
    public String methodUrl(String method) {
        return methodUrl(method, true);
    }
    
    
    public String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classUrl(getClass()) + '/' + method;
        if (withConversation) {
            Conversation conversation = Conversation.get();
            // A conversation marked for close is left out of the link, so the next request does
            // not carry its cid.
            if (conversation != null && !conversation.isMarkedForClose()) {
                result += "?cid=" + conversation.getCid();
            }
        }
        return result;
    }
    
    
    public Conversation getConversation(HttpServletRequest request)
    throws DynamicResponseException {
        Conversation result = ConversationRegistry.get(request);
        // A missing conversation becomes a forward to the not-found page through the exception, so
        // callers never receive null.
        if (result == null) {
            String url = getConversationNotFoundUrl();
            DynamicResponse response = new ForwardResponse(url);
            throw new DynamicResponseException(response);
        }
        return result;
    }
    
    
    public Conversation getOrBeginConversation(HttpServletRequest request) {
        Conversation result = ConversationRegistry.get(request);
        if (result == null) {
            result = ConversationRegistry.begin(request);
        }
        return result;
    }
    
    
    /**
     * True when setEditMode marked this request or the client sent a mode=edit parameter.
     */
    public boolean isEditMode(HttpServletRequest request) {
        return "edit".equals(request.getAttribute("mode"))
                || "edit".equals(request.getParameter("mode"));
    }
    
    
    protected void setEditMode(HttpServletRequest request) {
        request.setAttribute("mode", "edit");
    }
    
    
    protected String trimMultiSelectValues(String value) {
        // Example: "a , b ,c" becomes "a,b,c"; split drops trailing empty pieces, so "a,b,"
        // becomes "a,b".
        String[] values = COMMA_PATTERN.split(value);
        if (values != null) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < values.length; ++i) {
                String v = values[i] == null ? "" : values[i].trim();
                if (i > 0) {
                    result.append(",");
                }
                result.append(v);
            }
            value = result.toString();
        }
        return value;
    }
}
