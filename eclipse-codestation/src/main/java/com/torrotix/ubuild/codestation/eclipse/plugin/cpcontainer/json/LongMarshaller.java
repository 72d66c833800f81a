/*
 * Converts Long values to and from JSON numbers.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class LongMarshaller
extends MarshallerBase<Long> {
    
    private final StringMarshaller stringMarshaller = new StringMarshaller();
    
    @Override
    JsonElement nonNullMarshal(Long value) {
        return new JsonPrimitive(value);
    }

    @Override
    Long nonNullUnmarshal(JsonElement element)
    throws JsonFormatException {
        try {
            // Gson also parses string primitives here, so "42" yields 42, while text such as "abc"
            // raises NumberFormatException, which is rethrown as JsonFormatException.
            return element.getAsLong();
        }
        catch (NumberFormatException e) {
            throw new JsonFormatException(e);
        }
    }
}
