/*
 * Runtime annotation on resource methods and classes, emitted by BuildWadlGenerator as a summary
 * element in their WADL doc.
 */
package com.torrotix.ubuild.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Summary {
    public abstract String value();
}
