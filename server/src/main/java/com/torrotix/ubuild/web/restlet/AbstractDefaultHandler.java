package com.torrotix.ubuild.web.restlet;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract SAX DefaultHandler to add some state management functionality.
 */
public abstract class AbstractDefaultHandler extends DefaultHandler {
    /**
     * Clears any state that the handler may have.
     */
    public abstract void clearState();
}
