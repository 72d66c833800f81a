package com.torrotix.ubuild.web.controller;

import com.torrotix.air.i18n.TranslateMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/******************************************************************************
 * A controller response that includes another JSP page in the response.
 */
public 
class IncludeResponse implements DynamicResponse {

    /**
     * Uses the servlet's logger name, so include messages follow that logger's level and
     * appenders.
     */
    private static final Logger controllerLog
        = Logger.getLogger(ControllerServlet.class.getName());
    
    private final String destination;
    /**
     * Request attributes in the order they were added. Duplicate names are kept, and the last one
     * added wins when they are applied.
     */
    private final List attrList = new ArrayList();
    /**
     * Session attributes in the order they were added, with the same duplicate rule as the request
     * list.
     */
    private final List sessionAttrList = new ArrayList();

    
    /**************************************************************************
     * Constructor.
     */
    public IncludeResponse(String destination) {
        // The destination is not checked here. A bad or null path only fails when respond asks for
        // a dispatcher.
        this.destination = destination;
    }
    
    
    /**
     * @see DynamicResponse#respond(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        controllerLog.debug("Including " + destination);
        
        // Attributes must be on the request before the include runs, or the included page cannot
        // read them.
        addAttributes(request);
        // The include runs inside the current response. Output already written is kept, and the
        // included page cannot change the status or set headers.
        request.getRequestDispatcher(destination).include(request, response);
    }

    
    /****************************************************
     * Accessor method.
     * 
     * @return destination.
     */
    public String getDestination() {
        return destination;
    }

    
    /****************************************************
     * Adds the given object attribute to the request sent
     * back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, Object value) {
        // A null name is rejected when it is added, so the failure points at the caller and not at
        // respond.
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        // A null value is allowed. When it is applied, setAttribute with null acts as
        // removeAttribute and clears any existing request attribute of that name.
        Attr attr = new Attr(name, value);
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the request
     * sent back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, byte value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        // Primitives are boxed because attributes hold objects. The included page sees the wrapper
        // type, here Byte.
        Attr attr = new Attr(name, new Byte(value));
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the request
     * sent back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, char value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Character(value));
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the request
     * sent back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, short value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Short(value));
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the request
     * sent back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, int value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Integer(value));
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the request
     * sent back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, long value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Long(value));
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the request
     * sent back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, float value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Float(value));
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Adds the given primitive attribute to the request
     * sent back to the JSP that is being included.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addAttr(String name, double value) {
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        Attr attr = new Attr(name, new Double(value));
        attrList.add(attr);
        return this;
    }
    
    
    /****************************************************
     * Indexed getter method.
     * 
     * @return the given attribute.
     */
    protected final Attr getAttr(int i) {
        // Index follows the order of addition, starting at 0. An index out of range throws
        // IndexOutOfBoundsException.
        return (Attr) attrList.get(i);
    }
    

    /****************************************************
     * Adds the given object attribute to the session
     * object.
     * 
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     */
    public IncludeResponse addSessionAttr(String name, Object value) {
        // Same null-name rule as the request attributes.
        if (name == null) {
            throw new NullPointerException(
                    TranslateMessage.translate("NameIsNullException"));
        }
        
        // A null value here removes the session attribute of that name when the response is
        // applied.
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
     */
    public IncludeResponse addSessionAttr(String name, byte value) {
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
     */
    public IncludeResponse addSessionAttr(String name, char value) {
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
     */
    public IncludeResponse addSessionAttr(String name, short value) {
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
     */
    public IncludeResponse addSessionAttr(String name, int value) {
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
     */
    public IncludeResponse addSessionAttr(String name, long value) {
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
     */
    public IncludeResponse addSessionAttr(String name, float value) {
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
     */
    public IncludeResponse addSessionAttr(String name, double value) {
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
        // Index follows the order of addition to the session list. An index out of range throws
        // IndexOutOfBoundsException.
        return (Attr) sessionAttrList.get(i);
    }
    

    /****************************************************
     * Stores the attributes to the request or session
     * object.
     */
    private void addAttributes(HttpServletRequest request) {
        Attr attr;
        Iterator itr;
        
        itr = attrList.iterator();
        while (itr.hasNext()) {
            attr = (Attr) itr.next();
            // Applied in insertion order, so for a repeated name the later value replaces the
            // earlier one.
            request.setAttribute(attr.getName(), attr.getValue());
        }
        
        // getSession() creates a session if there is none, even when no session attributes were
        // added.
        HttpSession session = request.getSession();
        itr = sessionAttrList.iterator();
        while (itr.hasNext()) {
            attr = (Attr) itr.next();
            // Session attributes outlive this request and stay visible to later requests in the
            // same session.
            session.setAttribute(attr.getName(), attr.getValue());
        }
    }
}
