package com.torrotix.ubuild.persistence;

/**
 * GenericWriteTransactionDelegate is a delegate insists on a write-transaction.
 */
public class GenericWriteTransactionDelegate
extends GenericDelegate {
    private static final long serialVersionUID = 7967830172318712245L;

    /**
     * This Constructor is for delegates that call methods that do not have parameters.
     * @param targetClass The Class of the target Object for this delegate.
     * @param methodName The name of the method being called by this delegate.
     */
    public GenericWriteTransactionDelegate(Class<?> targetClass, String methodName) {
        // Only isReadOnly differs from GenericDelegate. Result handling is inherited unchanged.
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
    public GenericWriteTransactionDelegate(
            Class<?> targetClass, String methodName, Class<?>[] parameterTypes, Object... arguments) {
        super(targetClass, methodName, parameterTypes, arguments);
    }

    @Override
    public boolean isReadOnly() {
        // Marks the call as causing persistent changes.
        return false;
    }
}
