package com.torrotix.commons.util.xml.annotation;

import com.torrotix.commons.util.xml.AttributeMarshallingStrategy;
import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a member written as an attribute of its owner's element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLAttribute {

    /**
     * The name of the attribute.
     */
    String name();

    /**
     * Converts the value to and from the attribute text.
     */
    Class<? extends ItemMarshallingStrategy> itemStrategy() default DefaultItemMarshallingStrategy.class;

    /**
     * Writes and reads the member.
     */
    Class<? extends MarshallingStrategy> strategy() default AttributeMarshallingStrategy.class;
}
