/*
 * Converts a Project to and from a JSON object with keys id, name and description, passing the
 * field values to the Long and String marshallers.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.Project;

public class ProjectMarshaller
extends MarshallerBase<Project> {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    
    private final LongMarshaller longMarshaller = new LongMarshaller();
    private final StringMarshaller stringMarshaller = new StringMarshaller();
    
    @Override
    JsonElement nonNullMarshal(Project value) {
        JsonObject result = new JsonObject();
        // Each key is added even when its value is null, and the field marshaller writes that
        // value as JSON null.
        result.add(ID, longMarshaller.marshal(value.getId()));
        result.add(NAME, stringMarshaller.marshal(value.getName()));
        result.add(DESCRIPTION, stringMarshaller.marshal(value.getDescription()));
        return result;
    }

    @Override
    Project nonNullUnmarshal(JsonElement element)
    throws JsonFormatException {
        JsonObject object = asJsonObject(element);
        
        // Only description may be absent or null. {"id":7,"description":"d"} fails on the missing
        // name, while a string id such as "7" is still accepted by the Long marshaller.
        Long id = nonNull(longMarshaller.unmarshal(object.get(ID)));
        String name = nonNull(stringMarshaller.unmarshal(object.get(NAME)));
        String description = stringMarshaller.unmarshal(object.get(DESCRIPTION));
        
        return new Project(id, name, description);
    }

}
