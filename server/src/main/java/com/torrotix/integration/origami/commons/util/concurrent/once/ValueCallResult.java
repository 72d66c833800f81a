package com.torrotix.integration.origami.commons.util.concurrent.once;

/**
 * Result wrapper for call to {@link CallOnce#call()} that returns a value (possibly null).
 *
 * @param <T> the result type
 */
final class ValueCallResult<T>
    extends CallResult<T>
{
    /**
     * May be null; a null result is still a completed call.
     */
    private final T value;

    /**
     * Constructor.
     *
     * @param value the value from the call
     */
    ValueCallResult(T value)
    {
        this.value = value;
    }

    @Override
    T get()
    {
        return value;
    }
}
