package com.torrotix.codestation2.client.http;

import java.io.File;
import java.util.Date;

import org.apache.http.client.utils.DateUtils;

/**
 * A multipart POST in the client protocol.
 */
public class CodestationPostRequest extends CodestationRequest {

    private final PostRequest request;

    public CodestationPostRequest(PostRequest request, int protocolVersion) {
        super(request, protocolVersion);
        this.request = request;
    }

    public void addFileMultiPart(String name, File file) {
        request.addFileMultiPart(name, file);
    }

    public void addStringMultiPart(String name, String value) {
        request.addStringMultiPart(name, value);
    }

    /**
     * Lets the server answer 304 when nothing changed since date; does nothing for null.
     */
    public void addIfModifiedSinceHeader(Date date) {
        if (date != null) {
            addHeader("If-Modified-Since", DateUtils.formatDate(date));
        }
    }
}
