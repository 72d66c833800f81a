package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Element;

/**
 * <p>Provides a strategy for marshalling and unmarshalling an
 * anotated object graph to and from an xml provided document
 * object model (DOM).</p>
 */
public interface MarshallingStrategy {
    /*-------------------------------------------------------------------------]
    | Instance Methods                                                         |
    [-------------------------------------------------------------------------*/
    /**
     * <p>Marshalls the annotated object described by the parameter target.</p>
     * @param o The object parent of the object desribed by the parameter target.
     * @param target An actual field type represented as an annotated target.
     * @param root The document object model root element which to append children
     *        to as need be.
     * @throws MarshallingException
     */
    public void marshal(Object o, AnnotatedTarget target, Element root)
    throws MarshallingException;

    /**
     * <p>Unmarshalls the annotated object descibed by the parameter target, which may
     * be of type method, field, or collection.</p>
     * @param o The parent object of parameter target.
     * @param target The target field, method, or collection field needing the data from the
     *        DOM.
     * @param root The document object model root element from which to read the data
     *        necessary to assign values to fields in the object o that are target(s).
     * @throws MarshallingException
     */
    public void unmarshal(Object o, AnnotatedTarget target, Element root)
    throws MarshallingException;
}
