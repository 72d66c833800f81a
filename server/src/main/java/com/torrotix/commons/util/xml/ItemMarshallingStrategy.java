package com.torrotix.commons.util.xml;

import com.torrotix.ubuild.domain.persistent.MarshallingException;

/**
 * <p>Itemize the marshalling of certain data types.</p>
 */
public interface ItemMarshallingStrategy<T> {

    /**
     * <p>Converts the parameter o to null, if it is , or a string representation of the
     * object.</p>
     * 
     * @param o the <code>Object</code> to convert to a string
     * @return String null if o is null, otherwise a string repesentation of o
     */
    public String convertToString(T o);

    
    /**
     * <p>Converts the string value t an object of type convertTo can null if the value is
     * invalid.</p>
     * 
     * @param convertTo
     * @param value
     * @return        The object resulting from the conversion.
     * @throws MarshallingException
     * @throws UnableToConvertException
     */
    public T convertToObject(Class<T> convertTo, String value)
    throws MarshallingException, UnableToConvertException,ClassNotFoundException;
}
