/*
 * Unchecked exception with no state beyond RuntimeException; its four constructors pass message
 * and cause straight to the superclass.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public class ThreadStartException extends RuntimeException
{

    /**
     * A fixed value keeps serialization from relying on a computed default identifier.
     */
    private static final long serialVersionUID = 1L;

    public ThreadStartException()
    {
        super();
    }

    public ThreadStartException(String message)
    {
        super(message);
    }

    public ThreadStartException(Throwable cause)
    {
        super(cause);
    }

    public ThreadStartException(String message, Throwable cause)
    {
        super(message, cause);
    }


}
