package com.torrotix.commons.util.xml.annotation;

import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.DelimitedCollectionElementMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;

/**
 * Marks a collection or array member written as one element whose text joins the items with a
 * delimiter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLDelimitedCollectionElement {

    /**
     * The name of the element.
     */
    String name();

    /**
     * The text between two items.
     */
    String delimiter() default ",";

    /**
     * The collection or array class built when reading.
     */
    Class<?> collectionType() default ArrayList.class;

    /**
     * The class of the items.
     */
    Class<?> itemType() default String.class;

    /**
     * Converts each item to and from text.
     */
    Class<? extends ItemMarshallingStrategy> itemStrategy() default DefaultItemMarshallingStrategy.class;

    /**
     * Writes and reads the member.
     */
    Class<? extends MarshallingStrategy> strategy() default DelimitedCollectionElementMarshallingStrategy.class;
}
