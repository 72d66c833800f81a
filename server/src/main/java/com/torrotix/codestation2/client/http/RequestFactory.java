package com.torrotix.codestation2.client.http;

import java.net.URI;

/**
 * Makes the requests of a client.
 */
public interface RequestFactory {

    GetRequest newGetRequest(URI uri);

    PostRequest newPostRequest(URI uri);
}
