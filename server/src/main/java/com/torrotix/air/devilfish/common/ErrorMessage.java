/*
 * A deprecated serializable pair of a StatusCode and the original message object, exposed through
 * getters and through protected fields for subclasses.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;

@Deprecated
public class ErrorMessage
    implements
        Serializable {

    private static final long serialVersionUID = 1L;

    protected StatusCode status;
    protected Object origMsg;

    public ErrorMessage(StatusCode status, Object origMsg) {
        this.status = status;
        this.origMsg = origMsg;
    }

    public StatusCode getStatusCode() {
        return status;
    }

    public Object getOriginalMessage() {
        return origMsg;
    }
}
