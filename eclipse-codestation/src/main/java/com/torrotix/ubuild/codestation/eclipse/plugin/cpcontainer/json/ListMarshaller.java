/*
 * Converts lists to and from JSON arrays, passing each item, in order, through an element
 * marshaller.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class ListMarshaller<T>
extends MarshallerBase<List<T>> {

    /**
     * Nulls inside the list pass through this marshaller's own null handling, so with a
     * LongMarshaller the array [1, null] becomes a list holding 1 and null, and back.
     */
    private final Marshaller<T> elementMarshaller;
    
    public ListMarshaller (Marshaller<T> elementMarshaller) {
        this.elementMarshaller = elementMarshaller;
    }
    
    @Override
    JsonElement nonNullMarshal(List<T> value) {
        JsonArray result = new JsonArray();
        for (T v : value) {
            result.add(elementMarshaller.marshal(v));
        }
        return result;
    }

    @Override
    List<T> nonNullUnmarshal(JsonElement element)
    throws JsonFormatException {
        List<T> result = new ArrayList<T>();
        // Objects and primitives are rejected here, while a JSON null never arrives because
        // MarshallerBase.unmarshal returns null first.
        JsonArray array = asJsonArray(element);
        for (JsonElement e : array) {
            result.add(elementMarshaller.unmarshal(e));
        }
        return result;
    }
}
