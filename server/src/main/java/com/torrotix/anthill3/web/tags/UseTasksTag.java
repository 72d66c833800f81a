/*
 * Loads a class by name and publishes a SyntheticBean in the JSP context with one read-only
 * property per task method of that class. A task method is any public method that returns a
 * TagDynamicResponse type and takes exactly (HttpServletRequest, HttpServletResponse). Reading a
 * property calls the class's methodUrl with the task method's name, and also the conversation flag
 * when one was set, so a page can get one URL per task. doTag resolves methodUrl once and fails
 * before storing anything. Each property read then invokes it again.
 */
package com.torrotix.anthill3.web.tags;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class UseTasksTag extends SimpleTagSupport {
    
    /**
     * Argument lists for the two methodUrl forms: (task name) and (task name, conversation flag).
     */
    private static final Class[] METHOD_URL_TYPES;
    private static final Class[] METHOD_URL_WITH_CONV_TYPES;
    /**
     * Required parameter list of a task method, in this order. isTaskMethod compares each type by
     * identity, so a subtype such as a wrapper request class does not match.
     */
    private static final Class[] TASK_METHOD_PARAMETER_TYPES;
    static {
        METHOD_URL_TYPES = new Class[] { String.class };
        METHOD_URL_WITH_CONV_TYPES = new Class[] { String.class, boolean.class };
        TASK_METHOD_PARAMETER_TYPES = new Class[] {
            HttpServletRequest.class,
            HttpServletResponse.class
        };
    }
    
    private String _class;
    private String id;
    /**
     * Stays null until setUseConversation is called. The code branches only on null versus set,
     * never on the boolean value itself.
     */
    private Boolean useConversation;
    
    public UseTasksTag() {
        
    }
    
    public void setClass(String value) {
        _class = value;
    }
    
    public void setUseConversation(boolean enabled) {
        useConversation = enabled;
    }
    
    public void setId(String value) {
        id = value;
    }

    @Override
    public void doTag() throws JspException, IOException {
        try {
            final Class cls = Class.forName(_class);
            String attributeName = id;
            // With no id, the name after the last dot is used, e.g. "a.b.FooTasks" becomes
            // "FooTasks". A nested class keeps its "Outer$Inner" form, because only '.' is
            // searched for.
            if (attributeName == null || attributeName.length() == 0) {
                attributeName = cls.getName();
                final int dotIndex = attributeName.lastIndexOf('.');
                if (dotIndex != -1) {
                    attributeName = attributeName.substring(dotIndex + 1);
                }
            }
            
            final JspContext ctx = getJspContext();
            SyntheticBean bean;
            final Object value = ctx.getAttribute(attributeName);
            // Reusing an existing SyntheticBean lets several tags with the same name add
            // properties to one bean. Any other value under that name is rejected rather than
            // overwritten.
            if (value instanceof SyntheticBean) {
                bean = (SyntheticBean)value;
            }
            else if (value != null){
                throw new JspException("Task class name \"" + attributeName
                        + "\" conflicts with " + "preexisting page variable");
            }
            else {
                bean = new SyntheticBean();
            }
            
            // Resolved before the loop, so a bad methodUrl signature throws before any property is
            // built or any attribute is set.
            final Method methodUrl = getMethodUrlMethod(cls, useConversation != null);
            // getMethods returns public methods only, including inherited ones, so task methods on
            // superclasses also become properties.
            final Method[] methods = cls.getMethods();
            for (int i = 0; i < methods.length; i++) {
                final Method method = methods[i];
                if (isTaskMethod(method)) {
                    final String name = method.getName();
                    SyntheticProperty property = new SyntheticProperty() {
                        @Override
                        public String getName() {
                            return name;
                        }
                        
                        @Override
                        public Object get() {
                            // methodUrl is invoked on every read. The result is never cached, and
                            // its exceptions surface at the point where the property is read.
                            return invokeMethodUrl(
                                    cls, methodUrl, name, useConversation);
                        }

                        @Override
                        public void set(Object value) {
                            throw new UnsupportedOperationException();
                        }
                    };
                    bean.addProperty(property);
                }
            }
            
            // Stored only after all properties are added, so the page never sees a partly filled
            // bean.
            ctx.setAttribute(attributeName, bean);
        }
        catch (ClassNotFoundException e) {
            throw new JspException("Constant class not found: " + _class, e);
        }
    }

    /**
     * Picks the two-argument signature when a conversation flag was given. It then checks that the
     * method is public and that its return type is exactly String, not a subtype.
     */
    private Method getMethodUrlMethod(Class cls, boolean converation) throws JspException {
        try {
            final Method method;
            if (converation) {
                method = findMethod(cls, "methodUrl", METHOD_URL_WITH_CONV_TYPES);
            }
            else {
                method = findMethod(cls, "methodUrl", METHOD_URL_TYPES);
            }
            
            final int modifiers = method.getModifiers();
            if (!Modifier.isPublic(modifiers)) {
                throw new JspException("methodUrl is not public: " + cls.getName());
            }
            
            if (method.getReturnType() != String.class) {
                throw new JspException("methodUrl does not return a String: " + cls.getName());
            }
            
            return method;
        }
        catch (NoSuchMethodException e) {
            throw new JspException("No methodUrl method with correct signature: " + cls.getName(), e);
        }
    }
    
    /**
     * Find a declared method by walking up the class hierarchy by hand
     * until a class declares the method, stopping before Object.
     * @param domainClazz the class to have the method called on it
     * @param name the name of the method
     * @param parms the signature of the method to be invoked
     * @return the method object
     * @throws NoSuchMethodException if no class in the hierarchy declares the method
     */
    private Method findMethod(Class domainClazz, String name, Class[] parms)
            throws NoSuchMethodException {
        Method meth = null;
        Class clazz = domainClazz;
        
        // Stops at the first class that declares the method, so a subclass declaration wins.
        // Object and interfaces are never searched, because only getSuperclass is followed.
        while (meth == null && clazz != null && ! Object.class.equals(clazz)) {
            try {
                meth = clazz.getDeclaredMethod(name, parms);
            }
            catch (SecurityException  e) { }
            catch (NoSuchMethodException e) { }
            clazz = clazz.getSuperclass();
        }
        
        if (meth == null) {
            throw new NoSuchMethodException("Required method '" + name 
                    + "' not found on Task class '" + domainClazz.getName() + "'");
        }
        
        return meth;
    }
    
    private Object invokeMethodUrl(Class cls, Method methodUrl, String name, Boolean useConversation) {
        try {
            Object instance = null;
            final int modifiers = methodUrl.getModifiers();
            // A non-static methodUrl needs an accessible no-argument constructor, and each
            // property read creates a fresh instance.
            if (!Modifier.isStatic(modifiers)) {
                instance = cls.newInstance();
            }
            // The flag is passed only when it was set and the resolved method really takes two
            // parameters.
            if (useConversation != null 
                    && methodUrl.getParameterTypes().length > 1) {
                return methodUrl.invoke(instance, name, useConversation);
            }
            else {
                return methodUrl.invoke(instance, name);
            }
        }
        catch (IllegalAccessException neverHappens) {
            throw new AssertionError(neverHappens);
        }
        catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception thrown by methodUrl
            // itself. A checked cause is wrapped in a RuntimeException, because get() cannot
            // declare it.
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            else if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw new RuntimeException(cause);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A task method returns a TagDynamicResponse and takes exactly a request and a response.
     */
    private boolean isTaskMethod(Method method) {
        boolean result = false;
        final Class returnType = method.getReturnType();
        final Class[] parameterTypes = method.getParameterTypes();
        // The return type may be any subtype of TagDynamicResponse. The parameters, however, must
        // match the required list exactly in count and type.
        if (TagDynamicResponse.class.isAssignableFrom(returnType)
                && parameterTypes.length == TASK_METHOD_PARAMETER_TYPES.length) {
            result = true;
            for (int i = 0; i < parameterTypes.length; i++) {
                Class expectedType = TASK_METHOD_PARAMETER_TYPES[i];
                Class actualType = parameterTypes[i];
                if (actualType != expectedType) {
                    result = false;
                    break;
                }
            }
        }
        
        return result;
    }
}
