package com.torrotix.anthill3.web.tags;

import javax.el.PropertyNotFoundException;

/**
 * Thrown when a page reads a property that a SyntheticBean does not have.
 */
public class NoSuchPropertyException extends PropertyNotFoundException {
    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String name) {
        super("No such property: " + name);
    }
}
