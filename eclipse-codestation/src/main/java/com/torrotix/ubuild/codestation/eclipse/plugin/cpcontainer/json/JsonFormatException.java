/*
 * Checked IOException subtype that the unmarshallers throw when JSON lacks the expected shape or a
 * required value is null.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import java.io.IOException;

public class JsonFormatException extends IOException {

    private static final long serialVersionUID = 1L;
    
    public JsonFormatException() {
        super();
    }

    public JsonFormatException(String message, Throwable cause) {
        // The cause is attached with initCause after the message-only super constructor has run.
        super(message);
        this.initCause(cause);
    }

    public JsonFormatException(String message) {
        super(message);
    }

    public JsonFormatException(Throwable cause) {
        super();
        this.initCause(cause);
    }
}
