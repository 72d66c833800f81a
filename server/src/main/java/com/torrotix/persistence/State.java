/*
 * Holds the values of an object's persistent fields for create and update. The values sit in an
 * array ordered like the field array that ClassMetaData gives for the target class. setValueArray
 * and getValueArray copy that array in and out. getFieldValue and setFieldValue reach a slot by
 * field name through a map from name to position, which is built on first named access. Changing
 * the target class drops the map so positions are worked out again.
 */
package com.torrotix.persistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * A persistent state of the object for create and update.
 */
public class State implements Serializable {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 7189120169036255294L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private Class targetClass = null;
    /**
     * Position i holds the value of the i-th FieldMetaData of targetClass, so the array must
     * follow that order and be at least that long for named access to land on the right slot.
     */
    private Object[] valueArray = null;
    
    /**
     * Transient, so it is null again after deserialization and is rebuilt from targetClass on the
     * next named access.
     */
    private transient Map fieldName2index = null;

    //----------------------------------------------------------------------------------------------
    public State(Class targetClass) {
        super();

        this.targetClass = targetClass;
    }
    
    //----------------------------------------------------------------------------------------------
    public void setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
        // Only the map is reset; valueArray keeps its old contents, which the next named access
        // reads against the new class's field order.
        this.fieldName2index = null;
    }

    //----------------------------------------------------------------------------------------------
    public Class getTargetClass() {
        return targetClass;
    }

    //----------------------------------------------------------------------------------------------
    public void setValueArray(Object[] valueArray) {
        // The clone is shallow: later changes to the caller's array do not reach this state, but
        // the element objects are shared.
        this.valueArray
                = (valueArray == null) ? (null) : valueArray.clone();
    }

    //----------------------------------------------------------------------------------------------
    public Object[] getValueArray() {
        // Returns a copy, so writing into the result changes nothing here; setFieldValue is the
        // way to change a stored value in place.
        return (valueArray == null) ? (null) : valueArray.clone();
    }

    //----------------------------------------------------------------------------------------------
    public Object getFieldValue(String fieldName) {
        loadFieldName2IndexMap();
        
        Object result = null;
        
        Integer index = (Integer)fieldName2index.get(fieldName);
        if (index != null) {
            result = valueArray[index.intValue()];
        }
        else {
            // An unknown name is an error rather than a null result, so a null return always means
            // the stored value itself is null.
            throw new IllegalStateException();
        }
        
        return result;
    }

    //----------------------------------------------------------------------------------------------
    public void setFieldValue(String name, Object value) {
        loadFieldName2IndexMap();

        Integer index = (Integer)fieldName2index.get(name);
        if (index != null) {
            valueArray[index.intValue()] = value;
        }
        else {
            throw new IllegalStateException();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void loadFieldName2IndexMap() {
        if (fieldName2index == null) {
            // Built from targetClass as it is at that moment; rebuilt after setTargetClass.
            fieldName2index = new HashMap();
        
            // index all of the fields in the value array
            ClassMetaData classMetaData = ClassMetaData.get(targetClass);
            FieldMetaData fieldMetaDataArray[] = classMetaData.getFieldMetaDataArray();
            // Walking down to zero means a name that appears twice keeps its lowest position: for
            // fields a, b, a the put at i=0 overwrites the one at i=2, leaving a mapped to 0.
            for (int i = fieldMetaDataArray.length - 1; i >= 0; --i) {
                fieldName2index.put(fieldMetaDataArray[i].getField().getName(), i);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("State [");
        s.append(", targetClass: ").append(String.valueOf(targetClass));
        s.append("]");

        return s.toString();
    }
}
