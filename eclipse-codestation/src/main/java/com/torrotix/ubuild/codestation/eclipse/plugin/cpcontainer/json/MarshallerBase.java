/*
 * Shared base for the marshallers. marshal and unmarshal deal with null in one place, then hand
 * non-null values to the nonNullMarshal and nonNullUnmarshal template methods that each subclass
 * implements. The protected helpers let subclasses check an element's shape and enforce which
 * fields may be null. A JSON null and an absent element, which is the Java null that
 * JsonObject.get returns for a missing key, are treated alike.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

abstract class MarshallerBase<T>
implements Marshaller<T> {
    
    //==========================================================================
    // utils
    //==========================================================================
    
    protected boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }
    
    /**
     * Returns its argument unchanged; it only marks at the call site that a null value is
     * accepted.
     */
    protected <V> V nullable(V value) {
        return value;
    }
    
    protected <V> List<V> allNullable(List<V> value) {
        return value;
    }
    
    /**
     * Used on required fields: an unmarshaller yields null for a missing or JSON-null entry, and
     * this turns that null into a format error.
     */
    protected <V> V nonNull(V value)
    throws JsonFormatException {
        if (value == null) {
            throw new JsonFormatException("value is null");
        }
        
        return value;
    }
    
    protected <V> List<V> allNonNull(List<V> value)
    throws JsonFormatException {
        if (value == null) {
            throw new JsonFormatException("value is null");
        }
        
        // Each element is checked, so a list such as [a, null] fails even though the list itself
        // is present.
        for (V v : value) {
            if (v == null) {
                throw new JsonFormatException("value element is null");    
            }
        }
        
        return value;
    }
    
    protected <V> Map<String, V> allNonNull(Map<String, V> value)
    throws JsonFormatException {
        if (value == null) {
            throw new JsonFormatException("value is null");
        }
        
        for (V v : value.values()) {
            if (v == null) {
                throw new JsonFormatException("value element is null");    
            }
        }
        
        return value;
    }
    
    protected JsonObject asJsonObject(JsonElement element)
    throws JsonFormatException {
        // A null element gets the same message as a wrong type, so callers see one error for both
        // cases.
        if (element == null) {
            throw new JsonFormatException("element is not an object");
        }
        
        if (!element.isJsonObject()) {
            throw new JsonFormatException("element is not an object");
        }
        
        return element.getAsJsonObject();
    }
    
    protected JsonArray asJsonArray(JsonElement element)
    throws JsonFormatException {
        if (element == null) {
            throw new JsonFormatException("element is not an array");
        }
        
        if (!element.isJsonArray()) {
            throw new JsonFormatException("element is not an array");
        }
        
        return element.getAsJsonArray();
    }
    
    //==========================================================================
    // marshalling
    //==========================================================================
    
    @Override
    public JsonElement marshal(T value) {
        JsonElement json;
        // A null value becomes a JSON null literal, so a subclass's nonNullMarshal is only ever
        // called with a non-null value.
        if (value != null) {
            json = nonNullMarshal(value);
        }
        else {
            json = new JsonNull();
        }
        return json;
    }

    @Override
    public T unmarshal(JsonElement element) throws JsonFormatException {
        // Java null and JSON null both yield null without reaching the subclass, which is why the
        // subclass unmarshallers call element methods without null checks.
        T result = null;
        if (!isNull(element)) {
            result = nonNullUnmarshal(element);
        }
        
        return result;
    }
    
    //==========================================================================
    // template methods
    //==========================================================================
    
    abstract JsonElement nonNullMarshal(T value);
    
    abstract T nonNullUnmarshal(JsonElement element)
    throws JsonFormatException;
}
