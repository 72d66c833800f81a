package com.torrotix.ubuild.persistence;

/**
 * GenericNonPersistentDelegate provides a read-only delegate that doesn't process methods that
 * return a persistent object or collection of persistent objects.
 */
public class GenericNonPersistentDelegate
extends GenericDelegate {
    private static final long serialVersionUID = 1L;

    /**
     * This Constructor is for delegates that call methods that do not have parameters.
     * @param targetClass The Class of the target Object for this delegate.
     * @param methodName The name of the method being called by this delegate.
     */
    public GenericNonPersistentDelegate(Class<?> targetClass, String methodName) {
        this(targetClass, methodName, new Class<?>[0]);
    }

    /**
     * 
     * @param targetClass The Class of the target Object for this delegate.
     * @param methodName The name of the method being called by this delegate.
     * @param parameterTypes The Classes of the parameters passed to this method on invocation.
     * @param arguments The actual arguments passed to this method on invocation. They should correlate with the
     * <i>parameterTypes</i>
     */
    public GenericNonPersistentDelegate(
            Class<?> targetClass, String methodName, Class<?>[] parameterTypes, Object... arguments) {
        super(targetClass, methodName, parameterTypes, arguments);
    }

    /**
     * This method checks to ensure that the result of the query is not persistent.
     * 
     * @param value The result of the query.
     * @param uow The current UnitOfWork.
     * @return <i>value</i> unchanged.
     */
    @Override
    public Object handleResult(Object value, UnitOfWork uow) {
        // Only the top-level class is checked. A List or QueryResult holding Persistents passes
        // through unchecked and uncached. isValuePersistent already handles null.
        if ((value != null) && isValuePersistent(value)) {
            throw new IllegalArgumentException(
                "Delegate unable to handle results of type '"
                    + value.getClass().getName()
                    + "'.");
        }

        // Nothing is cached or restored.
        return value;
    }
}
