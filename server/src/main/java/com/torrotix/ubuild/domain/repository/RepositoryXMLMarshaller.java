package com.torrotix.ubuild.domain.repository;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Element;

/**
 * Base for repository marshallers. It handles only the description, which subclasses add to with
 * their own elements.
 */
public abstract class RepositoryXMLMarshaller<T extends Repository> extends AbstractXMLMarshaller<T> {

    // the XML element list
    protected static final String DESC = "description";
    protected static final String CLASS = "class";


    // protected members
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Append the common repository elements.
     *
     * @param repositoryElement The document element to append to.
     * @param repository        The repository to get the values from.
     */
    protected void appendElements(Element repositoryElement, T repository) throws MarshallingException{
        appendChildTextElement(
                repositoryElement,
                DESC,
                repository.description);
    }

    /**
     * Reads the element appendElements writes. Both rely on the DESC name.
     */
    protected void unmarshallElements(Element repositoryElement, T result) {
        result.description = DOMUtils.getFirstChildText(repositoryElement, DESC);
    }
}
