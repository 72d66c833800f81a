package com.torrotix.ubuild.web.controller;

import com.torrotix.air.i18n.TranslateMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Include {

    private final String url;
    private final List attrList = new ArrayList();
    private final List sessionAttrList = new ArrayList();

    /**
     * Constructor.
     *
     * @param url The URL to include.
     */
    public Include(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Include addAttr(String name, Object value) {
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
    public Include addAttr(String name, byte value) {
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
    public Include addAttr(String name, char value) {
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
    public Include addAttr(String name, short value) {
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
    public Include addAttr(String name, int value) {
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
    public Include addAttr(String name, long value) {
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
    public Include addAttr(String name, float value) {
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
    public Include addAttr(String name, double value) {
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

    public Include addSessionAttr(String name, Object value) {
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
    public Include addSessionAttr(String name, byte value) {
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
    public Include addSessionAttr(String name, char value) {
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
    public Include addSessionAttr(String name, short value) {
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
    public Include addSessionAttr(String name, int value) {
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
    public Include addSessionAttr(String name, long value) {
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
    public Include addSessionAttr(String name, float value) {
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
    public Include addSessionAttr(String name, double value) {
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

    public void addAttributes(HttpServletRequest request) {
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
    }
}
