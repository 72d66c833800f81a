/*
 * Describes the tag's attributes to JavaBeans introspection as three write-only properties: class,
 * id and useConversation. Each one is bound to the tag's declared setter.
 */
package com.torrotix.anthill3.web.tags;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

public class UseTasksTagBeanInfo extends SimpleBeanInfo {
    
    private static final PropertyDescriptor classDescriptor;
    private static final PropertyDescriptor idDescriptor;
    private static final PropertyDescriptor useConvDescriptor;
    static {
        try {
            Class cls = UseTasksTag.class;
            Class[] types = new Class[] { String.class };
            Method classSetter = cls.getDeclaredMethod("setClass", types);
            // No read method is given, so each property is write-only. The descriptors are built
            // once, during static initialisation.
            classDescriptor = new PropertyDescriptor("class", null, classSetter);
            
            Method idSetter = cls.getDeclaredMethod("setId", types);
            idDescriptor = new PropertyDescriptor("id", null, idSetter);
            
            // Boolean.TYPE matches setUseConversation's primitive boolean parameter. The String
            // array used for the other two setters would not find it.
            Method useConvSetter = cls.getDeclaredMethod("setUseConversation", Boolean.TYPE);
            useConvDescriptor = new PropertyDescriptor("useConversation", null, useConvSetter);
        }
        catch (NoSuchMethodException e) {
            // The setters are declared on the tag class itself, so either failure is treated as
            // impossible and aborts class initialisation.
            throw new AssertionError(e);
        }
        catch (IntrospectionException e) {
            throw new AssertionError(e);
        }
    }
    
    public UseTasksTagBeanInfo() {
        
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // A new array is built on each call, so callers cannot change the order or content of
        // later results.
        return new PropertyDescriptor[] { classDescriptor, idDescriptor, useConvDescriptor };
    }
}
