package com.torrotix.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, or every field of the annotated type, as bookkeeping that is not part of an
 * object's value: it is left out when two objects are compared field by field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface MetaDataIgnoreEquals {
}
