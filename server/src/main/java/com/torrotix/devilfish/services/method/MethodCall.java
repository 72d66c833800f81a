package com.torrotix.devilfish.services.method;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A wrapper for a method call.
 */
public class MethodCall
implements Serializable {

    private static final long serialVersionUID = 6876024250231820554L;

    /**
     * Static log4j category instance to be shared by instances of this class.
     */
    private final static Logger log =
        Logger.getLogger(MethodCall.class.getName());

    // the name of the method to invoke
    private String methodName = null;

    // the parameter types of the method to invoke
    private Class[] parameterTypes = null;

    // the values of the arguments to the method to invoke
    private Object[] arguments = null;

    // an instance of an TargetObjectSelector selects how the target to invoke this
    // method against will be chosen.
    private TargetObjectSelector targetObjectSelector = null;

    /**
     * Construct a MethodCall for the specified method.
     */
    public MethodCall(String methodName,
                      Class[] parameterTypes,
                      Object[] arguments,
                      TargetObjectSelector targetObjectSelector) {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
        this.targetObjectSelector = targetObjectSelector;
    }

    /**
     * Construct a MethodCall for the specified <code>Method</code>
     * instance.
     */
    public MethodCall(Method method,
                      Object[] arguments,
                      TargetObjectSelector targetObjectSelector) {
        this.methodName = method.getName();
        this.parameterTypes = method.getParameterTypes();
        this.arguments = arguments;
        this.targetObjectSelector = targetObjectSelector;
    }

    /**
     * Set the name of the method.
     *
     * @param methodName
     */
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Get the name of the method.
     *
     * @return the method name
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * Set the parameter types of the method.
     *
     * @param parameterTypes
     */
    public void setParameterTypes(Class[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    /**
     * Get the parameter types of the method.
     *
     * @return the parameter types of the method.
     */
    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * Set the arguments to the method.
     *
     * @param arguments the arguments to the method.
     */
    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    /**
     * Get the arguments to the method.
     *
     * @return the arguments to the method.
     */
    public Object[] getArguments() {
        return this.arguments;
    }

    /**
     * Set the TargetObjectSelector to be used to determine what target
     * object to invoke this method against.
     *
     * @param targetObjectSelector the TargetObjectSelector.
     */
    public void setTargetObjectSelector(TargetObjectSelector targetObjectSelector) {
        this.targetObjectSelector = targetObjectSelector;
    }

    /**
     * Get the current TargetObjectSelector.
     *
     * @return The TargetObjectSelector that will be used to select
     * the object to invoke this method against.
     */
    public TargetObjectSelector getTargetObjectSelector() {
        return this.targetObjectSelector;
    }

    /**
     * Execute this MethodCall against the object chosen by the
     * TargetObjectSelector.  Any exception thrown by the method is
     * passed on wrapped in an <code>InvocationTargetException</code>.
     *
     * @return the value returned by the method, or
     * <code>SingletonResult.CALL_IGNORED</code> if the selector asked
     * for the call to be ignored.
     *
     * @throws NoSuchMethodException if the method can not be found on
     * the target object.
     * @throws IllegalAccessException if the method can't be accessed.
     * @throws InvocationTargetException if the method threw an exception.
     */
    public Object invoke()
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        try {

            // find the target of this method call
            Object targetObject = this.targetObjectSelector.getTargetObject();

            // result used when the call is ignored
            Object result = MethodCallResult.SingletonResult.CALL_IGNORED;

            // only make the call if the selector did not ask for it to be ignored
            if (targetObject != TargetObjectSelector.IGNORE_CALL) {

                Class clazz = targetObject.getClass();
                Method method = clazz.getMethod(this.methodName, this.parameterTypes);
                result = method.invoke(targetObject, this.arguments);
            }

            return result;
        }
        catch (NoSuchMethodException exception) {
            // thrown by getMethod()
            log.debug("invoke: " + exception);
            throw exception;
        }
        catch (IllegalAccessException exception) {
            // thrown by invoke()
            log.debug("invoke: " + exception);
            throw exception;
        }
        catch (InvocationTargetException exception) {
            // thrown by invoke()
            log.debug("invoke: " + exception);
            Object targetObject = this.targetObjectSelector.getTargetObject();
            Class clazz = targetObject.getClass();
            Method method = clazz.getMethod(this.methodName, this.parameterTypes);
            log.debug("invoke: targetObject=" + targetObject);
            log.debug("invoke: clazz=" + clazz);
            log.debug("invoke: method=" + method);
            log.debug("invoke: methodName=" + this.methodName);
            StringBuffer msg = new StringBuffer();
            msg.append("invoke: parameterTypes=[");
            int parameterCount = this.parameterTypes == null ? 0 : this.parameterTypes.length;
            if (parameterCount > 0) {
                msg.append(this.parameterTypes[0]);
            }
            for (int i = 1; i < parameterCount; i++) {
                msg.append(", ").append(this.parameterTypes[i]);
            }
            msg.append("]");
            log.debug(msg.toString());
            msg = new StringBuffer();
            msg.append("invoke: arguments=[");
            // arguments may be null for a method without parameters
            int argumentCount = this.arguments == null ? 0 : this.arguments.length;
            if (argumentCount > 0) {
                msg.append(this.arguments[0]);
            }
            for (int i = 1; i < argumentCount; i++) {
                msg.append(", ").append(this.arguments[i]);
            }
            msg.append("]");
            log.debug(msg.toString());
            log.debug("invoke: exception cause", exception.getCause());
            throw exception;
        }
    }

    /**
     * This is a reasonably informative debugging method.
     */
    @Override
    public String toString() {
        return "MethodCall: methodName='" + this.methodName + "', " + "parameterTypes=" + Arrays.asList(this.parameterTypes);
    }
}
