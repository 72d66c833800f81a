/*
 * Turns any object into JSON text with Gson once, at construction, and serves it through
 * ContentResponse as application/json with a UTF-8 character encoding.
 */
package com.torrotix.ubuild.web.controller;

import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public
class JsonResponse extends ContentResponse {

    public JsonResponse(Object content) {
        super("application/json", new Gson().toJson(content));
    }

    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("utf-8");
        super.respond(request, response);
    }
    
}
