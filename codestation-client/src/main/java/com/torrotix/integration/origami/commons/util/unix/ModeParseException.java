/*
 * Checked IOException subtype that signals a badly formatted file mode string; its constructors
 * take an optional message and an optional cause.
 */
package com.torrotix.integration.origami.commons.util.unix;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;

/**
 * Thrown when a file mode string uses an improper format.
 */
@BridgeMethodsAdded
public class ModeParseException extends IOException {

    private static final long serialVersionUID = 1L;


    public ModeParseException() {
        super();
    }

    public ModeParseException(final String s) {
        super(s);
    }

    /**
     * The cause is attached through initCause after the no-argument super constructor, so the
     * message stays null rather than being taken from the cause.
     */
    public ModeParseException(final Throwable cause) {
        this.initCause(cause);
    }

    public ModeParseException(final String s,
                              final Throwable cause) {

        super(s);
        this.initCause(cause);
    }
}
