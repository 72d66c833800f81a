/*
 * Builds annotated targets for a reflected Method or Field from the XML annotation found on it.
 * The overload is chosen at compile time by the annotation's static type. Attributes and basic
 * elements get a plain method or field target. Delimited and nested collections get that target
 * wrapped in a DefaultAnnotatedCollectionTarget, and nested maps get it wrapped in a
 * DefaultAnnotatedMapTarget.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AnnotatedTargetFactory {

    /**
     * Created once in the static initializer when the class loads; the private constructor keeps
     * it the only instance, so getInstance never returns null.
     */
    private static final AnnotatedTargetFactory instance;
    
    
    static {
        instance = new AnnotatedTargetFactory();
    }
    
    
    public static AnnotatedTargetFactory getInstance() {
        return instance;
    }
    
    
    private AnnotatedTargetFactory() {
    }
    

    /**
     * Every call builds a new target and nothing is cached, so callers that need reuse must keep
     * the result.
     */
    public AnnotatedTarget newInstance(Method method, XMLAttribute attribute) {
        return new MethodAnnotatedTarget(method, attribute);
    }


    public AnnotatedTarget newInstance(Method method, XMLBasicElement element) {
        return new MethodAnnotatedTarget(method, element);
    }


    /**
     * Both collection annotation kinds use the same wrapper; they differ only in the annotation
     * passed to the inner target.
     */
    public AnnotatedCollectionTarget newInstance(Method method, XMLDelimitedCollectionElement element) {
        return new DefaultAnnotatedCollectionTarget(new MethodAnnotatedTarget(method, element));
    }


    public AnnotatedCollectionTarget newInstance(Method method, XMLNestedCollectionElement element) {
        return new DefaultAnnotatedCollectionTarget(new MethodAnnotatedTarget(method, element));
    }


    public AnnotatedMapTarget newInstance(Method method, XMLNestedMapElement element) {
        return new DefaultAnnotatedMapTarget(new MethodAnnotatedTarget(method, element));
    }
    

    public AnnotatedTarget newInstance(Field field, XMLAttribute attribute) {
        return new FieldAnnotatedTarget(field, attribute);
    }


    public AnnotatedTarget newInstance(Field field, XMLBasicElement element) {
        return new FieldAnnotatedTarget(field, element);
    }


    public AnnotatedCollectionTarget newInstance(Field field, XMLDelimitedCollectionElement element) {
        return new DefaultAnnotatedCollectionTarget(new FieldAnnotatedTarget(field, element));
    }


    public AnnotatedCollectionTarget newInstance(Field field, XMLNestedCollectionElement element) {
        return new DefaultAnnotatedCollectionTarget(new FieldAnnotatedTarget(field, element));
    }


    public AnnotatedMapTarget newInstance(Field field, XMLNestedMapElement element) {
        return new DefaultAnnotatedMapTarget(new FieldAnnotatedTarget(field, element));
    }
}
