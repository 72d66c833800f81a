package com.torrotix.commons.util.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that AnnotationXMLMarshaller writes as an element of the given name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XMLSerializableElement {

    /**
     * The name of the root element.
     */
    String name();

    /**
     * Whether the root element records the class name in a "class" attribute.
     */
    boolean isClassnameAttribute() default true;
}
