/*
 * Contract for two-way conversion between a Java value of type T and a JSON element.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonElement;

public interface Marshaller<T> {
    public JsonElement marshal(T value);
    public T unmarshal(JsonElement element)
    throws JsonFormatException;
}
