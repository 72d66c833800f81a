package com.torrotix.anthill3.web.tags;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Publishes a SyntheticBean with an enum class's constants plus a "values" array as a page-scope
 * attribute.
 */
public class UseEnumTag extends SimpleTagSupport {

    /**
     * See {@link #setEnum}
     */
    private String _enum;

    /**
     * See {@link #setId}
     */
    private String id;

    /**
     * @return true if and only if field is an enum value
     */
    private static boolean isEnumValue(Field field, Class enumClass) {
        // Besides being constant, the field's type must be the enum class or a subtype. This
        // excludes other constants such as int fields.
        int modifiers = field.getModifiers();
        return ( Modifier.isPublic(modifiers)
            && Modifier.isStatic(modifiers)
            && Modifier.isFinal(modifiers) 
            && enumClass.isAssignableFrom(field.getType())
        );
    }

    /**
     * constructor
     */
    public UseEnumTag() {
    }

    /**
     * Set the name of an enum class with constants.
     * This is a required attribute.
     *
     * @param _enum the name of the class which has static final constants.
     * @see #setId
     */
    public void setEnum(String _enum) {
        this._enum = _enum;
    }

    /**
     * Set the preferred page variable reference to the Synthetic Map
     * containing the constants from the specified class.
     * @see #setEnum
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
            Class clazz = Class.forName(_enum);
            // Accepts commons-lang Enum subclasses and Java enums. Checked first, so
            // EnumValuesProperty below does not throw IllegalArgumentException.
            if (!(org.apache.commons.lang.enums.Enum.class.isAssignableFrom(clazz) || clazz.isEnum())) {
                throw new JspException("Specified class is not an Enum");
            }

            String attributeName = id;
            // E.g. "a.b.Color" becomes "Color". An empty id counts as unset.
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
            // A bean already under this name is reused and merged into, as in UseConstantsTag.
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

            // Added before the fields, so a constant field named "values" would replace it.
            SyntheticProperty values = new EnumValuesProperty(clazz);
            bean.addProperty(values);

            // Unlike getFields, this covers only fields declared in this class itself. Non-public
            // ones are included until isEnumValue filters them out.
            Field[] fields = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (isEnumValue(field, clazz)) {
                    SyntheticProperty property = new ConstantFieldProperty(field);
                    bean.addProperty(property);
                }
            }


            ctx.setAttribute(attributeName, bean);

        } catch (ClassNotFoundException e) {
            throw new JspException("Constant class not found: " + _enum, e);
        }
    }

}
