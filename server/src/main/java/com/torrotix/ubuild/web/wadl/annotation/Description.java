/*
 * Runtime text annotation for resource parameters and methods; BuildWadlGenerator emits it as a
 * description element in their WADL docs.
 */
package com.torrotix.ubuild.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    public abstract String value();
}
