/*
 * Sends form validation errors to the client as a JSON response body.
 */
package com.torrotix.ubuild.web.util;

import com.google.gson.Gson;
import com.torrotix.ubuild.web.controller.DynamicResponse;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSONFormErrorsResponse implements DynamicResponse {
    private final FormErrors errors;
    
    public JSONFormErrorsResponse(FormErrors errors) {
        if (errors == null) {
            throw new IllegalArgumentException("Errors can not be null");
        }
        this.errors = errors;
    }
    
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The errors are also exposed as a request attribute named errors.
        request.setAttribute("errors", errors);
        String encoding = response.getCharacterEncoding();
        String jsonString = toJson();
        // The JSON is encoded in the response's character encoding, and the content length counts
        // bytes, not characters: in UTF-8, é adds two.
        byte[] data = jsonString.getBytes(encoding);
        response.setContentType("application/json");
        response.setContentLength(data.length);
        OutputStream out = response.getOutputStream();
        out.write(data);
        out.flush();
    }
    
    String toJson() {
        // LinkedHashMap keeps insertion order, giving error, message, then fields, with one
        // fieldName and message pair per FieldError in iteration order.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("error", true);
        result.put("message", errors.getHeader());
        List<Object> fields = new ArrayList<Object>();
        result.put("fields", fields);
        for (FieldError error : errors) {
            Map<String, String> field = new LinkedHashMap<String, String>();
            field.put("fieldName", error.getFieldName());
            field.put("message", error.getMessage());
            fields.add(field);
        }
        return new Gson().toJson(result);
    }
    
    /**
     * Gson writes a string as a quoted, escaped JSON literal, and null becomes an empty pair of
     * quotes.
     */
    String quote(CharSequence src) {
        return new Gson().toJson(src == null ? "" : src);
    }
}
