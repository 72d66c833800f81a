package com.torrotix.integration.origami.commons.util.concurrent.once;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.Exceptions;
import com.torrotix.integration.origami.commons.util.assertionerrors.CallDoesNotReturnError;

/**
 * Result wrapper for call to {@link CallOnce#call()} that throws an uncaught throwable.
 *
 * @param <T> the result type
 */
final class ExceptionCallResult<T>
    extends CallResult<T>
{
    private final Throwable throwable;

    /**
     * Constructor.
     *
     * @param throwable the throwable that was thrown by the call
     */
    ExceptionCallResult(Throwable throwable)
    {
        this.throwable = Check.nonNull(throwable, "throwable");
    }

    @Override
    T get()
    {
        Exceptions.throwIt(throwable);
        // Reached only if throwIt returns; lets the method end without a return value.
        throw new CallDoesNotReturnError();
    }
}
