package com.torrotix.codestation2.client.http;

import java.io.File;

/**
 * A request whose body is multipart form data.
 */
public interface PostRequest extends GetRequest {

    void addFileMultiPart(String name, File file);

    void addStringMultiPart(String name, String value);
}
