package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;

public abstract class AbstractMarshallingStrategy
implements MarshallingStrategy {

    /**
     * Default constructor.
     */
    protected AbstractMarshallingStrategy() {
    }

    /*-------------------------------------------------------------------------
     * Utility Methods
     *-----------------------------------------------------------------------*/
    /**
     * Determines whether or not a target object is marshallable.
     *
     * @param target
     * @return whether or not a target object is marshallable.
     */
    protected boolean isMarshallable(Class target) {
        // A class counts as marshallable when the factory returns a marshaller without throwing.
        // Any exception, or a null class, gives false, and the marshaller itself is discarded.
        if (target != null) {
            try {
                XMLMarshallerFactory.getInstance().getXMLMarshaller(target);
            }
            catch (Exception e) {
                return false;
            }

            return true;
        }

        return false;
    }
}
