/*
 * Runtime annotation on resource methods; BuildWadlGenerator writes its text as an example element
 * in the method's WADL doc.
 */
package com.torrotix.ubuild.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExampleRequest {
	public abstract String value();
}
