package com.torrotix.integration.origami.commons.util.concurrent.once;

import com.torrotix.integration.origami.commons.util.lazy.SafeLazyFinalReference;

import java.util.concurrent.Callable;

/**
 * A callable task which is only {@linkplain Callable#call() called} the first time.
 * <p>
 * Subclasses must implement {@link #doCall()} instead of {@link #call()}.
 *
 * @param <V> the value type
 */
public abstract class CallOnce<V>
    implements Callable<V>
{
    /**
     * Both outcomes become the stored value, so a failing doCall is remembered and rethrown by
     * every call instead of being retried.
     */
    private final SafeLazyFinalReference<CallResult<V>> result = new SafeLazyFinalReference<CallResult<V>>()
    {
        @Override
        protected final CallResult<V> initialValue()
        {
            try
            {
                return new ValueCallResult<V>(doCall());
            }
            catch (Throwable t)
            {
                return new ExceptionCallResult<V>(t);
            }
        }
    };

    /**
     * Constructor.<p>
     *
     * CallOnce is a one off and cannot be reused. To create a new instance of a CallOnce, create a new
     * instance of your subclass extending CallOnce.
     */
    protected CallOnce()
    {
    }

    @Override
    public final V call()
    {
        // The outer get yields the cached result; the inner get returns its value or rethrows its
        // throwable.
        return result.get().get();
    }

    /**
     * The one time only call method.
     *
     * @return a single value
     * @throws Exception if the call fails
     */
    protected abstract V doCall()
        throws Exception;
}
