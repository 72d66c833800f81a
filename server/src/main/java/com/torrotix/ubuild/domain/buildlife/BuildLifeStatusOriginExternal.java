package com.torrotix.ubuild.domain.buildlife;

/**
 * The origin of a build life status assigned from outside a job or user (such as by cleanup
 * or an external request), described by a message.
 */
public class BuildLifeStatusOriginExternal implements BuildLifeStatusOrigin {

    private static final long serialVersionUID = 1L;

    private final String message;

    public BuildLifeStatusOriginExternal(String message) {
        if (message == null) {
            throw new IllegalArgumentException("Build life status cannot be created without an origin message.");
        }
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
