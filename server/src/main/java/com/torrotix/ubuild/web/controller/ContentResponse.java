/*
 * Writes a fixed string body with a chosen content type. The body is encoded in the response's own
 * character encoding, and its exact byte length is declared.
 */
package com.torrotix.ubuild.web.controller;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Respond with some specified content.
 */
public class ContentResponse implements DynamicResponse {
    
    private String contentType;
    private String content;
    
    /**
     * Creates a new ContentResponse object.
     */
    @Deprecated
    public ContentResponse(String content) {
        this("text/html", content);
    }
    
    /**
     * Creates a new ContentResponse object.
     */
    public ContentResponse(String contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }
    
    /**
     * @see com.torrotix.ubuild.web.controller.DynamicResponse#respond(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType(contentType);
        
        // The encoding is read after setContentType, so a charset given there (e.g. "text/plain;
        // charset=UTF-8") is the one used to encode the string.
        String encoding = response.getCharacterEncoding();
        // A null content string fails here with a NullPointerException.
        byte[] data = content.getBytes(encoding);
        // The declared length is the byte count, so multibyte characters are counted correctly.
        response.setContentLength(data.length);
        
        OutputStream out = response.getOutputStream();
        out.write(data);
        out.flush();
    }
}
