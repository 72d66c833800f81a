package com.torrotix.ubuild.web.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/******************************************************************************
 * A controller response that redirects the ENTIRE browser to a given
 * URL instead of just the frame issuing the request.
 * 
 * Normal HTTP redirection will only replace the affected frame.  This response
 * instead populates the affected frame with a screen that is guaranteed to
 * redirect the entire browser to the requested URL.
 */
public 
class RedirectTopResponse extends RedirectResponse {

    /**
     * The page that sends the whole browser to the URL stored in the request attribute.
     */
    public static final String REDIRECT_PARENT_JSP
            = "/WEB-INF/snippets/redirectTop.jsp";
    
    
    /**************************************************************************
     * Constructor.
     */
    public RedirectTopResponse(String destination) {
        super(destination);
    }
    
    
    /**
     * @see DynamicResponse#respond(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Session attributes are stored first, as in the parent class.
        addAttributes(request);

        String destination = computeUrl(request, response);
        // This attribute name must match the one the snippet page reads.
        request.setAttribute("redirect2Url", destination);
        
        try {
            // Forwards instead of calling sendRedirect. The URL here is not passed through
            // encodeRedirectURL.
            request.getRequestDispatcher(REDIRECT_PARENT_JSP)
                    .forward(request, response);
        }
        catch (ServletException e) {
            // Only the message is carried over into the IOException.
            throw new IOException(e.getMessage());
        }
    }
}
