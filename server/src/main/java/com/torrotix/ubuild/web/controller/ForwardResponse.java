package com.torrotix.ubuild.web.controller;

import com.torrotix.air.i18n.TranslateMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ForwardResponse implements DynamicResponse {

    private static final Logger controllerLog = Logger.getLogger(ControllerServlet.class.getName());

    private final String destination;
    private final List attrList = new ArrayList();
    private final List sessionAttrList = new ArrayList();
    private final Map name2include = new HashMap();

    /**
     * Constructor.
     *
     * @param destination A URL or file path to the destination of the forward.
     */
    public ForwardResponse(String destination) {
        this.destination = destination;
    }

    /**
     * @see com.torrotix.ubuild.web.controller.DynamicResponse#respond(
     *  javax.servlet.http.HttpServletRequest,
     *  javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        controllerLog.debug("Forwarding to " + destination);
        addAttributes(request);

        request.getRequestDispatcher(destination).forward(request, response);
    }

    /**
     * Gets the destination.
     *
     * @return The destination of this controller's response.
     */
    public String getDestination() {
        return destination;
    }

    public ForwardResponse addInclude(String name, final Include include) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        if (include == null) {
            throw new NullPointerException(TranslateMessage.translate("IncludeIsNullException"));
        }
        this.name2include.put(name, include);
        return this;
    }

    public ForwardResponse addAttr(String name, Object value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, value);
        attrList.add(attr);

        return this;
    }

    /**
     * Adds an attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Byte</code>.
     * @see #addAttr(String, Object)
     * @see java.lang.Byte
     */
    public ForwardResponse addAttr(String name, byte value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Byte(value));
        attrList.add(attr);

        return this;
    }

    /**
     * Adds an attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Character</code>.
     * @see #addAttr(String, Object)
     * @see java.lang.Character
     */
    public ForwardResponse addAttr(String name, char value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Character(value));
        attrList.add(attr);

        return this;
    }

    /**
     * Adds an attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Short</code>.
     * @see #addAttr(String, Object)
     * @see java.lang.Short
     */
    public ForwardResponse addAttr(String name, short value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Short(value));
        attrList.add(attr);

        return this;
    }

    /**
     * Adds an attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Integer</code>.
     * @see #addAttr(String, Object)
     * @see java.lang.Integer
     */
    public ForwardResponse addAttr(String name, int value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Integer(value));

        attrList.add(attr);
        return this;
    }

    /**
     * Adds an attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Long</code>.
     * @see #addAttr(String, Object)
     * @see java.lang.Long
     */
    public ForwardResponse addAttr(String name, long value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Long(value));
        attrList.add(attr);

        return this;
    }

    /**
     * Adds an attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Float</code>.
     * @see #addAttr(String, Object)
     * @see java.lang.Float
     */
    public ForwardResponse addAttr(String name, float value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Float(value));
        attrList.add(attr);

        return this;
    }

    /**
     * Adds an attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Double</code>.
     * @see #addAttr(String, Object)
     * @see java.lang.Double
     */
    public ForwardResponse addAttr(String name, double value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Double(value));
        attrList.add(attr);

        return this;
    }

    /**
     * Gets an attribute at the specified index.
     *
     * @param i The relative index of an attribute.
     * @return An instance of <code>Attr</code> stored at the specified index.
     */
    protected final Attr getAttr(int i) {
        return (Attr) attrList.get(i);
    }

    public ForwardResponse addSessionAttr(String name, Object value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, value);
        sessionAttrList.add(attr);

        return this;
    }

    /**
     * Adds a session attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Byte</code>.
     * @see #addSessionAttr(String, Object)
     * @see java.lang.Byte
     */
    public ForwardResponse addSessionAttr(String name, byte value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Byte(value));
        sessionAttrList.add(attr);

        return this;
    }

    /**
     * Adds an session attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Character</code>.
     * @see #addSessionAttr(String, Object)
     * @see java.lang.Character
     */
    public ForwardResponse addSessionAttr(String name, char value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Character(value));
        sessionAttrList.add(attr);

        return this;
    }

    /**
     * Adds an session attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Short</code>.
     * @see #addSessionAttr(String, Object)
     * @see java.lang.Short
     */
    public ForwardResponse addSessionAttr(String name, short value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Short(value));
        sessionAttrList.add(attr);

        return this;
    }

    /**
     * Adds an session attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Integer</code>.
     * @see #addSessionAttr(String, Object)
     * @see java.lang.Integer
     */
    public ForwardResponse addSessionAttr(String name, int value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Integer(value));

        sessionAttrList.add(attr);
        return this;
    }

    /**
     * Adds an session attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Long</code>.
     * @see #addSessionAttr(String, Object)
     * @see java.lang.Long
     */
    public ForwardResponse addSessionAttr(String name, long value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Long(value));
        sessionAttrList.add(attr);

        return this;
    }

    /**
     * Adds an session attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Float</code>.
     * @see #addSessionAttr(String, Object)
     * @see java.lang.Float
     */
    public ForwardResponse addSessionAttr(String name, float value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Float(value));
        sessionAttrList.add(attr);

        return this;
    }

    /**
     * Adds an session attribute of an atomic type by converting it into the corresponding wrapper type.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute, an instance of <code>Java.lang.Double</code>.
     * @see #addSessionAttr(String, Object)
     * @see java.lang.Double
     */
    public ForwardResponse addSessionAttr(String name, double value) {
        if (name == null) {
            throw new NullPointerException(TranslateMessage.translate("NameIsNullException"));
        }
        Attr attr = new Attr(name, new Double(value));
        sessionAttrList.add(attr);

        return this;
    }

    /**
     * Gets an attribute at the specified index.
     *
     * @param i The relative index of an attribute.
     * @return An instance of <code>Attr</code> stored at the specified index.
     */
    protected final Attr getSessionAttr(int i) {
        return (Attr) sessionAttrList.get(i);
    }

    /**
     * Sets the request attributes, the session attributes and the attributes of all includes,
     * then exposes the includes to the request.
     *
     * @param request The servlet request.
     */
    private void addAttributes(HttpServletRequest request) {
        Iterator itr = attrList.iterator();
        while (itr.hasNext()) {
            Attr attr = (Attr) itr.next();
            request.setAttribute(attr.getName(), attr.getValue());
        }

        HttpSession session = request.getSession();
        itr = sessionAttrList.iterator();
        while (itr.hasNext()) {
            Attr attr = (Attr) itr.next();
            session.setAttribute(attr.getName(), attr.getValue());
        }

        itr = name2include.values().iterator();
        while (itr.hasNext()) {
            Include include = (Include) itr.next();
            include.addAttributes(request);
        }

        request.setAttribute("includes", name2include);
    }
}
