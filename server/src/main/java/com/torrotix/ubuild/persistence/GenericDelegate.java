package com.torrotix.ubuild.persistence;

/**
 * GenericDelegate provides a default implementation of Delegate.  Generic delegates act as read-only by default.
 * Use GenericWriteTransactionDelegate to create delegates insist on a write-transaction.
 */
public class GenericDelegate
extends Delegate {
    private static final long serialVersionUID = 7967830172318712245L;

    Class<?> targetClass = null;
    String methodName = null;
    Class<?>[] parameterTypes = new Class<?>[0];
    Object[] arguments = new Object[0];

    /**
     * This Constructor is for delegates that call methods that do not have parameters.
     * @param targetClass The Class of the target Object for this delegate.
     * @param methodName The name of the method being called by this delegate.
     */
    public GenericDelegate(Class<?> targetClass, String methodName) {
        // Empty parameter types and, through varargs, an empty arguments array.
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
    public GenericDelegate(
            Class<?> targetClass, String methodName, Class<?>[] parameterTypes, Object... arguments) {
        this.targetClass = targetClass;
        this.methodName = methodName;
        setParameterTypes(parameterTypes);
        setArguments(arguments);
    }

    @Override
    public Class<?> getTargetClass() {
        return targetClass;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public Class<?>[] getParameterTypes() {
        // Returns a shallow copy, so callers cannot change the stored array. A null array stays
        // null.
        return (parameterTypes == null) ? null : parameterTypes.clone();
    }
    
    void setParameterTypes(Class<?>[] params) {
        // Copies the array so later changes by the caller are not seen here. The Class objects
        // themselves are shared.
        parameterTypes = (params == null) ? null : params.clone();
    }

    /**
     * Returns a clone of the <code>arguments</code> array passed to <code>setArguments</code>.
     * 
     * @return A clone of <code>arguments</code>.
     */
    @Override
    public Object[] getArguments() {
        return (arguments == null) ? null : arguments.clone();
    }
    
    /**
     * Sets a clone of the passed <code>args</code> to <code>arguments</code>.
     * @param args The new value.
     */
    void setArguments(Object[] args) {
        // A shallow copy: the array is private, but the argument objects are shared with the
        // caller. Passing (Object[]) null stores null.
        arguments = (args == null) ? null : args.clone();
    }
}
