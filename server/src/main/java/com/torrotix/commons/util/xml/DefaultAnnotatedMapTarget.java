/*
 * Wraps another AnnotatedTarget whose declared type implements Map and reads the map, key and
 * value types from that target's annotation, which the type getters cast to XMLNestedMapElement.
 * Field reads and writes go to the wrapped target. put, getMap and iterator work on a map the
 * caller passes in. getMap builds a fresh instance of the annotation's map type from a filled map
 * and fixates it when that type is a PersistentMap. Equality and hashing combine the wrapped
 * target with the three annotation-derived types.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

public class DefaultAnnotatedMapTarget
extends AbstractAnnotatedTarget
implements AnnotatedMapTarget {
    /*-------------------------------------------------------------------------]
    | Instance Variables                                                       |
    [-------------------------------------------------------------------------*/
    private AnnotatedTarget target;

    /*-------------------------------------------------------------------------]
    | Constructors                                                             |
    [-------------------------------------------------------------------------*/
    /**
     * <p>Creates an instance of <code>DefaultAnnotatedMapTarget</code>.</p>
     * @param target An <code>AnnotatedTarget</code> whose type must implement
     *        <code>Map</code>. This parameter must be non-null.
     */
    public DefaultAnnotatedMapTarget(AnnotatedTarget target) {
        if(target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        // Checks the wrapped target's own declared type, not the annotation's mapType, so a field
        // declared as Map passes and one declared as a List is rejected here.
        if(!Map.class.isAssignableFrom(target.getType())) {
            throw new IllegalArgumentException("The parameter target must be wrapping a Map.  " +
                    "It appears that it is wrapping '" + target.getType().getName() + "' which " +
                    "does not implement the Map interface!");
        }
        this.target = target;
    }

    /*-------------------------------------------------------------------------]
    | Instance Methods: AnnotatedMapTarget Implementation                      |
    [-------------------------------------------------------------------------*/
    /**
     * @see AnnotatedMapTarget#getAnnotation()
     */
    public Annotation getAnnotation() {
        // Every type getter below casts this annotation to XMLNestedMapElement, so a wrapped
        // target carrying any other annotation makes them throw ClassCastException.
        return this.target.getAnnotation();
    }

    /**
     * @see AnnotatedMapTarget#getType()
     */
    public Class getType() {
        Annotation a = getAnnotation();
        // Returns the annotation's mapType rather than the wrapped target's declared type; getMap
        // instantiates this class with Class.newInstance, so it needs an accessible no-argument
        // constructor.
        return ((XMLNestedMapElement)a).mapType();
    }

    /**
     * @see AnnotatedMapTarget#getKeyType()
     */
    public Class getKeyType() {
        Annotation a = getAnnotation();
        // Read from the annotation on every call; nothing is cached in this object.
        return ((XMLNestedMapElement)a).keyType();
    }
    
    

    /**
     * @see AnnotatedMapTarget#getValueType()
     */
    public Class getValueType() {
        Annotation a = getAnnotation();
        return ((XMLNestedMapElement)a).valueType();
    }

    /**
     * @see AnnotatedMapTarget#get(java.lang.Object)
     */
    public Object get(Object o)
    throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return this.target.get(o);
    }

    /**
     * @see AnnotatedMapTarget#set(java.lang.Object, java.lang.Object)
     */
    public void set(Object o, Object param)
    throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Writes go straight to the wrapped target, so its rules apply, for example a field target
        // ignoring null on a primitive field.
        this.target.set(o, param);
    }

    /**
     * @see AnnotatedMapTarget#put(Object, Object, Map)
     */
    public Object put(Object key, Object value, Map map) throws MarshallingException {
        // Null key, value and map are all rejected before the map is touched, so null entries
        // never reach it even when the map type would allow them.
        if(key == null) {
            throw new IllegalArgumentException("The parameter key must be non-null.");
        }
        if(value == null) {
            throw new IllegalArgumentException("The parameter value must be non-null.");
        }
        if(map == null) {
            throw new IllegalArgumentException("The parameter map must be non-null.");
        }
        
        // Returns the value previously stored under the key, or null if there was none; a
        // duplicate key replaces the earlier value.
        return map.put(key, value);
    }

    /**
     * @see AnnotatedMapTarget#getMap(java.util.Map)
     */
    public Map getMap(Map map) throws MarshallingException {
        try {
            Class mapType = getType();
            // Instantiation failures such as InstantiationException or IllegalAccessException are
            // checked exceptions and are wrapped in a MarshallingException below.
            Map newMap = (Map)mapType.newInstance();
            // A null map makes putAll throw NullPointerException, which is a RuntimeException and
            // leaves the method unchanged.
            newMap.putAll(map);
            
            // The check is made on the annotation's class, and fixate runs only after putAll so
            // every entry is already present.
            if(PersistentMap.class.isAssignableFrom(mapType)) {
                PersistentMap persistentMap = (PersistentMap)newMap;
                persistentMap.fixate();
            }
            return newMap;
        }
        catch(Exception e) {
            // RuntimeExceptions and MarshallingExceptions pass through as they are; any other
            // exception is wrapped with its toString text as the message and itself as the cause.
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }

            if(e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }

            throw new MarshallingException(e.toString(), e);
        }
    }

    /**
     * @see AnnotatedMapTarget#iterator(java.util.Map)
     */
    public Iterator iterator(Map map) throws MarshallingException {
        // Yields Map.Entry objects of the map passed in, not of the wrapped field's value.
        return map.entrySet().iterator();
    }

    /*-------------------------------------------------------------------------]
    | Instance Methods: Java Implementation                                    |
    | * toString()                                                             |
    | * hashCode()                                                             |
    | * equals(...)                                                            |
    [-------------------------------------------------------------------------*/
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(getClass().getSimpleName());
        s.append(": wrapped target  = '");
        s.append( this.target.toString());
        s.append("', type = '");
        s.append(getType().getSimpleName());
        s.append("', key type = '");
        s.append(getKeyType().getSimpleName());
        s.append("', value type = '");
        s.append(getValueType().getSimpleName());
        s.append("', marshalling strategy = '");

        // Looking up the strategy can fail, so the exception text is appended in its place and
        // toString still returns.
        try {
            s.append(getMarshallingStrategy().getClass().getName());
        }
        catch(Exception e) {
            s.append(e.toString());
        }

        s.append("']");
        return s.toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Starts from 7919 and XORs in the four parts used by equals, with a fixed constant
        // standing in for each null part, so equal objects hash alike and the order of the parts
        // does not matter.
        int hashCode = 7919;
        hashCode ^= (this.target == null) ? 0xdeadc0de : this.target.hashCode();
        hashCode ^= (getType() == null) ? 0x12345678 : getType().hashCode();
        hashCode ^= (getKeyType() == null) ? 0xabcdef01 : getKeyType().hashCode();
        hashCode ^= (getValueType() == null) ? 0x56768692 : getValueType().hashCode();
        return hashCode;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Exact class match, so an instance of a subclass never equals an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final DefaultAnnotatedMapTarget other = (DefaultAnnotatedMapTarget)obj;
        // Null-safe comparison: the parts match when they are the same reference, or when this
        // side is non-null and equals the other.
        if (this.target != other.target && (this.target == null || !this.target.equals(other.target))) {
            return false;
        }

        if (getType() != other.getType() && (getType() == null || !getType().equals(other.getType()))) {
            return false;
        }

        if (getKeyType() != other.getKeyType() && (getKeyType() == null || !getKeyType().equals(other.getKeyType()))) {
            return false;
        }

        if (getValueType() != other.getValueType() && (getValueType() == null || !getValueType().equals(other.getValueType()))) {
            return false;
        }

        return true;
    }
}
