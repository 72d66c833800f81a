/*
 * Converts single values between strings and objects for the element strategies. convertToString
 * turns a Class into its name, a WorkflowPropertyTypeEnum into its getName value and anything else
 * into String.valueOf, keeping null as null. convertToObject checks the requested type in a fixed
 * order: String-assignable types, Boolean, then, for non-empty text only, primitives, wrapper
 * types, Class, WorkflowPropertyTypeEnum and other enums. Any other type raises
 * UnableToConvertException. The class holds no state.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.workflow.WorkflowPropertyTypeEnum;

/**
 * Itemizes the marshalling of certain data types.
 */
public class DefaultItemMarshallingStrategy
implements ItemMarshallingStrategy<Object> {
    /*-------------------------------------------------------------------------]
    | Constructors                                                             |
    [-------------------------------------------------------------------------*/
    /**
     * Creates an instance of <code>DefaultItemMarshallingStrategy</code>.
     */
    public DefaultItemMarshallingStrategy() {
    }

    /*-------------------------------------------------------------------------]
    | Instance Methods: ItemMarshallingStrategy Implementation                 |
    [-------------------------------------------------------------------------*/
    /**
     * @see ItemMarshallingStrategy#convertToString(java.lang.Object)
     */
    public String convertToString(Object o) {
        // Null stays null here instead of becoming the text "null" that String.valueOf would give.
        String returnValue = null;
        if (o != null) {
            // A Class is written as its fully qualified name, which Class.forName in
            // convertToObject reads back.
            if (Class.class.isInstance(o)) {
                Class clazz = (Class)o;
                returnValue = clazz.getName();
            }
            else if (WorkflowPropertyTypeEnum.class.isInstance(o)) {
                WorkflowPropertyTypeEnum propertyType = (WorkflowPropertyTypeEnum)o;
                // The read side hands this stored text to WorkflowPropertyTypeEnum.getEnum.
                returnValue = propertyType.getName();
            }
            else {
                returnValue = String.valueOf(o);
            }
        }
        return returnValue;
    }

    /**
     * @see ItemMarshallingStrategy#convertToObject(Class, String)
     */
    public Object convertToObject(Class<Object> convertTo, String value)
    throws MarshallingException, UnableToConvertException, ClassNotFoundException {
        if (convertTo == null) {
            throw new IllegalArgumentException("The parameter convertTo must be non-null.");
        }

        Object returnObject = null;
        // A null value gives null for every target type, checked before any type test.
        if (value == null) {
            return returnObject;
        }

        // True for String and for its supertypes such as Object or CharSequence, so those targets
        // get the raw text unchanged, including an empty string.
        if (convertTo.isAssignableFrom(String.class)) {
            returnObject = value;
        }
        else if (convertTo.equals(Boolean.class)) {
            // Handled before the empty-string test, so "" gives Boolean.FALSE, as does any text
            // other than "true" in any letter case.
            returnObject = Boolean.valueOf(value);
        }
        else {
            // For every remaining type an empty string gives null; FieldAnnotatedTarget.set then
            // leaves a primitive field unchanged.
            if (value.length() == 0) {
                return returnObject;
            }

            // Primitive results come back boxed, for example int.class and "42" give Integer 42.
            if (convertTo.isPrimitive()) {
                if (convertTo.equals(boolean.class)) {
                    returnObject = Boolean.valueOf(value);
                }
                else if (convertTo.equals(byte.class)) {
                    returnObject = Byte.valueOf(value);
                }
                else if (convertTo.equals(char.class)) {
                    // Only the first character is kept, so "abc" gives 'a'.
                    returnObject = value.charAt(0);
                }
                else if (convertTo.equals(short.class)) {
                    returnObject = Short.valueOf(value);
                }
                else if (convertTo.equals(int.class)) {
                    // Text that does not parse, such as "4x" or "3000000000", throws
                    // NumberFormatException, a RuntimeException.
                    returnObject = Integer.valueOf(value);
                }
                else if (convertTo.equals(long.class)) {
                    returnObject = Long.valueOf(value);
                }
                else if (convertTo.equals(float.class)) {
                    returnObject = Float.valueOf(value);
                }
                else if (convertTo.equals(double.class)) {
                    returnObject = Double.valueOf(value);
                }
                else {
                    // Reached only for void.class, since the eight other primitive types are
                    // matched above.
                    throw new MarshallingException("Attempting to unmarshal to a unknown type of primitive field '" + convertTo.getName()  + "'.");
                }
            }
            else if (convertTo.equals(Byte.class)) {
                returnObject = Byte.valueOf(value);
            }
            else if (convertTo.equals(Character.class)) {
                returnObject = value.charAt(0);
            }
            else if (convertTo.equals(Short.class)) {
                returnObject = Short.valueOf(value);
            }
            else if(convertTo.equals(Integer.class)) {
                returnObject = Integer.valueOf(value);
            }
            else if(convertTo.equals(Long.class)) {
                returnObject = Long.valueOf(value);
            }
            else if(convertTo.equals(Float.class)) {
                returnObject = Float.valueOf(value);
            }
            else if(convertTo.equals(Double.class)) {
                returnObject = Double.valueOf(value);
            }
            else if(convertTo.equals(Class.class)) {
                returnObject = Class.forName(value);
            }
            else if (convertTo.equals(WorkflowPropertyTypeEnum.class)) {
                // Matched before the general enum branch, so this type is always resolved through
                // getEnum.
                returnObject = WorkflowPropertyTypeEnum.getEnum(value);
            }
            else if (convertTo.isEnum()) {
                // The text must match a constant name exactly, or Enum.valueOf throws
                // IllegalArgumentException.
                returnObject = Enum.valueOf(castToEnum(convertTo), value);
            }
            else {
                throw new UnableToConvertException("Unable to convert the string '" + value + "' to type '" + convertTo.getName() + "'.");
            }
        }
        return returnObject;
    }

    
    /**
     * The unchecked cast goes through Class<?> because Class<Object> cannot be cast straight to
     * Class<? extends Enum>; it is called only after isEnum has returned true.
     */
    @SuppressWarnings("unchecked")
    private Class<? extends Enum> castToEnum(Class<Object> convertTo) {
        Class<?> cl = convertTo;
        Class< ? extends Enum> clo = (Class< ? extends Enum>) cl;
        return clo;
    }
    
}
