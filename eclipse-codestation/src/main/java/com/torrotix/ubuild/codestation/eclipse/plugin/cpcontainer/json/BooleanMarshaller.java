/*
 * Converts Boolean values to and from JSON boolean primitives, leaving null handling to
 * MarshallerBase.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class BooleanMarshaller
extends MarshallerBase<Boolean> {
    
    @Override
    JsonElement nonNullMarshal(Boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    Boolean nonNullUnmarshal(JsonElement element)
    throws JsonFormatException {
        // Both checks are needed because a primitive may also be a number or a string such as
        // "true", and those are rejected rather than parsed.
        if (!element.isJsonPrimitive()) {
            throw new JsonFormatException("element is not boolean");
        }
        
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isBoolean()) {
            throw new JsonFormatException("element is not boolean");
        }
        
        return primitive.getAsBoolean();
    }
}
