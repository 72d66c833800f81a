package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.assertionerrors.CallDoesNotReturnError;

import java.io.InterruptedIOException;

/**
 * General purpose static utilities for java.lang.Exception and java.lang.Throwable.
 */
@BridgeMethodsAdded
public final class Exceptions {

    /**
     * Static utility holder; no instances are made.
     */
    private Exceptions() {
        // not used
    }

    /**
     * Returns true if the argument is either a InterruptedException, or a InterruptedIOException.
     * 
     * @param t
     *            the Throwable to examine
     * @return true if the argument is an interruption (or interrupted IO) of some sort
     */
    public static boolean isInterruption(Throwable t) {
        return (t instanceof InterruptedException || t instanceof InterruptedIOException);
    }

    /**
     * Walks the entire cause linked list to check for a causing interruption.
     * 
     * @param t
     *            the Throwable to examine
     * @return true if the argument or any of its causes is an interruption of any sort
     */
    public static boolean isCauseInterruption(Throwable t) {
        Check.nonNull(t, "throwable");

        Throwable ex = t;
        // Unlike isRootCauseInterruption, this accepts an interruption at any depth of the chain,
        // including t itself.
        while (ex != null) {
            if (Exceptions.isInterruption(ex)) {
                return true;
            }
            ex = ex.getCause();
        }
        return false;
    }

    /**
     * Checks if the root cause of a throwable is an interruption of any sort.
     * 
     * @param throwable
     *            the throwable to check
     * @return true if this throwable has a root cause that represents an interruption of any sort
     */
    public static boolean isRootCauseInterruption(Throwable throwable) {
        Throwable rootCause = getRootCause(throwable);
        // Only the last throwable in the cause chain is examined.
        return isInterruption(rootCause);
    }

    /**
     * Searches the cause linked list for the root cause of a throwable.
     * 
     * @param throwable
     *            the throwable to search in
     * @return the root cause of the argument
     * @throws IllegalArgumentException
     *             if the throwable is null
     */
    public static Throwable getRootCause(Throwable throwable) {
        Check.nonNull(throwable, "throwable");

        Throwable causedBy = throwable;
        while (throwable != null) {
            causedBy = throwable;
            throwable = throwable.getCause();
        }
        return causedBy;
    }

    /**
     * Throws a {@link Throwable} without having to declare/catch checked exceptions.
     *
     * <p>
     * Because this method relies on erasure to trick the type system, the compiler cannot see that
     * the call never returns; {@link CallDoesNotReturnError} is thrown afterwards to mark that.
     */
    public static void throwIt(Throwable t) {
        // T is fixed to RuntimeException, so the compiler demands no throws clause here, whatever
        // t's real type.
        Exceptions.<RuntimeException> throwItMagically(t);

        // #throwItMagically never actually returns
        // so this will never occur
        throw new CallDoesNotReturnError();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwItMagically(Throwable t) throws T {
        // The cast is unchecked and erased to Throwable, so no ClassCastException occurs and a
        // checked exception passes out unchanged. A null argument makes this throw raise
        // NullPointerException.
        throw (T) t;
    }
}
