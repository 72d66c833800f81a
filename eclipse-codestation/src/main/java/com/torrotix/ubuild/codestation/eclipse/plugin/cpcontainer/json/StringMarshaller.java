/*
 * Converts String values to and from JSON string primitives.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class StringMarshaller
extends MarshallerBase<String> {

    @Override
    JsonElement nonNullMarshal(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    String nonNullUnmarshal(JsonElement element)
    throws JsonFormatException {
        // Numbers and booleans are primitives too, so the second check is what rejects them: 5 or
        // true fails instead of becoming "5" or "true".
        if (!element.isJsonPrimitive()) {
            throw new JsonFormatException("element is not a string");
        }
        
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isString()) {
            throw new JsonFormatException("element is not a string");
        }
        
        return primitive.getAsString();
    }
}
