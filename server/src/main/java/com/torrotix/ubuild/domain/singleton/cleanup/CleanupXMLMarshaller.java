/*
 * Converts the Cleanup singleton to and from a small XML element that holds a single setting, the
 * number of days to keep lockable resources. marshal writes that number as text. unmarshal reads
 * it back and leaves the field at its default when the child element is absent.
 */
package com.torrotix.ubuild.domain.singleton.cleanup;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals Cleanup objects to XML representations of those objects.
 */
public class CleanupXMLMarshaller extends AbstractXMLMarshaller<Cleanup> {

    /*
     * Static Data
     */
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /** element name for cleanup */
    private static final String CLEANUP = "cleanup"; //$NON-NLS-1$

    /** element name for the number of days to keep lockable resources */
    private static final String KEEP_DAYS_LOCKABLE_RESOURCES = "keep-days-lockable-resources"; //$NON-NLS-1$

    
    /**
     * Constructor.
     */
    public CleanupXMLMarshaller() {
        super();
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Cleanup cleanup, Document doc)
    throws MarshallingException {
        // Output shape: a cleanup element containing keep-days-lockable-resources, with the number
        // in a CDATA section, for example 30, or -1 for keep forever.
        Element result = doc.createElement(CLEANUP);

        Element keepLockableResourcesElement = doc.createElement(KEEP_DAYS_LOCKABLE_RESOURCES);
        keepLockableResourcesElement.appendChild(
                doc.createCDATASection(String.valueOf(cleanup.getDaysToKeepLockableResources())));

        result.appendChild(keepLockableResourcesElement);
        
        return result;

    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Cleanup unmarshal(Element element) throws MarshallingException {
        // A null element gives a null result instead of an error.
        Cleanup result = null;

        if (element != null) {

            // The package-private constructor passes isNew false, so the restored Cleanup counts
            // as already stored.
            result = new Cleanup();

            try {
                Element keepLockableResourcesElement =
                    DOMUtils.getFirstChild(element, KEEP_DAYS_LOCKABLE_RESOURCES);
                if (keepLockableResourcesElement != null) {
                    // Writes the field directly, so the setter's range check and its dirty marking
                    // are not applied; text that is not an integer throws NumberFormatException,
                    // which is wrapped below as a MarshallingException.
                    result.daysToKeepLockableResources = 
                            Integer.valueOf(DOMUtils.getChildText(keepLockableResourcesElement));
                }
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        return result;
    }

}
