/*
 * A checked exception carrying only a message, thrown when project properties cannot be filled
 * from a template.
 */
package com.torrotix.ubuild.domain.project;

public class TemplatedProjectCreationException extends Exception {
    private static final long serialVersionUID = 1L;

    public TemplatedProjectCreationException(String message) {
        super(message);
    }
}
