package com.torrotix.commons.util.xml.annotation;

import com.torrotix.commons.util.xml.BasicElementMarshallingStrategy;
import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a member written as a child element holding its text or its own marshalled element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLBasicElement {

    /**
     * The name of the child element.
     */
    String name();

    /**
     * Whether a marshallable value is wrapped in an extra element of the given name.
     */
    boolean hasSuperfluousContainer() default false;

    /**
     * Converts the value to and from the element text.
     */
    Class<? extends ItemMarshallingStrategy> itemStrategy() default DefaultItemMarshallingStrategy.class;

    /**
     * Writes and reads the member.
     */
    Class<? extends MarshallingStrategy> strategy() default BasicElementMarshallingStrategy.class;
}
