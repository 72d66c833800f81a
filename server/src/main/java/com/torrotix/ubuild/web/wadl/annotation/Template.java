package com.torrotix.ubuild.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a public static JSONObject or JSONArray field on the method's declaring class; that
 * field's JSON goes into a template element.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Template {
    /**
     * Identifies the static JSON object or array field that represents a template for the request.
     *
     * @return String identifying the name of a static JSONObject or JSONArray field
     */
    public abstract String value();
}
