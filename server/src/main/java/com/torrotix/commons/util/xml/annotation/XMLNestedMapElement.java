package com.torrotix.commons.util.xml.annotation;

import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;
import com.torrotix.commons.util.xml.NestedMapElementMarshallingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;

/**
 * Marks a map member written as an element holding one entry element, with a key and a value
 * element, per mapping.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLNestedMapElement {

    /**
     * The name of the containing element.
     */
    String name();

    /**
     * The name of each entry element.
     */
    String entryName() default "entry";

    /**
     * The name of the key element inside an entry.
     */
    String keyName() default "key";

    /**
     * The name of the value element inside an entry.
     */
    String valueName() default "value";

    /**
     * The map class built when reading.
     */
    Class<?> mapType() default HashMap.class;

    /**
     * The class of the keys.
     */
    Class<?> keyType() default String.class;

    /**
     * The class of the values.
     */
    Class<?> valueType() default String.class;

    /**
     * Converts the keys to and from text.
     */
    Class<? extends ItemMarshallingStrategy> keyStrategy() default DefaultItemMarshallingStrategy.class;

    /**
     * Converts the values to and from text.
     */
    Class<? extends ItemMarshallingStrategy> valueStrategy() default DefaultItemMarshallingStrategy.class;

    /**
     * Writes and reads the member.
     */
    Class<? extends MarshallingStrategy> strategy() default NestedMapElementMarshallingStrategy.class;
}
