package com.torrotix.ubuild.web.controller;

import com.torrotix.air.i18n.TranslateMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/******************************************************************************
 * A controller response that redirects the client to a given URL.
 */
public 
class RedirectResponse implements DynamicResponse {

    /**
     * Uses the servlet's logger name, so redirect messages share that logger's level and
     * appenders.
     */
    private static final Logger controllerLog
        = Logger.getLogger(ControllerServlet.class.getName());

    /**
     * Holds the path and any query, but never the '#' fragment.
     */
    private final String destination;
    private final List paramList = new ArrayList();
    private final List sessionAttrList = new ArrayList();
    /**
     * Text after the first '#', without the '#'. It stays null when there is no fragment.
     */
    private String anchor = null;
    
    
    /**************************************************************************
     * Constructor.
     */
    public RedirectResponse(String destination) {
        // A null destination throws NullPointerException here. Only the first '#' splits:
        // "/a?id=3#tab" gives destination "/a?id=3" and anchor "tab".
        int anchorIdx = destination.indexOf('#');
        
        if (anchorIdx == -1) {
            this.destination = destination;
            anchor = null;
        }
        else {
            this.destination = destination.substring(0, anchorIdx);
            anchor = destination.substring(anchorIdx + 1);
        }
    }
    
    
    /**
     * @see DynamicResponse#respond(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Session attributes are stored before the redirect so that the next request from the
        // client can see them.
        addAttributes(request);

        String destination = computeUrl(request, response);
        controllerLog.debug("Redirecting to " + destination);
        // encodeRedirectURL can add the session id when cookies are off. This matters because
        // addAttributes may just have created the session.
        response.sendRedirect(response.encodeRedirectURL(destination));
    }

    
    /****************************************************
     * Accessor method.
     * 
     * @return destination.
     */
    public final String getDestination() {
        return destination;
    }
    
    
    /****************************************************
     * Sets the page anchor.
     * 
     * @param anchor the anchor to jump to.
     * @return this response.
     */
    public final RedirectResponse setAnchor(String anchor) {
        // Replaces any anchor split off in the constructor. Null removes the fragment.
        this.anchor = anchor;
        
        return this;
    }

    
    /****************************************************
     * Adds a parameter to the URL.
     * 
     * @param name the parameter name.
     * @param value the parameter value.
     * @return this response.
     */
    public final RedirectResponse addParam(String name, Object value) {
        // A null name is rejected when it is added, not when the URL is built.
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        // A null value skips the parameter and does not throw.
        if (value != null) {
            Param param = new Param(name, String.valueOf(value));
            paramList.add(param);
        }
        
        return this;
    }
    
    
    /****************************************************
     * Adds a parameter to the URL.
     * 
     * @param name the parameter name.
     * @param value the parameter value.
     * @return this response.
     */
    public final RedirectResponse addParam(String name, long value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        // The value is written as decimal text: 42L becomes "42", 2.5 becomes "2.5".
        Param param = new Param(name, String.valueOf(value));
        paramList.add(param);
        
        return this;
    }
    
    
    /****************************************************
     * Adds a parameter to the URL.
     * 
     * @param name the parameter name.
     * @param value the parameter value.
     * @return this response.
     */
    public final RedirectResponse addParam(String name, double value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Param param = new Param(name, String.valueOf(value));
        paramList.add(param);
        
        return this;
    }
    
    
    /****************************************************
     * Indexed getter method.
     * 
     * @param i the parameter index.
     * @return the requested parameter.
     */
    protected final Param getParm(int i) {
        // Index follows the order of addition. Parameters with null values were never stored, so
        // they do not count.
        return (Param) paramList.get(i);
    }
    


    /****************************************************
     * Adds the given object attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(String name, Object value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, value);
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(String name, byte value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Byte(value));
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(String name, char value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Character(value));
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(
            String name, short value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Short(value));
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(
            String name, int value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Integer(value));
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(
            String name, long value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Long(value));
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(
            String name, float value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Float(value));
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * 
     * @return this object.
     */
    public final RedirectResponse addSessionAttr(
            String name, double value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Double(value));
        sessionAttrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Indexed getter method.
     * 
     * @return the given attribute.
     */
    protected final Attr getSessionAttr(int i) {
        return (Attr) sessionAttrList.get(i);
    }
    

    /****************************************************
     * Stores the attributes to the session object.
     */
    protected void addAttributes(HttpServletRequest request) {
        // getSession() creates a session if there is none, even when the attribute list is empty.
        HttpSession session = request.getSession();
        
        Attr attr;
        Iterator itr = sessionAttrList.iterator();
        while (itr.hasNext()) {
            attr = (Attr) itr.next();
            session.setAttribute(attr.getName(), attr.getValue());
        }
    }
    

    /****************************************************
     * Computes the URL for the HTTP redirection response
     * from the destination, parameter list, and anchor 
     * field.
     * 
     * @param request the servlet request.
     * @param response the servlet response.
     */
    protected String computeUrl(
            HttpServletRequest request, HttpServletResponse response) {
        StringBuffer result = new StringBuffer();
        
        // The path must come first, because the query part also carries the trailing fragment.
        result.append(computePath(request, response));
        result.append(computeQuery(request, response));
        
        return result.toString();
    }
    
    
    /****************************************************
     * Computes the path component for the HTTP redirection
     * response from the destination and context path.
     * 
     * @param request the servlet request.
     * @param response the servlet response.
     */
    protected String computePath(
            HttpServletRequest request, HttpServletResponse response) {
        // The destination is appended as-is, so it needs its own leading '/'. For example,
        // "/ubuild" + "/tasks" gives "/ubuild/tasks".
        return request.getContextPath() + destination;
    }
    
    
    /****************************************************
     * Computes the query component for the HTTP redirection
     * response from the parameter list and anchor field.
     * 
     * @param request the servlet request.
     * @param response the servlet response.
     */
    protected String computeQuery(
            HttpServletRequest request, HttpServletResponse response) {
        StringBuffer result = new StringBuffer();
        
        try {
            Param p;
            Iterator itr = paramList.iterator();
    
            if (itr.hasNext()) {
                p = (Param) itr.next();
                // A '?' after position 0 means the destination already has a query, so '&' joins
                // the new pairs. A '?' at position 0 counts as no query.
                if (destination.indexOf('?') > 0) {
                    result.append('&');
                }
                else {
                    result.append('?');
                }
                // Names and values are form-encoded as UTF-8, so "a b&c" becomes "a+b%26c".
                result.append(URLEncoder.encode(p.getName(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            
            while (itr.hasNext()) {
                p = (Param) itr.next();
                result.append('&');
                result.append(URLEncoder.encode(p.getName(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            
            // The fragment is written last because it must follow the whole query.
            if (anchor != null) {
                if (paramList.isEmpty() == false) {
                    // Only added after at least one parameter, so the '&' always follows a '?' or
                    // '&'. For example, id=3 with anchor "tab" gives "?id=3&t=0#tab".
                    result.append("&t=0");
                }
                result.append("#");
                // The anchor is form-encoded too, so "my tab" becomes "my+tab".
                result.append(URLEncoder.encode(anchor, "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }        
        
        // Empty when there are no parameters and no anchor.
        return result.toString();
    }
}
