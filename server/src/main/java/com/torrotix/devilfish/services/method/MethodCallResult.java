package com.torrotix.devilfish.services.method;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * This class encapsulates a result of a remote method call.  It can
 * either store an Object instance, or a Throwable representing an
 * exception thrown by the called method.  If this result is for a
 * method that threw an exception, any client that calls replay()
 * will have that exception thrown.
 */
public class MethodCallResult
implements Serializable {

    private static final long serialVersionUID = 2138555143707773549L;

    /**
     * Enum for indicating that an empty result was created.
     */
    public enum SingletonResult {
        CALL_IGNORED
    };

    // the result of an executed remote method call, returned by
    // replay() when no exception is stored.
    private Object value = null;

    // the exception thrown by the remote method call.  If the
    // exception field is non-null, this exception will be thrown by
    // calls to the replay() method.
    private Throwable exception = null;

    /**
     * Construct a MethodCallResult with the specified value.
     */
    public MethodCallResult(Object value) {
        this.value = value;
    }

    /**
     * Construct a MethodCallResult with the thrown exception.  Trying
     * to replay this MethodCallResult will cause the specified
     * exception to be thrown.
     */
    public MethodCallResult(Throwable exception) {
        this.exception = exception;
    }

    /**
     * @return the result of this execution; if an exception was
     * thrown this method will return null. call
     * <code>hasException()</code> or <code>getException()</code> to
     * determine if an exception was thrown.
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * @return the thrown exception for this result or null if this
     * result doesn't represent an exception.
     */
    public Throwable getException() {
        return this.exception;
    }

    /**
     * @return true if this result represents an exception, false
     * otherwise.
     */
    public boolean hasException() {
        return this.exception != null;
    }

    /**
     * return the actual result of the method call.  If the method
     * threw an exception, this method will throw the same exception
     * when called.
     */
    public Object replay()
    throws Throwable {
        Object result = this.value;
        if (this.exception != null) {
            if (this.exception instanceof InvocationTargetException) {
                throw ((InvocationTargetException) this.exception).getTargetException();
            }
            throw this.exception;
        }

        return result;
    }
}
