/*
 * Marker on resource parameters; its presence makes BuildWadlGenerator mark the WADL param
 * required, and its absence marks it not required.
 */
package com.torrotix.ubuild.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}
