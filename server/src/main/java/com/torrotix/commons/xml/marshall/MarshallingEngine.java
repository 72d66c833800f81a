package com.torrotix.commons.xml.marshall;

import java.io.IOException;
import java.io.InputStream;

/**
 * Converts XML documents to the objects that stand for them. A plug-in runtime holds one engine
 * and passes it on to the runnables it creates, which read each plug-in's description with it.
 */
public interface MarshallingEngine {

    /**
     * Reads the XML document of the stream as an object of the given type.
     * @param in the document; not closed here
     * @param type the class bound to the document's root element
     * @return the object the document holds
     * @throws IOException if the document cannot be read or does not match the type
     */
    <T> T unmarshal(InputStream in, Class<T> type) throws IOException;
}
