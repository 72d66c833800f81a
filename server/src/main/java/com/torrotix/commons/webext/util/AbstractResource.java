package com.torrotix.commons.webext.util;

import com.torrotix.integration.origami.commons.util.query.QueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of REST resources that render objects of one type as JSON. Subclasses give the basic JSON,
 * and may add linked and extended parts; callers pick the parts with {@link JSONOutputType}s
 * (none means basic only).
 */
public abstract class AbstractResource<T> {

    protected abstract JSONObject getBasicJSON(T target) throws Exception;

    /**
     * @return the properties naming related objects, or null for none
     */
    protected JSONObject getLinkedJSON(T target) throws Exception {
        return null;
    }

    /**
     * @return the detailed properties, or null for none
     */
    protected JSONObject getExtendedJSON(T target) throws Exception {
        return null;
    }

    /**
     * @return the object's JSON with the requested parts, or null for null
     */
    public JSONObject toJSON(T target, JSONOutputType... outputTypes) throws Exception {
        if (target == null) {
            return null;
        }
        List<JSONOutputType> types = Arrays.asList(outputTypes);
        boolean all = types.contains(JSONOutputType.ALL);
        JSONObject result = getBasicJSON(target);
        if (all || types.contains(JSONOutputType.LINKED)) {
            merge(result, getLinkedJSON(target));
        }
        if (all || types.contains(JSONOutputType.EXTENDED)) {
            merge(result, getExtendedJSON(target));
        }
        return result;
    }

    /**
     * @return the JSON of each object, in order
     */
    public JSONArray toJSON(Collection<? extends T> targets, JSONOutputType... outputTypes) throws Exception {
        JSONArray result = new JSONArray();
        for (T target : targets) {
            result.put(toJSON(target, outputTypes));
        }
        return result;
    }

    /**
     * @return a 200 response with the JSON of one page of results, and a Content-Range header
     *         "items start-end/total"
     */
    public Response toResponse(QueryResult<T> result, JSONOutputType... outputTypes) throws Exception {
        return Response.ok(toJSON(result.getResults(), outputTypes))
            .header("Content-Range", "items " + result.getContentRangeString())
            .build();
    }

    private static void merge(JSONObject into, JSONObject part) throws Exception {
        if (part != null) {
            Iterator<?> keys = part.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                into.put(key, part.get(key));
            }
        }
    }
}
