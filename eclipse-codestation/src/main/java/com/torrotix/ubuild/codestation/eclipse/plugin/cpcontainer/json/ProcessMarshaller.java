/*
 * Converts a Process to and from a JSON object with keys id, projectId, name and description,
 * using the Long and String marshallers for each field.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Process;

public class ProcessMarshaller
extends MarshallerBase<Process> {

    private static final String ID = "id";
    private static final String PROJECT_ID = "projectId";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    
    private final LongMarshaller longMarshaller = new LongMarshaller();
    private final StringMarshaller stringMarshaller = new StringMarshaller();
    
    @Override
    JsonElement nonNullMarshal(Process value) {
        // Null getters produce JSON null entries rather than omitted keys, so all four keys appear
        // in the output.
        JsonObject result = new JsonObject();
        result.add(ID, longMarshaller.marshal(value.getId()));
        result.add(PROJECT_ID, longMarshaller.marshal(value.getProjectId()));
        result.add(NAME, stringMarshaller.marshal(value.getName()));
        result.add(DESCRIPTION, stringMarshaller.marshal(value.getDescription()));
        return result;
    }

    @Override
    Process nonNullUnmarshal(JsonElement element)
    throws JsonFormatException {
        JsonObject object = asJsonObject(element);
        
        // id, projectId and name are required, so a missing key or JSON null becomes a "value is
        // null" error. For example, {"id":1,"projectId":2,"name":"a"} gives a Process with a null
        // description.
        Long id = nonNull(longMarshaller.unmarshal(object.get(ID)));
        Long projectId = nonNull(longMarshaller.unmarshal(object.get(PROJECT_ID)));
        String name = nonNull(stringMarshaller.unmarshal(object.get(NAME)));
        String description = stringMarshaller.unmarshal(object.get(DESCRIPTION));
        
        return new Process(id, projectId, name, description);
    }

}
