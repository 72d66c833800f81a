package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

/**
 * One annotated property, backed by a method or a field. get and set reach it reflectively on a
 * parent object, hence the reflection exceptions.
 */
public interface AnnotatedTarget<T> {

    /**
     * @return the type of this property.
     */
    Class getType();

    /**
     * @param parent The Object from which to retrieve the Property.
     */
    T get(Object parent)
    throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;

    /**
     * @param parent The Object to use when storing the property value.
     * @param child The value to store. Must be a T, null, or primitive.
     */
    void set(Object parent, T child)
    throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;

    /**
     * Get the underlying annotation for this property.
     *
     * @return the underlying annotation for this property.
     */
    Annotation getAnnotation();

    /**
     * Get the MarshallingStrategy specified by the annotation.
     *
     * @return the MarshallingStrategy specified by the annotation.
     */
    MarshallingStrategy getMarshallingStrategy()
    throws MarshallingException;
}
