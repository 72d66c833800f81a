package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Binds a reflective Field to one of five XML annotations. The constructors are package-private,
 * so instances are created only within this package.
 */
public class FieldAnnotatedTarget
extends AbstractAnnotatedTarget {
    /*-------------------------------------------------------------------------]
    | Instance Variables                                                       |
    [-------------------------------------------------------------------------*/
    private Field field;

    /*-------------------------------------------------------------------------]
    | Constructors                                                             |
    [-------------------------------------------------------------------------*/
    /**
     * <p>Creates an instance of <code>FieldAnnotatedTarget</code>.</p>
     * @param field The field to wrap as an annotared target.
     * @param attribute The annotation for the field.
     */
    FieldAnnotatedTarget(final Field field, XMLAttribute attribute) {
        // Each public constructor validates through the private constructor first, then records
        // the annotation.
        this(field);
        setAnnotation(attribute);
    }

    /**
     * <p>Creates an instance of <code>FieldAnnotatedTarget</code>.</p>
     * @param field The field to wrap as an annotared target.
     * @param element The annotation for the field.
     */
    FieldAnnotatedTarget(final Field field, XMLBasicElement element) {
        this(field);
        setAnnotation(element);
    }
    
    /**
     * <p>Creates an instance of <code>FieldAnnotatedTarget</code>.</p>
     * @param field The field to wrap as an annotared target.
     * @param collectionElement The annotation for the field.
     */
    FieldAnnotatedTarget(final Field field, XMLDelimitedCollectionElement collectionElement) {
        this(field);
        setAnnotation(collectionElement);
    }

    /**
     * <p>Creates an instance of <code>FieldAnnotatedTarget</code>.</p>
     * @param field The field to wrap as an annotared target.
     * @param collectionElement The annotation for the field.
     */
    FieldAnnotatedTarget(final Field field, XMLNestedCollectionElement collectionElement) {
        this(field);
        setAnnotation(collectionElement);
    }

    /**
     * <p>Creates an instance of <code>FieldAnnotatedTarget</code>.</p>
     * @param field The field to wrap as an annotared target.
     * @param mapElement The annotation for the field.
     */
    FieldAnnotatedTarget(final Field field, XMLNestedMapElement mapElement) {
        this(field);
        setAnnotation(mapElement);
    }

    /**
     * <p>Creates an instance of <code>FieldAnnotatedTarget</code>.</p>
     * @param field The field as an annotared target.
     */
    private FieldAnnotatedTarget(final Field field) {
        if(field == null) {
            throw new IllegalArgumentException("The parameter field must be non-null.");
        }

        // A void type is rejected because no value could be read or stored.
        if(field.getType() == null || void.class.equals(field.getType())) {
            throw new IllegalArgumentException("The type of the field parameter must be non-null and non-void.");
        }

        this.field = field;
        // Lets private fields be read and written. Field.setAccessible can itself throw if access
        // is denied.
        this.field.setAccessible(true);
    }

    /*-------------------------------------------------------------------------]
    | Instance Methods: AnnotatedTarget Implementation                         |
    [-------------------------------------------------------------------------*/
    /**
     * @see AnnotatedTarget#get(java.lang.Object)
     */
    public Object get(Object o)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if(o == null) {
            throw new IllegalArgumentException("The parameter o must be non-null.");
        }

        return this.field.get(o);
    }

    /**
     * @see AnnotatedTarget#set(java.lang.Object, java.lang.Object)
     */
    public void set(Object o, Object param)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Cannot null out a primitive field.
        if(!getType().isPrimitive() || (param != null)) {
            // A null for a primitive field leaves its current value. For example, an int field
            // keeps its value when "" converts to null. Field.set unboxes wrapper values and
            // throws IllegalArgumentException on a type mismatch.
            this.field.set(o, param);
        }
    }

    /**
     * @see AnnotatedTarget#getType()
     */
    public Class getType() {
        return this.field.getType();
    }
    
    /*-------------------------------------------------------------------------]
    | Instance Methods: Java Implementation                                    |
    | * toString()                                                             |
    | * hashCode()                                                             |
    | * equals(...)                                                            |
    [-------------------------------------------------------------------------*/
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(getClass().getSimpleName());
        s.append(": field name = '");
        s.append(this.field.getName());
        s.append("', type = '");
        s.append(getType().getSimpleName());
        s.append("', marshalling strategy = '");

        try {
            s.append(getMarshallingStrategy().getClass().getName());
        }
        catch(Exception e) {
            s.append(e.toString());
        }

        s.append("']");
        return s.toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Hash and equality depend only on the field, not on the annotation. Two targets over the
        // same field are therefore equal.
        return this.field.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // An exact class match is required, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final FieldAnnotatedTarget other = (FieldAnnotatedTarget)obj;
        if (this.field != other.field && (this.field == null || !this.field.equals(other.field))) {
            return false;
        }

        return true;
    }
}
