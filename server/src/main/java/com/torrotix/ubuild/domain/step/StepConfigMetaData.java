/*
 * Describes one kind of step, made up of a type name, the StepConfig subclass and a step name, and
 * creates instances of that class by reflection. An instance comes either from the no-argument
 * constructor or from a constructor taking one object, and the reflective exceptions each method
 * catches are wrapped in StepConfigException.
 */
package com.torrotix.ubuild.domain.step;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StepConfigMetaData implements Serializable {
    private static final long serialVersionUID = 4272406632845321197L;
    
    private String typeName = null;
    private Class stepClass = null;
    private String stepName = null;
    
    public StepConfigMetaData(String stepTypeName, Class stepClass, String stepName) {
        this.typeName = stepTypeName;
        this.stepClass = stepClass;
        this.stepName = stepName;
    }
    
    public String getTypeName() {
        return typeName;
    }
    
    public Class getStepClass() {
        return stepClass;
    }
    
    public String getStepName() {
        return stepName;
    }
    
    public StepConfig create() throws StepConfigException {
        StepConfig result = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; a class that does not
            // extend StepConfig fails the cast with a ClassCastException, which is not wrapped.
            result = (StepConfig)stepClass.newInstance();
        }
        catch (InstantiationException e) {
            throw new StepConfigException(e);
        }
        catch (IllegalAccessException e) {
            throw new StepConfigException(e);
        }
        return result;
    }
    
    // creates the step through a constructor taking the given object's class
    public StepConfig create(Object objectWithStepConfig) throws StepConfigException {
        StepConfig result = null;
        try {
            // getConstructor matches the exact runtime class of the argument among public
            // constructors, so a constructor declared for a superclass or interface of that object
            // is not found, and the NoSuchMethodException is wrapped. A null argument throws
            // NullPointerException at getClass before any lookup.
            Constructor constructor = stepClass.getConstructor(objectWithStepConfig.getClass());
            if (constructor == null) {
                throw new StepConfigException("Did not find constructor with Object parameter");
            }
            constructor.setAccessible(true);
            result = (StepConfig)constructor.newInstance(objectWithStepConfig);
        }
        catch (SecurityException e) {
            throw new StepConfigException(e);
        }
        catch (NoSuchMethodException e) {
            throw new StepConfigException(e);
        }
        catch (IllegalArgumentException e) {
            throw new StepConfigException(e);
        }
        catch (InstantiationException e) {
            throw new StepConfigException(e);
        }
        catch (IllegalAccessException e) {
            throw new StepConfigException(e);
        }
        catch (InvocationTargetException e) {
            throw new StepConfigException(e);
        }
        return result;
    }
}
