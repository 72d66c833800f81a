package com.torrotix.anthill3.web.tags;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Publishes a SyntheticBean of a class's public static final fields as a page-scope attribute, so
 * a page can read each constant by its field name.
 */
public class UseConstantsTag extends SimpleTagSupport {

    /**
     * See {@link #setClass}
     */
    private String _class;

    /**
     * See {@link #setId}
     */
    private String id;

    /**
     * @return true if and only if field is a constant
     */
    private static boolean isConstant(Field field) {
        // Same test as the ConstantFieldProperty constructor, so fields passing it never make that
        // constructor throw.
        int modifiers = field.getModifiers();
        return Modifier.isPublic(modifiers)
            && Modifier.isStatic(modifiers)
            && Modifier.isFinal(modifiers)
            ;
    }

    /**
     * constructor
     */
    public UseConstantsTag() {
    }

    /**
     * Set the name of a class which has static final constants.
     * This is a required attribute.
     *
     * @param _class the name of the class which has static final constants.
     * @see #setId
     */
    public void setClass(String _class) {
        this._class = _class;
    }

    /**
     * Set the preferred page variable reference to the Synthetic Map
     * containing the constants from the specified class.
     * @see #setClass
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Implement the javax.servlet.jsp.tagext.SimpleTag.doTag() method.
     *
     * @throws JspException 
     *     if the class can't be found or behavior has otherwise gone awry
     */
    public void doTag() throws JspException, IOException {
        try {
            // Needs the fully qualified name; the class attribute is required.
            Class clazz = Class.forName(_class);

            String attributeName = id;
            // E.g. "java.util.Map$Entry" becomes "Map$Entry". An empty id counts as unset.
            if (attributeName == null || attributeName.length() == 0) {

                // the specified attribute name hasn't been set so use
                // (unqualified) classname.

                attributeName = clazz.getName();
                int i = attributeName.lastIndexOf('.');
                if (i != -1) {
                    // remove package name from attributeName
                    attributeName = attributeName.substring(i+1);
                }
            }
            
            JspContext ctx = getJspContext();
            Object value = ctx.getAttribute(attributeName);

            SyntheticBean bean;
            // A bean already under this name is reused, so several tags merge their constants. A
            // same-named field from a later class replaces the earlier one.
            if (value instanceof SyntheticBean) {
                bean = (SyntheticBean) value;
            } else {
                if (value != null) {
                    // NOTE
                    // This condition could occur due to multiple source files
                    // with the same class name, e.g. classes from different
                    // packages.
                    throw new JspException(
                        "Constant class name \"" + attributeName + "\" " +
                        "conflicts with preexisting page variable"
                    );
                }
                bean = new SyntheticBean();
            }

            // getFields returns public fields only, including ones inherited from superclasses and
            // interfaces.
            Field[] fields = clazz.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (isConstant(field)) {
                    SyntheticProperty property = new ConstantFieldProperty(field);
                    bean.addProperty(property);
                }
            }

            ctx.setAttribute(attributeName, bean);

        } catch (ClassNotFoundException e) {
            throw new JspException("Constant class not found: " + _class, e);
        }
    }

}
