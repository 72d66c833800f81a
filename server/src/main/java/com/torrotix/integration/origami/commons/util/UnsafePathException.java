/*
 * A checked IOException subtype that carries only an optional message and adds no fields.
 */
package com.torrotix.integration.origami.commons.util;

import java.io.IOException;

public class UnsafePathException
extends IOException {
    private static final long serialVersionUID = 1L;

    public UnsafePathException() {
        super();
    }

    public UnsafePathException(String message) {
        super(message);
    }
}
