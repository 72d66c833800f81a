package com.torrotix.integration.origami.commons.util.concurrent.deferred;

/**
 * Factory for BasicDeferred instances. Handlers added to the already completed ones run
 * immediately on the calling thread.
 */
public class Deferreds
{
    /**
     * Creates an unresolved unrejected uncancelled deferred instance.
     *
     * @param <T> the type
     * @return the new, unsatisfied deferred instance
     */
    public static <T> Deferred<T> unresolved()
    {
        return new BasicDeferred<T>();
    }

    /**
     * Creates a resolved deferred instance with a result value.
     *
     * @param <T> the type
     * @param value the value
     * @return the new, resolved deferred instance
     */
    public static <T> Deferred<T> resolved(T value)
    {
        Deferred<T> result = new BasicDeferred<T>();
        result.resolve(value);
        return result;
    }

    /**
     * Creates a rejected deferred instance with a failure cause.
     *
     * @param <T> the type
     * @param value the cause
     * @return the new, rejected deferred instance
     */
    public static <T> Deferred<T> rejected(Throwable value)
    {
        Deferred<T> result = new BasicDeferred<T>();
        result.reject(value);
        return result;
    }

    /**
     * Disallows instantiation.
     */
    private Deferreds()
    {
        // Throws so that even reflective construction fails.
        throw new UnsupportedOperationException();
    }
}
