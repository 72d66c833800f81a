/*
 * Checked exception carrying only a message, thrown when building or filling a templated source
 * config fails.
 */
package com.torrotix.ubuild.domain.source.template;

public class TemplatedSourceConfigCreationException
        extends Exception {

    private static final long serialVersionUID = 1L;
    
    public TemplatedSourceConfigCreationException(String message) {
        super(message);
    }
}
