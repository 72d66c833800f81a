/*
 * Base for targets that wrap one XML marshalling annotation and turn it into a MarshallingStrategy
 * instance. A subclass stores its annotation through setAnnotation. getMarshallingStrategy then
 * reads the strategy class named by whichever of the five supported annotation types it holds and
 * instantiates it reflectively. Getting and setting the property value is left to subclasses.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.lang.annotation.Annotation;

public abstract class AbstractAnnotatedTarget<T>
implements AnnotatedTarget<T> {

    /**
     * Stays null until setAnnotation is called; while it is null, getMarshallingStrategy fails,
     * because null matches none of the instanceof tests.
     */
    private Annotation annotation;

    /*-------------------------------------------------------------------------
     * Constructors
     *-----------------------------------------------------------------------*/
    /**
     * Default constructor.
     */
    protected AbstractAnnotatedTarget() {
    }

    /**
     * Set method.
     *
     * @param annotation the annotation
     */
    protected void setAnnotation(Annotation annotation) {
        // Rejecting null means that, once set, the annotation can never be cleared.
        if (annotation == null) throw new IllegalArgumentException("The parameter a must be non-null.");
        this.annotation = annotation;
    }

    /*-------------------------------------------------------------------------
     * AnnotatedTarget Methods
     *-----------------------------------------------------------------------*/
    /**
     * Get the underlying annotation for this property.
     *
     * @return the underlying annotation for this property.
     */
    @Override
    public Annotation getAnnotation() {
        return annotation;
    }

    @Override
    public MarshallingStrategy getMarshallingStrategy()
    throws MarshallingException {
        try {
            MarshallingStrategy strategy = null;
            if (getAnnotation() instanceof XMLAttribute) {
                // newInstance needs a public no-argument constructor on the strategy class, and a
                // class that is not a MarshallingStrategy fails the cast with a
                // ClassCastException.
                strategy = (MarshallingStrategy) ((XMLAttribute) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLBasicElement) {
                strategy = (MarshallingStrategy) ((XMLBasicElement) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLDelimitedCollectionElement) {
                strategy = (MarshallingStrategy) ((XMLDelimitedCollectionElement) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLNestedCollectionElement) {
                strategy = (MarshallingStrategy) ((XMLNestedCollectionElement) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLNestedMapElement) {
                strategy = (MarshallingStrategy) ((XMLNestedMapElement) getAnnotation()).strategy().newInstance();
            }
            else {
                // This is thrown inside the try, so it reaches the catch below and is rethrown
                // unchanged by one of its first two tests.
                throw new MarshallingException("Unable to determine marshalling strategy!");
            }
            return strategy;
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof MarshallingException) throw (MarshallingException) e;
            // Any other checked failure, such as the InstantiationException or
            // IllegalAccessException from newInstance, is wrapped here with the original exception
            // kept as the cause.
            MarshallingException ex = new MarshallingException("Unable to determine marshalling strategy: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }


    /*-------------------------------------------------------------------------
     * Object Methods
     *-----------------------------------------------------------------------*/
    /**
     * toString
     *
     * @return Returns a string representation of the object.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("[");
        // getClass gives the runtime subclass, so an instance of class p.Foo prints as "[p.Foo]";
        // no annotation or property details are included.
        s.append(this.getClass().getName());
        s.append("]");

        return s.toString();
    }
}
