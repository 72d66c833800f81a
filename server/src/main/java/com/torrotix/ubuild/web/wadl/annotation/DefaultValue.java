/*
 * Runtime annotation on resource parameters whose value BuildWadlGenerator copies into the WADL
 * param's default attribute.
 */
package com.torrotix.ubuild.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultValue {
    public abstract String value();
}
