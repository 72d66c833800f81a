/*
 * Stores a collection as one element whose CDATA text holds the items joined by the annotation's
 * delimiter, and parses that text back. Both directions cast the target to
 * AnnotatedCollectionTarget, read its XMLDelimitedCollectionElement, and create a new instance of
 * the annotation's item strategy class for each call. marshal turns each item into text through
 * that strategy. unmarshal splits the text, converts each token to the annotation's itemType, and
 * passes the filled list through the target's add and getCollection before setting it on the
 * object.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Provides a strategy for marshalling and unmarshalling an
 * anotated object graph to and from an xml provided document
 * object model (DOM).</p>
 */
public class DelimitedCollectionElementMarshallingStrategy
extends AbstractMarshallingStrategy {
    /*-------------------------------------------------------------------------]
    | Constructors                                                             |
    [-------------------------------------------------------------------------*/
    /**
     * <p>Creates an instance of <code>DelimitedCollectionElementMarshallingStrategy</code>.</p>
     */
    public DelimitedCollectionElementMarshallingStrategy() {
    }

    /*-------------------------------------------------------------------------]
    | Instance Methods: MarshallingStrategy Implementation                     |
    [-------------------------------------------------------------------------*/
    /**
     * @see MarshallingStrategy#marshal(java.lang.Object,
     *           com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    public void marshal(Object o, AnnotatedTarget target, Element rootElement)
    throws MarshallingException {
        try {
            // A target of any other kind fails here with ClassCastException, which is passed on
            // unchanged by the catch below.
            AnnotatedCollectionTarget collTarget = (AnnotatedCollectionTarget)target;
            XMLDelimitedCollectionElement annotation = (XMLDelimitedCollectionElement)collTarget.getAnnotation();
            // Instantiated reflectively, so the item strategy class needs an accessible
            // no-argument constructor.
            ItemMarshallingStrategy itemStrategy
                = (ItemMarshallingStrategy)annotation.itemStrategy().newInstance();

            Object collectionObject = collTarget.get(o);
            // A null collection writes no element at all.
            if (collectionObject != null) {

                // Use the iterator method which might have a different collection type
                // from the method path.
                Iterator iterator = collTarget.iterator(o);
                StringBuilder s = new StringBuilder();
                while(iterator.hasNext()) {
                    Object item = iterator.next();
                    s.append(itemStrategy.convertToString(item));
                    s.append(annotation.delimiter());
                }
                // Drops the trailing delimiter: items "a" and "b" with delimiter "," build "a,b,"
                // and end as "a,b". An empty collection leaves the text empty, and an element is
                // still written.
                if(s.length() > 0) {
                    s.replace(s.length() - annotation.delimiter().length(), s.length(), "");
                }

                Document doc = rootElement.getOwnerDocument();
                Element element = doc.createElement(annotation.name());
                // CDATA keeps characters such as < and & in the item text from needing escapes.
                element.appendChild(doc.createCDATASection(s.toString()));
                rootElement.appendChild(element);
            }
        }
        catch(Exception e) {
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }

            if(e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }

            MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * @see MarshallingStrategy#unmarshal(java.lang.Object,
     *           com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    public void unmarshal(Object o, AnnotatedTarget target, Element rootElement)
    throws MarshallingException {
        try {
            AnnotatedCollectionTarget collTarget = (AnnotatedCollectionTarget)target;
            XMLDelimitedCollectionElement annotation = (XMLDelimitedCollectionElement)collTarget.getAnnotation();
            ItemMarshallingStrategy itemStrategy
                = (ItemMarshallingStrategy)annotation.itemStrategy().newInstance();
            Class itemType = annotation.itemType();
            String delimiter = annotation.delimiter();
            String elementText = DOMUtils.getFirstChildText(rootElement, annotation.name());
            // Missing or empty text leaves the object's field untouched, so an empty collection
            // written by marshal does not read back as an empty collection.
            if(elementText != null && elementText.length() > 0) {
                Collection items = new ArrayList();
                // StringTokenizer treats each character of the delimiter as a separator and skips
                // empty tokens, so "a,,b" with "," gives "a" and "b", and a delimiter of ";,"
                // splits on either character.
                StringTokenizer tokenizer = new StringTokenizer(elementText, delimiter);
                while(tokenizer.hasMoreElements()) {
                    Object value = itemStrategy.convertToObject(itemType, tokenizer.nextToken());
                    // Items the strategy converts to null are dropped rather than added to the
                    // list.
                    if(value != null) {
                        // Use the add method which might have a different type
                        // the from the method path.
                        collTarget.add(value, items);
                    }
                }
                // Use the set method again for same reason as above.
                collTarget.set(o, collTarget.getCollection(items));
            }
        }
        catch(Exception e) {
            // Same exception handling as marshal: runtime and marshalling exceptions pass through,
            // others are wrapped with their cause.
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }

            if(e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }

            MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
}
